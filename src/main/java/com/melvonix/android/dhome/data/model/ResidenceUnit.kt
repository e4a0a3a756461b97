/*
 * Models one unit of a residence, filled from a JSON object and serializable as a whole. Scalar
 * fields are set once from JSON, while the owner, memberships, bills and visitors are fetched from
 * their data controllers on every read, keyed by this unit or its owner UUID. The parent residence
 * is looked up on first access and then cached. Because those reads go through the controllers,
 * the controllers must already hold the related data when a caller reads them.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.BillDataController
import com.melvonix.android.dhome.data.controller.ResidenceDataController
import com.melvonix.android.dhome.data.controller.ResidenceUnitMembershipDataController
import com.melvonix.android.dhome.data.controller.UserProfileDataController
import com.melvonix.android.dhome.data.controller.VisitorPassDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * ResidenceUnit model class represents the unit of the residence
 */
data class ResidenceUnit(var residenceUuid: UUID, var uuid: UUID = UUID.randomUUID()) : Serializable {

    /**
     * Block, floor and name are left null when the JSON lacks them.
     */
    var block: String? = null
    var floor: String? = null
    var name: String? = null
    /**
     * The three dates are parsed from JSON as UTC; a missing key passes an empty string to the
     * parser.
     */
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var firstLoginAt: Date? = null
    var ownerUuid: UUID? = null
    var announcementsUuid: Void? = null

    // Always resolved through the owner UUID; the stored value is not read back
    var owner: UserProfile? = null
        get() = this.ownerUuid?.let { UserProfileDataController.getUserProfileByUuid(it) }
        set(value) {
            field = value
        }

    /**
     * Looked up once on first access and cached, so a later change to residenceUuid is not
     * reflected; the non-null assertion throws if the controller has no such residence.
     */
    val residence: Residence by lazy {
        ResidenceDataController.getResidenceByUuid(residenceUuid)!!
    }

    /***********************
     * Memberships
     ***********************/
    var memberships: List<ResidenceUnitMembership> = listOf()
        get() = ResidenceUnitMembershipDataController.getResidenceUnitMemberships(this@ResidenceUnit)
        set(value) {
            // Each read queries the controller afresh, so lists assigned here are not what later
            // reads return; bills and visitors behave the same way.
            field= value
        }

    /***********************
     * Bills
     ***********************/
    var bills: List<Bill> = listOf()
        get() = BillDataController.getBills(this@ResidenceUnit)
        set(value) {
            field= value
        }

    /***********************
     * Visitors
     ***********************/
    var visitors: List<VisitorPass> = listOf()
        get() = VisitorPassDataController.getVisitorPasses(unit = this@ResidenceUnit)
        set(value) {
            field= value
        }

    /***********************
     * Constructor
     ***********************/

    constructor(jsonObject: JSONObject) : this(
            UUID.fromString(jsonObject.optNullableString("residence_uuid") ?: UUID.randomUUID().toString()),
            jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()
    ) {
        // Before this runs, a missing residence_uuid or uuid becomes a random UUID, while a
        // malformed residence_uuid string makes UUID.fromString throw.
        updateWithJson(jsonObject)
    }

    /**
     * Sets only the JSON-backed scalar fields; the controller-backed lists are not touched here.
     */
    private fun updateWithJson(jsonObject: JSONObject) {
        this.block = jsonObject.optNullableString("block") // Optional
        this.floor = jsonObject.optNullableString("floor") // Optional
        this.name = jsonObject.optNullableString("name") // Optional
        this.createdAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        this.updatedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("updated_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        this.ownerUuid = jsonObject.optNullableUUID("owner_uuid") // Optional
        this.firstLoginAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("first_login_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
    }

    companion object {
        /**
         * The pattern uses a 24-hour clock, so "2020-01-02 13:05:00" parses as 1:05 PM UTC.
         */
        private var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
