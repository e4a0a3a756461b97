/*
 * Wraps a single file uuid that may be null, so readers must handle its absence.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByRoomImages(
    val uuid: String?
)
