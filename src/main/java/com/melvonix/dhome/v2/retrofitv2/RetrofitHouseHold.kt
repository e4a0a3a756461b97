/*
 * Wraps a mutable list of DataHouseHold items, which holders may change in place.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RetrofitHouseHold(val resource: MutableList<DataHouseHold>)
