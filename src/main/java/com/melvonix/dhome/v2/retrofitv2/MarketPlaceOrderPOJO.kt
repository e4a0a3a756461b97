/*
 * Holds one marketplace product order record: identifiers, prices, timestamps, publication and
 * group-buy flags, plus nested lists of resources, options, images and the owning store. It is a
 * plain value holder, so equality, hashing and copy come from its data-class fields.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Fields typed Any or Any?, such as unit_price, updated_at and discounted_unit_price, have no
 * fixed type, so callers must check or cast them before arithmetic or formatting.
 */
data class MarketPlaceOrderPOJO(
    val uuid: String,
    val product_uuid: String,
    val resource: List<ResourceOrder>,
    val category_uuid: String,
    val condition: String,
    val created_at: String,
    val currency: String,
    val deleted_at: Any?,
    val description: String,
    val files_by_mp_product_options: List<FilesByMpProductOption>,
    val files_by_thumbnail_file_uuid: FilesByThumbnailFileUuid,
    val is_resident_product: Boolean,
    val mp_product_options_by_product_uuid: List<MpProductOptionsByProductUuid>,
    val files_by_mp_product_images: List<FilesByMpProductImages>,
    val mp_stores_by_store_uuid: MpStoresByStoreUuid,
    val name: String,
    val product_unit: String?,
    val published: Boolean,
    val residence_uuid: String,
    val store_name: String,
    val store_uuid: String,
    val thumbnail_file_uuid: String,
    val unit_price: Any,
    val updated_at: Any,
    val minimum_order_enabled: Boolean,
    val discounted_unit_price: Any?,
    val listing_expire_at: String?,
    val allow_group_buy: Boolean,
    val min_orders: String?,
    val ordered_percentage: Any?
)
