/*
 * Holds one marketplace product record, with its nested file, option and store objects, as a plain
 * data class.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Equality, hashing and copy use every constructor property. Price, timestamp and percentage
 * fields such as unit_price, updated_at and ordered_percentage are typed Any, so readers must
 * check the runtime type before using them as numbers or strings. Only fields marked with a
 * question mark may be null.
 */
data class MarketPlacePOJOArray(
    val category_uuid: String,
    val condition: String,
    val created_at: String,
    val currency: String,
    val deleted_at: Any?,
    val description: String,
    val file: File,
    val files: List<File>,
    val files_by_mp_product_images: List<FilesByMpProductImage>,
    val files_by_mp_product_options: List<FilesByMpProductOption>,
    val files_by_thumbnail_file_uuid: FilesByThumbnailFileUuid?,
    val is_resident_product: Boolean,
    val mp_product_options: List<MpProductOption>,
    val mp_product_options_by_product_uuid: List<MpProductOptionsByProductUuid>,
    val mp_store: MpStore,
    val mp_stores_by_store_uuid: MpStoresByStoreUuid,
    val name: String,
    val product_unit: String,
    val published: Boolean,
    val quantity: Int,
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
