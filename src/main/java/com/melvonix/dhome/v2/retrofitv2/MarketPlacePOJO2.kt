/*
 * Wraps a list of Resource2 entries under the resource key.
 */
package com.melvonix.dhome.v2.retrofitv2

data class MarketPlacePOJO2(
    val resource: List<Resource2>
)
