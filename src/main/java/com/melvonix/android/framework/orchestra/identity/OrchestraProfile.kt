/*
 * Holds a user profile as a fixed uuid plus a free-form map of details that is serialized to JSON.
 * setDetail with null removes a key, so the map never stores nulls. updateWithJson merges server
 * values into the map, and toJson writes the uuid in lower case followed by every detail. save
 * sends the whole profile through the shared REST client and passes back only the error.
 */
package com.melvonix.android.framework.orchestra.identity

import android.content.Context
import com.melvonix.android.framework.authenticate.Person
import com.melvonix.android.framework.orchestra.OrchestraRestClient
import com.melvonix.android.framework.volley.JsonRequestError
import org.json.JSONObject
import java.util.UUID

open class OrchestraProfile(val uuid: UUID): Person {
	private val details = hashMapOf<String, Any>()

	fun getDetail(key: String): Any? {
		return details[key]
	}

	fun setDetail(key: String, value: Any?) {
		if (value != null) {
			details[key] = value
		} else {
			details.remove(key)
		}
	}

	override fun toJson(): JSONObject {
		val json = JSONObject()
		json.put("uuid", uuid.toString().toLowerCase())

		for (key in details.keys) {
			json.putOpt(key, details[key])
		}

		return json
	}

	override fun updateWithJson(jsonObject: JSONObject) {
		for (key in jsonObject.keys()) {
			// JSON nulls are skipped, so a null from the server keeps the existing detail rather
			// than clearing it; keys missing from the JSON are also kept.
			if (jsonObject.isNull(key)) continue
			details[key] = jsonObject.opt(key)
		}
	}

	fun save(context: Context, listener: OrchestraRestClient.SimpleRequestListener? = null) {
		// The profile returned by the server is ignored; this object is not refreshed from it.
		OrchestraRestClient.shared(context).updateProfile(this, object : OrchestraRestClient.ObjectRequestListener<OrchestraProfile> {
			override fun onComplete(result: OrchestraProfile?, error: JsonRequestError?) {
				listener?.onComplete(error)
			}
		})
	}
}
