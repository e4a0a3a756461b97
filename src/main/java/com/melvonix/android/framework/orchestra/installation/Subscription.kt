/*
 * Holds a subscription to a subject, named by type and UUID, and serializes it to JSON under the
 * interest_type, interest_uuid and optional related keys.
 */
package com.melvonix.android.framework.orchestra.installation

import java.util.UUID

import org.json.JSONObject

data class Subscription(
    // Required
    val subjectType: String, // interest_type
    val subjectUuid: UUID, // interest_uuid

    // Optional
    val related: String? = null
) {
    override fun equals(other: Any?): Boolean {
        (other as? Subscription)?.let {
            return it.subjectType == subjectType && it.subjectUuid == subjectUuid && it.related == related
        }
        return super.equals(other)
    }

    fun toJson(): JSONObject {
        val mapObject = JSONObject()
        mapObject.put("interest_type", subjectType)
        mapObject.put("interest_uuid", subjectUuid.toString().toLowerCase())
        // A null related is left out of the JSON entirely rather than written as a JSON null.
        if (related != null) mapObject.put("related", related)
        return mapObject
    }
}
