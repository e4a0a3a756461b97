/*
 * Caches residence assistance app records in memory and fills that cache from the REST client.
 * loadResidenceAssistanceApps turns its optional arguments into filter strings, and
 * loadResidenceAssistanceAppsData requests the resource with residences and assistance apps
 * embedded. The response is parsed on a new background thread by processResponse, which replaces
 * the whole cache and passes the embedded records to their own controllers. The listener is then
 * called on the UI thread of the Activity that the context must be. The two get methods read only
 * the cache, so they see only the most recently loaded response.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.AssistanceApp
import com.melvonix.android.dhome.data.model.Residence
import com.melvonix.android.dhome.data.model.ResidenceAssistanceApps
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ResidenceAssistanceAppsDataController {
    @Volatile
    private var residenceAssistanceApps = mutableListOf<ResidenceAssistanceApps>()

    fun getResidenceAssistanceAppsByUuid(uuid: UUID) : ResidenceAssistanceApps? {
        // Return the first match if we find one, otherwise return null
        return residenceAssistanceApps.firstOrNull{it.uuid == uuid}
    }

    fun getResidenceAssistanceApps(
        residence: Residence? = null, assistanceApp: AssistanceApp? = null, searchText: String? = null
    ) : List<ResidenceAssistanceApps> {
        // Each filter below makes a new list from the previous one, so the given criteria all have
        // to match; with no arguments the cache list itself is returned.
        var filteredResidenceAssistanceApps: List<ResidenceAssistanceApps> = residenceAssistanceApps

        if (residence != null) {
            filteredResidenceAssistanceApps = filteredResidenceAssistanceApps.filter {it.residenceUuid == residence.uuid }
        }
        if (assistanceApp != null) {
            filteredResidenceAssistanceApps = filteredResidenceAssistanceApps.filter {it.assistanceAppUuid == assistanceApp.uuid }
        }
        if (searchText != null) {
            // Matches case-insensitively against whatever toString produces for a record, whereas
            // the server-side search in loadResidenceAssistanceApps matches only the code column.
            filteredResidenceAssistanceApps = filteredResidenceAssistanceApps.filter {it.toString().contains(searchText, true) }
        }
        return filteredResidenceAssistanceApps
    }

    private fun insert(incomingItems: List<ResidenceAssistanceApps>) {
        // save the new items and build out the residence assistance apps data store
        residenceAssistanceApps = incomingItems.toMutableList()
    }

    private fun process(jsonArray: JSONArray) : List<ResidenceAssistanceApps> {
        val jsonArrayList = (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }
        val returnList = mutableListOf<ResidenceAssistanceApps>()
        for (jsonObject in jsonArrayList) {
            returnList.add(ResidenceAssistanceApps(jsonObject))
        }
        return returnList
    }

    fun processResponse(responseObject: JSONArray): List<ResidenceAssistanceApps> {
        // process this into data store
        val returnList = process(responseObject)
        // insert this into data array
        insert(returnList)

        // process any related data
        val residences = JSONArray()
        for (i in 0 until responseObject.length()) {
            // Only records that carry the embedded residence add to the batch, and the residence
            // controller is called only when at least one does.
            val component = responseObject.optJSONObject(i).optJSONObject("residences_by_residence_uuid")
            if (component != null) {
                residences.put(component)
            }
        }
        if (residences.length() > 0) ResidenceDataController.processResponse(residences)

        val assistanceApps = JSONArray()
        for (i in 0 until responseObject.length()) {
            val component = responseObject.optJSONObject(i).optJSONObject("assistance_apps_by_assistance_app_uuid")
            if (component != null) {
                assistanceApps.put(component)
            }
        }
        if (assistanceApps.length() > 0) AssistanceAppDataController.processResponse(assistanceApps)

        return returnList
    }

    private fun loadResidenceAssistanceAppsData(
        context: Context,
        related: List<String> = mutableListOf<String>(),
        filters: List<String> = mutableListOf<String>(),
        order: List<String> = mutableListOf<String>(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<ResidenceAssistanceApps>
    ) {

        // Both relations are always appended after the caller's, so the response carries the
        // objects that processResponse forwards.
        val relatedFull = related + mutableListOf("residences_by_residence_uuid", "assistance_apps_by_assistance_app_uuid")
        val filtersFull = filters + mutableListOf<String>()
        val orderFull = order + mutableListOf<String>()
        // Build the URL
        val urlString = "data/residence_assistance_apps"

        // Load this data using the REST client
        DHomeRestClient.shared(context).loadResource(
            urlString, filtersFull, relatedFull, orderFull, offset, limit,
            object: DHomeRestClient.LoadResourceArrayListener {
                override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                    // Parsing and cache updates run on a fresh thread, and only the listener call
                    // is posted back to the UI thread.
                    Thread(Runnable {
                        // Build a list to send back
                        var returnList: List<ResidenceAssistanceApps> = mutableListOf<ResidenceAssistanceApps>()

                        if (resourceArray != null) {
                            // process response
                            returnList = processResponse(resourceArray)
                        }

                        // With no metadata the listener gets 0 and the parsed size, e.g. 3 records
                        // give (list, 0, 3); with metadata, a missing key gives 0.
                        var nextOffset = 0
                        var totalCount = returnList.size

                        if (metadata != null) {
                            nextOffset = metadata.optInt("next", 0)
                            totalCount = metadata.optInt("count", 0)
                        }

                        // Execute the listener on the UI thread
                        (context as Activity).runOnUiThread {
                            // An exception thrown by the listener is printed and swallowed, so it
                            // does not propagate out of the UI thread's message loop.
                            try {
                                listener.onComplete(returnList, nextOffset, totalCount, error)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }).start()

                }
            }
        )
    }

    fun loadResidenceAssistanceApps(
        context: Context, uuid: UUID? = null, residence: Residence? = null, assistanceApp: AssistanceApp? = null,
        searchText: String? = null, order: List<String> = mutableListOf<String>(),
        offset: Int = 0, limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<ResidenceAssistanceApps>
    ) {

        val filters = mutableListOf<String>()
        // Each argument that is given adds one parenthesized clause string, passed to the REST
        // client unchanged.
        if (uuid != null) filters.add("(uuid='${uuid}')")

        // Add residence filter if given
        if (residence != null) filters.add("(residence_uuid='${residence.uuid}')")

        // Add assistance app filter if given
        if (assistanceApp != null) filters.add("(assistance_app_uuid='${assistanceApp.uuid}')")

        // Add any search text filters if given, escaping quotes so the text stays inside the literal
        if (searchText != null) {
            // Single quotes are doubled, so O'Neil becomes (code like '%O''Neil%').
            filters.add("(code like '%${searchText.replace("'", "''")}%')")
        }

        // Load this data
        this.loadResidenceAssistanceAppsData(
            context, filters=filters, order=order,
            offset = offset, limit = limit, listener = listener
        )
    }

    fun resetController() {
        // Empties the current list in place; the next processResponse installs a new list anyway.
        residenceAssistanceApps.clear()
    }
}
