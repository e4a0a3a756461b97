/*
 * Keeps an in-memory list of room types and fills it from the REST client's "data/types" resource.
 * A load call builds the filters and passes the JSON array to processResponse on a new thread,
 * which parses each entry and merges it into the cache by uuid. The listener is then called on the
 * UI thread. insert and resetController are synchronized on this object, so a background merge and
 * a reset never interleave.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.RoomType

import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object RoomCategoryDataController : DHomeController {

    /**
     * insert replaces this with a new list on each merge, so a reference taken earlier is not
     * updated by later merges, though resetController clears the current list in place.
     */
    var roomCategories: ArrayList<RoomType> = ArrayList()
        private set

    @Synchronized
    override fun resetController() {
        roomCategories.clear()
    }

    /** Functions for handling data **/
    @Synchronized
    private fun insert(incomingItems: List<RoomType>) {
        val incomingItemIds = HashSet<UUID>()
        incomingItems.forEach { incomingItemIds.add(it.uuid) }

        // Cached items whose uuid is absent from the incoming batch are kept; e.g. cache {A,B}
        // plus incoming {B',C} gives {A,B',C}.
        val unchangeItems = roomCategories.filter {
            !incomingItemIds.contains(it.uuid)
        }

        val newItems: ArrayList<RoomType> = arrayListOf()
        // New items follow the HashSet's iteration order, not the response order, and when two
        // incoming entries share a uuid only the first is kept.
        incomingItemIds.forEach { id ->
            val object_ = incomingItems.firstOrNull {
                it.uuid == id
            }
            if (object_ != null) {
                newItems.add(object_)
            }
        }

        roomCategories = ArrayList(unchangeItems + newItems)
    }

    private fun process(jsonArray: JSONArray): List<RoomType> {

        val newRoomCategories: ArrayList<RoomType> = arrayListOf()

        val newRoomCategoriesJSON = (0 until jsonArray.length()).map {
            jsonArray.optJSONObject(it)
        }

        newRoomCategoriesJSON.forEach {
            newRoomCategories.add(RoomType(it))
        }

        return newRoomCategories
    }

    fun processResponse(responseObject: JSONArray): List<RoomType> {
        val newRoomCategories = process(responseObject)
        insert(newRoomCategories)
        return newRoomCategories
    }

    private fun loadRoomCategoriesData(
        context: Context,
        related: List<String> = arrayListOf(),
        filters: List<String> = arrayListOf(),
        order: List<String> = arrayListOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<RoomType>
    ) {
        DHomeRestClient.shared(context).loadResource("data/types", filters, related, order, offset, limit, object:
            DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(
                resourceArray: JSONArray?,
                metadata: JSONObject?,
                error: Error?
            ) {
                // Parsing and merging run off the client's callback thread; the result is posted
                // back with runOnUiThread, which needs the context to be an Activity.
                Thread(Runnable {

                    var roomCategories: List<RoomType> = arrayListOf()

                    if (resourceArray != null) {
                        roomCategories = processResponse(resourceArray)
                    }

                    val nextOffset: Int = metadata?.optInt("next", 0) ?: 0
                    // Only null metadata falls back to the parsed count; metadata without "count"
                    // gives 0, e.g. metadata {} with 5 rows reports 0.
                    val totalResults: Int = metadata?.optInt("count", 0) ?: roomCategories.count()

                    (context as Activity).runOnUiThread {
                        // Exceptions from the listener are caught and printed so they do not
                        // escape the UI-thread runnable.
                        try {
                            listener.onComplete(roomCategories, nextOffset, totalResults, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }).start()
            }

        })
    }

    fun loadRoomCategoies(
        context: Context,
        residence_uuid: UUID?,
        order: List<String> = arrayListOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<RoomType>
    ) {
        val related = arrayListOf("files_by_file_uuid")
        // Soft-deleted types are always excluded, and a residence filter is added only when a
        // residence uuid is given.
        val filters: ArrayList<String> = arrayListOf<String>("(deleted_at is null)")
        if (residence_uuid != null) {
            filters.add("(residence_uuid='$residence_uuid')")
        }
        loadRoomCategoriesData(context, related, filters, order, offset, limit, listener)
    }

    fun loadRoomsByRoomType(context: Context, uuid: UUID? = null, listener: DHomeRestClient.LoadResponseObjectListener<RoomType>) {
        // Fetches one type from "types/<uuid>" and gives the listener a parsed RoomType, or null
        // with the error when there is no body; the cache is not touched.
        DHomeRestClient.shared(context).getResource("types/$uuid", object : DHomeRestClient.LoadResponseObjectListener<JSONObject> {
            override fun onComplete(responseObject: JSONObject?, error: Error?) {
                val room = if(responseObject != null){
                    RoomType(responseObject)
                } else {
                    null
                }
                listener.onComplete(room, error)
            }
        })
    }

}
