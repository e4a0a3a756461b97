/*
 * Holds one record of residence, unit, block, floor, staff and membership details as a plain data
 * class, with no behaviour beyond the generated equals, hashCode, toString and copy over all
 * properties.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Every property is nullable, so callers must handle null for each one before use.
 */
data class NonSchools(
    val uuid: String?,
    val membership_uuid: String?,
    val residence_uuid: String?,
    val residence_name: String?,
    val unit_uuid: String?,
    val unit_name: String?,
    val block_uuid: String?,
    val block: String?,
    val floor_uuid: String?,
    val floor: String?,
    val manage_visitors: Int?,
    val manage_management_bills: Int?,
    val manage_utility_bills: Int?,
    val book_facilities: Int?,
    val manage_household_members: Int?,
    val cover_photo: String?,
    val type: String?,
    val staff_status: String?,
    val is_deleted: Int?,
    val carplate_per_unit: Long?,
    val staff_id: String?,
    val ic_number: String?,
    val photo_url: String?,
    val staff_fr_id: String?,
    val first_login_at: String?,
    val membership_type: String?,
    val fr_photo_url: String?
    )
