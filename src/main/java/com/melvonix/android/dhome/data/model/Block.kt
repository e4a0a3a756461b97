/*
 * Holds a block that belongs to a residence. It is built either directly or from a JSON object,
 * and toJson writes it back with the keys uuid, name and residence_uuid. The owning residence is
 * fetched once on demand, and the units are fetched on every read; both go through the data
 * controllers.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceDataController
import com.melvonix.android.dhome.data.controller.ResidenceUnitDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableUUID
import org.json.JSONObject
import java.util.UUID

data class Block(var residenceUuid: UUID, var name: String, var uuid: UUID = UUID.randomUUID()) {
    /**
     * The non-null assertion throws when the controller finds no residence for residenceUuid.
     */
    val residence: Residence by lazy {
        ResidenceDataController.getResidenceByUuid(this.residenceUuid)!!
    }

    var residenceUnits: List<ResidenceUnit> = ArrayList()
        get() = ResidenceUnitDataController.getResidenceUnits(block = this)

    constructor(jsonObject: JSONObject) : this(UUID.fromString(jsonObject.getString("residence_uuid")),
        jsonObject.getStringWithFallback("name"), jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {

        updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("uuid", uuid.toString().toLowerCase())
        jsonObject.put("name", name)
        jsonObject.put("residence_uuid", residenceUuid)
        return jsonObject
    }
}
