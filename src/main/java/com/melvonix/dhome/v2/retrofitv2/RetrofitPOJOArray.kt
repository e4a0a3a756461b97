/*
 * Pairs a nullable integer code with a non-null list of Data items.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RetrofitPOJOArray(val code: Int?, val data: List<Data>)
