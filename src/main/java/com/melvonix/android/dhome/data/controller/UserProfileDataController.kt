/*
 * Keeps an in-memory cache of user profiles and loads, searches and creates them through
 * DHomeRestClient. Remote loads go through loadUserProfiles, which builds filter strings, and then
 * loadUserProfileData, which adds fixed relations and a soft-delete filter. processResponse parses
 * the response on a worker thread, insert merges it into the cache, and the residence unit
 * memberships nested in it are handed to ResidenceUnitMembershipDataController. Results reach the
 * caller's listener on the UI thread of the Activity passed as context. Local reads and
 * resetController all work on the same shared list.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.UserProfile

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object UserProfileDataController {

    /**
     * insert replaces this list as a whole, while resetController clears it in place. So a list
     * returned earlier by getUserProfiles keeps its old contents after a merge but is emptied by a
     * reset.
     */
    private var userProfiles: ArrayList<UserProfile> = arrayListOf()

    fun getUserProfileByUuid(uuid: UUID): UserProfile? {
        return userProfiles.find { it.uuid == uuid }
    }

    fun getUserProfiles(searchText: String? = null): List<UserProfile> {
        if (searchText != null) {
            // The match is a case-insensitive substring test on the name, and it returns a new
            // list, whereas the unfiltered branch returns the cache itself.
            return userProfiles.filter { "${it.name}".contains(searchText, true) }
        }
        return userProfiles
    }

    // Incoming profiles replace cached ones with the same uuid
    @Synchronized
    internal fun insert(incomingItems: List<UserProfile>) {
        // Example: a cache of [A1, B1] with incoming [B2, C1] gives prevItems [A1] and curItems
        // [B2, C1], so the cache becomes [A1, B2, C1]. If the incoming list holds two entries with
        // one uuid, find keeps the first.
        val incomingItemUuids = incomingItems.map { it.uuid }.toSet()

        val prevItems = userProfiles.filter { !incomingItemUuids.contains(it.uuid) }
        // The set keeps first-seen order, so updated and new items follow their incoming order
        // after the untouched cached ones.
        val curItems = incomingItemUuids.mapNotNull { uuid ->
            incomingItems.find { it.uuid == uuid }
        }
        userProfiles = ArrayList(prevItems + curItems)
    }

    private fun process(jsonArray: JSONArray): List<UserProfile> {
        val userProfileList: ArrayList<UserProfile> = arrayListOf()
        (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }.forEach {
            val obj = UserProfile(it)
            userProfileList.add(obj)
        }
        return userProfileList
    }

    /**
     * Parses and caches the profiles, then gathers every membership object nested under each
     * profile into one array, so the membership controller handles them in a single call. Profiles
     * without that key add nothing.
     */
    fun processResponse(responseObject: JSONArray): List<UserProfile> {
        val userProfileList = process(responseObject)
        insert(userProfileList)
        val rumResponseObject = JSONArray()
        for (i in 0 until responseObject.length()) {
            val optStr = "residence_unit_memberships_by_user_profile_uuid"
            val residenceUnitMembershipsByUserProfileUuid = responseObject.optJSONObject(i).optJSONArray(optStr)
            if (residenceUnitMembershipsByUserProfileUuid != null) {
                for (j in 0 until residenceUnitMembershipsByUserProfileUuid.length()) {
                    rumResponseObject.put(residenceUnitMembershipsByUserProfileUuid.optJSONObject(j))
                }
            }
        }
        // An empty batch is not forwarded, so the membership controller is only called when the
        // response carried memberships.
        if (rumResponseObject.length() > 0) {
            ResidenceUnitMembershipDataController.processResponse(rumResponseObject)
        }
        return userProfileList
    }

    @Synchronized
    fun resetController() {
        userProfiles.clear()
    }

    private fun loadUserProfileData(
        context: Context,
        related: List<String>,
        filters: List<String>, order: List<String>,
        offset: Int,
        limit: Int,
        listener: DHomeRestClient.LoadListListener<UserProfile>
    ) {
        // Photo files and memberships are always requested and soft-deleted rows are always
        // excluded, whatever the caller passes. The empty order addition leaves the caller's
        // ordering unchanged.
        val maxedRelated = related + arrayListOf("files_by_photo", "residence_unit_memberships_by_user_profile_uuid")
        val maxedFilters = filters + arrayListOf("(deleted_at is null)")
        val maxedOrders = order + arrayListOf<String>()
        DHomeRestClient.shared(context).loadResource(
            path = "data/user_profiles",
            filters = maxedFilters,
            related = maxedRelated,
            order = maxedOrders,
            offset = offset,
            limit = limit,
            object : DHomeRestClient.LoadResourceArrayListener {
                override fun onComplete(
                    resourceArray: JSONArray?,
                    metadata: JSONObject?,
                    error: Error?
                ) {
                    // Parsing and cache merging run off the callback thread. The cast below
                    // requires context to be an Activity so the listener can be invoked on its UI
                    // thread.
                    Thread {
                        var currentSet = listOf<UserProfile>()
                        if (resourceArray != null) {
                            currentSet = processResponse(resourceArray)
                        }
                        // Without metadata, next is 0 and count falls back to the parsed size, so
                        // 3 profiles give a count of 3. Metadata that lacks a count key yields 0
                        // instead.
                        val next = metadata?.optInt("next", 0) ?: 0
                        val count = metadata?.optInt("count", 0) ?: currentSet.size

                        (context as Activity).runOnUiThread {
                            // Exceptions thrown by the listener are printed rather than propagated
                            // on the UI thread.
                            try{
                                listener.onComplete(currentSet, next, count, error)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }.start()
                }
            })
    }

    fun loadUserProfiles(
        context: Context,
        uuid: UUID? = null,
        searchText: String? = null,
        email: String? = null,
        phoneNumber: String? = null,
        order: List<String> = arrayListOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<UserProfile>
    ) {
        val filters = mutableListOf<String>()
        if (uuid != null) {
            // A UUID's string form holds only hex digits and hyphens, so it is inserted without
            // quote doubling.
            filters.add("(uuid='${uuid}')")
        }
        // Quotes are doubled so values cannot break out of the filter literal
        if (searchText != null) {
            filters.add("(code like '%${searchText.replace("'", "''")}%')")
        }
        if (email != null) {
            filters.add("(email='${email.replace("'", "''")}')")
        }
        if (phoneNumber != null) {
            filters.add("(phone='${phoneNumber.replace("'", "''")}')")
        }
        loadUserProfileData(
            context,
            related = arrayListOf(),
            filters = filters,
            order = order,
            offset = offset,
            limit = limit,
            listener = listener
        )
    }

    fun createUserProfile(
        context: Context, userProfile: UserProfile,
        listener: DHomeRestClient.SimpleRequestListener
    ) {
        val postBody = userProfile.toJson()
        DHomeRestClient.shared(context).saveResource(path = "data/user_profiles", entityJson = postBody
            , listener = object : DHomeRestClient.SimpleRequestListener {
                override fun onComplete(error: Error?) {
                    // The cache gets the local object only when the save reports no error, and
                    // before the caller's listener runs, so the listener can already find it by
                    // uuid.
                    if (error == null) {
                        insert(arrayListOf(userProfile))
                    }
                    listener.onComplete(error)
                }
            })
    }

}
