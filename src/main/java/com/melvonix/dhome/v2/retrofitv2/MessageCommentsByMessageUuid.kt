/*
 * Holds one comment on a message, and every field may be null.
 */
package com.melvonix.dhome.v2.retrofitv2

data class MessageCommentsByMessageUuid(
    val uuid: String?,
    val content: String?,
    val creator_uuid: String?,
    val created_at: String?,
    val file_uuid: String?
)
