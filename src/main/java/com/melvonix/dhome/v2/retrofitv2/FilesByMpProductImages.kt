/*
 * Minimal file reference with only a non-null uuid and url.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByMpProductImages(
    val uuid: String,
    val url: String
)
