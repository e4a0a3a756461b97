package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.AssistanceApp

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Assistance App Data Controller
 */
@Suppress("unused")
object AssistanceAppDataController {
    private var assistanceApps = arrayListOf<AssistanceApp>()

    /**
     * Get the Assistance App data from local cache using the UUID
     *
     * @param uuid The Assistance App UUID
     * @return Assistance App object or null if no data found associated to the UUID
     */
    @Suppress("unused")
    fun getAssistanceAppByUuid(uuid: UUID): AssistanceApp? {
        return assistanceApps.find { assistanceApp -> assistanceApp.uuid == uuid }
    }

    /**
     * Get all the Assistance Apps data
     *
     * @param searchText Optional text matched case-insensitively against the title
     * @return List of Assistance App objects from the local cache
     */
    @Suppress("unused")
    fun getAssistanceApps(searchText: String? = null): List<AssistanceApp> {
        var list: List<AssistanceApp> = assistanceApps
        searchText?.let {
            // An empty search text matches every item.
            list = assistanceApps.filter { assistanceApp ->
                "${assistanceApp.title}".contains(it, true)
            }
        }
        return list
    }

    /**
     * Insert the Assistance App objects to the local cache
     *
     * @param incomingItems List of Assistance App objects to be inserted to the local cache
     */
    @Synchronized
    private fun insert(incomingItems: List<AssistanceApp>) {
        val incomingItemsUuid = hashSetOf<UUID>()
        incomingItems.forEach { incomingItem ->
            incomingItemsUuid.add(incomingItem.uuid)
        }

        // Cached items whose UUID is also in the response are dropped here, so the incoming copy
        // replaces them instead of sitting beside them.
        val items = assistanceApps.filter { item -> !incomingItemsUuid.contains(item.uuid) }
        // When the response repeats a UUID, find keeps its first occurrence. New items follow the
        // hash set's iteration order, not the response order.
        val newItems = incomingItemsUuid.mapNotNull { uuid ->
            incomingItems.find { it.uuid == uuid }
        }

        // A fresh list is assigned, so a list handed out earlier by getAssistanceApps keeps its
        // old contents.
        assistanceApps = arrayListOf<AssistanceApp>().apply {
            addAll(items)
            addAll(newItems)
        }
    }

    /**
     * Process a JSON array of Assistance App data and transform it into a list of Assistance App objects
     *
     * @param jsonArray JSON array of Assistance App data
     * @return List of Assistance App objects
     */
    private fun process(jsonArray: JSONArray): List<AssistanceApp> {
        val list = arrayListOf<AssistanceApp>()
        (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }.forEach {
            list.add(AssistanceApp(it))
        }

        return list
    }

    /**
     * Process the response from the server to save the data and return a list of Assistance App objects
     *
     * @param responseObject Response JSON array from the server
     * @return List of Assistance App objects
     */
    @Suppress("unused")
    fun processResponse(responseObject: JSONArray): List<AssistanceApp> {
        val list = process(responseObject)
        // The parsed list is returned as received, including any repeated UUIDs that the cache
        // collapses.
        insert(list)
        return list
    }

    /**
     * Method to get the Assistance App data from the server
     *
     * @param context App context
     * @param related Related entities
     * @param filters List of filters
     * @param order List of order parameters
     * @param offset Offset number
     * @param limit Maximum data to be retrieved per request
     * @param listener Listener when the request completed
     */
    private fun loadAssistanceAppData(
        context: Context,
        related: List<String> = arrayListOf(),
        filters: List<String> = arrayListOf(),
        order: List<String> = arrayListOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<AssistanceApp>
    ) {
        // The icon files relation is always requested, in addition to any caller-supplied
        // relations.
        val listRelated = related + arrayListOf("files_by_icon")
        val listFilters = filters + arrayListOf<String>()
        val listOrder = order + arrayListOf<String>()

        DHomeRestClient.shared(context).loadResource("data/assistance_apps", listFilters, listRelated, listOrder, offset, limit, object : DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                // Parsing and caching run on a worker thread. Only the listener call goes back to
                // the UI thread.
                Thread(Runnable {
                    var currentSet: List<AssistanceApp> = arrayListOf()
                    resourceArray?.let {
                        currentSet = processResponse(it)
                    }

                    // A missing "next" reads as 0.
                    val next = metadata?.optInt("next", 0) ?: 0
                    // The list size is used only when metadata is absent. Metadata without "count"
                    // gives 0.
                    val totalCount = metadata?.optInt("count", 0) ?: currentSet.size

                    Handler(Looper.getMainLooper()).post {
                        // A listener exception is printed rather than thrown on the UI thread.
                        try {
                            listener.onComplete(currentSet, next, totalCount, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }).start()
            }
        })
    }

    /**
     * Method to load an Assistance App data from the server
     *
     * @param context App context
     * @param uuid Optional assistance app UUID parameter
     * @see AssistanceApp
     * @param searchText Optional text matched against the code
     * @param order List of order parameters
     * @param offset Offset number
     * @param limit Maximum data to be retrieved per request
     * @param listener Listener when the request completed
     */
    @Suppress("unused")
    fun loadAssistanceApps(
        context: Context,
        uuid: UUID? = null,
        searchText: String? = null,
        order: List<String> = arrayListOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<AssistanceApp>
    ) {
        val filters = arrayListOf<String>()

        uuid?.let { uuid: UUID ->
            filters.add("(uuid='${uuid}')")
        }


        // The server filter matches the code field, while the local search in getAssistanceApps
        // matches the title.
        searchText?.let { text: String ->
            // Quotes are doubled so the text stays inside the string literal of the filter
            filters.add("(code like '%${text.replace("'", "''")}%')")
        }

        loadAssistanceAppData(context, filters = filters, order = order, offset = offset, limit = limit, listener = listener)
    }

    /**
     * Reset the Assistance App controller by removing the local data
     */
    @Suppress("unused")
    @Synchronized
    fun resetController() {
        // The list is cleared in place, so a list returned earlier without search text also
        // becomes empty.
        assistanceApps.clear()
    }
}
