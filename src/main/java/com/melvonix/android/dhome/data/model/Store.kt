/*
 * Models a store tied to a residence, built from JSON with a name and creation and update times.
 * Being a data class whose primary constructor holds only uuid, equality and hashing compare uuid
 * alone.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.UUID

data class Store(var uuid: UUID) : Serializable {

    var name: String? = null
    var residenceUuid: UUID? = null
    var createAt: Date? = null
    var updateAt: Date? = null

    companion object {
        private var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    constructor(jsonObject: JSONObject) : this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {
        // residenceUuid is written only when the payload has one, so an absent key keeps the
        // earlier value.
        jsonObject.optNullableUUID("residence_uuid")?.let {
            residenceUuid = it
        }
        name = jsonObject.optNullableString("name") ?: ""

        // Both timestamps are parsed as UTC with the pattern yyyy-MM-dd HH:mm:ss, and an absent
        // key passes an empty string to the parser.
        val updatedAt: String = jsonObject.getStringWithFallback("updated_at", "")
        updateAt = DateUtils.dateFromString(updatedAt, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        // created_at is tried first and create_at second, so either spelling from the server fills
        // createAt.
        val createdAt: String = jsonObject.optNullableString("created_at") ?: jsonObject.getStringWithFallback("create_at", "")
        createAt = DateUtils.dateFromString(createdAt, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
    }
}
