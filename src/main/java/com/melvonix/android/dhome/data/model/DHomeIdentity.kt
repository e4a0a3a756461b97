/*
 * Models a login identity as a KipleRecord that is filled from JSON and serialized back to it. The
 * JSON constructor first builds defaults with a random UUID and then overwrites every field except
 * challenge through updateWithJson. toJson writes snake_case keys with lowercased UUIDs and type
 * name.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.authenticate.identity.IdentityType
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.dhome.data.KipleRecord

import java.util.UUID

import org.json.JSONObject

data class DHomeIdentity constructor(var uuid: UUID = UUID.randomUUID()): KipleRecord {

    var identifier: String = ""
    var type: IdentityType = IdentityType.USERPASS
    var challenge: String = ""
    var userProfileUUID: UUID? = null
    var isVerified : Boolean = false
    var isActivated : Boolean = false


    constructor(json: JSONObject): this() {
        updateWithJson(json)
    }

    override fun updateWithJson(json: JSONObject) {
        // When no UUID comes back, a fresh random one is assigned, so the record always carries an
        // identity.
        uuid = json.optNullableUUID() ?: UUID.randomUUID()
        userProfileUUID = json.optNullableUUID("user_profile_uuid")
        // The lowercased enum name is compared to the raw JSON value, so "userpass" matches
        // USERPASS but "UserPass" or an absent type falls back to USERPASS.
        type = IdentityType.values().firstOrNull {
            it.name.toLowerCase() == json.optNullableString("type")
        } ?: IdentityType.USERPASS
        identifier = json.getStringWithFallback("identifier")
        isVerified = json.optBoolean("verified")
        isActivated = json.optBoolean("is_activated")
    }

    override fun toJson(): JSONObject = JSONObject().apply {
        put("uuid", uuid.toString().toLowerCase())
        put("type", type.name.toLowerCase())
        put("identifier", identifier)
        put("verified", isVerified)
        put("challenge", challenge)
        put("is_activated", isActivated)
        // The profile link is written only when set, so unlinked identities have no
        // user_profile_uuid key.
        userProfileUUID?.let { userProfileUUID -> put("user_profile_uuid", userProfileUUID.toString().toLowerCase()) }
    }
}
