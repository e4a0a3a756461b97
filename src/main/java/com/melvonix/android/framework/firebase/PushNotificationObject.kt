package com.melvonix.android.framework.firebase

import android.text.TextUtils

import com.melvonix.android.framework.volley.JsonRecord

import java.io.Serializable
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

class PushNotificationObject : JsonRecord, Serializable {
  var title = ""
  var body = ""
  var timeStamp = Date()
  var payload: Pair<String, JSONObject>? = null

  constructor() : super()

  /**
   * Construct object based on the response from backend server.
   *
   * @param jsonObject The JSON response from backend server API
   */
  constructor(jsonObject: JSONObject) : this() {
    this.title = jsonObject.optString("title")
    this.body = jsonObject.optString("body")

    // A missing, zero or negative timeStamp keeps the construction time.
    if (jsonObject.optLong("timeStamp") > 0) {
      this.timeStamp = Date(jsonObject.optLong("timeStamp"))
    }

    if (!TextUtils.isEmpty(jsonObject.optString("payload"))) {
      // Accepts a nested object or its string form; text that is not a JSON object throws
      // JSONException from this constructor.
      val payloadJson = JSONObject(jsonObject.optString("payload"))
      val payloadKey = jsonObject.optString("payloadKey")
      this.payload = payloadKey to payloadJson
    }
  }

  /**
   * Always false without a payload, and setting it then has no effect; the flag lives in the
   * payload JSON, so toJson carries it.
   */
  var isUnread: Boolean
    get() = this.payload?.second?.optBoolean("is_unread", false) ?: false
    set(value) { this.payload?.second?.put("is_unread", value) }

  interface PayloadType {
    val key: String
  }

  override fun toJson(): JSONObject? {
    return JSONObject().apply {
      try {
        put("title", title)
        put("body", body)
        put("timeStamp", timeStamp.time)
        // A null payload leaves both keys out, so parsing this output back gives no payload.
        put("payloadKey", payload?.first)
        put("payload", payload?.second)
      } catch (e: JSONException) {
        e.printStackTrace()
        // Non-local return: toJson itself returns null, not the apply block.
        return null
      }
    }
  }
}
