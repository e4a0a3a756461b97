/*
 * Represents one login identity, such as an email address or phone number, and copies it to and
 * from the JSON used by the Orchestra REST client. The constructor stores the type and identifier,
 * and passes the challenge to the inherited challenge property. isValid checks the identifier's
 * format for the given type. updateWithJson overwrites fields in order and stops at the first
 * parse error, so the fields before it keep their new values. toJson writes the fields back out,
 * including challenge and residenceType, which updateWithJson never reads.
 */
package com.melvonix.android.framework.orchestra.identity

import com.melvonix.android.framework.authenticate.identity.Identity
import com.melvonix.android.framework.authenticate.identity.IdentityType
import com.melvonix.android.framework.util.StringUtils
import org.json.JSONObject
import java.util.UUID

class OrchestraIdentity internal constructor(type: IdentityType, identifier: String = "", challenge: String = ""): Identity() {
	var uuid: UUID = UUID.randomUUID()

	private var mIdentifier = identifier
	override fun getIdentifier() = mIdentifier

	private var mIdentityType = type
	override fun getIdentityType() = mIdentityType

	var isActivated = false
	var isSelfRegister = false
	var residenceType: String = "Residence"
	private var userProfileUuid: UUID? = null
	var reset_code: String? = null

	init {
		this.challenge = challenge
	}

	/**
	 * Only EMAIL and PHONE are format-checked; every other type counts as valid.
	 */
	override fun isValid(): Boolean {
		when (identityType) {
			IdentityType.EMAIL -> return StringUtils.isEmail(identifier)
			IdentityType.PHONE -> return StringUtils.isPhone(identifier)
			else -> return true
		}
	}

	fun updateWithJson(json: JSONObject, orchestraProfile: OrchestraProfile? = null) {
		try {
			// If the key is missing, optString returns "" and fromString throws, so the method
			// returns before anything else is updated.
			uuid = UUID.fromString(json.optString("uuid"))
			// If the key is absent, the passed profile's uuid is used, and the value stays null
			// when there is no profile either.
			userProfileUuid = if (json.has("user_profile_uuid")) UUID.fromString(json.optString("user_profile_uuid")) else orchestraProfile?.uuid
			// Upper-casing matches the enum names, so "email" becomes EMAIL; an unknown name
			// throws and leaves the identifier and flags unchanged.
			mIdentityType = IdentityType.valueOf(json.optString("type")?.toUpperCase() ?: "")
			mIdentifier = json.optString("identifier")
			isActivated = json.optBoolean("is_activated")
			isSelfRegister = json.optBoolean("is_self_register")
			verified = json.optBoolean("verified")
			reset_code = json.optString("reset_code")
		} catch(e: IllegalArgumentException) { // parsing errors
			return
		}
	}

	override fun toJson(): JSONObject? {
		val json = JSONObject()
		json.put("uuid", uuid.toString())
		// putOpt skips the key when there is no profile uuid; put with a null reset_code removes
		// that key instead.
		json.putOpt("user_profile_uuid", userProfileUuid?.toString())
		// Lower-cased to mirror the upper-casing done when parsing.
		json.put("type", identityType.name.toLowerCase())
		json.put("identifier", identifier)
		json.put("challenge", challenge)
		json.put("verified", verified)
		json.put("is_activated", isActivated)
		json.put("is_self_register", isSelfRegister)
		json.put("residence_type", residenceType)
		json.put("reset_code", reset_code)
		return json
	}
}
