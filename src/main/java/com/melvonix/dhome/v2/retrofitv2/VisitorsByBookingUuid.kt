/*
 * Pairs a nullable user profile uuid with a nullable phone number, so either one may be absent.
 */
package com.melvonix.dhome.v2.retrofitv2

data class VisitorsByBookingUuid (
    val user_profile_uuid: String?,
    val phone_number: String?
    )
