/*
 * Holds one discussion entry whose fields are all nullable: its text content, the creator's name
 * and photo, an optional attached file with its type, and an owner flag.
 */
package com.melvonix.dhome.v2.createmessage

/**
 * This is a plain class, not a data class, so instances compare by identity and get no generated
 * copy or readable toString.
 */
class CreateMessageDiscussionObject(
                                    val uuid: String?,
                                    val message_uuid: String?,
                                    val content: String?,
                                    val creator_uuid: String?,
                                    val created_at: String?,
                                    val name: String?,
                                    val photo_url: String?,
                                    val file_uuid: String?,
                                    val file_url: String?,
                                    val file_type: String?,
                                    val owner: Boolean?
                                    )
