/*
 * Immutable value with one non-null name; equality and hashing use only it.
 */
package com.melvonix.dhome.v2.retrofitv2

data class ResidenceUnit(
    val name: String,
)
