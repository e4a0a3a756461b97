/*
 * Fetches guides from the "data/guides" REST resource and caches them in memory, with local lookup
 * and filtering. loadGuides turns its optional arguments into filter clauses and hands them to
 * loadGuideData. loadGuideData adds related tables and a not-deleted filter, then starts the
 * request. Each response is parsed on a new background thread, merged into the cache, and has its
 * embedded residences forwarded to ResidenceDataController. The listener is then called on the
 * Activity's UI thread.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Guide
import com.melvonix.android.dhome.data.model.Residence
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object GuideDataController {

    /**
     * insert and resetController assign a new list instead of changing this one, so a reader
     * holding the old reference keeps a list that no longer changes.
     */
    @Volatile
    private var guides = ArrayList<Guide>()

    fun getGuideByUuid(uuid: UUID): Guide? {
        for (guide in guides) {
            if (guide.uuid == uuid)
                return guide
        }
        return null
    }

    /**
     * A null argument skips that filter, so with both null the cached list itself is returned. The
     * search is a case-insensitive substring match on the title's string form, and an empty
     * searchText matches every guide.
     */
    fun getGuides(residence: Residence? = null,
                  searchText: String? = null): List<Guide> {
        var items: List<Guide> = guides
        if (residence != null) {
            items = items.filter { it.residenceUuid == residence.uuid }
        }
        if (searchText != null) {
            items = items.filter { it.title.toString().contains(searchText, true) }
        }
        return items
    }

    /**
     * Guides whose UUID is in the batch are replaced by the batch's versions and appended after
     * the others. For example, cache [A, B] and batch [B2, C] become [A, B2, C]. A UUID repeated
     * in the batch keeps its first occurrence.
     */
    @Synchronized
    private fun insert(incomingItems: List<Guide>) {

        // Set
        val set: HashSet<UUID> = HashSet()
        for (incomingItem in incomingItems) {
            set.add(incomingItem.uuid)
        }

        // Remove those from the exists guides
        val existedItems = ArrayList<Guide>()
        for (guide in guides) {
            if(!set.contains(guide.uuid)) {
                existedItems.add(guide)
            }
        }

        // Items
        val newItems = ArrayList<Guide>()
        for (uuid in set) {
            val item = incomingItems.firstOrNull() { it.uuid == uuid }
            if (item != null)
                newItems.add(item)
        }
        guides = ArrayList(existedItems + newItems)
    }

    private fun process(jsonArray: JSONArray): List<Guide> {
        val items: MutableList<Guide> = ArrayList()
        for (i in 0 until jsonArray.length()) {
            val item = Guide(jsonArray.optJSONObject(i))
            items.add(item)
        }
        return items
    }

    /**
     * Guides are merged first and residences afterwards, and the parsed guides are returned
     * whether or not any residences were found.
     */
    fun processResponse(responseObject: JSONArray): List<Guide> {

        val items = process(responseObject)
        insert(items)

        // Pass embedded residences on to the residence controller
        val residenceJSONArray = JSONArray()
        for (i in 0 until responseObject.length()) {
            val json = responseObject.optJSONObject(i)
            // Guides without an embedded residence object contribute nothing here.
            val residenceJSONObject = json.optJSONObject("residences_by_residence_uuid")
            if (residenceJSONObject != null) {
                residenceJSONArray.put(residenceJSONObject)
            }
        }
        // The residence controller is only called when at least one residence was collected.
        if (residenceJSONArray.length() > 0){
            ResidenceDataController.processResponse(residenceJSONArray)
        }

        return items
    }

    /**
     * The caller's lists are extended, not replaced: the file and residence relations are always
     * requested, and deleted rows are always filtered out.
     */
    private fun loadGuideData(context: Context,
                                related: List<String> = ArrayList(),
                                filters: List<String> = ArrayList(),
                                order: List<String> = ArrayList(),
                                offset: Int = 0,
                                limit: Int = 1000,
                                listener: DHomeRestClient.LoadListListener<Guide>) {

        // Related
        val updatedRelated = related + arrayListOf("files_by_file",
            "residences_by_residence_uuid")

        // Filters
        val updatedFilters = filters + arrayListOf("(deleted_at is null)")

        // Orders
        val updatedOrder = order + arrayListOf<String>()

        // Load
        DHomeRestClient.shared(context).loadResource("data/guides", updatedFilters, updatedRelated,
            updatedOrder, offset, limit, object : DHomeRestClient.LoadResourceArrayListener {
                // context must be an Activity, because the result is posted back with
                // runOnUiThread after parsing off the main thread.
                override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {

                    // Thread
                    Thread(Runnable {
                        var currentSet: List<Guide> = ArrayList<Guide>()
                        if (resourceArray != null) {
                            currentSet = processResponse(resourceArray)
                        }

                        // Paging info, falling back to the loaded count
                        val next = metadata?.optInt("next", 0) ?: 0
                        val count = metadata?.optInt("count", 0) ?: currentSet.count()
                        (context as Activity).runOnUiThread(Runnable {
                            // Exceptions thrown by the listener are printed rather than propagated
                            // on the UI thread.
                            try {
                                listener.onComplete(currentSet, next, count, error)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        })
                    }).start()
                }

            })
    }

    /**
     * Each non-null argument adds one parenthesised clause. The server search matches the code
     * column, while getGuides searches titles locally.
     */
    fun loadGuides(context: Context,
                   uuid: UUID? = null,
                   residence: Residence? = null,
                   searchText: String? = null,
                   order: List<String> = ArrayList(),
                   offset: Int = 0,
                   limit: Int = 1000,
                   listener: DHomeRestClient.LoadListListener<Guide>) {

        // Filters
        val filters = ArrayList<String>()
        if (uuid != null) {
            filters.add("(uuid='" + uuid + "')")
        }
        if (residence != null) {
            filters.add("(residence_uuid='" + (residence.uuid) + "')")
        }
        // For example, searchText O'Neil yields (code like '%O''Neil%').
        if (searchText != null) {
            // Quotes are doubled so the text cannot break out of the filter literal
            filters.add("(code like '%"+ searchText.replace("'", "''") + "%')")
        }

        // Load
        loadGuideData(context = context, filters = filters, order = order, offset = offset,
                        limit = limit, listener = listener)
    }


    /**
     * Only the local cache is cleared, and the next load refills it.
     */
    @Synchronized
    fun resetController() {
        guides = ArrayList()
    }


}
