/*
 * Holds a type's name and a nullable no-show tracking flag.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Types_by_type_uuid(
    val name: String?,
    val track_no_show: Boolean?,
)
