package com.melvonix.android.framework.extensions

import java.util.UUID

import org.json.JSONObject

/***
 * Ultimate extension method to override optString() method which returns "" if null mapping
 * fails.
 *
 * @receiver The Contextual Object of JSONObject where this extension function is called
 * @param key The JSON key to be mapped and returned from JSONObject receiver
 * @return String value of the JSON key. null if the mapping failed.
 */
fun JSONObject.optNullableString(key: String): String? {
  return this.optString(key).run {
    when {
      // optString gives "" for a missing key and "null" for a JSON null; both, and blank text, map
      // to null.
      this.isBlank() || this == "null" -> null
      else -> this
    }
  }
}

fun JSONObject.getStringWithFallback(key: String, fallbackString: String = ""): String {
  return optNullableString(key) ?: fallbackString
}

fun JSONObject.optNullableUUID(key: String = "uuid"): UUID? {
  val uuidString = this.getStringWithFallback(key)

  // A missing key falls back to "", which fromString rejects, so the result is null.
  return try {
    UUID.fromString(uuidString)
  } catch (ex: IllegalArgumentException) {
    ex.printStackTrace()
    null
  }
}
