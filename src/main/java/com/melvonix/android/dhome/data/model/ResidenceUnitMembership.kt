/*
 * Holds one user profile's membership in a residence unit, built from a server JSON object and
 * written back through toJson. The JSON constructor sets the UUIDs and flags, then updateWithJson
 * adds the type, permissions and UTC timestamps. toJson writes the same keys and date format, with
 * the permissions flattened into separate flags. The related residence, unit and profile are
 * looked up from the data controllers by UUID rather than stored.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceDataController
import com.melvonix.android.dhome.data.controller.ResidenceUnitDataController
import com.melvonix.android.dhome.data.controller.UserProfileDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone
import java.util.UUID

data class ResidenceUnitMembership(
    var unitUuid: UUID,
    var residenceUuid: UUID,
    var userProfileUuid: UUID,
    var isActive: Boolean,
    var isResident: Boolean,
    var uuid: UUID = UUID.randomUUID()
) {

    companion object {
        /**
         * Used for both parsing and toJson, always in UTC, so a timestamp read from the server is
         * written back as the same text.
         */
        private val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    /**
     * The three UUID keys are required: getString throws when one is missing and UUID.fromString
     * throws on malformed text. An absent is_active or is_resident reads as false, and a missing
     * uuid gets a fresh random one.
     */
    constructor(jsonObject: JSONObject) : this(
        unitUuid = UUID.fromString(jsonObject.getString("unit_uuid")),
        residenceUuid = UUID.fromString(jsonObject.getString("residence_uuid")),
        userProfileUuid = UUID.fromString(jsonObject.getString("user_profile_uuid")),
        isActive = jsonObject.optBoolean("is_active"),
        isResident = jsonObject.optBoolean("is_resident"),
        uuid = jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()
    ) {
        // Runs after the primary constructor, so membershipType, permissions and the dates are
        // filled only for JSON-built instances; other instances keep the defaults below.
        updateWithJson(jsonObject)
    }

    /**
     * Both this and residence are resolved on first access and then cached; the !! throws if the
     * controller does not know the UUID at that moment.
     */
    val unit: ResidenceUnit by lazy {
        ResidenceUnitDataController.getResidenceUnitByUuid(unitUuid)!!
    }

    val residence: Residence by lazy {
        ResidenceDataController.getResidenceByUuid(residenceUuid)!!
    }

    // The residence and unit as userMembershipsWithBillAccess reads them; looked up on every read.
    val system: Residence? get() = ResidenceDataController.getResidenceByUuid(residenceUuid)
    val residenceUnit: ResidenceUnit? get() = ResidenceUnitDataController.getResidenceUnitByUuid(unitUuid)

    val userProfile: UserProfile? get() = UserProfileDataController.getUserProfileByUuid(userProfileUuid)
    var membershipType: MembershipType? = null
    var deactivatedAt: Date? = null
    var updatedAt: Date? = null
    var createdAt: Date? = null

    var permissions: PermissionsInfo = PermissionsInfo()

    private fun updateWithJson(jsonObject: JSONObject) {
        // Throws when membership_type is absent, and valueOf throws on any text other than
        // primary, admin or member, because the constants are named exactly as those strings.
        membershipType = MembershipType.valueOf(jsonObject.optNullableString("membership_type")!!)
        permissions = PermissionsInfo(jsonObject)

        deactivatedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("deactivated_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        updatedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("updated_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        createdAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
    }

    fun toJson(): JSONObject {
        val json = JSONObject()

        json.put("uuid", uuid.toString().lowercase())

        if (membershipType != null)
            json.put("membership_type", membershipType?.name)

        // An inactive membership is sent as null rather than false
        if (isActive)
            json.put("is_active", isActive)
        else
            json.put("is_active", JSONObject.NULL)

        json.put("is_resident", isResident)
        // The permissions object is written as five separate boolean keys, not as a nested object.
        json.put("manage_household_members", permissions.canAddMember)
        json.put("book_facilities", permissions.canBookFacilities)
        json.put("manage_visitors", permissions.canCreateVisitorPass)
        json.put("manage_management_bills", permissions.hasManagementBillsAccess)
        json.put("manage_utility_bills", permissions.hasUtilityBillsAccess)

        // deactivated_at is always present, as null when unset, whereas updated_at and created_at
        // below are left out entirely when null.
        if (deactivatedAt != null)
            json.put("deactivated_at", DateUtils.stringFromDate(
                deactivatedAt!!, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))
        else
            json.put("deactivated_at", JSONObject.NULL)

        if (updatedAt != null)
            json.put("updated_at", DateUtils.stringFromDate(updatedAt!!, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))
        if (createdAt != null)
            json.put("created_at", DateUtils.stringFromDate(createdAt!!, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))
        json.put("unit_uuid", unitUuid)
        json.put("residence_uuid", residenceUuid)
        json.put("user_profile_uuid", userProfileUuid)

        return json
    }

    enum class MembershipType(val membershipType: String) {
        primary("primary"),
        admin("admin"),
        member("member")
    }
}
