/*
 * Holds one facility's identifier, name and logo URL, each possibly null.
 */
package com.melvonix.dhome.v2.retrofitv2

data class FacilitiesByRoomFacilities(

    val uuid: String?,
    val name : String?,
    val logo_url : String?
)
