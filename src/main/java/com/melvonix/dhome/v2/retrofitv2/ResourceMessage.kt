/*
 * Holds one message record as immutable values: its title, details, state and timestamps, a set of
 * permission flags, its comments and attached files, and the two linked user profiles.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Every property is nullable, so a missing value stays null instead of failing construction. As a
 * data class, it gets value-based equals, hashCode, toString, copy and componentN from these
 * constructor properties.
 */
data class ResourceMessage (
    val uuid : String?,
    val is_active : Boolean?,
    val is_resident : Boolean?,
    val manage_management_bills : Boolean?,
    val manage_utility_bills : Boolean?,
    val manage_visitors : Boolean?,
    val book_facilities : Boolean?,
    val manage_household_members : Boolean?,
    val manage_assistance : Boolean?,
    val manage_private_message : Boolean?,
    val message_comments_by_message_uuid : List<MessageCommentsByMessageUuid>?,
    val files_by_message_files: List<FilesByMessageFiles>?,
    val user_profiles_by_user_profile_uuid : user_profiles_by_user_profile_uuid?,
    val user_profiles_by_initiated_by : user_profiles_by_initiated_by?,
    val title : String?,
    val details : String?,
    val state : String?,
    val created_at : String?,
    val initiated_by : String?,
    val updated_at : String?,
    val resolver_uuid : String?,
    val resolved_at : String?,
    val is_seen_landlord : Boolean?
)
