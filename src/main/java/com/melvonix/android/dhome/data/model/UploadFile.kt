/*
 * Holds the descriptive fields of an uploaded file. Callers fill it either through the property
 * setters after the empty constructor, or through the JSON constructor, which runs updateWithJson
 * once so both paths fill the same fields.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import org.json.JSONObject
import java.util.UUID

class UploadFile() {

    var name: String? = null
    var path: String? = null
    var url: String? = null
    var uuid: UUID? = null
    var size: String? = null
    var preview: String? = null

    constructor(jsonObject: JSONObject) : this() {
        updateWithJson(jsonObject)
    }

    /**
     * Assigns all six fields on every call, so calling it again replaces the earlier values rather
     * than merging with them; size stays a string.
     */
    fun updateWithJson(jsonObject: JSONObject) {
        url = jsonObject.optNullableString("url")
        path = jsonObject.optNullableString("path")
        uuid = jsonObject.optNullableUUID("uuid")
        name = jsonObject.optNullableString("name")
        size = jsonObject.optNullableString("size")
        preview = jsonObject.optNullableString("preview")
    }
}
