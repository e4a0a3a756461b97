/*
 * Same envelope as RetrofitDataPOJO, but carries a nullable list of DataPOJO.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RetrofitDataPOJOArray(
    val data: List<DataPOJO>?,
    val success: Boolean?,
    val message: String?
)
