/*
 * Holds one order with its store, product options, images, ordered products, total amount and
 * student; the three order-product lists are non-null, while every other field may be null.
 */
package com.melvonix.dhome.v2.retrofitv2

data class ResourceOrder(
    val uuid: String?,
    val category_type_id: Int?,
    val mp_stores_by_store_uuid: MpStoresByStoreUuid?,
    val mp_product_options_by_product_uuid: List<MpProductOptionsByProductUuid>?,
    val files_by_mp_product_images: List<FilesByMpProductImages>?,
    val mp_order_products_by_order_uuid: List<MpOrderProductsByOrderUuid>,
    val mp_product_options_by_mp_order_products: List<MpProductOptionsByMpOrderProduct>,
    val mp_products_by_mp_order_products: List<MpProductsByMpOrderProduct>,
    val total_amount: Any?,
    val student: Student?,
    val school_years_by_school_year_id: Student?
)
