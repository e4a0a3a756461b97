/*
 * Carries one order entry's product, price, group-buy and buyer fields, with no behaviour of its
 * own.
 */
package com.melvonix.dhome.marketplace.order

/**
 * Not a data class, so equality is by reference; only cashless and the two student fields are
 * fixed after construction, and percentComplete accepts any value or null.
 */
class OrderDetailsObject(
    var typeview: String,
    var uuid: String,
    var optionuuid: String?,
    var name: String,
    var image: String,
    var merchant: String,
    var price: Double,
    var discountprice: Double,
    var amount: Int,
    var minOrderEnable: Boolean,
    var groupBuy: Boolean,
    var groupBuyTime : String,
    var minOrder: String,
    var unit: String,
    var showDetails: Boolean,
    var percentComplete: Any?,
    var buyerordernumber: String,
    var buyeruuid: String,
    var buyername: String,
    var buyerresidence: String,
    var buyerunit: String,
    var buyerquantity: Int,
    var code: String,
    var is_resident_product: Boolean,
    val cashless: Boolean,
    val student_name: String?,
    val student_year_name: String?,
    var single_price: Double,
) {
}
