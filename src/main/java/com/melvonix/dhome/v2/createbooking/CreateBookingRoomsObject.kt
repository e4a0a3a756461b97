package com.melvonix.dhome.v2.createbooking

/**
 * Holds one room card's data; all fields are nullable, and CreateBookingRoomsAdapter supplies
 * defaults for a missing price, duration, image or capacity.
 */
class CreateBookingRoomsObject (
    val uuid: String?,
    val name: String?,
    val price_per_slot: Long?,
    val duration_hour: Long?,
    val duration_min: Long?,
    val files_by_room_images: String?,
    val capacity: Long?
)
