/*
 * Holds a user's identity and contact details, with every field nullable.
 */
package com.melvonix.dhome.v2.retrofitv2

data class user_profiles_by_initiated_by(
	val uuid: String?,
	val name: String?,
	val email: String?,
	val phone: String?,
	val photo_url: String?
)
