/*
 * Holds one user profile as an immutable value; deleted_at, old_phone, photo and photo_url are
 * non-null Any, so callers must cast them before typed use.
 */
package com.melvonix.dhome.v2.retrofitv2

data class UserProfilesByUserProfileUuid (
    val created_at: String,
    val deleted_at: Any,
    val email: String,
    val first_login_at: String,
    val is_group_admin: Boolean,
    val name: String,
    val old_phone: Any,
    val phone: String,
    val photo: Any,
    val photo_url: Any,
    val updated_at: String,
    val uuid: String
)
