/*
 * Loads visitor types from the data/visitor_types resource and holds the last loaded batch in
 * memory. loadVisitorType turns an optional residence and search text into filter strings, and
 * loadVisitorTypeData adds a soft-delete filter and name ordering before issuing the request. The
 * response is parsed on a worker thread, and the listener is then called on the Activity's UI
 * thread. resetController, required by DHomeController, empties the same list.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Residence
import com.melvonix.android.dhome.data.model.VisitorType

import org.json.JSONArray
import org.json.JSONObject

object VisitorTypeDataController : DHomeController {

    private var visitorTypes: ArrayList<VisitorType> = arrayListOf()
    override fun resetController() {
        visitorTypes.clear()
    }

    private fun process(jsonArray: JSONArray): List<VisitorType> {
        val visitorTypeList: ArrayList<VisitorType> = arrayListOf()
        (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }.forEach {
            val obj = VisitorType(it)
            visitorTypeList.add(obj)
        }
        return visitorTypeList
    }

    /**
     * Unlike the user profile merge, each response replaces the whole cache. Loading a second page
     * or another residence therefore drops the types from the previous load.
     */
    fun processResponse(responseObject: JSONArray): List<VisitorType> {
        val visitorTypeList = process(responseObject)
        visitorTypes = ArrayList(visitorTypeList)
        return visitorTypeList
    }

    private fun loadVisitorTypeData(
        context: Context,
        related: List<String>,
        filters: List<String>, order: List<String>,
        offset: Int,
        limit: Int,
        listener: DHomeRestClient.LoadListListener<VisitorType>
    ) {
        val maxedRelated = related + arrayListOf<String>()
        val maxedFilters = filters + arrayListOf("(deleted_at is null)")
        // name ASC is appended after any caller-supplied ordering, and the soft-delete filter is
        // always added.
        val maxedOrders = order + arrayListOf("name ASC")
        DHomeRestClient.shared(context).loadResource(
            path = "data/visitor_types",
            filters = maxedFilters,
            related = maxedRelated,
            order = maxedOrders,
            offset = offset,
            limit = limit,
            object : DHomeRestClient.LoadResourceArrayListener {
                override fun onComplete(
                    resourceArray: JSONArray?,
                    metadata: JSONObject?,
                    error: Error?
                ) {
                    // Follows the same flow as the profile loader: without metadata, count is the
                    // parsed size and next is 0. The context must be an Activity for the UI-thread
                    // callback.
                    Thread {
                        var currentSet = listOf<VisitorType>()
                        if (resourceArray != null) {
                            currentSet = processResponse(resourceArray)
                        }
                        val next = metadata?.optInt("next", 0) ?: 0
                        val count = metadata?.optInt("count", 0) ?: currentSet.size

                        (context as Activity).runOnUiThread {
                            // Exceptions thrown by the listener are printed, not rethrown.
                            try{
                                listener.onComplete(currentSet, next, count, error)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }.start()
                }
            })
    }

    fun loadVisitorType(
        context: Context,
        residence: Residence? = null,
        searchText: String? = null,
        order: List<String> = arrayListOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<VisitorType>
    ) {
        val filters = mutableListOf<String>()
        if (residence != null) {
            // The residence uuid goes in without quote doubling, since a UUID string contains only
            // hex digits and hyphens.
            filters.add("(residence_uuid='${residence.uuid}')")
        }
        // Quotes are doubled so the value cannot break out of the filter literal
        if (searchText != null) {
            filters.add("(code like '%${searchText.replace("'", "''")}%')")
        }
        loadVisitorTypeData(
            context,
            related = arrayListOf(),
            filters = filters,
            order = order,
            offset = offset,
            limit = limit,
            listener = listener
        )
    }



}
