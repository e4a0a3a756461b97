/*
 * Holds a nullable list of Data, plus nullable success and message strings.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RetrofitPOJODataArray(
    val data: List<com.melvonix.dhome.v2.retrofitv2.Data>?,
    val success: String?,
    val message: String?) {
}
