/*
 * Holds one residence's settings and feature switches, built from a server JSON object and turned
 * back into one. The JSON constructor takes the uuid, then updateWithJson fills every other field;
 * toJson writes back the set fields under the same keys they were read from, so a parsed residence
 * round-trips apart from embedded file objects, which come back only as their uuid. Related lists
 * such as blocks, units and bills are not stored here but looked up from the data controllers,
 * passing this residence, on each read. Equality and hashing come from the data class and so
 * depend on uuid alone.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.AnnouncementDataController
import com.melvonix.android.dhome.data.controller.BillDataController
import com.melvonix.android.dhome.data.controller.BlockDataController
import com.melvonix.android.dhome.data.controller.ContactDataController
import com.melvonix.android.dhome.data.controller.GuideDataController
import com.melvonix.android.dhome.data.controller.ResidenceAssistanceAppsDataController
import com.melvonix.android.dhome.data.controller.ResidenceUnitDataController
import com.melvonix.android.dhome.data.controller.VisitorPassDataController
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils

import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Only uuid sits in the primary constructor, so the generated equals, hashCode, toString and copy
 * see nothing else: two residences with the same uuid are equal whatever their names or flags, and
 * copy() yields an object whose other fields are back at their defaults.
 */
data class Residence (var uuid: UUID = UUID.randomUUID()): Serializable {
    var name: String? = null
    var address: String? = null
    var lat: Double? = null
    var lng: Double? = null
    var coverPhoto: RemoteFile? = null
    var fileByResidenceInfo: RemoteFile? = null
    var logo: RemoteFile? = null
    var currency: String? = null
    var billDueDaysInterval: Int? = null
    var billsFeatureEnabled: Boolean? = null
    var visitorPassCheckpointTimes: Int? = null
    var visitorPassFeatureEnabled: Boolean? = null
    var facilityFeatureEnabled: Boolean? = null
    var residenceInfoFeatureEnabled: Boolean? = null
    var announcementFeatureEnabled: Boolean? = null
    var guidebookFeatureEnabled: Boolean? = null
    var directoryFeatureEnabled: Boolean? = null
    var assistanceFeatureEnabled: Boolean? = null

    var creditCardEnabled: Boolean? = null
    var onlineBankingEnabled: Boolean? = null

    var assistanceNotes: String? = null
    var parcelFeatureEnabled: Boolean? = null
    var hardwareQRCodeEnabled: Boolean? = null
    var parcelHoldingDays: Int? = null
    var parcelCollectionNotes: String? = null
    var parcelEncodingFormat: ParcelEncodingFormat? = null

    var createdAt: Date? = null
    var updatedAt: Date? = null

    var emergencyCallFeatureEnabled: Boolean? = null
    var emergencyNumber: String? = null
    var privateMessageFeatureEnabled: Boolean? = null
    var marketplaceFeatureEnabled: Boolean? = null

    var type: ResidenceType? = null

    var alianzInsuranceEnabled: Boolean? = null
    var atcEnabled: Boolean? = null
    var shcEnabled: Boolean? = null

