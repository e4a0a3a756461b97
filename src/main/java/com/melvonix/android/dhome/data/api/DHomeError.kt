/*
 * Wraps a failed JSON request as an Error whose code and description are read from the response
 * body, and its message returns that description when one was found.
 */
package com.melvonix.android.dhome.data.api

import com.melvonix.android.framework.volley.JsonRequestError
import org.json.JSONObject

class DHomeError(jsonRequestError: JsonRequestError) : Error() {

    var errorJson: JSONObject? = null
    var code: String? = null
    var description: String? = null

    override val message: String?
        get() {
            // Prefer the parsed description over the default message
            return description ?: super.message
        }

    init {
        // Parse error code and message from the HTTP response body

        try {

            // A body that is not a JSONObject makes this cast throw, and the catch then leaves all
            // three fields null.
            var errorJsonObject = jsonRequestError.responseObject as JSONObject
            // When the body nests its details under an "error" object, the fields are read from
            // that inner object.
            if (errorJsonObject.optJSONObject("error") != null)
                errorJsonObject = errorJsonObject.optJSONObject("error")

            code = errorJsonObject.optString("code", "UNKNOWN_ERROR")

            description = errorJsonObject.optString("message")

            // optString gives an empty string for a missing "message", so a plain "error" string
            // is used instead.
            if (description.isNullOrEmpty() && errorJsonObject.has("error")) {
                description = errorJsonObject.optString("error")
            }

            errorJson = errorJsonObject

        } catch (e: Exception) {
            // Do nothing
        }
    }
}
