/*
 * Holds one product line of an order. The JSON constructor picks the uuid first, then
 * updateDataWithJSONObject fills the other fields from the server object; product is not read here
 * and is attached afterwards by OrderSummary. The three toJson variants build small payloads that
 * name the product and option, and they differ only in how quantity is written.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.UUID

open class OrderItem(
    var uuid: UUID
): Serializable {
    /**
     * The uuid fields are filled through optNullableUUID, so each stays null when its key is
     * absent from the JSON.
     */
    var orderUuid: UUID? = null
    var productUuid: UUID? = null
    var productOptionUuid: UUID? = null
    var quantity: Int? = null
    var unitPrice: Double? = null
    var productUnit: String? = null
    var totalAmount: Double?= null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var productName: String? = null
    var optionName: String? = null
    var storeName: String? = null
    var product: Product? = null
    var option: Option? = null

    companion object {
        /**
         * The pattern for created_at and updated_at, which are read as UTC times.
         */
        private var DATE_TIME_FORMAT: String = "yyyy-MM-dd HH:mm:ss"
    }

    fun displayName(): String {
        return productName ?: ""
    }

    /**
     * Plain concatenation, so a null part shows as the text "null"; for example "Milk / 2 L" when
     * productName is "Milk", quantity is 2 and productUnit is "L".
     */
    fun displayNamePurchase(): String {
        return productName + " / " + quantity + " " + productUnit
    }

    /**
     * Keeps the server uuid when there is one; otherwise the item gets a fresh random uuid and
     * will not match any server record.
     */
    constructor(jsonObject: JSONObject): this(if (jsonObject.optNullableUUID("uuid") != null) jsonObject.optNullableUUID("uuid")!! else UUID.randomUUID()) {
        this.updateDataWithJSONObject(jsonObject)
    }

    private fun updateDataWithJSONObject(jsonObject: JSONObject) {
        orderUuid = jsonObject.optNullableUUID("order_uuid")
        productUuid = jsonObject.optNullableUUID("product_uuid")
        productOptionUuid = jsonObject.optNullableUUID("product_option_uuid")
        productUnit = jsonObject.optNullableString("product_unit")
        // optInt gives 0 for a missing key, so after parsing, quantity is never null.
        quantity = jsonObject.optInt("quantity")
        // A missing price or total becomes 0.0 rather than null.
        unitPrice = jsonObject.optDouble("unit_price", 0.0)
        totalAmount = jsonObject.optDouble("total_amount", 0.0)
        createdAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        updatedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("updated_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))

        productName = jsonObject.optNullableString("product_name")
        optionName = jsonObject.optNullableString("option_name")
        storeName = jsonObject.optNullableString("store_name")

    }

    /**
     * The product uuid goes under "uuid", not the item's own uuid. Each key is added only when its
     * value is set, and after JSON parsing quantity is always set.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        if (productUuid!=null) {
            json.put("uuid", productUuid)
        }
        if (productOptionUuid!=null) {
            json.put("option_uuid", productOptionUuid)
        }
        if (quantity!=null) {
            json.put("quantity",quantity)
        }
        return json
    }

    /**
     * Writes the given quantity in place of the stored one, so a new amount can be sent without
     * changing this item.
     */
    fun toJsonWithQuantity(quantity: Int): JSONObject{
        val json = JSONObject()
        if (productUuid!=null) {
            json.put("uuid", productUuid)
        }
        if (productOptionUuid!=null) {
            json.put("option_uuid", productOptionUuid)
        }
        json.put("quantity",quantity)
        return json
    }

    /**
     * Names only the product and option, with no quantity key at all.
     */
    fun toJsonWithoutQuantity(): JSONObject{
        val json = JSONObject()
        if (productUuid!=null) {
            json.put("uuid", productUuid)
        }
        if (productOptionUuid!=null) {
            json.put("option_uuid", productOptionUuid)
        }
        return json
    }

}
