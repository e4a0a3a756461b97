/*
 * Caches marketplace open-order summaries in memory and sends cart requests through the REST
 * client. A cart fetch builds filter strings and loads "data/mp_orders" with product relations. It
 * then parses the JSON array on a background thread into OrderSummary objects, merges them into
 * the cache by uuid, passes any embedded residence objects to ResidenceDataController and reports
 * back on the UI thread. Adding, updating and removing cart items each send a JSON body to
 * "marketplace/cart-items" and only relay the client's result to an optional listener, without
 * touching the cache.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.OrderItem
import com.melvonix.android.dhome.data.model.OrderSummary
import com.melvonix.android.dhome.data.model.Product
import com.melvonix.android.dhome.data.model.Residence

import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so every caller in the process shares one cache until resetController swaps in an
 * empty list.
 */
object MarketplaceShoppingCartDataController : DHomeController {
    /**
     * Never mutated in place; insert and resetController each assign a new list.
     */
    private var orderSummarys = ArrayList<OrderSummary>()

    override fun resetController() {
        orderSummarys = ArrayList<OrderSummary>()
    }

    /**
     * Hands out the current list object, and because insert assigns a new list, a reference taken
     * earlier keeps the older contents.
     */
    val orderSummary: List<OrderSummary>
        get() { return orderSummarys }
    /**
     * Merges by uuid: cached entries whose uuid appears in the incoming batch are dropped and the
     * incoming ones appended, so cache [A1, B1] plus incoming [B2, C] gives [A1, B2, C]. A uuid
     * repeated within one batch keeps only its first occurrence, and new entries follow HashSet
     * iteration order, not response order.
     */
    @Synchronized
    private fun insert(incomingItems: List<OrderSummary>) {
        // Filter out old duplicates that exist in incomingItems
        val uuidSet = incomingItems.mapTo(HashSet()) { it.uuid }
        val uniqueOldItems = orderSummarys.filter { it.uuid !in uuidSet }

        // Parent Items
        val newItems = uuidSet.mapNotNull { uuid -> incomingItems.find { it.uuid == uuid } }

        // Update the array
        orderSummarys = ArrayList(uniqueOldItems + newItems)
    }

    private fun process(jsonArray: JSONArray): List<OrderSummary> {
        // Parse parent data
        val newData = (0 until jsonArray.length()).map {
            // optJSONObject yields null for an index that holds no object, and that null goes
            // straight to the OrderSummary constructor.
            jsonArray.optJSONObject(it)
        }.map { OrderSummary(it) }

        return newData
    }

    /**
     * Returns only this response's parsed orders, not the merged cache.
     */
    fun processResponse(responseObject: JSONArray): List<OrderSummary> {
        // Change the format for storing the data
        val newData = process(responseObject)
        // Insert the formatted data to our source of data
        insert(newData)

        // Process residence data
        val pinnedResponse = JSONArray()

        for (i in 0 until responseObject.length()) {
            val item = responseObject.optJSONObject(i)
            // Only orders carrying the embedded residence object contribute, and the residence
            // controller is skipped when none do.
            val addressResponse = item.optJSONObject("residences_by_residence_uuid")
            if (addressResponse != null) pinnedResponse.put(addressResponse)
        }

        if (pinnedResponse.length() > 0) ResidenceDataController.processResponse(pinnedResponse)

        return newData
    }

