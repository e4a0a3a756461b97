/*
 * Carries one record linking parent, school and residence identifiers with photo, staff and
 * membership details.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * is_deleted is an Int, not a Boolean, so callers compare numbers.
 */
data class Schools(
    val uuid: String?,
    val parent_uuid: String?,
    val school_uuid: String?,
    val residence_name: String?,
    val type: String?,
    val cover_photo: String?,
    val staff_status: String?,
    val is_deleted: Int?,
    val carplate_per_unit: Long?,
    val staff_id: String?,
    val parent_ic: String?,
    val photo_url: String?,
    val parent_fr_id: String?,
    val membership_type: String?,
    val fr_photo_url: String?
)
