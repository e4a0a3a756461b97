/*
 * Represents a contact with a phone number, name and category that belongs to a residence, parsed
 * from JSON and written back to it. Equality compares uuid only, since it is the sole
 * primary-constructor property, and a JSON object without a uuid gets a random one.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceDataController
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

data class Contact(
        var uuid: UUID = UUID.randomUUID()
) {
    var phone: String? = null
    var name: String? = null
    var category: String? = null
    var residenceUuid: UUID? = null

    constructor(jsonObject: JSONObject) : this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }

    // Always resolved from the controller by residenceUuid
    var residence: Residence? = null
        get() {
            // The lookup runs on every read, so the result follows the controller's current data,
            // and any value assigned to residence is ignored.
            residenceUuid?.let {
                return ResidenceDataController.getResidenceByUuid(it)
            }
            return null
        }

    private fun updateWithJson(jsonObject: JSONObject) {
        phone = jsonObject.optNullableString("phone")
        name = jsonObject.optNullableString("name")
        category = jsonObject.optNullableString("category")
        residenceUuid = jsonObject.optNullableUUID("residence_uuid")
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // toJson omits null fields and never writes the residence object, only its uuid.
        val jsonObject = JSONObject()
        jsonObject.put("uuid", uuid.toString().lowercase())

        phone?.apply {
            jsonObject.put("phone", this)
        }
        name?.apply {
            jsonObject.put("name", this)
        }
        category?.apply {
            jsonObject.put("category", this)
        }
        residenceUuid?.apply {
            jsonObject.put("residence_uuid", this)
        }

        return jsonObject
    }
}
