/*
 * Holds one resource record as an immutable value: optional school and product details, required
 * store fields, a published flag and lists of related records, with equality and copy generated
 * from every constructor property.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Only the String? fields may be null; the store fields, thumbnail_file_uuid and every list are
 * non-null.
 */
data class Resource2(
    val uuid: String?,
    val school_uuid: String?,
    val school_name: String?,
    val cover_photo_url: String?,
    val files: List<File>,
    val files_by_mp_product_options: List<FilesByMpProductOption>,
    val product_uuid: String?,
    val published: Boolean,
    val store_name: String,
    val store_uuid: String,
    val thumbnail_file_uuid: String,
    val residence_units_by_mp_group_buy_order_products: List<ResidenceUnitsByMpGroupBuyOrderProducts>,
    val residences: List<Residence>,
    val mp_group_buy_order_products: List<MpGroupBuyOrderProducts>,
    val mp_group_buy_order_products_by_group_buy_order_uuid: List<MpGroupBuyOrderProductsByGroupBuyOrderUuid>
) {
}
