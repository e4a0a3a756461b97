/*
 * Groups a named, optionally enabled list of Field entries.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Section(
    val enabled: Boolean?,
    val fields: List<Field>?,
    val name: String?,
)
