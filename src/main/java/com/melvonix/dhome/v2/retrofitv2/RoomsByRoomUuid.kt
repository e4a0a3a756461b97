/*
 * Carries one room's booking settings, such as price, capacity, operating hours and booking
 * limits, as an immutable value whose every property is nullable.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Constructor order fixes the componentN numbering, so reordering properties changes
 * destructuring.
 */
data class RoomsByRoomUuid(
    val floor: String?,
    val price_per_slot: Long?,
    val uuid: String?,
    val name: String?,
    val capacity: Long?,
    val deleted_at: Boolean?,
    val residence_uuid: String?,
    val is_shared: Boolean?,
    val is_available: Boolean?,
    val duration_hour: Long?,
    val duration_min: Long?,
    val operate_from: String?,
    val operate_to: String?,
    val facilities_note: String?,
    val max_limit_booking: Int?,
    val max_limit_period: String?,
    val max_frequency_booking: Int?,
    val max_frequency_period: String?,
    val min_advance_booking: Int?,
    val max_advance_booking: Int?,
)
