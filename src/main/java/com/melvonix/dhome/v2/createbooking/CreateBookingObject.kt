/*
 * Read-only holder for a bookable item's settings that copies each constructor argument into a
 * property of the same name, with no checks or logic.
 */
package com.melvonix.dhome.v2.createbooking

/**
 * Every argument may be null, so callers must check each property before use.
 */
class CreateBookingObject(uuid: String?, name: String?, file_uuid: String?, max_limit_booking: Int?,  max_limit_period: String?, max_frequency_booking: Int?, max_frequency_period: String?, min_advance_booking: Int?, max_advance_booking: Int?) {
    val uuid: String? = uuid
    val name: String? = name
    val file_uuid: String? = file_uuid
    val max_limit_booking: Int? = max_limit_booking
    val max_limit_period: String? = max_limit_period
    val max_frequency_booking: Int? = max_frequency_booking
    val max_frequency_period: String? = max_frequency_period
    val min_advance_booking: Int? = min_advance_booking
    val max_advance_booking: Int? = max_advance_booking
}
