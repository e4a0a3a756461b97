/*
 * Keeps an in-memory list of marketplace categories loaded from the "data/mp_categories" resource
 * and serves it, optionally filtered by name. loadCategories turns an optional uuid, residence and
 * search text into filter strings. loadCategoryData adds a not-deleted filter and the icon-file
 * relation, then calls the REST client. Its callback runs on a new thread that empties the store,
 * parses the array through processResponse and reports to the listener on the Activity's UI
 * thread. processResponse also passes any nested residence objects to ResidenceDataController. The
 * store is replaced as a whole, so during a load readers may briefly see an empty list.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Category
import com.melvonix.android.dhome.data.model.Residence

import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object MarketplaceCategoryDataController: DHomeController {

    /**
     * Reassigned by insert and by each load callback on a worker thread, and volatile so the UI
     * thread sees the newest list.
     */
    @Volatile
    private var categories: ArrayList<Category> = ArrayList()

    /**
     * Without search text the backing list itself is returned. Otherwise a new list holds the
     * categories whose name contains the text, ignoring case, so "PAINT" matches "Paint supplies".
     */
    fun getCategories(searchText: String? = null): List<Category> {
        var result: List<Category> = categories
        if (searchText != null) {
            result = categories.filter { it.name.toString().contains(searchText, true) }
        }
        return result
    }

    // Replaces stored items sharing a UUID with the incoming ones, which are appended at the end
    private fun insert(incomingItems: List<Category>) {
        val incoming = HashSet<UUID>()
        incomingItems.forEach {
            incoming.add(it.uuid)
        }
        val removedItems = categories.filterNot { incoming.contains(it.uuid) }
        val newMutableItems = ArrayList<Category>()
        // The loop walks the UUID set, so appended items follow the set's iteration order, not the
        // incoming order, and for a duplicated UUID only the first incoming item is kept. Example:
        // stored A, B plus incoming B', C gives A, then B' and C in set order.
        incoming.forEach { incomingItems.firstOrNull { item -> item.uuid == it }?.let { item -> newMutableItems.add(item) } }
        categories = ArrayList(removedItems + newMutableItems)
    }

    private fun process(jsonArray: JSONArray): List<Category> {
        val items = ArrayList<Category>()
        (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }.forEach {
            val category = Category(it)
            items.add(category)
        }
        return items
    }

    internal fun processResponse(responseObject: JSONArray): List<Category> {
        val result = process(responseObject)
        insert(result)
        // Residence objects nested under each category are gathered, and ResidenceDataController
        // is called only when at least one was found.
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

    fun loadCategoryData(context: Context, related: List<String> = mutableListOf(), filters: List<String> = mutableListOf(), order: List<String> = mutableListOf(), offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<Category>) {
        val mutableRelated = mutableListOf<String>().apply { addAll(related) }
        mutableRelated.addAll(arrayListOf("files_by_icon_file_uuid"))
        val mutableFilters = mutableListOf<String>().apply { addAll(filters) }
        mutableFilters.addAll(arrayListOf("(deleted_at is null)"))
        val mutableOrder = mutableListOf<String>().apply { addAll(order) }
        mutableOrder.addAll(mutableListOf())

        DHomeRestClient.shared(context).loadResource("data/mp_categories", mutableFilters, mutableRelated, mutableOrder, offset, limit, object: DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                Thread(object : Runnable {
                    override fun run() {
                        // The store is emptied first, so afterwards it holds only this response's
                        // categories, or none when the array is null.
                        categories = ArrayList()
                        var result: List<Category> = mutableListOf()
                        resourceArray?.let {
                            result = processResponse(it)
                        }

                        // The next offset and the total count come from metadata and default to 0.
                        // Without metadata the count is the parsed size, so three items give
                        // offset 0 and count 3.
                        val offset: Int = if (metadata != null) metadata.optInt("next", 0) else 0
                        val count: Int = metadata?.optInt("count", 0) ?: result.size
                        (context as Activity).runOnUiThread(object : Runnable {
                            override fun run() {
                                // Listener exceptions are printed here rather than thrown out of
                                // the UI-thread runnable.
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

    fun loadCategories(context: Context, uuid: UUID? = null, residence: Residence? = null, searchText: String? = null, order: List<String> = mutableListOf(), offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<Category>) {
        val filters = mutableListOf<String>()
        uuid?.let { filters.add("(uuid='$it')") }
        residence?.let { filters.add("(residence_uuid='${it.uuid}')") }
        // Quotes are doubled so the search text stays inside the string literal of the filter
        searchText?.let { filters.add("(code like '%${it.replace("'", "''")}%')") }
        // Only these filters are passed on, and loadCategoryData still adds the not-deleted filter
        // and the icon-file relation.
        loadCategoryData(context, filters = filters, order = order, offset = offset, limit = limit, listener = listener)
    }

    override fun resetController() {
        // Clears the current list in place, so a list returned earlier by getCategories without
        // search text is emptied too.
        categories.clear()
    }

}
