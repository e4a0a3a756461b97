/*
 * Pairs a subfield's FieldTypeList type with enabled and required flags.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Subfield(
    val enabled: Boolean?,
    val field_type: FieldTypeList?,
    val is_required: Boolean?,
    val field_name: String?,
    val data: String?
)
