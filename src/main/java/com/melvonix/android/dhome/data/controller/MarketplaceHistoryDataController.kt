/*
 * Keeps an in-memory list of checked-out marketplace order summaries loaded from the
 * "data/mp_orders" resource. loadHistories builds filters from an optional profile, residence and
 * unit, and always adds a checked-out status filter. It passes them to loadOrderSummaryData, which
 * requests the order products as related data. That call's callback runs on a new thread: it swaps
 * in an empty store, parses the response through processResponse and reports to the listener on
 * the Activity's UI thread. processResponse merges orders by UUID through insert and forwards
 * nested residence objects to ResidenceDataController.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.OrderSummary
import com.melvonix.android.dhome.data.model.Residence

import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object MarketplaceHistoryDataController: DHomeController {

    /**
     * Reassigned, never mutated in place, by reset, insert and each load callback; volatile so
     * UI-thread reads see worker-thread writes.
     */
    @Volatile
    private var storedOrderHistories: ArrayList<OrderSummary> = ArrayList()

    /**
     * Each read returns the current backing list. A list held from an earlier read keeps its
     * contents after a later load.
     */
    val orderHistories: List<OrderSummary>
        get() { return storedOrderHistories }

    override fun resetController() {
        // Swaps in a new list instead of clearing, so a list read earlier from orderHistories
        // keeps its contents.
        storedOrderHistories = ArrayList()
    }

    // Replaces stored items sharing a UUID with the incoming ones, which are appended at the end
    private fun insert(incomingItems: List<OrderSummary>) {
        val incoming = HashSet<UUID>()
        incomingItems.forEach {
            incoming.add(it.uuid)
        }
        val removedItems = storedOrderHistories.filterNot { incoming.contains(it.uuid) }
        val newMutableItems = ArrayList<OrderSummary>()
        // Appended items follow the UUID set's iteration order, and only the first incoming item
        // per UUID is kept. Example: stored X, Y plus incoming Y', Z gives X, then Y' and Z in set
        // order.
        incoming.forEach { incomingItems.firstOrNull { item -> item.uuid == it }?.let { item -> newMutableItems.add(item) } }
        storedOrderHistories = ArrayList(removedItems + newMutableItems)
    }

    private fun process(jsonArray: JSONArray): List<OrderSummary> {
        val items = ArrayList<OrderSummary>()
        (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }.forEach {
            val orderSummary = OrderSummary(it)
            items.add(orderSummary)
        }
        return items
    }

    /**
     * Public, so callers can merge an array of orders directly. Each call merges by UUID and keeps
     * stored orders that have other UUIDs.
     */
    fun processResponse(responseObject: JSONArray): List<OrderSummary> {
        val result = process(responseObject)
        insert(result)
        // Each order's nested residence object is collected, and ResidenceDataController is called
        // only when at least one is present.
        val residenceArray = JSONArray()
        for (i in 0 until responseObject.length()) {
            val jsonObject = responseObject.optJSONObject(i)
            val residenceJson = jsonObject.optJSONObject("residences_by_residence_uuid")
            residenceJson?.let { residenceArray.put(it) }
        }
        if (residenceArray.length() > 0) {
            ResidenceDataController.processResponse(residenceArray)
        }
        return result
    }

    private fun loadOrderSummaryData(context: Context, related: List<String> = mutableListOf(), filters: List<String> = mutableListOf(), order: List<String> = mutableListOf(), offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<OrderSummary>) {
        val mutableRelated = mutableListOf<String>().apply { addAll(related) }
        // Order products are always requested as related data, in addition to any relations the
        // caller passes.
        mutableRelated.addAll(arrayListOf("mp_order_products_by_order_uuid"))
        val mutableFilters = mutableListOf<String>().apply { addAll(filters) }
        mutableFilters.addAll(mutableListOf())
        val mutableOrder = mutableListOf<String>().apply { addAll(order) }
        mutableOrder.addAll(mutableListOf())

        DHomeRestClient.shared(context).loadResource("data/mp_orders", mutableFilters, mutableRelated, mutableOrder, offset, limit, object: DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                Thread(object : Runnable {
                    override fun run() {
                        // Swaps in an empty list, so the store ends up holding only this response's
                        // orders, or nothing when the array is null.
                        storedOrderHistories = ArrayList()
                        var result: List<OrderSummary> = mutableListOf()
                        resourceArray?.let {
                            result = processResponse(it)
                        }

                        // The next offset and the total count come from metadata and default to 0.
                        // With no metadata the count equals the number of parsed orders.
                        val offset: Int = if (metadata != null) metadata.optInt("next", 0) else 0
                        val count: Int = metadata?.optInt("count", 0) ?: result.size
                        (context as Activity).runOnUiThread(object : Runnable {
                            override fun run() {
                                // A failing listener only prints its stack trace, so the exception
                                // does not escape the UI-thread runnable.
                                try {
                                    listener.onComplete(result, offset, count, error)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        })
                    }
                }).start()
            }
        })
    }

    fun loadHistories(context: Context, unitUUID: UUID? = null, residence: Residence? = null, profileUUID: UUID? = null, offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<OrderSummary>) {
        val filters = mutableListOf<String>()
        profileUUID?.let { filters.add("(user_profile_uuid='$it')") }
        residence?.let { filters.add("(residence_uuid='${it.uuid}')") }
        unitUUID?.let { filters.add("(unit_uuid='$it')") }
        // Added on every call, so only checked-out orders are requested. The optional profile,
        // residence and unit filters come before it in that order.
        filters.add("(status='checkedout')")

        loadOrderSummaryData(context, filters = filters, offset = offset, limit = limit, listener = listener)
    }

}
