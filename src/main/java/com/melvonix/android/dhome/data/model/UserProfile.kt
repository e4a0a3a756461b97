/*
 * Exposes a user profile's details as typed properties over an OrchestraProfile, reading and
 * writing each one through getDetail and setDetail under a fixed key. Instances come from JSON or
 * from another OrchestraProfile by passing its toJson output through updateWithJson. Memberships
 * are not kept here but are looked up from ResidenceUnitMembershipDataController on each read.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceUnitMembershipDataController
import com.melvonix.android.framework.orchestra.identity.OrchestraProfile
import org.json.JSONObject
import java.util.UUID

/**
 * Class that represents a user profile.
 */
data class UserProfile(val profileUuid: UUID) : OrchestraProfile(profileUuid) {

    /**
     * The safe cast makes a stored value of another type read as null instead of throwing.
     */
    var name: String?
        get() = getDetail("name") as? String
        set(value) {
            setDetail("name", value)
        }

    var email: String?
        get() = getDetail("email") as? String
        set(value) {
            setDetail("email", value)
        }

    var photoUrl: String?
        get() = getDetail("photo_url") as? String
        set(value) {
            setDetail("photo_url", value)
        }

    var phone: String?
        get() = getDetail("phone") as? String
        set(value) {
            setDetail("phone", value)
        }

    // The expanded file object takes precedence over the bare UUID reference.
    var photo: RemoteFile?
        get() {
            var remoteFile: RemoteFile? = null
            if (getDetail("files_by_photo") != null) {
                // Unlike the string getters, this cast is unchecked, so a non-JSONObject value
                // under "files_by_photo" throws ClassCastException.
                val fileJsonObject = getDetail("files_by_photo") as JSONObject
                remoteFile = RemoteFile(fileJsonObject)
            } else if (getDetail("photo") != null) {
                val uuidString = getDetail("photo") as String
                remoteFile = RemoteFile(uuidString)
            }
            return remoteFile
        }
        set(value) {
            // The lowercase UUID string is stored under "photo"; "files_by_photo" is cleared so
            // the getter reads the new reference.
            setDetail("files_by_photo", null)
            // Assigning null clears both keys, so the getter then returns null.
            setDetail("photo", value?.uuid?.toString()?.lowercase())
        }

    /**
     * Each read runs a fresh controller query keyed only by this profile, so results are not
     * cached between reads.
     */
    var memberships: List<ResidenceUnitMembership> = mutableListOf()
        get() = ResidenceUnitMembershipDataController.getResidenceUnitMemberships(null, null, this)

    /**
     * UUID.fromString throws IllegalArgumentException when the "uuid" value is not a valid UUID.
     */
    constructor(json: JSONObject) : this(UUID.fromString(json.optString("uuid"))) {
        updateWithJson(json)
    }

    constructor(orchestraProfile: OrchestraProfile) : this(orchestraProfile.uuid) {
        updateWithJson(orchestraProfile.toJson())
    }

    override fun equals(other: Any?): Boolean {
        return if (other is UserProfile) {
            // Two profiles match when both uuid and name are equal; for anything other than a
            // UserProfile, the inherited check decides.
            this.uuid == other.uuid && this.name == other.name
        } else super.equals(other)
    }
}
