/*
 * Wraps a non-null list of Booking values held in the booking field.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Made4UPOJO(
    val booking: List<Booking>
)
