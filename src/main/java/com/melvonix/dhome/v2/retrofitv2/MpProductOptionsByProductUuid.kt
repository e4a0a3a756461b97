/*
 * Same option fields; updated_at is typed Any, accepting any non-null value, unlike String
 * created_at.
 */
package com.melvonix.dhome.v2.retrofitv2

data class MpProductOptionsByProductUuid(
    val created_at: String,
    val is_default: Boolean,
    val name: String,
    val option_image_file_uuid: String,
    val product_uuid: String,
    val quantity: Int,
    val updated_at: Any,
    val uuid: String
)
