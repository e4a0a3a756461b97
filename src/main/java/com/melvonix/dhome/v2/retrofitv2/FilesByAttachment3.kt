/*
 * Holds a file's uuid, type, name and url; any field may be null, so readers must check first.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByAttachment3(
    val uuid: String?,
    val type: String?,
    val name: String?,
    val url: String?
)
