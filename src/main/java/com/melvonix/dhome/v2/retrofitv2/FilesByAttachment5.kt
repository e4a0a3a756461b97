/*
 * Holds a file's nullable uuid, type, name and url; data class equality compares all four.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByAttachment5(
    val uuid: String?,
    val type: String?,
    val name: String?,
    val url: String?
)
