/*
 * Holds a facility's name and logo references, built from JSON, where only the optional fields can
 * be refreshed later.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID

import java.util.UUID

import org.json.JSONObject

class Facility constructor(
        var uuid: UUID) {

    var name: String? = null
    var logo: UUID? = null
    var logoUrl: String? = null

    /**
     * A JSON object without a usable uuid gets a random one.
     */
    constructor(jsonObject: JSONObject) : this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }

    fun updateWithJson(jsonObject: JSONObject) {
        name = jsonObject.optNullableString("name")
        logo = jsonObject.optNullableUUID("logo")
        logoUrl = jsonObject.optNullableString("logo_url")
    }
}
