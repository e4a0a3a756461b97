/*
 * Turns a JSON error response into an AuthError. It takes the code and message from a nested
 * "error" object when there is one, and maps known codes to ErrorType values.
 */
package com.melvonix.android.framework.orchestra

import com.melvonix.android.framework.authenticate.AuthError
import org.json.JSONObject

class OrchestraAuthError(jsonResponse: JSONObject) : AuthError(null) {
    var errorJson: JSONObject? = null
    var code = "UNKNOWN_ERROR"

    init {
        var errorElement = jsonResponse
        // A response like {"error":{"code":"IDENTITY_TAKEN"}} is read from the inner object; a
        // response with no object under "error" is read at its top level.
        if (jsonResponse.has("error") && jsonResponse.optJSONObject("error") != null) {
            errorElement = jsonResponse.optJSONObject("error")!!
        }
        errorJson = errorElement
        code = errorElement.optString("code") ?: "UNKNOWN_ERROR"

        val message = errorElement.optString("message") ?: ""
        // This must run after code is assigned, because the mapping switches on code; any code not
        // listed gives ErrorType.UNKNOWN.
        determineErrorType(message)
        setMessage(message)
    }

    private fun determineErrorType(message: String) {
        errorType = when (code) {
            "IDENTITY_NOT_ACTIVATED" -> ErrorType.IDENTITY_NOT_ACTIVATED
            "IDENTITY_TAKEN" -> ErrorType.IDENTITY_TAKEN
            "INVALID_IDENTIFIER_OR_CHALLENGE" -> ErrorType.INVALID_CHALLENGE
            "IDENTITY_NOT_FOUND" -> ErrorType.IDENTITY_NOT_FOUND
            "INVALID_ACTIVATION_CODE" -> ErrorType.INVALID_ACTIVATION_CODE
            else -> ErrorType.UNKNOWN
        }
    }
}
