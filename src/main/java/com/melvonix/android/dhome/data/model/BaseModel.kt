/*
 * Base for models that carry creator and modifier UUIDs and creation and update times, plus shared
 * date and timestamp pattern strings.
 */
package com.melvonix.android.dhome.data.model

import java.util.Date
import java.util.UUID

abstract class BaseModel {
    var creatorUUID: UUID? = null
    var modifierUUID: UUID? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null

    companion object {

        val DATE_TIME_FORMAT = "yyyy-MM-dd"
        val TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
