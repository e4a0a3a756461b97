/*
 * Immutable value with one non-null name; two instances are equal when names match.
 */
package com.melvonix.dhome.v2.retrofitv2

data class ResidenceUnitsByMpGroupBuyOrderProducts(
    val name: String,
)
