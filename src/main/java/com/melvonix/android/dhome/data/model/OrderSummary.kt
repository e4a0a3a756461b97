/*
 * Models an order and its lines, built from a server JSON object. The constructor takes the uuid,
 * then updateWithJson reads the header fields, makes one OrderItem for each order product row, and
 * attaches Product details to the matching items. The order matters: products can only be joined
 * after items is filled. toJson sends the residence, unit and item payloads, while toJsonCheckOut
 * sends only the residence and unit ids.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class OrderSummary(var uuid: UUID = UUID.randomUUID()) {

    var residenceUuid: UUID? = null
    var unitUuid: UUID? = null
    var user_profile_uuid: UUID? = null
    var email: String? = null
    var phone: String? = null
    var address: String? = null
    var totalAmount: Double?= null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var deletedAt: Date? = null
    var checkedOutAt: Date? = null
    var currency: String? = null
    var status: String? = null
    /**
     * Filled only by updateWithJson; it starts empty for an order built from a uuid alone.
     */
    var items: ArrayList<OrderItem> = arrayListOf()

    companion object {
        // Date pattern for the four timestamp fields, all read as UTC.
        private var DATE_TIME_FORMAT: String = "yyyy-MM-dd HH:mm:ss"
    }

    /**
     * A random uuid is used when the JSON carries none.
     */
    constructor(jsonObject: JSONObject): this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        this.updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject) {

        residenceUuid = jsonObject.optNullableUUID("residence_uuid")
        unitUuid = jsonObject.optNullableUUID("unit_uuid")
        email = jsonObject.optNullableString("email")
        phone = jsonObject.optNullableString("phone")
        currency = jsonObject.optNullableString("currency")
        // A missing address becomes "" rather than null, unlike the other string fields.
        address = jsonObject.optNullableString("address") ?: ""
        user_profile_uuid = jsonObject.optNullableUUID("user_profile_uuid")
        totalAmount = jsonObject.optDouble("total_amount", 0.0)
        createdAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        updatedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("updated_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        deletedAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("deleted_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        checkedOutAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("checked_out_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))

        val mpOrderProducts = jsonObject.optJSONArray("mp_order_products_by_order_uuid")

        if (mpOrderProducts != null) {
            for(index in 0 until mpOrderProducts.length()){
                // Rows without a product_uuid are skipped. This keeps every item's productUuid
                // set, which the !! in the product join below depends on.
                if (mpOrderProducts.getJSONObject(index).optNullableUUID("product_uuid") != null) {
                    var orderItem = OrderItem(mpOrderProducts.getJSONObject(index))
                    items.add(orderItem)
                }
            }
        }

        val mpProducts = jsonObject.optJSONArray("mp_products_by_mp_order_products")

        // Attach product details to the order item with the matching product uuid
        if (mpProducts != null) {
            for(index in 0 until mpProducts.length()){
                // Only the first item with that product uuid gets the Product. If two lines share
                // a product, the later ones keep a null product. A product with no matching item
                // is dropped by the safe call.
                var orderItems = items.firstOrNull { orderItem -> orderItem.productUuid!!.equals(mpProducts.getJSONObject(index).optNullableUUID("uuid")) }
                orderItems?.product = Product(mpProducts.getJSONObject(index))
            }
        }
    }

    /**
     * Each item is written through OrderItem.toJson, so the payload holds product and option uuids
     * and quantities, not item uuids. The email, phone and address fields are not sent.
     */
    fun toJson(): JSONObject{
        val json = JSONObject()
        if(residenceUuid != null) json.put("residence_uuid", residenceUuid)
        if(unitUuid != null) json.put("unit_uuid", unitUuid)
        if(residenceUuid != null) json.put("residence_uuid", residenceUuid)
        val listItems = JSONArray()
        items?.forEach {
            listItems.put(it.toJson())
        }
        json.put("items", listItems)

        return json
    }

    /**
     * Carries only the location ids, with no items.
     */
    fun toJsonCheckOut(): JSONObject{
        val json = JSONObject()
        if(residenceUuid != null) json.put("residence_uuid", residenceUuid)
        if(unitUuid != null) json.put("unit_uuid", unitUuid)
        return json
    }
}
