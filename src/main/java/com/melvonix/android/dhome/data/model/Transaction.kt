/*
 * Models a payment transaction parsed from JSON. It keeps a gateway id and status, currency, an
 * amount in cents, and UUIDs linking it to a bill and a user profile. The bill and userProfile
 * getters resolve those UUIDs through their data controllers on each read. The JSON constructor
 * takes the payload's uuid or a random one and then calls updateWithJson. As a data class with
 * only uuid in its primary constructor, equality and hashing depend on uuid alone.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.BillDataController
import com.melvonix.android.dhome.data.controller.UserProfileDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone
import java.util.UUID

data class Transaction(var uuid: UUID = UUID.randomUUID()) {

    companion object {
        private var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    var gatewayTransactionId: String? = null
    var gatewayTransactionStatus: GatewayTransactionStatus? = null
    var currency: String? = null
    var billUuid: UUID? = null
    /**
     * The getter never reads the backing field. It returns null when billUuid is null, and
     * otherwise whatever BillDataController finds for that uuid.
     */
    var bill: Bill? = null
    get() {
        return billUuid?.let { BillDataController.getBillByUuid(it) }
    }
    var userProfileUuid: UUID? = null
    /**
     * Resolved the same way as bill, through UserProfileDataController and userProfileUuid.
     */
    var userProfile: UserProfile? = null
    get() {
        return userProfileUuid?.let { UserProfileDataController.getUserProfileByUuid(it) }
    }
    var valueCents: Int? = null
    var gateway: String? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null

    private fun updateWithJson(jsonObject: JSONObject) {
        gatewayTransactionId = jsonObject.optNullableString("gateway_transaction_id")
        currency = jsonObject.optNullableString("currency")
        // A missing status, or one that matches no constant's string, gives null.
        val status = jsonObject.optNullableString("gateway_transaction_status")
        gatewayTransactionStatus =
            GatewayTransactionStatus.values().firstOrNull { it.gatewayTransactionStatus == status }
        updatedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("updated_at", ""),
            DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        // optInt yields 0 for an absent or non-numeric value, so valueCents is never null after
        // parsing.
        valueCents = jsonObject.optInt("value_cents")
        gateway = jsonObject.optNullableString("gateway")
        // Both dates use the same UTC pattern as Store, with an empty string passed when the key
        // is missing.
        createdAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""),
            DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        billUuid = jsonObject.optNullableUUID("bill_uuid")
        userProfileUuid = jsonObject.optNullableUUID("user_profile_uuid")
    }

    /**
     * Each constant's string matches its name, and updateWithJson compares the payload against
     * that string.
     */
    enum class GatewayTransactionStatus(val gatewayTransactionStatus: String) {
        submitted_for_settlement("submitted_for_settlement"),
        settling("settling");
    }

    constructor(jsonObject: JSONObject) : this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }
}
