/*
 * Holds one order_number, typed Long rather than Int for wide values.
 */
package com.melvonix.dhome.v2.retrofitv2

data class MpGroupBuyOrderProducts(
    val order_number: Long
)
