/*
 * Holds one message in the list, with every field nullable. The adapter shows getMessage over
 * details as the preview text, and shows the unread dot only when is_seen_landlord is false.
 */
package com.melvonix.dhome.v2.listmessage

import com.melvonix.dhome.v2.retrofitv2.FilesByMessageFiles

class ListMessageObject (
    val uuid: String?,
    val title: String?,
    val details: String?,
    val attachment: List<FilesByMessageFiles>?,
    val state: String?,
    val created_at: String?,
    val initiated_by: String?,
    val initiated_name: String?,
    val initiated_image: String?,
    val updated_at: String?,
    val is_seen_landlord: Boolean?,
    val getMessage: String?,
    val getAttachment: String?,
    val resolver_uuid: String?,
    val resolved_at: String?
    )
