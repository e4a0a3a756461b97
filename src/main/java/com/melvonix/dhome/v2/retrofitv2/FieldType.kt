/*
 * Describes a field's shape, nesting Options and Subfield lists; every property is nullable.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FieldType (
    val field_type_name: String?,
    val file_type: String?,
    val max_length: Int?,
    val options: List<Options>?,
    val subfields: List<Subfield>?,
    val multiple: Boolean?
)
