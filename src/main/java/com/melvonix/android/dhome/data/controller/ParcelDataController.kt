/*
 * Keeps an in-memory cache of parcels and loads, creates and updates them through the shared REST
 * client. Server responses pass through processResponse, which merges the parcels into the cache
 * by uuid and forwards the embedded user profiles and residence units to their own controllers.
 * getParcels only reads the cache, so it reflects whatever the latest load, create or update has
 * merged. Network loads parse on a background thread and deliver results on the UI thread of the
 * Activity passed in.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Parcel
import com.melvonix.android.dhome.data.model.ResidenceUnit
import com.melvonix.android.dhome.data.model.UserProfile

import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ParcelDataController {
    /**
     * Replaced wholesale by insert rather than edited in place, so a reader that grabbed the old
     * list keeps a stable snapshot.
     */
    private var parcels = ArrayList<Parcel>()

    fun getParcelByUuid(uuid: UUID): Parcel? {
        return parcels.find { it.uuid == uuid }
    }

    /**
     * Each non-null argument narrows the result further, so the filters combine with AND.
     * Soft-deleted parcels are always excluded. The result is a new list, never the cache itself.
     */
    fun getParcels(
        userProfile: UserProfile? = null,
        unit: ResidenceUnit? = null,
        collectedBy: UserProfile? = null,
        searchText: String? = null
    ): List<Parcel> {
        var filteredParcels = parcels.filter {
            it.deletedAt == null
        }

        if (userProfile != null) {
            filteredParcels = filteredParcels.filter {
                it.userProfileUuid == userProfile.uuid
            }
        }

        if (unit != null) {
            filteredParcels = filteredParcels.filter {
                it.unitUuid == unit.uuid
            }
        }

        if (collectedBy != null) {
            filteredParcels = filteredParcels.filter {
                it.collectedByUuid == collectedBy.uuid
            }
        }

        if (searchText != null) {
            filteredParcels = filteredParcels.filter {
                    // Case-insensitive substring match on the string form of externalReferenceId.
                    it.externalReferenceId.toString().contains(searchText, true)
            }
        }

        return filteredParcels
    }

    /**
     * Merges by uuid: any cached parcel whose uuid appears in items is replaced, and the others
     * are kept. For example, cache [A, B] plus items [B2, C] gives [A, B2, C], then sorted by
     * arrivedAt, newest first. If items holds two parcels with the same uuid, find keeps only the
     * first.
     */
    @Synchronized
    internal fun insert(items: List<Parcel>) {
        val requestItemUuids = items.mapTo(HashSet<UUID>()) { it.uuid }
        val existingParcels = parcels.filter { item -> !requestItemUuids.contains(item.uuid) }
        val newParcels = ArrayList<Parcel>()

        for (uuid in requestItemUuids) {
            val item = items.find { it.uuid == uuid }
            if (item != null) {
                newParcels.add(item)
            }
        }

        val updatedList = (existingParcels + newParcels).sortedByDescending { it.arrivedAt }

        this.parcels = ArrayList(updatedList)
    }

    /**
     * Builds one Parcel per array element, keeping the array's order.
     */
    private fun process(json: JSONArray): List<Parcel> {
        val items = mutableListOf<Parcel>()

        for (index in 0 until json.length()) {
            val jsonObject = json.optJSONObject(index)
            items.add(
                Parcel(jsonObject)
            )
        }

        return items
    }

    /**
     * Parcels are merged into the cache before the related records are handed on. Each relation
     * key is collected across all elements into one array, so each related controller is called at
     * most once per relation. Elements without that key are skipped.
     */
    fun processResponse(responseObject: JSONArray): List<Parcel> {
        val items = process(responseObject)
        insert(items)

        // Process Relationship: user_profiles_by_user_profile_uuid
        val userProfilesByProfileUUIDJsonArray = JSONArray()
        for (index in 0 until responseObject.length()) {
            val jsonObject = responseObject.optJSONObject(index).optJSONObject("user_profiles_by_user_profile_uuid")
            if (jsonObject != null) {
                userProfilesByProfileUUIDJsonArray.put(jsonObject)
            }
        }

        // Update UserProfileDataController
        if (userProfilesByProfileUUIDJsonArray.length() > 0) {
            UserProfileDataController.processResponse(userProfilesByProfileUUIDJsonArray)
        }

        // Process Relationship: residence_units_by_unit_uuid
        val residenceUnitByUnitUUIDJsonArray = JSONArray()
        for (index in 0 until responseObject.length()) {
            val jsonObject = responseObject.optJSONObject(index).optJSONObject("residence_units_by_unit_uuid")
            if (jsonObject != null) {
                residenceUnitByUnitUUIDJsonArray.put(jsonObject)
            }
        }

        // Update ResidenceUnitDataController
        if (residenceUnitByUnitUUIDJsonArray.length() > 0) {
            ResidenceUnitDataController.processResponse(residenceUnitByUnitUUIDJsonArray)
        }

        // Process Relationship: user_profiles_by_collected_by_uuid
        val userProfilesByCollectedByUUIDJsonArray = JSONArray()
        for (index in 0 until responseObject.length()) {
            val jsonObject = responseObject.optJSONObject(index).optJSONObject("user_profiles_by_collected_by_uuid")
            if (jsonObject != null) {
                userProfilesByCollectedByUUIDJsonArray.put(jsonObject)
            }
        }

        // Update UserProfileDataController
        if (userProfilesByCollectedByUUIDJsonArray.length() > 0) {
            UserProfileDataController.processResponse(userProfilesByCollectedByUUIDJsonArray)
        }

        return items
    }

    /**
     * Merges the caller's related, filter and order lists with the defaults before calling the
     * REST client.
     */
    private fun loadParcelData(
        context: Context,
        related: List<String> = listOf(),
        filters: List<String> = listOf(),
        order: List<String> = listOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<Parcel>
    ) {
        // These relation names match the keys processResponse reads, so their embedded objects
        // reach the other controllers.
        val requests = related + listOf("files_by_photo", "user_profiles_by_user_profile_uuid", "residence_units_by_unit_uuid", "user_profiles_by_collected_by_uuid")
        val filterOptions = filters + listOf()
        // The caller's ordering comes first and newest arrival is appended after it.
        val orderOptions = order + listOf("arrived_at DESC")

        // Load resources
        val restClient = DHomeRestClient.shared(context)
        restClient.loadResource("data/parcels",
            filters = filterOptions,
            related = requests,
            order = orderOptions,
            offset = offset,
            limit = limit,
            listener = object : DHomeRestClient.LoadResourceArrayListener {
                override fun onComplete(
                    resourceArray: JSONArray?,
                    metadata: JSONObject?,
                    error: Error?
                ) {
                    // Parsing and merging run off the UI thread, and only the listener call is
                    // posted back to it.
                    val thread = Thread {
                        var parcels = listOf<Parcel>()
                        if (resourceArray != null) {
                            parcels = processResponse(resourceArray)
                        }

                        val runnable = Runnable {
                            try {
                                // If metadata is missing, next falls back to 0 and count falls
                                // back to the number of parcels parsed. If metadata is present but
                                // lacks a key, optInt returns 0.
                                listener.onComplete(
                                    parcels,
                                    metadata?.optInt("next") ?: 0,
                                    metadata?.optInt("count") ?: parcels.size,
                                    error
                                )
                            } catch (e: Exception) {
                                // Exceptions from the listener are printed and swallowed so they
                                // do not escape runOnUiThread.
                                e.printStackTrace()
                            }
                        }

                        (context as Activity).runOnUiThread(runnable)
                    }

                    thread.start()
                }
            })
    }

    /**
     * Turns each non-null argument into a server filter clause, so several clauses may be sent
     * together.
     */
    fun loadParcels(
        context: Context,
        uuid: UUID? = null,
        userProfile: UserProfile? = null,
        unit: ResidenceUnit? = null,
        collectedBy: UserProfile? = null,
        searchText: String? = null,
        order: List<String> = listOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<Parcel>
    ) {
        val filterOptions = mutableListOf<String>()
        if (uuid != null) {
            // For example, a uuid produces the clause (uuid='<uuid>').
            filterOptions.add("(uuid='${uuid}')")
        }
        if (userProfile != null) {
            filterOptions.add("(user_profile_uuid='${userProfile.uuid}')")
        }
        if (unit != null) {
            filterOptions.add("(unit_uuid='${unit.uuid}')")
        }
        if (collectedBy != null) {
            filterOptions.add("(collected_by_uuid='${collectedBy.uuid}')")
        }
        if (searchText != null) {
            // Double single quotes so the search text cannot end the string literal
            filterOptions.add("(code like '%${searchText.replace("'", "''")}%')")
        }

        loadParcelData(context,
            filters = filterOptions,
            order = order,
            offset = offset,
            limit = limit,
            listener = listener)
    }

    /**
     * parcel.toJson may throw before any request is sent.
     */
    @Throws(JSONException::class)
    fun createParcel(
        context: Context,
        parcel: Parcel,
        listener: DHomeRestClient.SimpleRequestListener
    ) {
        val restClient = DHomeRestClient.shared(context)
        restClient.saveResource("data/parcels",
            parcel.toJson(),
            object : DHomeRestClient.SimpleRequestListener {
                override fun onComplete(error: Error?) {
                    if (error == null) {
                        // On success the parcel object that was sent is merged as-is, replacing
                        // any cached parcel with the same uuid. The server's reply is not read
                        // here.
                        insert(arrayListOf(parcel))
                    }
                    // Called on both success and failure, after the cache has been updated.
                    listener.onComplete(error)
                }
            })
    }

    @Throws(JSONException::class)
    fun updateParcel(
        context: Context,
        parcel: Parcel,
        listener: DHomeRestClient.SimpleRequestListener
    ) {
        val restClient = DHomeRestClient.shared(context)
        restClient.updateResource("data/parcels",
            parcel.toJson(),
            object : DHomeRestClient.SimpleRequestListener {
                override fun onComplete(error: Error?) {
                    if (error == null) {
                        // Same merge as createParcel, so an update keeps the cache ordered by
                        // arrivedAt.
                        insert(arrayListOf(parcel))
                    }
                    listener.onComplete(error)
                }
            })
    }

    /**
     * Clears the current cache list in place. Lists already returned by getParcels are separate
     * copies and stay as they were.
     */
    fun resetController() {
        parcels.removeAll(parcels)
    }
}
