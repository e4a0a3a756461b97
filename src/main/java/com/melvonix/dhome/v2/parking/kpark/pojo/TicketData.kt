/*
 * Holds the fields of one parking ticket as a data class, so equals, hashCode and copy() cover
 * every constructor property.
 */
package com.melvonix.dhome.v2.parking.kpark.pojo

/**
 * Every property is nullable, and only ticket_data and site_id are var, so they alone can be
 * reassigned after construction.
 */
data class TicketData (
    var ticket_data: String?,
    var site_id: String?,
    val ticket_id : String?,
    val ticket_type : Int?,
    val ticket_status : Int?,
    val service_type : String?,
    val site_image : String?,
    val site_name : String?,
    val entry_time : String?,
    val grace_period : Int?,
    val grace_exceeded : Boolean?,
    val duration :String?,
    val plate_no : String?,
    val date_pay_unix : String?,
    val lock_status : Int?,
    val season_access_category: SeasonAccessCategory?,
    val pump_number : Int?,
    val amount: List<Int>?
)
