/*
 * Holds one bookable time slot parsed from JSON: start and end instants read as UTC timestamps in
 * BaseModel.TIME_STAMP_FORMAT, plus the remaining capacity.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.util.DateUtils
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone

class BookingTime() {
    var startTime: Date? = null
    var endTime: Date? = null
    var capacityLeft: Int? = null

    constructor(jsonObject: JSONObject): this() {
        updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {
        val startTimeString = jsonObject.optString("startTime", "")
        startTime = DateUtils.dateFromString(startTimeString, BaseModel.TIME_STAMP_FORMAT,
                TimeZone.getTimeZone("UTC"))

        val endTimeString = jsonObject.optString("endTime", "")
        endTime = DateUtils.dateFromString(endTimeString, BaseModel.TIME_STAMP_FORMAT,
                TimeZone.getTimeZone("UTC"))

        // optInt yields 0 when capacityLeft is missing or not numeric, so after JSON parsing this
        // is never null.
        capacityLeft = jsonObject.optInt("capacityLeft")
    }
}
