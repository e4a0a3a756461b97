/*
 * Holds one contact, identified only by its UUID, that can be built from a JSON object, written
 * back to JSON, or passed through an Android Parcel. The JSON constructor seeds the UUID and then
 * hands the object to updateWithJson, which fills the phone, name, photo, email and plate fields.
 * toJson and the parcel pair each carry a different set of fields: phoneNumber goes only to JSON,
 * while isInApp, isRecent and uri go only to the parcel. A contact sent through one path can
 * therefore lose fields that the other path keeps.
 */
package com.melvonix.android.dhome.data.model

import android.os.Parcel
import android.os.Parcelable
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.google.gson.annotations.SerializedName
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

data class PhoneContact(var uuid: UUID = UUID.randomUUID()) : Parcelable {

    var phoneNumber: String? = null
    var phone: ArrayList<String>? = null
    var name: String? = null

    @SerializedName(value = "photo_url")
    var url: String? = null

    var uri: String? = null
    var email: String? = null
    var isSelected = false
    var isInApp: Boolean = false
    var isRecent: Boolean = false
    @SerializedName(value = "car_plate_number")
    var carPlateNumber: String? = null

    /**
     * If the uuid key is missing, updateWithJson picks a fresh random UUID, which replaces the one
     * chosen here.
     */
    constructor(jsonObject: JSONObject) : this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {
        uuid = UUID.randomUUID()

        // uuid
        uuid = jsonObject.optNullableUUID("uuid") ?: uuid

        // General update
        jsonObject.optJSONArray("phone")?.apply {
            phone = ArrayList()
            for (i in 0 until length()) {
                phone?.add(getString(i))
            }
        }

        // The string forms run after the array form and replace its list with a single entry;
        // phone_number runs last, so it wins over phone for both the phone and phoneNumber fields.
        jsonObject.optNullableString("phone")?.also { s ->
            phone = ArrayList()
            phone?.add(s)
            phoneNumber = s
        }

        jsonObject.optNullableString("phone_number")?.also { s ->
            phone = ArrayList()
            phone?.add(s)
            phoneNumber = s
        }

        name = jsonObject.optNullableString("name")

        url = jsonObject.optNullableString("photo_url")

        email = jsonObject.optNullableString("email")

        carPlateNumber = jsonObject.optNullableString("car_plate_number")
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("uuid", uuid.toString().toLowerCase())


        // Only the first stored number is written, under the single-valued phone key.
        phone?.let {
            jsonObject.put("phone", it.firstOrNull())
        }

        phoneNumber?.let {
            jsonObject.put("phone_number", it)
        }

        name?.let {
            jsonObject.put("name", it)
        }

        url?.let {
            jsonObject.put("photo_url", it)
        }

        email?.let {
            jsonObject.put("email", it)
        }

        carPlateNumber?.let {
            jsonObject.put("car_plate_number", it)
        }
        return jsonObject
    }

    /**
     * Equality and hashing use only the uuid, so two contacts with the same id match whatever
     * their other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || (other is PhoneContact && this.uuid == other.uuid)
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }

    // Reads the photo url if present, otherwise falls back to the local uri
    var photoUrl: String? = null
        get() = if (url?.isNotEmpty() == true) url else uri

    /**
     * Reads fields in exactly the order writeToParcel writes them; afterwards phone is always a
     * non-null list, while phoneNumber and isSelected keep their defaults because they are never
     * parcelled.
     */
    constructor(parcel: Parcel) : this(UUID.fromString(parcel.readString())) {
        name = parcel.readString()
        phone = ArrayList<String>()
        parcel.readList(phone as MutableList<Any?>, String::class.java.classLoader)
        isInApp = parcel.readByte() != 0.toByte()
        isRecent = parcel.readByte() != 0.toByte()
        email = parcel.readString()
        carPlateNumber = parcel.readString()
        url = parcel.readString()
        uri = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid.toString())
        parcel.writeString(name)
        parcel.writeList(phone as List<Any?>?)
        parcel.writeByte(if (isInApp) 1 else 0)
        parcel.writeByte(if (isRecent) 1 else 0)
        parcel.writeString(email)
        parcel.writeString(carPlateNumber)
        parcel.writeString(url)
        parcel.writeString(uri)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable lookup needs a static field named CREATOR, and naming the companion object
     * CREATOR provides it.
     */
    companion object CREATOR : Parcelable.Creator<PhoneContact> {

        override fun createFromParcel(parcel: Parcel): PhoneContact {
            return PhoneContact(parcel)
        }

        override fun newArray(size: Int): Array<PhoneContact?> {
            return arrayOfNulls(size)
        }

    }

}
