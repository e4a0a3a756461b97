/*
 * Models a residence's visitor type and parses it from JSON: the secondary constructor passes the
 * identity fields to the primary constructor, then updateWithJson fills the stay limits and
 * timestamps.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * Only residenceUuid, name and uuid feed the generated equals, hashCode and copy; body properties
 * such as isSelected do not.
 */
data class VisitorType (
	var residenceUuid: UUID,
	var name: String? = null,

	var uuid: UUID = UUID.randomUUID()) : Serializable {

	var mustLeaveIn: Int? = null
	var mustLeaveBefore: Date? = null
	var isSelected: Boolean = false

	/* TIME_STAMP */
	var createdAt: Date? = null
	var updatedAt: Date? = null
	var must_leave_in_min: Int? = null
	var must_leave_before_day: Int? = null

	companion object {
		private var DATE_TIME_FORMAT = "yyyy-MM-dd"
		private const val TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss"
		private var TIME_FORMAT = "HH:mm:ss"
	}

	/**
	 * A missing residence_uuid throws JSONException and a malformed one IllegalArgumentException
	 * from UUID.fromString; a missing name becomes an empty string and a missing uuid a random
	 * one.
	 */
	@Throws(JSONException::class)
	constructor(jsonObject: JSONObject) : this(
			UUID.fromString(jsonObject.getString("residence_uuid")),
			jsonObject.optString("name", ""),
			jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
		updateWithJson(jsonObject)
	}

	private fun updateWithJson(jsonObject: JSONObject) {
				// optInt gives 0 for absent or non-numeric keys, so the Int fields set here are
				// never null afterwards.
				this.mustLeaveIn = jsonObject.optInt("must_leave_in")
				this.mustLeaveBefore = DateUtils.dateFromString(
						jsonObject.getStringWithFallback("must_leave_before", ""), TIME_FORMAT, null)
				this.createdAt = DateUtils.dateFromString(
						jsonObject.getStringWithFallback("created_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
				this.updatedAt = DateUtils.dateFromString(
						jsonObject.getStringWithFallback("updated_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
				this.must_leave_in_min = jsonObject.optInt("must_leave_in_min")
				this.must_leave_before_day = jsonObject.optInt("must_leave_before_day")
			}
	}
