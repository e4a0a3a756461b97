/*
 * Builds a serializable product from a backend JSON object, filling identifiers, pricing, images,
 * options and the owning store, and writes a small JSON payload for a selection. The secondary
 * constructor picks the uuid, or a random one, and then runs a single parsing pass. That pass
 * builds images from the thumbnail object first and then the product image array. Option images
 * are matched onto options that were already parsed, so the options array must be read before its
 * files. Display helpers combine name, quantity, unit and the formatted price.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.getFormattedPrice
import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class Product(var uuid: UUID) : Serializable {

    var storeUuid: UUID? = null
    var categoryUuid: UUID? = null
    var residenceUuid: UUID? = null
    var images: ArrayList<RemoteFile>? = null
    var name: String? = null
    var description: String? = null
    /**
     * Parsing uses optDouble, so a missing unit_price yields NaN rather than null; null remains
     * only when the object is built from a UUID alone.
     */
    var price: Double? = null
    /**
     * Default currency label, also used when the JSON has no currency key.
     */
    var currency: String = "RM"
    var quantity: Int = 0
    var unit: String? = null
    var options: ArrayList<Option>? = null
    var store: Store? = null
    var storeName: String? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var thumbnailFileUuid: UUID? = null

    /**
     * Without a uuid key a random UUID is assigned, so two parses of the same uuid-less JSON give
     * different identities.
     */
    constructor(content: JSONObject) : this(content.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        updateDataWithJSONObject(content)
    }

    private fun updateDataWithJSONObject(content: JSONObject) {

        // optString gives an empty string for a missing key, so name, like unit below, is not null
        // after parsing.
        name = content.optString("name")
        currency = content.optString("currency", "RM")

        storeUuid = content.optNullableUUID("store_uuid")
        thumbnailFileUuid = content.optNullableUUID("thumbnail_file_uuid")
        categoryUuid = content.optNullableUUID("category_uuid")
        residenceUuid = content.optNullableUUID("residence_uuid")
        description = content.optNullableString("description") ?: ""
        price = content.optDouble("unit_price")
        unit = content.optString("product_unit")
        quantity = content.optInt("quantity", 0)

        // The thumbnail object, when present, starts a fresh list and becomes its first image.
        content.optJSONObject("files_by_thumbnail_file_uuid")?.let {
            images = ArrayList()
            images?.add(RemoteFile(it))
        }

        // The thumbnail is already in the list, so it is skipped here
        content.optJSONArray("files_by_mp_product_images")?.let {
            val files = it
            for (i in 0 until it.length()) {
                // If thumbnail_file_uuid is absent, thumbnailFileUuid is null, and only entries
                // without a uuid are skipped by the check below.
                val file = files.getJSONObject(i).optNullableUUID("uuid")
                if (file != thumbnailFileUuid) {
                    if (images == null) images = ArrayList()
                    images?.add(RemoteFile(it.getJSONObject(i)))
                }
            }
        }

        content.optJSONArray("mp_product_options_by_product_uuid")?.let {
            // Any earlier options list is replaced, not merged.
            options = ArrayList()
            it.let {
                for (i in 0 until it.length()) {
                    options!!.add(Option(it.getJSONObject(i)))
                }
            }
        }

        // Attach each option image to the option that references it
        content.optJSONArray("files_by_mp_product_options")?.let {
            for (i in 0 until it.length()) {

                // The first option whose optionImageFileUuid equals this file's uuid receives the
                // image; files matching no option, or arriving when no options array was present,
                // are ignored.
                val option = options?.find { o -> o.optionImageFileUuid != null && o.optionImageFileUuid == it.getJSONObject(i).optNullableUUID("uuid") }

                if(option != null) {
                    option.image = RemoteFile(it.getJSONObject(i))
                }
            }
        }

        content.optJSONObject("mp_stores_by_store_uuid")?.let {
            store = Store(it)
        }

        storeName = content.optNullableString("store_name")


        createdAt = DateUtils.dateFromString(
            content.getStringWithFallback("created_at", ""),
            DATE_TIME_FORMAT,
            TimeZone.getTimeZone("UTC")
        )
        updatedAt = DateUtils.dateFromString(
            content.getStringWithFallback("updated_at", ""),
            DATE_TIME_FORMAT,
            TimeZone.getTimeZone("UTC")
        )
    }

    fun displayName() = name ?: ""

    fun displayPurchases() = "${name} / ${quantity} ${unit}"

    /**
     * Appends the unit after a slash unless it is an empty string; for unit kg this gives the
     * formatted price followed by " /kg".
     */
    fun displayPrice(): String {
        return if(unit!="") "${getFormattedPrice()} /${unit}" else getFormattedPrice()
    }

    fun displayPricePurchases(): String {
        return getFormattedPrice()
    }
    fun displayPriceDetails(): String {
        return if(unit!="") "${getFormattedPrice()} /${unit}" else getFormattedPrice()
    }


    fun toJson(): JSONObject {
        val json = JSONObject()
        // Only the first selected option is sent; with none selected the value is null and
        // JSONObject.put drops the key, so option_uuid is absent.
        val selectUuid = options?.find { option -> option.isSelected }?.uuid
        json.put("option_uuid", selectUuid)
        json.put("uuid", this.uuid)
        // Quantity is fixed at 1 whatever the quantity field holds.
        json.put("quantity",1)
        return json
    }

    companion object {

        private const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
