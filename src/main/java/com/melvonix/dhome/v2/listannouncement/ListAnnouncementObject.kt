/*
 * Holds one announcement's uuid, title, body text and up to five optional attachment slots, each
 * with its own type. ListAnnouncementViewPager previews the first non-null slot and opens details
 * by the uuid.
 */
package com.melvonix.dhome.v2.listannouncement

import com.melvonix.dhome.v2.retrofitv2.FilesByAttachment1
import com.melvonix.dhome.v2.retrofitv2.FilesByAttachment2
import com.melvonix.dhome.v2.retrofitv2.FilesByAttachment3
import com.melvonix.dhome.v2.retrofitv2.FilesByAttachment4
import com.melvonix.dhome.v2.retrofitv2.FilesByAttachment5

class ListAnnouncementObject(val uuid: String?, val title: String?, val content: String?,
                             val attachment1: FilesByAttachment1?, val attachment2: FilesByAttachment2?,
                             val attachment3: FilesByAttachment3?, val attachment4: FilesByAttachment4?,
                             val attachment5: FilesByAttachment5?)
