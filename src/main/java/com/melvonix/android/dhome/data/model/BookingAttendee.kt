/*
 * Models one booking attendee that can be built from a PhoneContact, passed between Android
 * components as a Parcelable, and turned into a JSON request body. The parcel constructor and
 * writeToParcel must handle the same six strings in the same order, so a new parcelled field has
 * to be added to both. toJson writes only fields that are set, and it never includes uri or
 * userProfileUUID.
 */
package com.melvonix.android.dhome.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class BookingAttendee(var uuid: UUID = UUID.randomUUID()) : Parcelable {
    var name: String? = null
    var phone: String? = null
    var uri: String? = null
    var userProfileUUID: UUID? = null

    @SerializedName("photo_url")
    var url: String? = null

    // Prefers the remote url and falls back to the local uri when it is empty
    var photoUrl: String? = null
        get() {
            return if (url.isNullOrEmpty()) uri else url
        }
    var carPlateNumber: String? = null

    constructor(phoneContact: PhoneContact): this() {
        name = phoneContact.name
        // Only the contact's first phone number is kept, and a contact with no numbers leaves
        // phone null.
        phone = phoneContact.phone?.firstOrNull()
        uri = phoneContact.uri
        url = phoneContact.url
        carPlateNumber = phoneContact.carPlateNumber
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        // The uuid is always sent in lowercase, and null optional fields are skipped rather than
        // written as JSON null.
        jsonObject.put("uuid", uuid.toString().lowercase())

        name?.apply {
            jsonObject.put("name", this)
        }
        url?.apply {
            jsonObject.put("photo_url", this)
        }
        phone?.apply {
            jsonObject.put("phone_number", this)
        }
        carPlateNumber?.apply {
            jsonObject.put("car_plate_number", this)
        }

        return jsonObject
    }

    /**
     * UUID.fromString needs the first string to be a valid UUID, which writeToParcel ensures by
     * writing uuid first.
     */
    constructor(parcel: Parcel): this(UUID.fromString(parcel.readString())) {
        name = parcel.readString()
        phone = parcel.readString()
        uri = parcel.readString()
        url = parcel.readString()
        carPlateNumber = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uuid.toString())
        dest.writeString(name)
        dest.writeString(phone)
        dest.writeString(uri)
        dest.writeString(url)
        dest.writeString(carPlateNumber)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR: Parcelable.Creator<BookingAttendee> {
        override fun createFromParcel(parcel: Parcel): BookingAttendee {
            return BookingAttendee(parcel)
        }

        override fun newArray(size: Int): Array<BookingAttendee?> {
            return arrayOfNulls(size)
        }
    }
}
