/*
 * Holds a file's uuid, type and url with no name field; each value may be null.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByFileUuid(
    val uuid: String?,
    val type: String?,
    val url: String?
)
