/*
 * Immutable value with one non-null name; data-class equality compares that name.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Residence(
    val name: String,
)