    companion object {
        /**
         * Private and shared by both directions, so changing it changes how timestamps are read in
         * updateWithJson and how they are written in toJson.
         */
        private var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    /**
     * Parsing matches a JSON value against the constant name, and toJson writes the name, so the
     * parcelEncodingFormat string is never read by this class.
     */
    enum class ParcelEncodingFormat(val parcelEncodingFormat: String) {
        QR(parcelEncodingFormat = "QR"),
        BAR(parcelEncodingFormat = "BAR")
    }

    // The related lists are always read from the data controllers; the backing fields are never returned.
    var residenceAssistanceApps: List<ResidenceAssistanceApps> = arrayListOf()
        get() = ResidenceAssistanceAppsDataController.getResidenceAssistanceApps(residence = this)

    /**
     * Each read calls the controller again, so code that reads blocks twice does two lookups; hold
     * the result in a local when it is needed more than once.
     */
    var blocks: List<Block> = arrayListOf()
        get() = BlockDataController.getBlocks(residence = this)

    /**
     * Built from the same controller call as residenceAssistanceApps, keeping only entries whose
     * assistanceApp is non-null; e.g. three links where one has no app give a list of two.
     */
    var assistanceApps: List<AssistanceApp> = arrayListOf()
        get() = ResidenceAssistanceAppsDataController.getResidenceAssistanceApps(residence = this).mapNotNull { it.assistanceApp }

    var units: List<ResidenceUnit> = arrayListOf()
        get() = ResidenceUnitDataController.getResidenceUnits(residence = this)

    var announcements: List<Announcement> = arrayListOf()
        get() = AnnouncementDataController.getAnnouncements(residence = this)

    var visitors: List<VisitorPass> = arrayListOf()
        get() = VisitorPassDataController.getVisitorPasses(residence = this)

    var guides: List<Guide> = arrayListOf()
        get() = GuideDataController.getGuides(residence = this)

    var contacts: List<Contact> = arrayListOf()
        get() = ContactDataController.getContacts(residence = this)

    var bills: List<Bill> = arrayListOf()
        get() = BillDataController.getBills(residence = this)

    enum class ResidenceType { RESIDENCE, OFFICE }

    /**
     * When optNullableUUID yields null for the uuid key, a fresh random UUID is used, so that
     * object will not equal any residence already held.
     */
    constructor(jsonObject: JSONObject): this(uuid = jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }

    /**
     * Overwrites every field it reads rather than merging, e.g. a file field is cleared when
     * neither of its keys is present.
     */
    private fun updateWithJson(jsonObject: JSONObject) {
        name = jsonObject.optNullableString("name")
        address = jsonObject.optNullableString("address")
        // optDouble falls back to 0.0 when the key is absent or not a number, so after parsing lat
        // and lng are never null and toJson always writes both.
        lat = jsonObject.optDouble("lat", 0.0)
        lng = jsonObject.optDouble("lng", 0.0)
        // Each file field prefers the embedded object under the files_by_ key and builds
        // RemoteFile from it; only if that is not a JSON object does it fall back to a uuid string
        // under the short key through the String constructor, and with neither it is null. Cover
        // photo and logo below follow the same order.
        if (jsonObject.optJSONObject("files_by_residence_info") != null) {
            val userInfoJsonObject = jsonObject.getJSONObject("files_by_residence_info")
            this.fileByResidenceInfo = RemoteFile(userInfoJsonObject)
        } else if (jsonObject.optNullableString("residence_info") != null) {
            val fileByResidenceInfoUUID = jsonObject.getString("residence_info")
            this.fileByResidenceInfo = RemoteFile(fileByResidenceInfoUUID)
        } else {
            this.fileByResidenceInfo = null
        }
        if (jsonObject.optJSONObject("files_by_cover_photo") != null) {
            val userInfoJsonObject = jsonObject.getJSONObject("files_by_cover_photo")
            this.coverPhoto = RemoteFile(userInfoJsonObject)
        } else if (jsonObject.optNullableString("cover_photo") != null) {
            val fileByFilesByCoverPhotoUUID = jsonObject.getString("cover_photo")
            this.coverPhoto = RemoteFile(fileByFilesByCoverPhotoUUID)
        } else {
            this.coverPhoto = null
        }
        if (jsonObject.optJSONObject("files_by_logo") != null) {
            val userInfoJsonObject = jsonObject.getJSONObject("files_by_logo")
            this.logo = RemoteFile(userInfoJsonObject)
        } else if (jsonObject.optNullableString("logo") != null) {
            val fileByLogoUUID = jsonObject.getString("logo")
            this.logo = RemoteFile(fileByLogoUUID)
        } else {
            this.logo = null
        }
        currency = jsonObject.optNullableString("currency")
        // optInt and optBoolean give 0 and false for a missing key, so these nullable fields are
        // never null after parsing; e.g. a payload without bill_feature_enabled yields false, and
        // toJson then writes false.
        billDueDaysInterval = jsonObject.optInt("bill_due_days_interval")
        billsFeatureEnabled = jsonObject.optBoolean("bill_feature_enabled")
        visitorPassCheckpointTimes = jsonObject.optInt("visitor_pass_checkpoint_times")
        visitorPassFeatureEnabled = jsonObject.optBoolean("visitor_pass_feature_enabled")
        facilityFeatureEnabled = jsonObject.optBoolean("facility_feature_enabled")
        announcementFeatureEnabled = jsonObject.optBoolean("announcement_feature_enabled")
        residenceInfoFeatureEnabled = jsonObject.optBoolean("residence_info_feature_enabled")
        guidebookFeatureEnabled = jsonObject.optBoolean("guidebook_feature_enabled")
        directoryFeatureEnabled = jsonObject.optBoolean("directory_feature_enabled")
        assistanceFeatureEnabled = jsonObject.optBoolean("assistance_feature_enabled")
        creditCardEnabled = jsonObject.optBoolean("credit_card_enabled")
        onlineBankingEnabled = jsonObject.optBoolean("online_banking_enabled")
        // Some keys differ from the field names: hardwareQRCodeEnabled uses
        // hardware_qr_scan_enabled, billsFeatureEnabled uses bill_feature_enabled,
        // alianzInsuranceEnabled uses allianz_insurance_enabled and marketplaceFeatureEnabled uses
        // marketplace_enabled; toJson uses the same keys, so rename them in both places together.
        hardwareQRCodeEnabled = jsonObject.optBoolean("hardware_qr_scan_enabled")
        assistanceNotes = jsonObject.optNullableString("assistance_notes")
        parcelFeatureEnabled = jsonObject.optBoolean("parcel_feature_enabled")
        alianzInsuranceEnabled = jsonObject.optBoolean("allianz_insurance_enabled")
        atcEnabled = jsonObject.optBoolean("atc_enabled")
        shcEnabled = jsonObject.optBoolean("shc_enabled")
        parcelHoldingDays = jsonObject.optInt("parcel_holding_days")
        parcelCollectionNotes = jsonObject.optNullableString("parcel_collection_notes")
        // A missing or null parcel_encoding_format, or any value other than exactly "QR" or "BAR",
        // gives null.
        val parcelEncodingFormat = jsonObject.optNullableString("parcel_encoding_format")
        this.parcelEncodingFormat = ParcelEncodingFormat.values().firstOrNull { it.name == parcelEncodingFormat }

        // Type defaults to RESIDENCE and becomes OFFICE only for the exact, case-sensitive string
        // Office; e.g. office or OFFICE still give RESIDENCE.
        type = ResidenceType.RESIDENCE
        val typeJSON = jsonObject.optNullableString("type")
        if ("Office" == typeJSON) {
            type = ResidenceType.OFFICE
        }

        // Both timestamps are read in UTC with DATE_TIME_FORMAT, matching how toJson writes them;
        // what a missing key produces is decided by DateUtils.dateFromString.
        this.createdAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        this.updatedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("updated_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        this.emergencyCallFeatureEnabled = jsonObject.optBoolean("emergency_call_feature_enabled")
        // Unlike the optNullableString reads above, optString does not return null, so
        // emergencyNumber is always set after parsing and toJson always writes the key.
        this.emergencyNumber = jsonObject.optString("emergency_number")
        this.privateMessageFeatureEnabled = jsonObject.optBoolean("private_message_feature_enabled")
        this.marketplaceFeatureEnabled = jsonObject.optBoolean("marketplace_enabled")
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // Only non-null fields are added, so a residence made with the uuid-only constructor
        // serializes to just its uuid.
        val jsonObject = JSONObject()
        // The uuid and the file references below are written as lowercase text.
        jsonObject.put("uuid", this.uuid.toString().toLowerCase())
        if (this.name != null) {
            jsonObject.put("name", this.name)
        }
        if (this.fileByResidenceInfo != null) {
            // Files are written only as their uuid under the short key, never as the files_by_
            // object, so parsing the result takes the String branch of updateWithJson and rebuilds
            // RemoteFile from the uuid alone.
            jsonObject.put("residence_info", this.fileByResidenceInfo?.uuid.toString().toLowerCase())
        }
        if (this.address != null) {
            jsonObject.put("address", this.address)
        }
        if (this.lat != null) {
            jsonObject.put("lat", this.lat)
        }
        if (this.lng != null) {
            jsonObject.put("lng", this.lng)
        }
        if (this.coverPhoto != null) {
            jsonObject.put("cover_photo", this.coverPhoto?.uuid.toString().toLowerCase())
        }
        if (this.logo != null) {
            jsonObject.put("logo", this.logo?.uuid.toString().toLowerCase())
        }
        if (this.currency != null) {
            jsonObject.put("currency", this.currency)
        }
        if (this.billDueDaysInterval != null) {
            jsonObject.put("bill_due_days_interval", this.billDueDaysInterval)
        }
        if (this.billsFeatureEnabled != null) {
            jsonObject.put("bill_feature_enabled", this.billsFeatureEnabled)
        }
        if (this.visitorPassCheckpointTimes != null) {
            jsonObject.put("visitor_pass_checkpoint_times", this.visitorPassCheckpointTimes)
        }
        if (this.visitorPassFeatureEnabled != null) {
            jsonObject.put("visitor_pass_feature_enabled", this.visitorPassFeatureEnabled)
        }
        if (this.facilityFeatureEnabled != null) {
            jsonObject.put("facility_feature_enabled", this.facilityFeatureEnabled)
        }
        if (this.announcementFeatureEnabled != null) {
            jsonObject.put("announcement_feature_enabled", this.announcementFeatureEnabled)
        }
        if (this.guidebookFeatureEnabled != null) {
            jsonObject.put("guidebook_feature_enabled", this.guidebookFeatureEnabled)
        }
        if (this.directoryFeatureEnabled != null) {
            jsonObject.put("directory_feature_enabled", this.directoryFeatureEnabled)
        }
        if (this.assistanceFeatureEnabled != null) {
            jsonObject.put("assistance_feature_enabled", this.assistanceFeatureEnabled)
        }
        if (this.creditCardEnabled != null) {
            jsonObject.put("credit_card_enabled", this.creditCardEnabled)
        }
        if (this.onlineBankingEnabled != null) {
            jsonObject.put("online_banking_enabled", this.onlineBankingEnabled)
        }
        if (this.hardwareQRCodeEnabled != null) {
            jsonObject.put("hardware_qr_scan_enabled", this.hardwareQRCodeEnabled)
        }
        if (this.assistanceNotes != null) {
            jsonObject.put("assistance_notes", this.assistanceNotes)
        }
        if (this.parcelFeatureEnabled != null) {
            jsonObject.put("parcel_feature_enabled", this.parcelFeatureEnabled)
        }
        if (this.parcelHoldingDays != null) {
            jsonObject.put("parcel_holding_days", this.parcelHoldingDays)
        }
        if (this.parcelCollectionNotes != null) {
            jsonObject.put("parcel_collection_notes", this.parcelCollectionNotes)
        }
        // Written as the enum name, which is what updateWithJson matches on, so QR round-trips to
        // QR.
        if (this.parcelEncodingFormat != null) {
            jsonObject.put("parcel_encoding_format", this.parcelEncodingFormat?.name)
        }
        if (this.alianzInsuranceEnabled != null) {
            jsonObject.put("allianz_insurance_enabled", this.alianzInsuranceEnabled)
        }
        if (this.atcEnabled != null) {
            jsonObject.put("atc_enabled", this.atcEnabled)
        }
        if (this.shcEnabled != null) {
            jsonObject.put("shc_enabled", this.shcEnabled)
        }
        if (this.residenceInfoFeatureEnabled != null) {
            jsonObject.put("residence_info_feature_enabled", this.residenceInfoFeatureEnabled)
        }
        if (this.emergencyCallFeatureEnabled != null) {
            jsonObject.put("emergency_call_feature_enabled", this.emergencyCallFeatureEnabled)
        }
        if (this.emergencyNumber != null) {
            jsonObject.put("emergency_number", this.emergencyNumber)
        }
        if (this.privateMessageFeatureEnabled != null) {
            jsonObject.put("private_message_feature_enabled", this.privateMessageFeatureEnabled)
        }
        if (this.marketplaceFeatureEnabled != null) {
            jsonObject.put("marketplace_enabled", this.marketplaceFeatureEnabled)
        }
        // RESIDENCE and a null type both leave the key out; updateWithJson then defaults to
        // RESIDENCE, so a null type parses back as RESIDENCE.
        if (this.type == ResidenceType.OFFICE) {
            jsonObject.put("type", "Office")
        }
        // Formatted with the same pattern and UTC zone as parsing; the pattern has no
        // milliseconds, so a parsed-back timestamp keeps only whole seconds.
        this.createdAt?.let {
            jsonObject.put("created_at", DateUtils.stringFromDate(it, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))
        }
        this.updatedAt?.let {
            jsonObject.put("updated_at", DateUtils.stringFromDate(it, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))
        }
        return jsonObject
    }
}
