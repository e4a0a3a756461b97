/*
 * Pairs a code id with a QR code key, both nullable.
 */
package com.melvonix.dhome.v2.retrofitv2

data class ResponseResult(
    val codeId: String?,
    val qrcodeKey: String?
)
