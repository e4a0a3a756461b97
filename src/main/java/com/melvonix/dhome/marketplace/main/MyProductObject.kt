/*
 * Plain mutable holder for one product entry: two prices as doubles, three boolean flags and a
 * created_at string.
 */
package com.melvonix.dhome.marketplace.main

class MyProductObject (
        var uuid: String,
        var image: String,
        var name: String,
        var price: Double,
        var discountprice: Double,
        var available: Boolean,
        var groupbuy: Boolean,
        var minorder: Boolean,
        var created_at: String)
