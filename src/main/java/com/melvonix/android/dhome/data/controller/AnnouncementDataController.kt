/*
 * Keeps an in-memory list of announcements and fills it page by page from the "data/announcements"
 * REST resource. loadAnnouncements turns a uuid, unit, residence or search text into filter
 * strings and passes them to loadAnnouncementData, which adds fixed related fields and a
 * deleted_at filter. When the request completes, a background thread clears the cache for a
 * successful first page and parses the array through processResponse. processResponse merges items
 * by uuid in insert and forwards embedded units and residences to their own controllers. The
 * listener is then called on the UI thread, so the context passed in must be an Activity.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Announcement
import com.melvonix.android.dhome.data.model.Residence
import com.melvonix.android.dhome.data.model.ResidenceUnit
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

object AnnouncementDataController : DHomeController {

    /**
     * insert swaps in a new list instead of mutating this one, so a caller holding the previous
     * reference keeps an unchanged snapshot.
     */
    @Volatile
    private var announcements = ArrayList<Announcement>()

    /**
     * Linear scan of the cache that returns the first match, or null if no cached announcement has
     * this uuid.
     */
    fun getAnnouncementByUuid(uuid : UUID) : Announcement? {
        for (announcement in announcements) {
            if (announcement.uuid == uuid) return announcement
        }
        return null
    }

    override fun resetController() {
        this.announcements.clear()
    }

    /**
     * Each non-null argument narrows the result, and the filters combine with AND. With no
     * arguments the cached list itself is returned. An empty searchText matches every title.
     */
    fun getAnnouncements(unit: ResidenceUnit? = null, residence: Residence? = null, searchText: String? = null): List<Announcement> {
        var announcements: List<Announcement> = this.announcements

        if (unit != null) {
            announcements = announcements.filter { item -> item.unitUuid == unit.uuid }
        }

        if (residence != null) {
            announcements = announcements.filter { item -> item.residenceUuid == residence.uuid }
        }

        if (searchText != null) {
            announcements = announcements.filter { item -> item.title.toString().contains(searchText, ignoreCase = true) }
        }

        return announcements
    }

    /**
     * Replaces cached items by uuid and appends the rest. For example, cache [A, B] and incoming
     * [B', C] give [A, B', C]. New items follow HashSet iteration order, not response order.
     */
    @Synchronized
    private fun insert(incomingItems : List<Announcement>) {
        val incomingItemUuids = HashSet<UUID>()
        for (item in incomingItems) {
            incomingItemUuids.add(item.uuid)
        }

        // keep cached items that are not being replaced
        val oldItems = announcements.filter { item -> !incomingItemUuids.contains(item.uuid) }

        // new announcements
        var newItems = ArrayList<Announcement>()
        for (uuid in incomingItemUuids) {
            // When the batch repeats a uuid, only its first occurrence is kept.
            incomingItems.firstOrNull { it.uuid == uuid }?.let { newItems.add(it) }
        }

        announcements = ArrayList(oldItems + newItems)
    }

    private fun process(jsonArray: JSONArray) : List<Announcement> {
        val processedItems = ArrayList<Announcement>()

        // optJSONObject yields null for entries that are not JSON objects.
        val jsonObjects = (0 until jsonArray.length()).map { i -> jsonArray.optJSONObject(i) }

        // process json object
        for (jsonObject in jsonObjects) {
            processedItems.add(Announcement(jsonObject))
        }

        return processedItems
    }

    fun processResponse(responseObject : JSONArray) : List<Announcement> {
        // Announcements are merged into the cache before the embedded related records are handed
        // on.
        val processedItems = process(responseObject)

        insert(processedItems)

        // collect embedded residence units
        var residenceUnitJsonArray = JSONArray()
        // Embedded unit objects are collected into one array so the unit controller is called once
        // per response, and not at all when none are present.
        for (i in 0 until responseObject.length()) {
            responseObject.optJSONObject(i).optJSONObject("residence_units_by_unit_uuid")?.let {
                residenceUnitJsonArray.put(it)
            }
        }

        if (residenceUnitJsonArray.length() > 0) {
            ResidenceUnitDataController.processResponse(residenceUnitJsonArray)
        }

        // collect embedded residences
        var residenceJsonArray = JSONArray()
        for (i in 0 until responseObject.length()) {
            responseObject.optJSONObject(i).optJSONObject("residences_by_residence_uuid")?.let {
                residenceJsonArray.put(it)
            }
        }

        if (residenceJsonArray.length() > 0) {
            ResidenceDataController.processResponse(residenceJsonArray)
        }

        return processedItems
    }

    private fun loadAnnouncementData(context: Context, related: List<String> = ArrayList(), filters: List<String> = ArrayList(), order: List<String> = ArrayList(), offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<Announcement>) {
        // The attachment, unit and residence relations are always requested, after any
        // caller-supplied ones.
        val relatedFields = related + arrayListOf("files_by_attachment1", "files_by_attachment2", "files_by_attachment3", "files_by_attachment4", "files_by_attachment5", "residence_units_by_unit_uuid", "residences_by_residence_uuid")

        // Rows with a deletion timestamp are never returned.
        var filterList = filters + arrayListOf("(deleted_at is null)")

        val orderList = order + ArrayList<String>()

        DHomeRestClient.shared(context).loadResource("data/announcements", filterList, relatedFields, orderList, offset, limit, object : DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                // process the response off the UI thread
                Thread(Runnable {

                    // The cache is replaced by a fresh list before a successful first page is
                    // processed; later pages are merged into it.
                    if (offset == 0 && error == null) {
                        // A failed first page keeps the old cache. Later pages are merged into the
                        // fresh list.
                        this@AnnouncementDataController.announcements = ArrayList()
                    }

                    var processedItems: List<Announcement> = ArrayList<Announcement>()
                    if (resourceArray != null) {
                        processedItems = this@AnnouncementDataController.processResponse(resourceArray)
                    }

                    val next = metadata?.optInt("next", 0) ?: 0
                    // The item count is used only when metadata is null. Metadata without "count"
                    // yields 0.
                    val count = metadata?.optInt("count", 0) ?: processedItems.size

                    // go back to UI thread
                    (context as Activity).runOnUiThread(Runnable {

                        // Exceptions thrown by the listener are printed and not propagated.
                        try { listener.onComplete(processedItems, next, count, error) } catch (exception : Exception) { exception.printStackTrace() }
                    })
                }).start()
            }
        })
    }

    fun loadAnnouncements(context: Context, uuid: UUID? = null, unit: ResidenceUnit? = null, residence: Residence? = null, searchText: String? = null, order: List<String> = ArrayList(), offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<Announcement>) {

        var filters = ArrayList<String>()
        if (uuid != null) {
            filters.add("(uuid='" + uuid.toString() + "')")
        }

        // announcements targeted at the unit's block, floor or the unit itself
        if (unit != null) {
            // Block and floor each match when they are null on the row or equal to the unit's
            // value. For example, unit block "A", floor "3" matches a row with block A and no
            // floor. units_uuid matches when it is null, empty or contains the unit uuid.
            filters.add("(((block IS NULL) OR (block='" + unit.block + "')) AND ((floor IS NULL) OR (floor='" + unit.floor + "')) AND ((units_uuid IS NULL) OR (units_uuid='') OR (units_uuid like '%" + unit.uuid + "%')))")
        }

        if (residence != null) {
            filters.add("(residence_uuid='" + residence.uuid + "')")
        }

        // escape quotes so the search text stays inside the literal
        if (searchText != null) {
            // Searches the code column, while getAnnouncements searches titles. For example,
            // "O'Neil" becomes O''Neil.
            filters.add("(code like '%" + searchText.replace("'", "''") + "%')")
        }

        // No extra related fields are passed, so only the fixed set is requested.
        loadAnnouncementData(context, filters = filters, order = order, offset = offset, limit = limit, listener = listener)
    }
}
