/*
 * Models a private message that is read from a JSON object and written back to JSON. The JSON
 * constructor fills every field through updateWithJson, which also builds the attached files as
 * RemoteFile images sorted by creation time and reads an optional resolver profile. toJson writes
 * the non-null fields and two fixed seen flags. Equality and hashing use uuid alone, so two
 * instances with the same uuid are equal even when their other fields differ. The residence is not
 * stored but looked up through ResidenceDataController each time it is read.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.UUID

data class PrivateMessage(var uuid: UUID = java.util.UUID.randomUUID()) :
        BaseModel(), Serializable {

    var categoryId: Int? = null
    var title: String? = null
    var details: String? = null
    var state: String? = null
    var isSeen: Boolean = false
    var unitUUID: UUID? = null
    var creatorUUIDF: UUID? = null
    var fileUUIDs: List<UUID> = listOf()

    var residenceUuid: UUID? = null

    // The stored value is kept, but reads always resolve the residence from residenceUuid
    var residence: Residence? = null
        get() = residenceUuid?.let { ResidenceDataController.getResidenceByUuid(it) }

    var isResolved: Boolean = false
    var images: ArrayList<RemoteFile> = arrayListOf()

    var resolvedByUser: PrivateMessageUser? = null
    var resolvedAt: Date? = null

    /**
     * Holds the state strings the server uses; isResolved is true only when state matches the
     * resolved value exactly.
     */
    class StateType {
        companion object {
            val pending = "Pending"
            val overdue = "Overdue"
            val resolved = "Resolved"
        }
    }

    constructor(jsonObject: JSONObject) : this() {
        updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {
        // When optNullableUUID yields null, parsing fails with an exception instead of keeping the
        // random default uuid.
        uuid = jsonObject.optNullableUUID("uuid") ?: throw NullPointerException()
        title = jsonObject.optNullableString("title")

        // optInt gives 0 for a missing or non-numeric value, so categoryId is never null after
        // parsing.
        categoryId = jsonObject.optInt("category_id")

        state = jsonObject.optNullableString("state")
        isResolved = state == StateType.resolved
        details = jsonObject.optNullableString("details")
        // Only the landlord seen flag is read, and optBoolean gives false when the key is absent;
        // toJson writes this flag back as 1 or 0.
        isSeen = jsonObject.optBoolean("is_seen_landlord")
        unitUUID = jsonObject.optNullableUUID("unit_uuid")
        creatorUUIDF = jsonObject.optNullableUUID("creator_uuid")

        // createdAt belongs to BaseModel; the text is parsed with DATE_TIME_FORMAT as UTC time.
        createdAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""),
                DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))

        // files_by_message_files is preferred when both keys are present; with neither key the
        // empty array makes the loop below add nothing.
        val files = if (jsonObject.optJSONArray("files_by_message_files") != null) {
            jsonObject.optJSONArray("files_by_message_files")
        } else if (jsonObject.optJSONArray("files") != null) {
            jsonObject.optJSONArray("files")
        } else {
            JSONArray()
        }

        val listOfArray =
                (0 until files.length()).map { i ->
                    files.optJSONObject(i)
                }
        // Entries are appended to images, which is still empty here because updateWithJson runs
        // only from the JSON constructor.
        for (i in 0 until listOfArray.size) {
            val jsonObj = listOfArray[i]
            val file = RemoteFile(jsonObj)
            this.images.add(file)
        }
        // sortBy orders by createdAt ascending and keeps equal entries in their original order;
        // Kotlin places null dates first.
        if (images.size > 1) {
            images.sortBy { it.createdAt }
        }

        // resolvedByUser stays null when the message has no resolver profile.
        if (jsonObject.optJSONObject("user_profiles_by_resolver_uuid") != null) {
            val resolvedBy = jsonObject.optJSONObject("user_profiles_by_resolver_uuid")
            resolvedByUser = PrivateMessageUser(resolvedBy)
        }

        resolvedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("resolved_at", ""),
                DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()

        // UUIDs are written in lowercase form; residence_uuid is put as the UUID value itself.
        val uuid = uuid.toString().toLowerCase()
        jsonObject.put("uuid", uuid)
        residenceUuid?.let { jsonObject.put("residence_uuid", it) }
        unitUUID?.let { jsonObject.put("unit_uuid", it.toString().toLowerCase()) }
        creatorUUIDF?.let { jsonObject.put("creator_uuid", it.toString().toLowerCase()) }
        categoryId?.let { jsonObject.put("category_id", it) }
        title?.let { jsonObject.put("title", it) }
        details?.let { jsonObject.put("details", it) }
        state?.let { jsonObject.put("state", it) }
        jsonObject.put("is_seen_landlord", if (isSeen) 1 else 0)
        // is_seen is always sent as 0, whatever the local state.
        jsonObject.put("is_seen", 0)

        // JSONObject.put replaces an existing key, so a non-null creatorUUID from BaseModel
        // overrides the creator_uuid written from creatorUUIDF above.
        creatorUUID?.let { jsonObject.put("creator_uuid", it.toString().toLowerCase()) }
        createdAt?.let {
            jsonObject.put("created_at",
                    DateUtils.stringFromDate(it, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))
        }

        // fileUUIDs is never null, so file_uuids is always written, as an empty array when there
        // are no files.
        fileUUIDs?.let { arrays ->
            val tmp = JSONArray()
            for (i in 0 until arrays.size) {
                tmp.put(arrays[i])
            }
            jsonObject.put("file_uuids", tmp)
        }

        return jsonObject
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrivateMessage) return false
        if (uuid != other.uuid) return false
        return true
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }


    override fun toString(): String {
        return "PrivateMessage(uuid=$uuid)"
    }

    companion object {
        /**
         * Shared by parsing and toJson, and both use UTC, so a parsed date written back keeps the
         * same text.
         */
        val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
