/*
 * Holds an attendee's name and avatar URL, keyed by a random UUID unless one is given.
 */
package com.melvonix.android.dhome.data.model

import java.util.UUID

class Attendee(var uuid: UUID = UUID.randomUUID()) {
    var name: String? = null
    var avatarUrl: String? = null
}
