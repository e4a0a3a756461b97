/*
 * Describes a file attached to a message and builds the JSON for its local file reference, name,
 * path and creator. Equality goes by uuid only.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.util.DateUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Date
import java.util.TimeZone
import java.util.UUID

data class MessageFile(var uuid: UUID = UUID.randomUUID()) {
    var messageUUID: UUID? = null
    var url: String? = null
    var type: String? = null
    var size: Int = 0
    var file: File? = null
    var fileName: String? = null
    var path: String? = null
    var creatorUUID: UUID? = null
    var createdAt: Date? = null
    var modifierUUID: UUID? = null
    var updatedAt: Date? = null

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        // Writes the file as a file: URI string. When file is null, org.json's put removes the key
        // rather than storing null.
        json.put("file", file?.toURI()?.toString())
        json.put("filename", fileName)
        json.put("path", path)
        if (creatorUUID != null)
            json.put("creator_uuid", creatorUUID.toString().lowercase())
        if (createdAt != null)
            json.put("created_at", DateUtils.stringFromDate(createdAt!!, PrivateMessage.DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))

        return json
    }

    /**
     * Only uuid counts, so two instances with the same uuid but different paths compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is MessageFile && uuid == other.uuid
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
