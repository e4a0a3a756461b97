/*
 * Narrower FieldType variant keeping only the name, options and subfields lists.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FieldTypeList (
    val field_type_name: String?,
    val options: List<Options>?,
    val subfields: List<Subfield>?
)
