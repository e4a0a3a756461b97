/*
 * Holds a block's uuid, name and type, each nullable; data-class equality compares all three
 * fields.
 */
package com.melvonix.dhome.v2.retrofitv2

data class blocks_by_residence_uuid (
    val uuid: String?,
    val name: String?,
    val type: String?,
)
