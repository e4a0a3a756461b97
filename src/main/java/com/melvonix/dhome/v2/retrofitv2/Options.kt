/*
 * Pairs a nullable value string with a nullable label string.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Options(
    val value: String?,
    val label: String?
    )
