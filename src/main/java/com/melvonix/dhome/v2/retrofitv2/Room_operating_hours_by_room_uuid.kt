/*
 * Groups a uuid, day, operating times and an operating flag into one immutable value, each
 * nullable.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Room_operating_hours_by_room_uuid (
    val uuid                        : String?,
    val day                         : String?,
    val operating_from              : String?,
    val operating_to                : String?,
    val is_operating                : Boolean?
)
