/*
 * Holds one product record as an immutable Kotlin data class, so instances compare by value and
 * support copy().
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Fields typed Any or Any? (unit_price, deleted_at, ordered_percentage) give no compile-time type,
 * so callers must check their runtime type before use; nullable fields may hold null.
 */
data class MpProduct(
    val category_uuid: String,
    val condition: String,
    val created_at: String,
    val currency: String,
    val deleted_at: Any,
    val description: String,
    val is_resident_product: Boolean,
    val name: String,
    val product_unit: String?,
    val published: Boolean,
    val residence_uuid: String,
    val store_name: String,
    val store_uuid: String,
    val thumbnail_file_uuid: String,
    val unit_price: Any,
    val updated_at: Any,
    val uuid: String,
    val minimum_order_enabled: Boolean,
    val discounted_unit_price: Any?,
    val listing_expire_at: String?,
    val allow_group_buy: Boolean,
    val min_orders: String?,
    val ordered_percentage: Any?
)
