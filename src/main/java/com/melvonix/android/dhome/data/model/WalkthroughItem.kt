/*
 * Models one walkthrough entry and parses it from JSON: the secondary constructor takes the uuid,
 * or a random one when absent, and updateWithJson then fills order, title, cover image,
 * description and UTC timestamps.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * Only uuid is in the primary constructor, so two items with the same uuid are equal and share a
 * hash code whatever their other content.
 */
data class WalkthroughItem(
        var uuid: UUID = UUID.randomUUID()) {

    var order: Int? = null
    var title: String? = null
    var coverImage: RemoteFile? = null
    var description: String? = null

    var createdAt: Date? = null
    var updatedAt: Date? = null

    companion object {
        private var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this(
            uuid = jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }

    @Throws(JSONException::class)
    private fun updateWithJson(jsonObject: JSONObject) {

        // optInt yields 0 when order is absent or non-numeric, so order is never null after
        // parsing.
        this.order = jsonObject.optInt("order")

        this.title = jsonObject.optNullableString("title")

        // The files_by_cover_image object wins over the plain cover_image string; with neither
        // present, coverImage is reset to null.
        if (jsonObject.optJSONObject("files_by_cover_image") != null) {
            val filesByCoverImage = jsonObject.getJSONObject("files_by_cover_image")
            coverImage = RemoteFile(filesByCoverImage)
        } else if (jsonObject.optNullableString("cover_image") != null) {
            // Fall back to a plain cover image URL
            val coverImageUrl = jsonObject.getString("cover_image")
            coverImage = RemoteFile(coverImageUrl)
        } else {
            coverImage = null
        }

        // The description comes from the body_text key.
        this.description = jsonObject.optNullableString("body_text")

        this.createdAt = DateUtils.dateFromString(
                jsonObject.getStringWithFallback("created_at", ""), DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC"))
        this.updatedAt = DateUtils.dateFromString(
                jsonObject.getStringWithFallback("updated_at", ""), DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC"))
    }
}
