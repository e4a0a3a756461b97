/*
 * Holds one booking summary row as immutable nullable fields.
 */
package com.melvonix.dhome.v2.listassistance

class ListMade4uObject(val BookingID: Long?, val BookingStatus: Any?, val BookingDate: Any?, val BookingTime: Any?, val BookingTotalRM: Any?, val BookingMaidHour: Long?, val BookingMaidNo: Long?)
