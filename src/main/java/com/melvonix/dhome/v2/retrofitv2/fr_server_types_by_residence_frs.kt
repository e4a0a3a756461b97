/*
 * Wraps a single nullable uuid; two instances are equal exactly when their uuid values are equal.
 */
package com.melvonix.dhome.v2.retrofitv2

data class fr_server_types_by_residence_frs (
    val uuid: String?
)
