/*
 * Holds a nullable success flag and a nullable message as one value.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RetrofitDataPOJOStatus(val success: Boolean?, val message: String?)
