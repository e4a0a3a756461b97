/*
 * Holds one attachment's uuid, type, name and url for the pager.
 */
package com.melvonix.dhome.v2.listannouncement

class ListAnnouncementDetailsObject(
    val uuid: String?,
    val type: String?,
    val name: String?,
    val url: String?
)
