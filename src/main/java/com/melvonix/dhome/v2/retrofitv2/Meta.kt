/*
 * Carries a single count, declared nullable so it may be missing.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Meta(
    val count: Int?
)
