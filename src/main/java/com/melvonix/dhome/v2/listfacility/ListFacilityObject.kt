/*
 * Holds one facility record's fields as read-only nullable values copied from the constructor,
 * with times, price, QR code and sort kept as strings and the two flags as nullable Booleans.
 */
package com.melvonix.dhome.v2.listfacility

class ListFacilityObject (uuid:String?,room_name:String?,category:String?,start_time: String?,end_time: String?,price_per_slot: String?,qr_code:String?,type:String?,is_cancelled:Boolean?,is_active:Boolean?,sort:String?){
    val uuid= uuid
    val room_name = room_name
    val category = category
    val start_time = start_time
    val end_time = end_time
    val price_per_slot = price_per_slot
    val qr_code = qr_code
    val type = type
    val is_cancelled = is_cancelled
    val is_active = is_active
    val sort = sort
}
