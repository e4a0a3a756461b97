/*
 * Holds one product record with its store, residence, pricing and group-buy fields; it has no
 * behavior beyond what a Kotlin data class generates.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Equality, hashing and copy cover every property, so two records differ if any field differs.
 * Prices and timestamps typed Any must be cast or converted before use, and nullable fields may be
 * null.
 */
data class MpProductsByMpOrderProduct(
    val category_uuid: String,
    val condition: String,
    val created_at: String,
    val currency: String,
    val deleted_at: Any?,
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
    val allow_group_buy: Boolean,
    val discounted_unit_price: Any?,
    val min_orders: Int?,
    val listing_expire_at: String?,
    val ordered_percentage: Any?,
    val product_id: String?,
    val available_until: String?,
)
