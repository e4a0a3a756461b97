/*
 * Immutable record pairing a FieldType with flags and strings; all properties accept null.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Field (
    val enabled: Boolean?,
    val field_desc: String?,
    val field_name: String?,
    val field_type: FieldType?,
    val is_required: Boolean?,
    val data: String?,
    val collectedAt: String?,
    val refundedAt: String?
)
