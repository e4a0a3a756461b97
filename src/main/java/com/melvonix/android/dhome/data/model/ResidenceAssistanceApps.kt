/*
 * Links a residence to an assistance app by UUID and converts that link to and from JSON, looking
 * up the related objects through the data controllers when they are read.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.AssistanceAppDataController
import com.melvonix.android.dhome.data.controller.ResidenceDataController
import com.melvonix.android.framework.extensions.optNullableUUID
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

data class ResidenceAssistanceApps (
    var residenceUuid: UUID,
    var uuid: UUID = UUID.randomUUID()
) {

    var assistanceAppUuid: UUID? = null
    /**
     * The getter looks up assistanceAppUuid again on every read and returns null when no UUID is
     * set.
     */
    var assistanceApp: AssistanceApp? = null
        get() = assistanceAppUuid?.let { assistanceAppUuid ->  AssistanceAppDataController.getAssistanceAppByUuid(assistanceAppUuid)}
        set(value) { field = value }

    /**
     * Looked up once, on first access; throws if no residence matches residenceUuid.
     */
    val residence by lazy { ResidenceDataController.getResidenceByUuid(residenceUuid)!!}

    /**
     * residence_uuid must be present and valid or this throws; a missing uuid gets a random one.
     */
    constructor(jsonObject: JSONObject) : this(
        residenceUuid = UUID.fromString(jsonObject.getString("residence_uuid")),
        uuid = jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()
    ) {
        updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {
        assistanceAppUuid = jsonObject.optNullableUUID("assistance_app_uuid")
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("uuid", uuid.toString().lowercase(Locale.getDefault()))
        jsonObject.put("residence_uuid", residenceUuid)
        // The key is left out when there is no UUID.
        assistanceAppUuid?.let { assistanceAppUuid -> jsonObject.put("assistance_app_uuid", assistanceAppUuid) }
        return jsonObject
    }
}
