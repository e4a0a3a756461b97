/*
 * Holds only a cover image's uuid and url, and both may be null.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByCoverImage(
    val uuid: String?,
    val url: String?
)
