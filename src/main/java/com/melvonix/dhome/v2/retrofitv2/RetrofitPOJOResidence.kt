/*
 * Holds a non-null mutable list of ResourceResidence, so holders can change entries in place.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RetrofitPOJOResidence(val resource: MutableList<ResourceResidence>) {
}
