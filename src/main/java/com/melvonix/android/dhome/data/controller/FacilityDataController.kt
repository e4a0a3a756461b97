/*
 * Keeps an in-memory list of facilities built from JSON arrays and finds one by UUID.
 * processResponse parses each array element into a Facility, merges the batch into the shared list
 * and returns the parsed batch.
 */
package com.melvonix.android.dhome.data.controller

import com.melvonix.android.dhome.data.model.Facility
import org.json.JSONArray
import java.util.UUID

object FacilityDataController {

    private var facilities = ArrayList<Facility>()

    fun getFacilityByUuid(uuid: UUID): Facility? {
        for (facility in facilities) {
            if (facility.uuid == uuid)
                return facility
        }
        return null
    }

    /**
     * Incoming items replace stored ones with the same UUID and are placed after the untouched
     * ones. For example, stored [A, B] plus batch [B2, C] gives [A, B2, C], with B2 and C in
     * HashSet order.
     */
    @Synchronized
    private fun insert(incomingItems: List<Facility>) {

        // Set
        val set: HashSet<UUID> = HashSet()
        for (incomingItem in incomingItems) {
            set.add(incomingItem.uuid)
        }

        // Remove those from the exists facilities
        val existedItems = ArrayList<Facility>()
        for (facility in facilities) {
            if(!set.contains(facility.uuid)) {
                existedItems.add(facility)
            }
        }

        // Items
        val newItems = ArrayList<Facility>()
        for (uuid in set) {
            // When a batch repeats a UUID, only its first occurrence is kept.
            val item = incomingItems.firstOrNull() { it.uuid == uuid }
            if (item != null)
                newItems.add(item)
        }
        facilities = ArrayList(existedItems + newItems)
    }

    private fun process(jsonArray: JSONArray): List<Facility> {
        val items: MutableList<Facility> = ArrayList()
        for (i in 0 until jsonArray.length()) {
            val item = Facility(jsonArray.optJSONObject(i))
            items.add(item)
        }
        return items
    }

    fun processResponse(responseObject: JSONArray): List<Facility> {
        val items = process(responseObject)
        insert(items)
        return items
    }

}
