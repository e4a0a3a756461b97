/*
 * Wraps a single nullable Data with nullable success, message and an Int code.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RetrofitPOJOPark(
    val data: com.melvonix.dhome.v2.retrofitv2.Data?,
    val success: String?,
    val message: String?,
    val code: Int?
) {
}
