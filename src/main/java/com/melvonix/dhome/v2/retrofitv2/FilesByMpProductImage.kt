/*
 * Holds the same eleven fields as FilesByIconFileUuid; three are typed Any and must be cast before
 * use.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByMpProductImage(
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
