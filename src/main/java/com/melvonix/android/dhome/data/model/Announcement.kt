/*
 * Holds one announcement built from a JSON object: its text fields, up to five file attachments,
 * creation and update times read as UTC, and the UUIDs of the unit and residence it belongs to.
 * The JSON constructor sets createdAt and uuid first, then updateWithJson fills every other field
 * from the same object. The unit and residence properties are looked up through the data
 * controllers from the stored UUIDs each time they are read.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceDataController
import com.melvonix.android.dhome.data.controller.ResidenceUnitDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * Only createdAt and uuid are primary constructor properties, so the generated equals, hashCode
 * and copy consider just those two; two announcements with the same uuid and createdAt compare
 * equal even if their titles differ.
 */
data class Announcement(var createdAt: Date, var uuid: UUID = UUID.randomUUID())
{
    var block: String? = null
    var title: String? = null
    var content: String? = null
    var category: String? = null

    /**
     * Each attachment slot is filled on its own, so attachment3 can be set while attachment1 is
     * null.
     */
    var attachment1: RemoteFile? = null
    var attachment2: RemoteFile? = null
    var attachment3: RemoteFile? = null
    var attachment4: RemoteFile? = null
    var attachment5: RemoteFile? = null

    var updatedAt: Date? = null
    // Relationships
    var unitUuid: UUID? = null
    /**
     * The getter does not return the value stored by the setter: every read with a non-null
     * unitUuid asks ResidenceUnitDataController, so the relationship follows unitUuid.
     */
    var unit: ResidenceUnit? = null
        get() = unitUuid?.let { ResidenceUnitDataController.getResidenceUnitByUuid(unitUuid!!) }
        set(value) { field = value }
    var residenceUuid: UUID? = null
    var residence: Residence? = null
        get() = residenceUuid?.let { ResidenceDataController.getResidenceByUuid(residenceUuid!!) }
        set(value) { field = value }

    //region Json serialization
    constructor(jsonObject: JSONObject) : this(
        DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))!!,
        jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID())
    {
        // By this point createdAt has been parsed from created_at as UTC; if DateUtils returns
        // null for that text, the !! throws and no object is made. A JSON object without uuid gets
        // a fresh random UUID, so parsing it twice gives two unequal announcements.
        updateWithJson(jsonObject)
    }

    /**
     * Every field is assigned, and keys absent from the JSON set their field to null.
     */
    private fun updateWithJson(jsonObject: JSONObject)
    {
        block = jsonObject.optNullableString("block")
        title = jsonObject.optNullableString("title")
        content = jsonObject.optNullableString("content")
        category = jsonObject.optNullableString("category")

        // An embedded files_by_attachment1 object wins over the plain attachment1 UUID string; for
        // example, with both keys present the RemoteFile is built from the embedded object, and
        // with only attachment1 it is built from the string alone.
        if (jsonObject.optJSONObject("files_by_attachment1") != null) {
            val relationshipJsonObject = jsonObject.getJSONObject("files_by_attachment1")
            attachment1 = RemoteFile(relationshipJsonObject)
        } else if (jsonObject.optNullableString("attachment1") != null) {
            val relationshipUuidString = jsonObject.getString("attachment1")
            attachment1 = RemoteFile(relationshipUuidString)
        } else {
            attachment1 = null
        }

        if (jsonObject.optJSONObject("files_by_attachment2") != null) {
            val relationshipJsonObject = jsonObject.getJSONObject("files_by_attachment2")
            attachment2 = RemoteFile(relationshipJsonObject)
        } else if (jsonObject.optNullableString("attachment2") != null) {
            val relationshipUuidString = jsonObject.getString("attachment2")
            attachment2 = RemoteFile(relationshipUuidString)
        } else {
            attachment2 = null
        }

        if (jsonObject.optJSONObject("files_by_attachment3") != null) {
            val relationshipJsonObject = jsonObject.getJSONObject("files_by_attachment3")
            attachment3 = RemoteFile(relationshipJsonObject)
        } else if (jsonObject.optNullableString("attachment3") != null) {
            val relationshipUuidString = jsonObject.getString("attachment3")
            attachment3 = RemoteFile(relationshipUuidString)
        } else {
            attachment3 = null
        }

        if (jsonObject.optJSONObject("files_by_attachment4") != null) {
            val relationshipJsonObject = jsonObject.getJSONObject("files_by_attachment4")
            attachment4 = RemoteFile(relationshipJsonObject)
        } else if (jsonObject.optNullableString("attachment4") != null) {
            val relationshipUuidString = jsonObject.getString("attachment4")
            attachment4 = RemoteFile(relationshipUuidString)
        } else {
            attachment4 = null
        }

        if (jsonObject.optJSONObject("files_by_attachment5") != null) {
            val relationshipJsonObject = jsonObject.getJSONObject("files_by_attachment5")
            attachment5 = RemoteFile(relationshipJsonObject)
        } else if (jsonObject.optNullableString("attachment5") != null) {
            val relationshipUuidString = jsonObject.getString("attachment5")
            attachment5 = RemoteFile(relationshipUuidString)
        } else {
            attachment5 = null
        }

        // Unlike createdAt, there is no !! here, so a missing or unparseable updated_at leaves
        // updatedAt null instead of failing.
        this.updatedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("updated_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))

        // unit and residence are resolved from these UUIDs.
        unitUuid = jsonObject.optNullableUUID("unit_uuid")
        residenceUuid = jsonObject.optNullableUUID("residence_uuid")
    }

    companion object
    {
        // Shared by both date fields, e.g. "2021-03-05 14:30:00" is read as 14:30 UTC.
        private var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    //endregion
}
