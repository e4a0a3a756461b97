/*
 * Holds one ordered product line as a read-only record of order, product, store, quantity, price
 * and group-buy fields, with no logic of its own.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Equality and hashing compare all nineteen properties; price fields typed Any need a runtime type
 * check before any arithmetic.
 */
data class MpOrderProduct(
    val created_at: String,
    val option_name: String,
    val order_number: Int,
    val order_uuid: String,
    val product_name: String,
    val product_option_uuid: String,
    val product_unit: String?,
    val product_uuid: String,
    val quantity: Int,
    val store_name: String,
    val total_amount: Any,
    val unit_price: Any,
    val updated_at: Any,
    val uuid: String,
    val allow_group_buy: Boolean,
    val discounted_unit_price: Any?,
    val min_orders: Int?,
    val listing_expire_at: String?,
    val ordered_percentage: Any?
)