    private fun loadOrderSummaryData(
        context: Context,
        relatedTo: List<String> = ArrayList(),
        filters: List<String> = ArrayList(),
        order: List<String> = ArrayList(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<OrderSummary>
    )
    {
        // Construct array for fetch orderItem data
        val newRelatedTo = relatedTo + listOf("mp_order_products_by_order_uuid", "mp_products_by_mp_order_products")
        // Appending an empty list just copies the caller's filters and order.
        val newFilter = filters + ArrayList<String>()
        val newOrder = order + ArrayList<String>()

        // The two relation names added above ask the server to embed each order's products.
        DHomeRestClient.shared(context).loadResource("data/mp_orders", newFilter, newRelatedTo, newOrder, offset, limit, object: DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: java.lang.Error?) {
                // Parsing and caching run on a new thread, and the result is posted with
                // runOnUiThread after casting context, so context must be an Activity.
                Thread {
                    var currentSet: List<OrderSummary> = ArrayList<OrderSummary>()
                    // Process resource array
                    if (resourceArray != null) {
                        // Process the data
                        currentSet = processResponse(resourceArray)
                    }

                    // Extract metadata
                    val offset = metadata?.optInt("next", 0) ?: 0
                    // Offset comes from "next", defaulting to 0. Count falls back to the parsed
                    // size only when metadata is null, and metadata lacking "count" gives 0.
                    val count = metadata?.optInt("count", 0) ?: currentSet.size

                    // Send callback
                    (context as Activity).runOnUiThread {
                        // Listener exceptions are caught and printed so they don't escape the
                        // UI-thread runnable.
                        try {
                            listener.onComplete(currentSet, offset, count, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }.start()
            }
        })
    }

    /* Class network request */
    fun loadShoppingCart(context: Context, unitUUID: UUID? = null, residence: Residence? = null, profileUUID: UUID? = null, offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<OrderSummary>) {
        // Each filter is a parenthesised clause. With a profile and a residence the list becomes
        // user_profile_uuid, residence_uuid, then status='open', which is always added so only
        // open orders return.
        val filter = ArrayList<String>()
        if (profileUUID != null) {
            filter.add("(user_profile_uuid='${profileUUID}')")
        }
        if (residence != null) {
            filter.add("(residence_uuid='${residence.uuid}')")
        }
        if (unitUUID != null) {
            filter.add("(unit_uuid='${unitUUID}')")
        }
        filter.add("(status='open')")
        // relatedTo stays empty, so only the two product relations are requested.
        MarketplaceShoppingCartDataController.loadOrderSummaryData(context, filters = filter, offset = offset, limit = limit, listener = listener)
    }

    fun addToCart(context: Context, orderProduct: Product, unitUUID: UUID? = null, residenceUUID: UUID? = null, listener: DHomeRestClient.SimpleRequestListener? = null) {
        val body = JSONObject()
        body.put("item", orderProduct.toJson())
        // With org.json, putting null removes the key, so an absent unit or residence uuid is left
        // out of the body.
        body.put("unit_uuid", unitUUID)
        body.put("residence_uuid", residenceUUID)
        body.put("currency", orderProduct.currency)
        DHomeRestClient.shared(context).saveResource("marketplace/cart-items", body, object : DHomeRestClient.SimpleRequestListener {
            override fun onComplete(error: java.lang.Error?) {
                listener?.onComplete(error)
            }
        })
    }

    /**
     * Same endpoint and body shape as addToCart but through updateResource, with the item carrying
     * the new quantity and no currency field.
     */
    fun updateCart(context: Context, orderItem: OrderItem, unitUUID: UUID? = null, residenceUUID: UUID? = null, quantity: Int, listener: DHomeRestClient.LoadResponseObjectListener<JSONObject>? = null) {
        val body = JSONObject()
        body.put("item", orderItem.toJsonWithQuantity(quantity))
        body.put("unit_uuid", unitUUID)
        body.put("residence_uuid", residenceUUID)
        DHomeRestClient.shared(context).updateResource("marketplace/cart-items", body, object : DHomeRestClient.LoadResponseObjectListener<JSONObject> {
            override fun onComplete(responseObject: JSONObject?, error: java.lang.Error?) {
                listener?.onComplete(responseObject, error)
            }
        })
    }

    /**
     * Deletes through the same endpoint, identifying the item without its quantity, and prints the
     * body to standard output before sending.
     */
    fun removeCartItem(context: Context, orderItem: OrderItem, unitUUID: UUID? = null, residenceUUID: UUID? = null, listener: DHomeRestClient.LoadResponseObjectListener<JSONObject>? = null) {
        val body = JSONObject()
        body.put("item", orderItem.toJsonWithoutQuantity())
        body.put("unit_uuid", unitUUID)
        body.put("residence_uuid", residenceUUID)
        println(body.toString())
        DHomeRestClient.shared(context).deleteResource("marketplace/cart-items", body, object : DHomeRestClient.LoadResponseObjectListener<JSONObject> {
            override fun onComplete(responseObject: JSONObject?, error: java.lang.Error?) {
                listener?.onComplete(responseObject, error)
            }
        })
    }
    /* End of class network request */
}
