/*
 * Wraps a list of TicketData with a success flag, code and message.
 */
package com.melvonix.dhome.v2.parking.kpark.pojo

data class RetrofitParkingTicketPOJO(
    val success: Boolean?,
    val code: String?,
    val message: String?,
    val data: List<TicketData>?
)
