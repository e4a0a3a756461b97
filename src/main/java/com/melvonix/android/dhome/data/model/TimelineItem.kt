/*
 * Holds a timeline entry's title, location, attendees and optional start and end times. createdAt
 * must be given, uuid defaults to a random one, and attendees starts as an empty list.
 */
package com.melvonix.android.dhome.data.model

import java.util.ArrayList
import java.util.Date
import java.util.UUID

class TimelineItem {

    var title: String? = null
    var location: String? = null
    var attendees: ArrayList<Attendee>? = null
    var uuid: UUID
    var createdAt: Date
    var startAt: Date? = null
    var endAt: Date? = null

    init {
        attendees = ArrayList()
    }

    constructor(createdAt: Date, uuid: UUID = UUID.randomUUID()) {
        this.uuid = uuid
        this.createdAt = createdAt
    }

}
