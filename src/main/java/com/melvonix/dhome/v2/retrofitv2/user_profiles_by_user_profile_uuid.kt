/*
 * Carries the same five nullable profile fields as user_profiles_by_initiated_by, but as a
 * separate type.
 */
package com.melvonix.dhome.v2.retrofitv2

data class user_profiles_by_user_profile_uuid(
	val uuid: String?,
	val name: String?,
	val email: String?,
	val phone: String?,
	val photo_url: String?
)
