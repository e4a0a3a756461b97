/*
 * Represents company information parsed from JSON, including title, description, location and the
 * urls of its info images, and writes the text fields back to JSON. Only uuid takes part in
 * data-class equality, and a missing uuid becomes a random one.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

data class Company(
        var uuid: UUID = UUID.randomUUID()
) {
    constructor(jsonObject: JSONObject) : this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }

    var title: String? = null
    var description: String? = null
    var location: String? = null
    var imageUrls: ArrayList<String>? = null

    @Throws(JSONException::class)
    private fun updateWithJson(jsonObject: JSONObject) {
        title = jsonObject.optNullableString("title")
        description = jsonObject.optNullableString("description")
        location = jsonObject.optNullableString("location")

        // imageUrls stays null when the image array is absent. It becomes an empty list when the
        // array is present but holds no url entries.
        jsonObject.optJSONArray("files_by_company_info_images")?.let { jsonArray ->
            imageUrls = ArrayList()
            for (i in 0 until jsonArray.length()) {
                // getJSONObject throws JSONException if an element is not an object, and that
                // exception propagates out of the JSON constructor.
                jsonArray.getJSONObject(i)?.let { jsonObject ->
                    jsonObject.optNullableString("url")?.let { url ->
                        imageUrls!!.add(url)
                    }
                }
            }
        }
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("uuid", uuid.toString().lowercase())

        title?.apply {
            jsonObject.put("title", this)
        }
        description?.apply {
            jsonObject.put("description", this)
        }
        location?.apply {
            jsonObject.put("location", this)
        }

        return jsonObject
    }
}
