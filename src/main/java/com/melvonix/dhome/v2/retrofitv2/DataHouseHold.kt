/*
 * Holds one household membership record: nullable permission flags, nested comments, files and
 * user profile, plus membership type and photo URL.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Each Boolean? flag may be true, false or null, so a permission test needs a null-aware check
 * such as == true.
 */
data class DataHouseHold(
    val uuid: String?,
    val is_active: Boolean?,
    val is_resident: Boolean?,
    val manage_management_bills: Boolean?,
    val manage_utility_bills: Boolean?,
    val manage_visitors: Boolean?,
    val book_facilities: Boolean?,
    val manage_household_members: Boolean?,
    val manage_assistance: Boolean?,
    val manage_private_message: Boolean?,
    val message_comments_by_message_uuid: List<MessageCommentsByMessageUuid>?,
    val files_by_message_files: List<FilesByMessageFiles>?,
    val user_profiles_by_user_profile_uuid: user_profiles_by_user_profile_uuid?,
    val user_profile_uuid: String?,
    val membership_type: String?,
    val fr_photo_url : String?
)
