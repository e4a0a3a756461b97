/*
 * Holds a country's name and code, given directly or read from the same-named JSON keys.
 */
package com.melvonix.android.dhome.data.model

import org.json.JSONObject

class Country constructor(
        var name: String,
        var code: String
){
        constructor(jsonObject: JSONObject): this(
                jsonObject.optString("name"),
                jsonObject.optString("code")
        )
}
