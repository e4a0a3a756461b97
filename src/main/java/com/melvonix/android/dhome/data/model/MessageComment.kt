/*
 * Holds one comment on a private message, filled from a server JSON object and written back out as
 * JSON. updateWithJson accepts two key spellings each for the attached file and the creator
 * profile. toJson writes only a subset of the fields and leaves out uuid. Equality and hashing use
 * the uuid alone.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.TimeZone
import java.util.UUID

data class MessageComment(var uuid: UUID = UUID.randomUUID()): BaseModel() {
    var messageUUID: UUID? = null
    var content: String? = null
    var fileUUID: UUID? = null
    var creatorRole: String? = null

    var image: UploadFile? = null
    var creatorUser: PrivateMessageUser? = null

    constructor(jsonObject: JSONObject): this() {
        updateWithJson(jsonObject)
    }

    fun updateWithJson(jsonObject: JSONObject) {
        // The !! throws a NullPointerException when "uuid" is absent or unreadable, so JSON
        // without it aborts both this method and the JSON constructor.
        uuid = jsonObject.optNullableUUID("uuid")!!
        messageUUID = jsonObject.optNullableUUID("message_uuid")
        content = jsonObject.optNullableString("content")
        creatorRole = jsonObject.optNullableString("creator_role")
        // creatorUUID and createdAt are not declared here; they come from BaseModel.
        creatorUUID = jsonObject.optNullableUUID("creator_uuid")
        createdAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""), PrivateMessage.DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))

        // "files_by_file_uuid" wins when both keys exist; with neither, image keeps its current
        // value instead of being cleared.
        if (jsonObject.optJSONObject("files_by_file_uuid") != null) {
            val fileJson = jsonObject.optJSONObject("files_by_file_uuid")
            image = UploadFile(fileJson)
        } else if (jsonObject.optJSONObject("file") != null) {
            val fileJson = jsonObject.optJSONObject("file")
            image = UploadFile(fileJson)
        }

        // The creator profile follows the same rule: "user_profiles_by_creator_uuid" takes
        // priority over "user_profile", and an earlier creatorUser stays when both are missing.
        if (jsonObject.optJSONObject("user_profiles_by_creator_uuid") != null) {
            val userJson = jsonObject.optJSONObject("user_profiles_by_creator_uuid")
            creatorUser = PrivateMessageUser(userJson)
        } else if (jsonObject.optJSONObject("user_profile") != null) {
            val userJson = jsonObject.optJSONObject("user_profile")
            creatorUser = PrivateMessageUser(userJson)
        }
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("message_uuid", messageUUID.toString().lowercase())
        json.put("content", content)
        if (fileUUID != null) {
            json.put("file_uuid", fileUUID.toString().lowercase())
        }
        // UUIDs are lowercased before sending, and the date is formatted back in UTC with the same
        // pattern used for parsing.
        json.put("creator_role", creatorRole)
        if (creatorUUID != null)
            json.put("creator_uuid", creatorUUID.toString().lowercase())
        if (createdAt != null)
            json.put("created_at", DateUtils.stringFromDate(createdAt!!, PrivateMessage.DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))
        return json
    }

    /**
     * This replaces the data-class equality with a uuid-only comparison. Because uuid is a var,
     * changing it while the comment is in a HashSet or used as a map key strands that entry.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is MessageComment && uuid == other.uuid
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
