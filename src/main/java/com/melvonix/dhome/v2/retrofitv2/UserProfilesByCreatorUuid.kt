/*
 * Holds a profile's identifier, name and photo URL, each nullable.
 */
package com.melvonix.dhome.v2.retrofitv2

data class UserProfilesByCreatorUuid(
    val uuid: String?,
    val name: String?,
    val photo_url: String?
)
