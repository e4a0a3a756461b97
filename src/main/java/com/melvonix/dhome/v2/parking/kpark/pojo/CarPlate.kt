/*
 * Holds one car plate record with its owner, plate number, binding state, lock flag and time
 * fields, all nullable.
 */
package com.melvonix.dhome.v2.parking.kpark.pojo

data class CarPlate(
    val id: String?,
    val user_id: String?,
    val plate_number: String?,
    val request_at: String?,
    val bind_status: String?,
    val remarks: String?,
    val locked_flag: Boolean?,
    val created_at: String?,
    val updated_at: String?,
    val deleted_at: String?,
    val user_email: String?,
)
