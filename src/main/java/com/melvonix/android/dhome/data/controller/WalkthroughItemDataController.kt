/*
 * Keeps an in-memory cache of walkthrough items from the REST client and answers UUID lookups and
 * title searches against it. loadWalkthroughItems builds filter strings and passes them to
 * loadWalkthroughItemData. That method requests the resource path and, on a background thread,
 * empties the cache. It then parses the "resource" array through processResponse (process, then
 * insert) and reports the parsed set to the listener on the UI thread. insert swaps in a new list,
 * while resetController clears the current list in place.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.WalkthroughItem

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object WalkthroughItemDataController {
    @Volatile
    private var walkthroughItems = arrayListOf<WalkthroughItem>()

    fun getWalkthroughItemByUuid(uuid: UUID): WalkthroughItem? {
        for (walkthroughItem in this.walkthroughItems) {
            if (walkthroughItem.uuid == uuid) {
                return walkthroughItem
            }
        }

        return null
    }

    fun getWalkthroughItems(searchText: String? = null): List<WalkthroughItem> {
        return if (searchText != null) {
            walkthroughItems.filter {
                // The match ignores case, so searching "kit" matches a title of "Kitchen".
                it.title.toString().contains(searchText, true)
            }
        } else {
            // Without a search, the live cache list itself is returned, not a copy.
            walkthroughItems
        }
    }

    private fun insert(incomingItems: List<WalkthroughItem>) {
        val incomingUuids = hashSetOf<UUID>()
        incomingItems.forEach {
            incomingUuids.add(it.uuid)
        }

        // Cached items whose UUID is not in the response keep their order at the front, and fresh
        // versions go after them, so an updated item moves to the end.
        val currentItemsToKeep = walkthroughItems.filter {
            !incomingUuids.contains(it.uuid)
        }

        // Walking the unique UUID set drops duplicates, keeping the first match for each. These
        // items follow hash-set order, not response order.
        val incomingItemsToInsert = incomingUuids.mapNotNull { walkthoughItemUuid ->
            incomingItems.find {
                it.uuid == walkthoughItemUuid
            }
        }

        // Assigning a new list to the volatile field lets other threads see the merged result as
        // one reference change.
        walkthroughItems = ArrayList(currentItemsToKeep + incomingItemsToInsert)
    }

    private fun process(jsonArray: JSONArray): List<WalkthroughItem> {
        val walkthroughItems = ArrayList<WalkthroughItem>()
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.optJSONObject(i)
            val walkthroughItem = WalkthroughItem(jsonObject)
            walkthroughItems.add(walkthroughItem)
        }

        return walkthroughItems
    }

    /**
     * Returns only the newly parsed items, not the merged cache.
     */
    fun processResponse(responseObject: JSONArray): List<WalkthroughItem> {
        val currentSet = process(responseObject)
        insert(currentSet)

        return currentSet
    }

    private fun loadWalkthroughItemData(
        context: Context,
        residenceUUID: UUID? = null,
        related: List<String> = arrayListOf(),
        filters: List<String> = arrayListOf(),
        order: List<String> = arrayListOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<WalkthroughItem>
    ) {
        // With a residence UUID the path is
        // "walkthrough-items?residence_uuid=<uuid>&type=Residence"; without one it is
        // "walkthrough-items?type=Residence".
        var path = if (residenceUUID != null) {
            "walkthrough-items?residence_uuid=$residenceUUID&"
        } else "walkthrough-items?"
        path += "type=Residence"

        DHomeRestClient.shared(context).getResource(path, object : DHomeRestClient.LoadResponseObjectListener<JSONObject> {
            override fun onComplete(responseObject: JSONObject?, error: Error?) {
                Thread {
                    // clear existing data
                    walkthroughItems = arrayListOf()

                    var currentSet: List<WalkthroughItem> = arrayListOf()
                    if (responseObject != null) {
                        // Expects the item array under the "resource" key of the response object.
                        val jsonArray = responseObject.getJSONArray("resource")

                        // Process the data
                        currentSet = WalkthroughItemDataController.processResponse(jsonArray)
                    }

                    // The listener gets offset 0 and a total equal to the parsed count, e.g. 12
                    // items gives total 12.
                    val totalObject = currentSet.size

                    (context as Activity).runOnUiThread {
                        try {
                            listener.onComplete(currentSet, 0, totalObject, error)
                        } catch (ex: Exception) {
                            // Exceptions from the listener are printed here and not passed on.
                            ex.printStackTrace()
                        }
                    }
                }.start()
            }
        })
    }

    fun loadWalkthroughItems(
        context: Context,
        residenceUUID: UUID? = null,
        uuid: UUID? = null,
        searchText: String? = null,
        order: List<String> = arrayListOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<WalkthroughItem>
    ) {
        val filters = arrayListOf<String>()

        if (uuid != null) {
            // Produces a filter such as "(uuid='<uuid>')".
            filters.add("(uuid=\'" + uuid + "\')")
        }

        if(searchText != null){
            // Matches searchText anywhere in the code field using percent wildcards.
            filters.add("(code like '%$searchText%')")
        }

        loadWalkthroughItemData(
            context,
            residenceUUID,
            filters = filters,
            order = order,
            offset = offset,
            limit = limit,
            listener = listener)
    }

    fun resetController() {
        // Clears the list in place, so callers holding the list from getWalkthroughItems see it
        // emptied too.
        walkthroughItems.clear()
    }
}
