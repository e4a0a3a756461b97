/*
 * Represents a category tied to a residence, built from a JSON object that carries its name, an
 * icon file reference, an optional embedded icon file and UTC timestamps. Only uuid is in the
 * primary constructor, so data-class equality and hashing compare uuid alone. A JSON object
 * without a uuid gets a fresh random one.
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

data class Category(
        var uuid: UUID
): Serializable{
    constructor(jsonObject: JSONObject): this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject = jsonObject)
    }

    var name: String? = null
    var iconFileUuid: UUID? = null
    var icon: RemoteFile? = null
    var residenceUuid: UUID? = null

    var updateAt: Date? = null
    var createAt: Date? = null


    private fun updateWithJson(jsonObject: JSONObject) {
        jsonObject.optNullableUUID("residence_uuid")?.let {
            residenceUuid = it
        }

        name = jsonObject.optNullableString("name")
        iconFileUuid = jsonObject.optNullableUUID("icon_file_uuid")
        // icon stays null when the nested file object is absent.
        jsonObject.optJSONObject("files_by_icon_file_uuid")?.let {
            icon = RemoteFile(it)
        }
        updateAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("updated_at", ""),
            DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        // When created_at yields null, the create_at key is read instead, and both are parsed as
        // UTC in DATE_TIME_FORMAT.
        createAt = DateUtils.dateFromString(jsonObject.optNullableString("created_at") ?: jsonObject.getStringWithFallback("create_at", ""), DATE_TIME_FORMAT,
            TimeZone.getTimeZone("UTC"))
    }

    companion object {
        private var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
