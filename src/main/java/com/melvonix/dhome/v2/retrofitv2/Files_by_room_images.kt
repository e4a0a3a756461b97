/*
 * Holds one nullable uuid, the same shape as FilesByRoomImages but a separate type.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Files_by_room_images(
    val uuid: String?
)
