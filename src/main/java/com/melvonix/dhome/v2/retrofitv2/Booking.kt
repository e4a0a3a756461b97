/*
 * Holds one booking record with every field nullable; fields typed Any? need a type check before
 * use.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Booking(
    val BookingID: Long?,
    val BookingStatus: Any?,
    val BookingDate: Any?,
    val BookingTime: Any?,
    val BookingTotalRM: Any?,
    val BookingMaidHour: Long?,
    val BookingMaidNo: Long?,
    val BookingMaidName: Any?,
    val BookingProfileLink: Any?
)
