/*
 * Ties a purchase's name, quantity, price and optional date to its order item.
 */
package com.melvonix.android.dhome.data.model

import java.util.Date

class History constructor(
        var name: String,
        var quantity: Int,
        var price: Double,
        var date: Date?,
        var currency: String = "RM",
        var orderItem: OrderItem
)
