/*
 * Holds the same option fields as MpProductOption; data-class equality compares all eight
 * properties.
 */
package com.melvonix.dhome.v2.retrofitv2

data class MpProductOptionsByMpOrderProduct(
    val created_at: String,
    val is_default: Boolean,
    val name: String,
    val option_image_file_uuid: String,
    val product_uuid: String,
    val quantity: Int,
    val updated_at: Any,
    val uuid: String
)
