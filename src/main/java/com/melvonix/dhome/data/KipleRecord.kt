/*
 * Contract for records that serialize to, and refresh from, a JSONObject.
 */
package com.melvonix.dhome.data

import org.json.JSONException
import org.json.JSONObject

interface KipleRecord {

    @Throws(JSONException::class)
    fun toJson(): JSONObject
    fun updateWithJson(json: JSONObject)
}
