/*
 * Wraps a single DataPOJO with a success flag and message, all nullable.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RetrofitDataPOJO(
    val data: DataPOJO?,
    val success: Boolean?,
    val message: String?
)
