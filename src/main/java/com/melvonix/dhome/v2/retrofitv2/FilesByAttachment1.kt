/*
 * Holds one file's uuid, type, name and url, each possibly null, with value-based equality.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByAttachment1(
    val uuid: String?,
    val type: String?,
    val name: String?,
    val url: String?
)
