/*
 * Holds a store record with the same fields as MpStore, plus a nullable user_uuid and two optional
 * flags.
 */
package com.melvonix.dhome.v2.retrofitv2

data class MpStoresByStoreUuid(
    val address: String?,
    val created_at: String,
    val deleted_at: Any,
    val email: String,
    val is_resident: Boolean,
    val name: String,
    val phone: String,
    val updated_at: String,
    val user_name: String,
    val user_uuid: String?,
    val uuid: String,



    val whatsapp_enabled: Boolean?,
    val auto_epass_enabled: Boolean?
)
