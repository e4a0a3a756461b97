/*
 * A serializable record of a visitor pass bound to a residence, filled either from a booking
 * attendee or from a server JSON object, and written back out as JSON in two shapes. Parsing runs
 * once, from the JSON constructor into updateWithJson, and resolves photo and photo-url fallbacks
 * there. toJson sends the photo as a uuid, while toJsonForFile nests the photo and resolved
 * profile JSON. The profile, unit and residence are looked up through data controllers from the
 * stored UUIDs rather than stored directly. Dates are read and written in UTC using the two
 * companion patterns.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceDataController
import com.melvonix.android.dhome.data.controller.ResidenceUnitDataController
import com.melvonix.android.dhome.data.controller.UserProfileDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.UUID

import org.json.JSONObject

data class VisitorPass(var residenceUuid: UUID, var uuid: UUID = UUID.randomUUID()) : Serializable{
    var name: String? = null
    var photo: RemoteFile? = null
    var carPlateNumber: String? = null
    var phoneNumber: String? = null
    var repeatType: String? = null
    var date: Date? = null
    var startTime: Date? = null
    var endTime: Date? = null
    var visitType: String? = null
    var qrCode: String? = null
    var checkpointTimes: Int? = null
    var status: Status? = null
    var remarks: String? = null
    var category: VisitorType? = null
    var roomUuid: UUID? = null
    var room: Room? = null
    var uri: String? = null
    @SerializedName("photo_url")
    var url: String? = null

    // Prefers the remote url and falls back to the local uri
    var photoUrl: String? = null
        get() = if (url != null && url!!.isNotEmpty()) url else uri


    var userProfileUuid: UUID? = null
    /**
     * Every read looks the profile up again from userProfileUuid and gives null when that id is
     * null.
     */
    var userProfile: UserProfile? = null
        get() = userProfileUuid?.let { UserProfileDataController.getUserProfileByUuid(it) }

    var unitUuid: UUID? = null
    /**
     * Every read looks the unit up again from unitUuid and gives null when that id is null.
     */
    var unit: ResidenceUnit? = null
        get() = unitUuid?.let { ResidenceUnitDataController.getResidenceUnitByUuid(it) }

    /**
     * Looked up once on first access and cached; the !! throws if the controller has no residence
     * for residenceUuid.
     */
    val residence: Residence by lazy {
        ResidenceDataController.getResidenceByUuid(residenceUuid)!!
    }

    /**
     * Both ids are newly generated here, and only the name, contact, photo link and plate fields
     * come from the attendee.
     */
    constructor(bookingAttendee: BookingAttendee) : this(UUID.randomUUID(), UUID.randomUUID()) {
        name = bookingAttendee.name
        phoneNumber = bookingAttendee.phone
        url = bookingAttendee.url
        uri = bookingAttendee.uri
        carPlateNumber = bookingAttendee.carPlateNumber
    }

    /**
     * residence_uuid must be present because getString throws when it is missing, while a missing
     * uuid gets a random one.
     */
    constructor(jsonObject: JSONObject) : this(UUID.fromString(jsonObject.getString("residence_uuid")), jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {
        name = jsonObject.optNullableString("name")
        // Photo precedence is the nested files_by_photo object, then a plain photo string, else
        // null.
        if (jsonObject.optJSONObject("files_by_photo") != null){
            photo = RemoteFile(jsonObject.getJSONObject("files_by_photo"))
        } else if (jsonObject.optNullableString("photo") != null){
            photo = RemoteFile(jsonObject.getString("photo"))
        } else {
            photo = null
        }
        // Url precedence is photo_url, then files_by_photo.url, then photo; for example, JSON
        // holding only "photo": "abc" sets both photo and url from "abc".
        if (jsonObject.optNullableString("photo_url") != null){
            url = jsonObject.optNullableString("photo_url")
        } else if (jsonObject.optJSONObject("files_by_photo") != null){
            url = jsonObject.optJSONObject("files_by_photo")?.optNullableString("url")
        } else if (jsonObject.optNullableString("photo") != null){
            url = jsonObject.optNullableString("photo")
        } else {
            url = null
        }

        carPlateNumber = jsonObject.optNullableString("car_plate_number")
        phoneNumber = jsonObject.optNullableString("phone_number")
        repeatType = jsonObject.optNullableString("repeat_type")
        // A missing key passes an empty string to the parser; date uses the day-only pattern and
        // the two times use the full timestamp pattern, all in UTC.
        date = DateUtils.dateFromString(jsonObject.getStringWithFallback("date", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        startTime = DateUtils.dateFromString(jsonObject.getStringWithFallback("start_time", ""), TIME_STAMP_FORMAT, TimeZone.getTimeZone("UTC"))
        endTime = DateUtils.dateFromString(jsonObject.getStringWithFallback("end_time", ""), TIME_STAMP_FORMAT, TimeZone.getTimeZone("UTC"))
        visitType = jsonObject.optNullableString("visit_type")
        qrCode = jsonObject.optNullableString("qr_code")
        // optInt yields 0 for an absent key, so after parsing checkpointTimes is never null.
        checkpointTimes = jsonObject.optInt("checkpoint_times")
        // An absent status means VALID, but an unknown name makes valueOf throw
        // IllegalArgumentException.
        status = Status.valueOf(jsonObject.optNullableString("status") ?: "VALID")
        remarks = jsonObject.optNullableString("remarks")
        userProfileUuid = jsonObject.optNullableUUID("user_profile_uuid")
        unitUuid = jsonObject.optNullableUUID("unit_uuid")
        roomUuid = jsonObject.optNullableUUID("room_uuid")
        // Only the name comes from JSON, and the category gets a fresh random UUID on each parse.
        jsonObject.optNullableString("category")?.let{
            category =  VisitorType(residenceUuid, it, UUID.randomUUID())
        }

        // room is assigned only when the nested object exists; otherwise it keeps its earlier
        // value.
        val roomJson = jsonObject.optJSONObject("rooms_by_room_uuid")
        roomJson?.let {
            room = Room(roomJson)
        }

    }


    /**
     * Null fields are left out, and uuid and the photo uuid are lowercased, with the photo sent
     * only as its uuid.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("uuid", uuid.toString().lowercase())
            name?.let{
                put("name", name)
            }
            photo?.let{
                put("photo", photo!!.uuid.toString().lowercase())
            }
            carPlateNumber?.let{
                put("car_plate_number", carPlateNumber)
            }
            phoneNumber?.let{
                put("phone_number", phoneNumber)
            }
            repeatType?.let{
                // An empty repeatType is sent as ONE_TIME, while a null one is left out entirely.
                if (repeatType!!.isEmpty()) {
                    put("repeat_type", "ONE_TIME")
                } else {
                    put("repeat_type", repeatType)
                }
            }
            date?.let{
                put("date", DateUtils.stringFromDate(date!!, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))
            }
            startTime?.let{
                put("start_time", DateUtils.stringFromDate(startTime!!, TIME_STAMP_FORMAT, TimeZone.getTimeZone("UTC")))
            }
            endTime?.let{
                put("end_time", DateUtils.stringFromDate(endTime!!, TIME_STAMP_FORMAT, TimeZone.getTimeZone("UTC")))
            }
            visitType?.let{
                put("visit_type", visitType)
            }
            qrCode?.let{
                put("qr_code", qrCode)
            }
            checkpointTimes?.let{
                put("checkpoint_times", checkpointTimes)
            }
            status?.let{
                put("status", status!!.name)
            }
            remarks?.let{
                put("remarks", remarks)
            }
            userProfileUuid?.let{
                put("user_profile_uuid", userProfileUuid)
            }
            put("residence_uuid", residenceUuid)
            unitUuid?.let{
                put("unit_uuid", unitUuid)
            }
            roomUuid?.let{
                put("room_uuid", roomUuid)
            }
            category?.let{
                put("category", category!!.name)
            }

        }
    }

    /**
     * Unlike toJson, this nests the photo's own file JSON and the resolved profile's JSON, and
     * omits uuid and schedule fields.
     */
    fun toJsonForFile(): JSONObject {
        return JSONObject().apply {
            name?.let{
                put("name", name)
            }
            photo?.let{
                put("files_by_photo", photo!!.toJsonForFile())
            }
            carPlateNumber?.let{
                put("car_plate_number", carPlateNumber)
            }
            phoneNumber?.let{
                put("phone_number", phoneNumber)
            }
            // org.json drops a key whose value is null, so user_profile_uuid is absent when there
            // is no profile, and the same holds for unit_uuid below.
            put("user_profile_uuid", userProfile?.toJson())
            put("residence_uuid", residenceUuid)
            put("unit_uuid", unitUuid)
            roomUuid?.let{
                put("room_uuid", roomUuid)
            }
        }
    }

    /**
     * Each constant's string equals its name, and parsing goes through valueOf on that name.
     */
    enum class Status (val status: String){
        VALID("VALID"),
        REVOKED("REVOKED")
    }

    /**
     * Only residenceUuid and uuid count, so two passes with the same ids are equal whatever their
     * other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is VisitorPass) return false
        return residenceUuid == other.residenceUuid && uuid == other.uuid
    }

    override fun hashCode(): Int {
        var result = residenceUuid.hashCode()
        result = 31 * result + uuid.hashCode()
        return result
    }

    companion object {
        /**
         * Day-only pattern used for date, for example 2020-01-31.
         */
        private var DATE_TIME_FORMAT = "yyyy-MM-dd"
        /**
         * Full timestamp pattern used for start and end times, for example 2020-01-31 14:05:00.
         */
        private var TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
