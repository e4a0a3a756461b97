/*
 * Holds the same four nullable fields as FilesByAttachment1, but as a separate type that is not
 * interchangeable.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByAttachment2(
    val uuid: String?,
    val type: String?,
    val name: String?,
    val url: String?
)
