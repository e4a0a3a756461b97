/*
 * Carries uuid, quantity and facility_uuid, all nullable, and data-class equality uses all three.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Room_facilities_by_room_uuid(val uuid: String?,
                                   val quantity: Long?,
                                   val facility_uuid: String?) {
}
