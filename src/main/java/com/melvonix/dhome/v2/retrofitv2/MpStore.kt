/*
 * Holds one store record as immutable values with value-based equality.
 */
package com.melvonix.dhome.v2.retrofitv2

data class MpStore(
    val address: String?,
    val created_at: String,
    val deleted_at: Any,
    val email: String,
    val is_resident: Boolean,
    val name: String,
    val phone: String,
    val updated_at: String,
    val user_name: String,
    val user_uuid: String,
    val uuid: String
)
