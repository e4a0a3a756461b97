/*
 * Keeps an in-memory list of residences and fills it from the "data/residences" resource.
 * loadResidences turns its optional arguments into filter clauses, and loadResidenceData adds a
 * fixed set of related includes before calling the REST client. The callback parses the response
 * on a new thread through processResponse and then hands the results to the listener on the UI
 * thread. processResponse stores the top-level residences and passes each nested array of related
 * records to the controller for that kind of record. The stored list is swapped for a new one by
 * insert and emptied in place by resetController.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.AssistanceApp
import com.melvonix.android.dhome.data.model.Residence

import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object ResidenceDataController {

    /**
     * Replaced on every insert; only insert and resetController are synchronized, so the getters
     * read it without the lock.
     */
    private var residences = ArrayList<Residence>()

    fun getResidenceByUuid(uuid: UUID): Residence? {
        // Linear scan of the stored list; returns null when no residence has this UUID.
        return residences.find { it.uuid == uuid }
    }

    fun getResidences(searchText: String? = null): List<Residence> {
        return if (searchText != null) {
            // Case-insensitive substring match on name.toString(); this returns a new list, while
            // the null case returns the stored list object itself.
            residences.filter { it.name.toString().contains(searchText, true) }
        } else {
            residences
        }
    }

    // Replaces stored residences that share a UUID with an incoming one
    @Synchronized
    private fun insert(incomingItems: List<Residence>) {
        // A set, so a UUID that appears more than once in the incoming list is counted once.
        val incomingKeys: MutableSet<UUID> = HashSet()
        incomingItems.forEach {
            incomingKeys.add(it.uuid)
        }
        // Keeps only stored residences that the incoming batch does not replace.
        val existing = residences.filter { item: Residence ->
            incomingKeys.contains(item.uuid).not()
        }
        val insert = arrayListOf<Residence>()
        // For each distinct UUID, the first incoming item with it wins: for incoming [A1, B, A2],
        // keys {A, B} yield A1 and B, and A2 is dropped. New items follow the set's iteration
        // order, not the response order.
        incomingKeys.forEach { key: UUID ->
            incomingItems.find { item -> item.uuid == key }
                ?.let { insert.add(it) }
        }
        // Kept items come first and incoming ones after, so a replaced residence moves to the end
        // of the list.
        residences = ArrayList(existing + insert)
    }

    private fun process(jsonArray: JSONArray): List<Residence> {
        val output = arrayListOf<Residence>()
        // When the array is empty, the range 0..-1 is empty and nothing is added.
        for (i in 0..(jsonArray.length() - 1)) {
            // A non-object entry gives null here, and that null is passed to Residence unchanged.
            val jsonObj = jsonArray.optJSONObject(i)
            val item = Residence(jsonObj)
            output.add(item)
        }
        return output
    }

    /**
     * Residences are stored before any related controller runs. Each block below joins one nested
     * array from every residence into a single array, and a residence without that key adds
     * nothing.
     */
    fun processResponse(responseObject: JSONArray): List<Residence> {
        val output = process(responseObject)
        insert(output)

        val residenceAssistanceApps = JSONArray()
        for (i in 0..(responseObject.length() - 1)) {
            responseObject.optJSONObject(i).optJSONArray("residence_assistance_apps_by_residence_uuid")?.let { included ->
                for (j in 0..(included.length() - 1)) {
                    residenceAssistanceApps.put(included.optJSONObject(j))
                }
            }
        }
        // A related controller is called only when at least one of its records was found in the
        // whole response.
        if (residenceAssistanceApps.length() > 0) {
            ResidenceAssistanceAppsDataController.processResponse(residenceAssistanceApps)
        }

        val blocks = JSONArray()
        for (i in 0..(responseObject.length() - 1)) {
            responseObject.optJSONObject(i).optJSONArray("blocks_by_residence_uuid")?.let { included ->
                for (j in 0..(included.length() - 1)) {
                    blocks.put(included.optJSONObject(j))
                }
            }
        }
        if (blocks.length() > 0) {
            BlockDataController.processResponse(blocks)
        }

        val residenceAssistanceApp = JSONArray()
        for (i in 0..(responseObject.length() - 1)) {
            // This key is read from each residence object in the same way as the others.
            responseObject.optJSONObject(i).optJSONArray("assistance_apps_by_residence_assistance_apps")?.let { included ->
                for (j in 0..(included.length() - 1)) {
                    residenceAssistanceApp.put(included.optJSONObject(j))
                }
            }
        }
        if (residenceAssistanceApp.length() > 0) {
            AssistanceAppDataController.processResponse(residenceAssistanceApp)
        }

        val residenceUnits = JSONArray()
        for (i in 0..(responseObject.length() - 1)) {
            responseObject.optJSONObject(i).optJSONArray("residence_units_by_residence_uuid")?.let { included ->
                for (j in 0..(included.length() - 1)) {
                    residenceUnits.put(included.optJSONObject(j))
                }
            }
        }
        if (residenceUnits.length() > 0) {
            ResidenceUnitDataController.processResponse(residenceUnits)
        }

        val announcements = JSONArray()
        for (i in 0..(responseObject.length() - 1)) {
            responseObject.optJSONObject(i).optJSONArray("announcements_by_residence_uuid")?.let { included ->
                for (j in 0..(included.length() - 1)) {
                    announcements.put(included.optJSONObject(j))
                }
            }
        }
        if (announcements.length() > 0) {
            AnnouncementDataController.processResponse(announcements)
        }

        val visitorPasses = JSONArray()
        for (i in 0..(responseObject.length() - 1)) {
            responseObject.optJSONObject(i).optJSONArray("visitor_passes_by_residence_uuid")?.let { included ->
                for (j in 0..(included.length() - 1)) {
                    visitorPasses.put(included.optJSONObject(j))
                }
            }
        }
        if (visitorPasses.length() > 0) {
            VisitorPassDataController.processResponse(visitorPasses)
        }

        val guides = JSONArray()
        for (i in 0..(responseObject.length() - 1)) {
            responseObject.optJSONObject(i).optJSONArray("guides_by_residence_uuid")?.let { included ->
                for (j in 0..(included.length() - 1)) {
                    guides.put(included.optJSONObject(j))
                }
            }
        }
        if (guides.length() > 0) {
            GuideDataController.processResponse(guides)
        }

        val contact = JSONArray()
        for (i in 0..(responseObject.length() - 1)) {
            responseObject.optJSONObject(i).optJSONArray("contacts_by_residence_uuid")?.let { included ->
                for (j in 0..(included.length() - 1)) {
                    contact.put(included.optJSONObject(j))
                }
            }
        }
        if (contact.length() > 0) {
            ContactDataController.processResponse(contact)
        }

        val bills = JSONArray()
        for (i in 0..(responseObject.length() - 1)) {
            responseObject.optJSONObject(i).optJSONArray("bills_by_residence_uuid")?.let { included ->
                for (j in 0..(included.length() - 1)) {
                    bills.put(included.optJSONObject(j))
                }
            }
        }
        if (bills.length() > 0) {
            BillDataController.processResponse(bills)
        }

        // Returns only what this response parsed, not the merged stored list.
        return output
    }

    private fun loadResidenceData(
        context: Context, related: List<String> = arrayListOf(), filters: List<String> = arrayListOf(),
        order: List<String> = arrayListOf(), offset: Int = 0, limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<Residence>
    ) {
        // Caller includes come first and the fixed includes are appended; duplicates are not
        // removed.
        val related = related + arrayListOf(
            "files_by_cover_photo",
            "files_by_logo",
            "residence_assistance_apps_by_residence_uuid",
            "assistance_apps_by_residence_assistance_apps",
            "guides_by_residence_uuid",
            "contacts_by_residence_uuid",
            "files_by_residence_info"
        )
        val filters = filters + arrayListOf()
        val order = order + arrayListOf()
        DHomeRestClient.shared(context)
            .loadResource(
                "data/residences",
                filters,
                related,
                order,
                offset,
                limit,
                object : DHomeRestClient.LoadResourceArrayListener {
                    override fun onComplete(
                        resourceArray: JSONArray?,
                        metadata: JSONObject?,
                        error: Error?
                    ) {
                        // Parsing and the related-controller updates run off the calling thread;
                        // only the listener call goes back to the UI thread.
                        val thread = Thread {
                            var listData: List<Residence> = ArrayList()
                            if (resourceArray != null) {
                                listData = processResponse(resourceArray)
                            }
                            var nextPage = 0
                            // Without metadata or a "next" field, nextPage stays 0.
                            metadata?.let { nextPage = it.optInt("next", 0) }
                            var count = listData.size
                            // Without metadata, count is the number parsed. If metadata exists but
                            // has no "count", it becomes 0 even when, for example, 12 items were
                            // parsed.
                            metadata?.let { count = it.optInt("count", 0) }
                            (context as Activity).runOnUiThread {
                                try {
                                    // Exceptions from the listener are printed and do not escape
                                    // the UI runnable.
                                    listener.onComplete(listData, nextPage, count, error)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        thread.start()
                    }
                })
    }

    fun loadResidences(
        context: Context, uuid: UUID? = null, assistanceApps: AssistanceApp? = null, searchText: String? = null,
        order: List<String> = arrayListOf(), offset: Int = 0, limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<Residence>
    ) {
        // Each non-null argument adds one clause, so passing none sends no filters and loads every
        // residence up to the limit.
        val filter = arrayListOf<String>()
        uuid?.let { filter.add("(uuid='${uuid}')") }
        // Filters on the assistance app's uuid, not on the object as a whole.
        assistanceApps?.let { filter.add("(assistance_apps_uuid='${assistanceApps.uuid}')") }
        // Quotes are doubled so the search text stays inside the string literal
        searchText?.let { filter.add("(code like '%${searchText.replace("'", "''")}%')") }
        // No extra includes are passed, so only the fixed list in loadResidenceData is requested.
        loadResidenceData(context, filters = filter, order = order, offset = offset, limit = limit, listener = listener)
    }

    @Synchronized
    fun resetController() {
        // Empties the list in place, so a list returned earlier by getResidences() with no search
        // text is emptied as well.
        residences.removeAll(residences)
    }
}
