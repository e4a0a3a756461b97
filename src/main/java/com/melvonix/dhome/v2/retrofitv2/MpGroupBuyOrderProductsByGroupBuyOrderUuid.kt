/*
 * Pairs a nullable quantity with the user profile linked to it.
 */
package com.melvonix.dhome.v2.retrofitv2

data class MpGroupBuyOrderProductsByGroupBuyOrderUuid(
    val quantity: Int?,
    val user_profiles_by_user_profile_uuid: UserProfilesByUserProfileUuid
)
