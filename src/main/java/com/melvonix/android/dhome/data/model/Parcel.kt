/*
 * Models a parcel record that is built from a server JSON object and can be written back to one,
 * holding tracking details, a photo, a status, seven UTC timestamps and the uuids of a user
 * profile, a residence unit and a collector. The JSON constructor delegates to updateWithJson,
 * which assigns the parsed fields, and toJson goes the other way, emitting only non-null fields.
 * Related objects are not kept: their getters look them up through UserProfileDataController and
 * ResidenceUnitDataController on every read, keyed by the uuid fields, so changing a uuid is what
 * changes the relation.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceUnitDataController
import com.melvonix.android.dhome.data.controller.UserProfileDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import com.melvonix.dhome.data.R
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * Only uuid is in the primary constructor, so the generated equals, hashCode, toString and copy
 * consider only it: two parcels with the same uuid are equal even when their status or dates
 * differ.
 */
data class Parcel(var uuid: UUID = UUID.randomUUID()) {

    companion object {
        /**
         * Shared by parsing and toJson, always with the UTC zone, so timestamps written here read
         * back with the same pattern; the pattern carries no milliseconds and no zone suffix.
         */
        private const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    /**
     * Each status string equals its constant name, and parsing upper-cases the JSON value first,
     * so "arrived" maps to ARRIVED.
     */
    enum class Status(val status: String) {
        ARRIVED("ARRIVED"),
        EXPIRED("EXPIRED"),
        COLLECTED("COLLECTED"),
        RETURNED("RETURNED");

        /**
         * The when is exhaustive, so adding a constant requires a matching string resource here.
         */
        val titleResource: Int
            get() {
                return when (this) {
                    ARRIVED -> R.string.message_parcel_status_arrived
                    EXPIRED -> R.string.message_parcel_status_expired
                    COLLECTED -> R.string.message_parcel_status_collected
                    RETURNED -> R.string.message_parcel_status_returned
                }
            }
    }

    /**
     * Neither the JSON constructor nor toJson touches these two flags, so they keep false unless
     * set directly.
     */
    var isImgAvail: Boolean? = false
    var isBARCODE: Boolean? = false
    var trackingNumber: String? = null
    var notes: String? = null
    var photo: RemoteFile? = null
    var externalReferenceId: String? = null
    var externalPhotoUrl: String? = null
    var status: Status? = null
    var arrivedAt: Date? = null
    var collectedAt: Date? = null
    var expireAt: Date? = null
    var returnedAt: Date? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var deletedAt: Date? = null

    var userProfileUuid: UUID? = null

    // Resolved from userProfileUuid; the stored value is only kept by the setter
    var userProfile: UserProfile? = null
        get() {
            userProfileUuid?.let {
                return UserProfileDataController.getUserProfileByUuid(it)
            }
            return null
        }

    var unitUuid: UUID? = null
    /**
     * Same lookup pattern as userProfile, keyed by unitUuid; the assigned value is never read
     * back.
     */
    var unit: ResidenceUnit? = null
        get() {
            unitUuid?.let {
                return ResidenceUnitDataController.getResidenceUnitByUuid(it)
            }
            return null
        }


    var collectedByUuid: UUID? = null
    /**
     * Same lookup pattern, keyed by collectedByUuid; null whenever that uuid is null.
     */
    var collectedBy: UserProfile? = null
        get() {
            collectedByUuid?.let {
                return UserProfileDataController.getUserProfileByUuid(it)
            }
            return null
        }

    /**
     * A missing uuid gets a fresh random one, so parsing the same uuid-less JSON twice gives two
     * unequal parcels.
     */
    constructor(jsonObject: JSONObject) : this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {
        trackingNumber = jsonObject.optNullableString("tracking_number")
        notes = jsonObject.optNullableString("notes")
        // A nested files_by_photo object takes precedence; only without it is the plain photo
        // string used, and with neither the photo is null.
        photo = if (jsonObject.optJSONObject("files_by_photo") != null) {
            RemoteFile(jsonObject.getJSONObject("files_by_photo"))
        } else {
            if (jsonObject.optNullableString("photo") != null) {
                RemoteFile(jsonObject.getString("photo"))
            } else {
                null
            }
        }
        externalReferenceId = jsonObject.optNullableString("external_reference_id")
        externalPhotoUrl = jsonObject.optNullableString("external_photo_url")
        // The !! throws NullPointerException when status is absent, and valueOf throws
        // IllegalArgumentException for a name outside the four constants, so such JSON fails the
        // whole constructor.
        status = Status.valueOf(jsonObject.optNullableString("status")!!.toUpperCase())
        // Each timestamp key is read with a fallback for when it is absent, then parsed with the
        // shared pattern in UTC.
        arrivedAt = DateUtils.dateFromString(
            jsonObject.getStringWithFallback("arrived_at", ""),
            DATE_TIME_FORMAT,
            TimeZone.getTimeZone("UTC")
        )
        collectedAt = DateUtils.dateFromString(
            jsonObject.getStringWithFallback("collected_at", ""),
            DATE_TIME_FORMAT,
            TimeZone.getTimeZone("UTC")
        )
        expireAt = DateUtils.dateFromString(
            jsonObject.getStringWithFallback("expire_at", ""),
            DATE_TIME_FORMAT,
            TimeZone.getTimeZone("UTC")
        )
        returnedAt = DateUtils.dateFromString(
            jsonObject.getStringWithFallback("returned_at", ""),
            DATE_TIME_FORMAT,
            TimeZone.getTimeZone("UTC")
        )
        createdAt = DateUtils.dateFromString(
            jsonObject.getStringWithFallback("created_at", ""),
            DATE_TIME_FORMAT,
            TimeZone.getTimeZone("UTC")
        )
        updatedAt = DateUtils.dateFromString(
            jsonObject.getStringWithFallback("updated_at", ""),
            DATE_TIME_FORMAT,
            TimeZone.getTimeZone("UTC")
        )
        deletedAt = DateUtils.dateFromString(
            jsonObject.getStringWithFallback("deleted_at", ""),
            DATE_TIME_FORMAT,
            TimeZone.getTimeZone("UTC")
        )

        // Only the uuids are stored; the matching getters resolve the objects when read.
        userProfileUuid = jsonObject.optNullableUUID("user_profile_uuid")
        unitUuid = jsonObject.optNullableUUID("unit_uuid")
        collectedByUuid = jsonObject.optNullableUUID("collected_by_uuid")
    }

    /**
     * Uses the same keys the parser reads but skips null fields, so a field cleared to null is
     * omitted rather than sent as JSON null.
     */
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("uuid", uuid.toString().toLowerCase())
        trackingNumber?.let {
            jsonObject.put("tracking_number", it)
        }
        notes?.let {
            jsonObject.put("notes", it)
        }
        photo?.let {
            // Writes just the photo's uuid under photo, never a files_by_photo object, so a
            // re-parse takes the string branch to build the RemoteFile.
            jsonObject.put("photo", it.uuid.toString().toLowerCase())
        }
        externalReferenceId?.let {
            jsonObject.put("external_reference_id", it)
        }
        externalPhotoUrl?.let {
            jsonObject.put("external_photo_url", it)
        }
        status?.let {
            // Writes the constant name, which the parser accepts after upper-casing.
            jsonObject.put("status", it.name)
        }
        arrivedAt?.let {
            jsonObject.put("arrived_at", DateUtils.stringFromDate(
                it,
                DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC")
            ))
        }
        collectedAt?.let {
            jsonObject.put("collected_at", DateUtils.stringFromDate(
                it,
                DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC")
            ))
        }
        expireAt?.let {
            jsonObject.put("expire_at", DateUtils.stringFromDate(
                it,
                DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC")
            ))
        }
        returnedAt?.let {
            jsonObject.put("returned_at", DateUtils.stringFromDate(
                it,
                DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC")
            ))
        }
        createdAt?.let {
            jsonObject.put("created_at", DateUtils.stringFromDate(
                it,
                DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC")
            ))
        }
        updatedAt?.let {
            jsonObject.put("updated_at", DateUtils.stringFromDate(
                it,
                DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC")
            ))
        }
        deletedAt?.let {
            jsonObject.put("deleted_at", DateUtils.stringFromDate(
                it,
                DATE_TIME_FORMAT,
                TimeZone.getTimeZone("UTC")
            ))
        }
        // These are put as UUID objects, unlike uuid above, which is stored as a lowercased
        // string.
        userProfileUuid?.let {
            jsonObject.put("user_profile_uuid", it)
        }
        unitUuid?.let {
            jsonObject.put("unit_uuid", it)
        }
        collectedByUuid?.let {
            jsonObject.put("collected_by_uuid", it)
        }
        return jsonObject
    }
}
