/*
 * Keeps an in-memory cache of contacts, fills it from the REST client and hands any nested
 * residences on to ResidenceDataController. loadContacts turns its arguments into filter strings
 * and passes them to loadContactData. That method adds the related resource and the default order,
 * then calls loadResource. The callback parses on a new thread: processResponse merges the batch
 * into the cache by uuid, and the listener is then called on the UI thread of the given context,
 * which must be an Activity. Reads go through getContacts and getContactByUuid and take no lock.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Contact
import com.melvonix.android.dhome.data.model.Residence

import java.util.ArrayList
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object ContactDataController {

    /**
     * Volatile because the list is replaced rather than changed in place; insert and
     * resetController both assign a new list, so a reader holding the old reference keeps a
     * complete list.
     */
    @Volatile
    private var contacts = arrayListOf<Contact>()

    // Getters
    fun getContactByUuid(uuid: UUID): Contact? =
        contacts.find { it.uuid == uuid }

    /**
     * A null argument means no restriction, so with both null the cache itself is returned; the
     * search matches the text of name, ignoring case.
     */
    fun getContacts(residence: Residence? = null, searchText: String? = null): List<Contact> {
        var trArray: List<Contact> = contacts
        if (residence != null) {
            trArray = trArray.filter { it.residenceUuid == residence.uuid }
        }
        if (searchText != null) {
            trArray = trArray.filter { it.name.toString().contains(searchText, true) }
        }
        return trArray
    }

    // Insert & Update
    @Synchronized
    private fun insert(incomingItems: List<Contact>) {
        // Incoming items replace cached ones with the same uuid and are appended after the
        // untouched ones, e.g. cache [A, B] with incoming [B', C] gives [A, B', C]; if the batch
        // repeats a uuid, find keeps only the first, and changed items follow HashSet order, not
        // batch order.
        val ids = hashSetOf<UUID>()
        incomingItems.forEach { ids.add(it.uuid) }
        val unchangedItems = contacts.filter { !ids.contains(it.uuid) }
        val changedItems = arrayListOf<Contact>()
        ids.forEach { id ->
            incomingItems.find { it.uuid == id }?.let { changedItems.add(it) }
        }
        val newItems = unchangedItems + changedItems
        contacts = ArrayList(newItems)
    }

    private fun process(jsonArray: JSONArray): List<Contact> {
        val incomingItems = arrayListOf<Contact>()
        (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }.mapTo(incomingItems) {
            Contact(it)
        }
        return incomingItems
    }

    /**
     * Returns only the parsed batch, not the whole cache, and ResidenceDataController is called
     * only when at least one contact carried a nested residence object.
     */
    fun processResponse(responseObject: JSONArray): List<Contact> {
        val newItems = process(responseObject)

        // update contacts data
        insert(newItems)

        // update residences data
        val residencesArray = JSONArray()
        (0 until responseObject.length()).forEach { index ->
            responseObject.optJSONObject(index).optJSONObject("residences_by_residence_uuid")?.let { item ->
                residencesArray.put(item)
            }
        }
        if(residencesArray.length() > 0) {
            ResidenceDataController.processResponse(residencesArray)
        }

        return newItems
    }

    // Data calls
    private fun loadContactData(context: Context,
                                related: List<String> = arrayListOf(),
                                filters: List<String> = arrayListOf(),
                                order: List<String> = arrayListOf(),
                                offset: Int = 0,
                                limit: Int = 1000,
                                listener: DHomeRestClient.LoadListListener<Contact>) {
        // Parameters
        val related = related + arrayListOf("residences_by_residence_uuid")
        val filters = filters + arrayListOf<String>()
        // The name sort is appended after any order the caller gave, so the caller's orders are
        // listed first.
        val order = order + arrayListOf("name ASC")

        // Call
        DHomeRestClient.shared(context).loadResource("data/contacts", filters, related, order, offset, limit,
                object : DHomeRestClient.LoadResourceArrayListener{
                    override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                        // Parsing and merging run off the calling thread, and only the listener
                        // call is posted back through the Activity cast.
                        Thread(Runnable {
                            var currentSet: List<Contact> = arrayListOf()
                            if (resourceArray != null) {
                                currentSet = processResponse(resourceArray)
                            }
                            // With no metadata, next is 0 and the total is the batch size; when
                            // metadata exists but has no count, optInt gives 0 instead.
                            val next = metadata?.optInt("next", 0) ?: 0
                            val totalCount = metadata?.optInt("count", 0) ?: currentSet.size
                            (context as Activity).runOnUiThread {
                                // Exceptions thrown by the listener are printed, not rethrown, so
                                // they do not propagate out of the UI-thread runnable.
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

    fun loadContacts(context: Context,
                     uuid: UUID? = null,
                     residence: Residence? = null,
                     searchText: String? = null,
                     order: List<String> = arrayListOf(),
                     offset: Int = 0,
                     limit: Int = 1000,
                     listener: DHomeRestClient.LoadListListener<Contact>) {
        // Each non-null argument adds one parenthesised filter; only the search text is escaped,
        // e.g. O'Neil becomes (code like '%O''Neil%'), and it is matched against code on the
        // server but against name in getContacts.
        val filters = ArrayList<String>()
        uuid?.apply { filters.add("(uuid='$uuid')") }
        residence?.apply { filters.add("(residence_uuid='${residence.uuid}')") }
        searchText?.apply { filters.add("(code like '%${escapeFilterValue(searchText)}%')") }
        loadContactData(context, filters = filters, order = order, offset = offset, limit = limit, listener = listener)
    }

    private fun escapeFilterValue(value: String): String =
        value.replace("'", "''")

    // Reset
    @Synchronized
    fun resetController() {
        contacts = arrayListOf()
    }

}
