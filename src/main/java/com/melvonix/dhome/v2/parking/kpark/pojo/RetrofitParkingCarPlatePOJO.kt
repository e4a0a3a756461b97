/*
 * Wraps a list of CarPlate with a success flag, code and message.
 */
package com.melvonix.dhome.v2.parking.kpark.pojo

data class RetrofitParkingCarPlatePOJO(
    val success: Boolean?,
    val code: String?,
    val message: String?,
    val data: List<CarPlate>?
)
