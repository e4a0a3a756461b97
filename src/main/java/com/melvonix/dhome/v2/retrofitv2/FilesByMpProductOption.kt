/*
 * Immutable value record describing one file, with equality and copy generated from all eleven
 * fields.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * deleted_at, last_modified and size are typed Any, so they accept values of any type.
 */
data class FilesByMpProductOption(
    val created_at: String,
    val deleted_at: Any,
    val last_modified: Any,
    val name: String,
    val preview: String,
    val size: Any,
    val thumbnail: String,
    val type: String,
    val updated_at: String,
    val url: String,
    val uuid: String
)
