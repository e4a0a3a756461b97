/*
 * Models a residence guide parsed from and written back to JSON, with an attached remote file and
 * UTC timestamps. The JSON constructor picks the uuid, then updateWithJson fills the rest. The
 * residence is not stored but looked up through ResidenceDataController on each read of
 * residenceUuid.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils

import java.util.Date
import java.util.TimeZone
import java.util.UUID

import org.json.JSONObject

data class Guide constructor(var uuid: UUID = UUID.randomUUID()) {
    companion object {
        /**
         * Both timestamps are parsed and formatted in UTC with this pattern, for example
         * "2020-01-31 14:05:00".
         */
        private var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    var title: String? = null
    var file: RemoteFile? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var residenceUuid: UUID? = null

    // Always resolved from residenceUuid; the stored value is never read back
    var residence: Residence? = null
        get() = this.residenceUuid?.let { ResidenceDataController.getResidenceByUuid(uuid = it) }
        set(value) { field = value }

    constructor(jsonObject: JSONObject) : this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }

    /**
     * Called only from the JSON constructor, so a Guide cannot be refreshed after it is built.
     */
    private fun updateWithJson(jsonObject: JSONObject) {
        this.title = jsonObject.optNullableString("title")

        // An embedded files_by_file object takes precedence over a bare file id string, and with
        // neither present file stays null.
        this.file = when {
            jsonObject.optJSONObject("files_by_file") != null -> jsonObject.getJSONObject("files_by_file").let {
                RemoteFile(content = it)
            }
            jsonObject.optNullableString("file") != null -> jsonObject.getString("file").let {
                RemoteFile(contentUUID = it)
            }
            else -> null
        }

        // A missing created_at or updated_at passes an empty string to the parser instead of
        // skipping it.
        this.createdAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""),
                DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC"))
        this.updatedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("updated_at", ""),
                DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC"))
        this.residenceUuid = jsonObject.optNullableUUID("residence_uuid")
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("uuid", uuid.toString().toLowerCase())
        this.title?.let { jsonObject.put("title", it) }
        // Only the file's uuid goes out under "file", so a guide read with an embedded
        // files_by_file object comes back as a bare id.
        this.file?.let { jsonObject.put("file", it.uuid.toString().toLowerCase()) }
        this.createdAt?.let { jsonObject.put("created_at", DateUtils.stringFromDate(it, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))) }
        this.updatedAt?.let { jsonObject.put("updated_at", DateUtils.stringFromDate(it, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))) }
        this.residenceUuid?.let { jsonObject.put("residence_uuid", it) }
        return jsonObject
    }
}
