/*
 * Represents a booking parsed from a JSON object and written back by toJson, with the room and
 * visitor entries nested under their own keys. Parsing reads date first and passes startTime and
 * date through DateUtils.syncDate. It then makes startTime the new date, so after parsing both
 * fields hold the same value, and endTime is synced against it. toJson repeats the sync before
 * writing, so serialising also reassigns startTime and endTime. The user profile is looked up
 * through the controller on each read rather than stored.
 */
package com.melvonix.android.dhome.data.model

import android.graphics.Bitmap
import com.melvonix.android.dhome.data.controller.UserProfileDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone
import java.util.UUID

data class Booking(
    var uuid: UUID = UUID.randomUUID()): BaseModel() {

    var residenceUUID: UUID? = null
    var unitUUID: UUID? = null
    var roomUUID: UUID? = null
    var roomTypeUUID: UUID? = null
    var userProfileUUID: UUID? = null
    var date: Date? = null
    var startTime: Date? = null
    var endTime: Date? = null
    var agenda: String? = null

    var room: Room? = null
    var bitmap: Bitmap? = null
    var isFakeItem: Boolean = false
    var isCancelled: Boolean? = false

    var userProfile: UserProfile? = null
    get() {
        // Copied to a local val because a mutable property cannot be smart-cast to non-null.
        val userProfileUUID = userProfileUUID
        if (userProfileUUID != null) {
            return UserProfileDataController.getUserProfileByUuid(userProfileUUID)
        }
        return null
    }

    var attendees: ArrayList<BookingAttendee> = ArrayList()

    /**
     * A missing uuid key gives a fresh random UUID, so the object always has an identifier.
     */
    constructor(jsonObject: JSONObject) : this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        this.updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {

        agenda = jsonObject.getStringWithFallback("agenda")
        // The date uses DATE_TIME_FORMAT while the two times use TIME_STAMP_FORMAT, all read in
        // UTC, with an empty string passed when the key is absent.
        date = DateUtils.dateFromString(jsonObject.getStringWithFallback("date", ""),
                DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))

        startTime = DateUtils.dateFromString(jsonObject.getStringWithFallback("start_time", ""),
                TIME_STAMP_FORMAT, TimeZone.getTimeZone("UTC"))
        startTime = DateUtils.syncDate(startTime, date)
        // From here date is the synced startTime, and endTime is synced against that value rather
        // than against the parsed date field.
        date = startTime

        endTime = DateUtils.dateFromString(jsonObject.getStringWithFallback("end_time", ""),
                TIME_STAMP_FORMAT, TimeZone.getTimeZone("UTC"))
        endTime = DateUtils.syncDate(endTime, date)

        // optBoolean yields false when the key is missing or not a boolean, so isCancelled is
        // non-null after parsing.
        isCancelled = jsonObject.optBoolean("is_cancelled")
        userProfileUUID = jsonObject.optNullableUUID("user_profile_uuid")
        roomUUID = jsonObject.optNullableUUID("room_uuid")
        roomTypeUUID = jsonObject.optNullableUUID("type_uuid")
        residenceUUID =jsonObject.optNullableUUID("residence_uuid")
        unitUUID =jsonObject.optNullableUUID("unit_uuid")

        // When there is no nested room object, room keeps its previous value.
        if (jsonObject.optJSONObject("rooms_by_room_uuid") != null) {
            room = Room(jsonObject.optJSONObject("rooms_by_room_uuid"))
        }

        // add attendees
        jsonObject.optJSONArray("visitors_by_booking_uuid")?.let { array ->
            for (i in 0 until array.length()) {
                // Each visitor is appended to attendees rather than replacing the list.
                val contact = PhoneContact(array.optJSONObject(i))
                attendees.add(BookingAttendee(contact))
            }
        }
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("uuid", uuid.toString().toLowerCase())
        agenda?.let {
            jsonObject.put("agenda", it)
        }

        date?.let {
            jsonObject.put("date", DateUtils.stringFromDate(it, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))
        }

        // This assignment overwrites the stored startTime, not just the written value, and endTime
        // below is treated the same way.
        startTime = DateUtils.syncDate(startTime, date)
        startTime?.let {
            jsonObject.put("start_time", DateUtils.stringFromDate(it, TIME_STAMP_FORMAT, TimeZone.getTimeZone("UTC")))
        }

        endTime = DateUtils.syncDate(endTime, date)
        endTime?.let {
            jsonObject.put("end_time", DateUtils.stringFromDate(it, TIME_STAMP_FORMAT, TimeZone.getTimeZone("UTC")))
        }

        roomUUID?.let {
            jsonObject.put("room_uuid", it)
        }

        roomTypeUUID?.let {
            jsonObject.put("type_uuid", it)
        }

        userProfileUUID?.let {
            jsonObject.put("user_profile_uuid", it)
        }

        residenceUUID?.let {
            jsonObject.put("residence_uuid", it)
        }

        unitUUID?.let {
            jsonObject.put("unit_uuid", it)
        }

        // The visitors array is written even when there are no attendees, as an empty array.
        val array = JSONArray()
        for (i in 0 until attendees.size) {
            array.put(attendees[i].toJson())
        }
        jsonObject.put("visitors_by_booking_uuid", array)

        return jsonObject
    }
}
