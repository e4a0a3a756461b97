/*
 * Bundles room details with nested image, room-facility and facility lists into one immutable
 * value; every field is nullable, so readers must handle missing values.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * As a data class, equality, hashing, copy and toString cover all seventeen constructor
 * properties, including the three nested lists.
 */
data class RoomsByRoomTypes (
    val uuid : String?,
    val name : String?,
    val floor : String?,
    val capacity : Long?,
    val deleted_at : Boolean?,
    val residence_uuid : String?,
    val is_shared : Boolean?,
    val is_available : Boolean?,
    val files_by_room_images : List<FilesByRoomImages>?,
    val room_facilities_by_room_uuid : List<RoomFacilitiesByRoomUuid>?,
    val facilities_by_room_facilities : List<FacilitiesByRoomFacilities>?,
    val duration_hour : Long?,
    val duration_min : Long?,
    val operate_from : String?,
    val operate_to : String?,
    val price_per_slot : Long?,
    val facilities_note : String?
)
