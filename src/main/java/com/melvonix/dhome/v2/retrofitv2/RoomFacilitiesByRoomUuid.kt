/*
 * Pairs a nullable uuid with a nullable Long quantity, and equality compares both fields.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RoomFacilitiesByRoomUuid (
    val uuid : String?,
    val quantity : Long?
) {
}
