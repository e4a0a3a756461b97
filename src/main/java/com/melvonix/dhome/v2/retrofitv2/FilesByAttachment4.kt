/*
 * Holds the same four nullable file fields as the other FilesByAttachment classes, under its own
 * distinct type.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByAttachment4(
    val uuid: String?,
    val type: String?,
    val name: String?,
    val url: String?
)
