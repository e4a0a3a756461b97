/*
 * Models a bill for a residence, built either from a residence UUID and an amount in cents or from
 * a JSON object whose fields are read by updateWithJson. Related records are not stored on the
 * bill: unit, residence and transaction are fetched from the data controllers when accessed, so
 * each needs the matching controller to already hold that data. The nested Type and Status enums
 * turn server strings into constants, and both fall back to a default when a string does not
 * match.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceDataController
import com.melvonix.android.dhome.data.controller.ResidenceUnitDataController
import com.melvonix.android.dhome.data.controller.TransactionDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import com.melvonix.dhome.data.R
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * Bill model
 */
data class Bill (var residenceUuid: UUID, var amountCents: Double, var uuid: UUID = UUID.randomUUID()) : Serializable {

    companion object {
        /**
         * Date-only pattern used for billing, due, created and updated dates; paid_at alone is
         * parsed with DATE_TIME_FORMAT below.
         */
        private var DATE_FORMAT = "yyyy-MM-dd"
        private var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    var referenceId: String? = null
    var billingDate: Date? = null
    var currency: String? = null
    var type: Type? = null
    var description: String? = null
    var remarks: String? = null
    var status: Status? = null
    var dueAt: Date? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    /**
     * Filled from "is_seen_landlord" in the JSON, which is false when that key is absent.
     */
    var isSeen: Boolean = false
    var paidAt: Date? = null
    var attachmentFile: RemoteFile? = null

    /**
     * The getter derives the value from amountCents, so 12345.0 cents reads as 123.45.
     */
    var amount: Double = 0.0
        get() = amountCents / 100
        set(value) { field = value}

    var unitUuid: UUID? = null
    var unit: ResidenceUnit? = null
        get() {
            return if (unitUuid != null) {
                ResidenceUnitDataController.getResidenceUnitByUuid(unitUuid!!)
            }
            else {
                null
            }
        }
        set(value) { field = value }

    // Lazy load residence from ResidenceDataController
    val residence : Residence by lazy { ResidenceDataController.getResidenceByUuid(residenceUuid)!! }
    /**
     * The getter returns the first transaction the controller finds for this bill, or null when
     * there are none.
     */
    var transaction: Transaction? = null
        get() = TransactionDataController.getTransactions(this).firstOrNull()
        set(value) { field = value }

    // Create bill with JSON object
    constructor(jsonObject: JSONObject) : this(
        jsonObject.optNullableUUID("residence_uuid") ?: UUID.randomUUID(),
        jsonObject.optDouble("amount_cents"),
        jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()
    ) {
        // The primary constructor already set residenceUuid, amountCents and uuid; a missing UUID
        // key gets a fresh random UUID, and a missing amount_cents leaves org.json's optDouble
        // default of NaN.
        updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {
        referenceId = jsonObject.optNullableString("reference_id")

        val billingDateString = jsonObject.getStringWithFallback("billing_date", "")
        billingDate = DateUtils.dateFromString(billingDateString, DATE_FORMAT, TimeZone.getTimeZone("UTC"))

        currency = jsonObject.optNullableString("currency")

        val typeString = jsonObject.optNullableString("type")
        if (typeString != null) {
            // type stays null when the key is absent; an unmatched string becomes MANAGEMENT.
            type = Type.parse(typeString)
        }

        description = jsonObject.optNullableString("description")
        remarks = jsonObject.optNullableString("remarks")
        // The !! throws a NullPointerException if this returns null for "status"; an unmatched
        // string becomes UNKNOWN.
        status = Status.parseFromString(jsonObject.optNullableString("status")!!)

        val dueAtString = jsonObject.getStringWithFallback("due_at", "")
        // All of these dates are interpreted in UTC, so a bare "2020-01-31" means midnight UTC
        // rather than local midnight.
        dueAt = DateUtils.dateFromString(dueAtString, DATE_FORMAT, TimeZone.getTimeZone("UTC"))

        val createdAtString = jsonObject.getStringWithFallback("created_at", "")
        createdAt = DateUtils.dateFromString(createdAtString, DATE_FORMAT, TimeZone.getTimeZone("UTC"))

        val updatedAtString = jsonObject.getStringWithFallback("updated_at", "")
        updatedAt = DateUtils.dateFromString(updatedAtString, DATE_FORMAT, TimeZone.getTimeZone("UTC"))

        val paidAtString = jsonObject.getStringWithFallback("paid_at", "")
        // Parsed with a pattern that includes the time of day, unlike the other date fields.
        paidAt = DateUtils.dateFromString(paidAtString, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))

        unitUuid = jsonObject.optNullableUUID("unit_uuid")

        isSeen = jsonObject.optBoolean("is_seen_landlord")


        // attachmentFile is left unchanged when the nested object is missing.
        if (jsonObject.optJSONObject("files_by_attachment_file_uuid") != null) {
            val fileJson = jsonObject.optJSONObject("files_by_attachment_file_uuid")
            attachmentFile = RemoteFile(fileJson)
        }

    }

    /**
     * categoryType holds the server spelling, which for the two postpaid entries contains a space
     * that the constant name drops.
     */
    enum class Type (val categoryType: String) : Serializable {
        MANAGEMENT("MANAGEMENT"),
        UTILITY("UTILITY"),
        SEEKSTER("SEEKSTER"),
        SERVISHERO("SERVISHERO"),
        CELCOM("CELCOM"),
        ASTRO("ASTRO"),
        SYABAS("SYABAS"),
        SATU("SATU"),
        SAMB("SAMB"),
        SAJ("SAJ"),
        REDONEPOSTPAID("REDONE POSTPAID"),
        TELEKOM("TELEKOM"),
        PAIP("PAIP"),
        UMOBILEPOSTPAID("UMOBILE POSTPAID"),
        STATEMENT("STATEMENT");

        companion object {
            fun parse(value : String): Type {
                return try {
                    // Spaces are removed before matching, so "REDONE POSTPAID" becomes
                    // REDONEPOSTPAID; matching is case-sensitive, so "utility" falls back to
                    // MANAGEMENT.
                    Type.valueOf(value.replace(" ", ""))
                } catch (e : Exception) {
                    MANAGEMENT
                }
            }
        }

        /**
         * Maps each constant to its display string resource; the when must stay exhaustive when a
         * constant is added.
         */
        fun getStringRes(): Int {
            return when (this) {
                MANAGEMENT -> R.string.bill_management
                UTILITY -> R.string.bill_utility
                SEEKSTER -> R.string.seekster
                SERVISHERO -> R.string.servis_hero
                CELCOM -> R.string.celcom
                ASTRO -> R.string.astro
                SYABAS -> R.string.syabas
                SATU -> R.string.satu
                SAMB -> R.string.samb
                SAJ -> R.string.saj
                REDONEPOSTPAID -> R.string.red_one_postpaid
                TELEKOM -> R.string.telekom
                PAIP -> R.string.paip
                UMOBILEPOSTPAID -> R.string.umobile_postpaid
                STATEMENT -> R.string.bill_statement
            }
        }
    }

    enum class Status (val status: String) {
        PAID("PAID"),
        PENDING("PENDING"),
        OVERDUE("OVERDUE"),
        INPROCESSING("IN PROCESSING"),
        FAILED("FAILED"),
        UNKNOWN("UNKNOWN");


        /**
         * Returns the server spelling, so INPROCESSING prints as "IN PROCESSING".
         */
        override fun toString(): String {
            return status
        }

        companion object {
            fun parseFromString(value: String): Status {
                return try {
                    // Uppercasing and removing spaces make "in processing" match INPROCESSING;
                    // anything else yields UNKNOWN.
                    Status.valueOf(value.toUpperCase().replace(" ",""))
                } catch (e : Exception) {
                    UNKNOWN
                }
            }
        }
    }

}
