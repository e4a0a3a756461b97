/*
 * Immutable value holding three optional strings; every property is nullable.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Facilities_by_room_facilities (
    val uuid: String?,
    val name: String?,
    val logo_url: String?
)
