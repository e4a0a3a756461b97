/*
 * Links a nullable file_uuid to a nullable mutable list of Files_by_room_images.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Room_images_by_room_uuid(val file_uuid: String?,
                                    val files_by_room_images: MutableList<Files_by_room_images>?) {
}
