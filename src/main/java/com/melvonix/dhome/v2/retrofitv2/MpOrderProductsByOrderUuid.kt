package com.melvonix.dhome.v2.retrofitv2

// RetrofitV2 호출해서 받아온 주문목록 mpOrderProductsByOrderUuid의 자료형태(스키마 형.. 같은 느낌)
data class MpOrderProductsByOrderUuid (
    val created_at: String,
    val option_name: String,
    val order_number: Int,
    val order_uuid: String,
    val product_name: String,
    val product_option_uuid: String?,
    val product_unit: String?,
    val product_uuid: String,
    val quantity: Int,
    val store_name: String,
    val total_amount: Any,
    val unit_price: Any,
    val updated_at: Any,
    val uuid: String,
    val status: String?,
    val checked_out_at: String?,
)
