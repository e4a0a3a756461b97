/*
 * Light file reference; every field may be null, so callers need null checks.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FilesByMessageFiles(
        val uuid: String?,
        val url: String?,
        val type: String?
)
