/*
 * Immutable product option record holding name, default flag, quantity, image and product
 * identifiers.
 */
package com.melvonix.dhome.v2.retrofitv2

data class MpProductOption(
    val created_at: String,
    val is_default: Boolean,
    val name: String,
    val option_image_file_uuid: String,
    val product_uuid: String,
    val quantity: Int,
    val updated_at: Any,
    val uuid: String
)
