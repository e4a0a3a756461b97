/*
 * Keeps an in-memory list of residence unit memberships and keeps it in step with the REST
 * backend. Loads fetch memberships with their unit, residence and user profile embedded.
 * processResponse hands those embedded objects to their own controllers before it parses the
 * memberships and merges them into the list by uuid. Create, update and remove calls change the
 * list only after the server reports success. updateUserOwnerResidenceStatus works on
 * userMembership, so setSelectedMembershipFromUuid must have found a match before it is called.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.revokeAccess
import com.melvonix.android.dhome.data.api.DHomeError
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.DHomeIdentity
import com.melvonix.android.dhome.data.model.Residence
import com.melvonix.android.dhome.data.model.ResidenceUnit
import com.melvonix.android.dhome.data.model.ResidenceUnitMembership
import com.melvonix.android.dhome.data.model.UserProfile

import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ResidenceUnitMembershipDataController : DHomeController {

    override fun resetController() {
        // Removing the list's own contents from itself leaves the cache empty.
        residenceUnitMemberships.removeAll(residenceUnitMemberships)
    }

    /**
     * This is a linear scan that returns the first membership with the uuid, or null when none
     * matches.
     */
    fun getResidenceUnitMembershipByUuid(uuid: UUID): ResidenceUnitMembership? {
        var membership: ResidenceUnitMembership? = null

        for (m in residenceUnitMemberships) {
            if (m.uuid == uuid) {
                membership = m
                break
            }
        }

        return membership
    }

    /**
     * An unknown uuid leaves the earlier selection in place. If nothing was ever selected,
     * userMembership stays uninitialized and reading it throws.
     */
    fun setSelectedMembershipFromUuid(membershipUUID:UUID) {
        val membership = residenceUnitMemberships.firstOrNull { it.uuid == membershipUUID }
        if (membership != null)
            this.userMembership = membership
    }

    lateinit var userMembership: ResidenceUnitMembership

    /**
     * Each non-null argument narrows the previous result, so the filters combine with AND. With
     * every argument null, the cached list instance itself is returned.
     */
    fun getResidenceUnitMemberships(unit: ResidenceUnit? = null,
                                    residence: Residence? = null,
                                    userProfile: UserProfile? = null,
                                    searchText:String? = null
    ) : List<ResidenceUnitMembership> {

        var result: List<ResidenceUnitMembership> = residenceUnitMemberships

        if (unit != null)
            result = result.filter { it.unitUuid == unit.uuid }

        if (residence != null)
            result = result.filter { it.residenceUuid == residence.uuid }

        if (userProfile != null)
            result = result.filter { it.userProfileUuid == userProfile.uuid }

        // The match ignores case and runs on the text form of membershipType. An empty searchText
        // matches every item.
        if (searchText != null)
            result = result.filter { "${it.membershipType}".contains(searchText,true)}

        return  result
    }

    // Incoming items replace stored items with the same uuid
    @Synchronized
    internal fun insert(incomingItems: List<ResidenceUnitMembership>) {
        // Within one batch the first item for each uuid wins. Example: stored [A0, C] plus
        // incoming [A1, B, A2] gives nonDuplicates [C] and uniqueItems A1 and B, in the hash set's
        // order. The replaced A0 is gone, and the new items sit after the kept ones.
        val distinctIds      = incomingItems.map { it.uuid }.toHashSet()
        val nonDuplicates    = residenceUnitMemberships.filter{ !distinctIds.contains(it.uuid) }
        val uniqueItems      = ArrayList(distinctIds.mapNotNull { unitUuid -> incomingItems.firstOrNull { it.uuid == unitUuid } })
        residenceUnitMemberships = ArrayList(nonDuplicates + uniqueItems)
    }

    /**
     * Each array entry becomes a membership or is dropped. A non-object entry makes optJSONObject
     * return null, the following call throws, and the catch turns that into null, which
     * filterNotNull removes.
     */
    private fun process(jsonArray:JSONArray):List<ResidenceUnitMembership> {
        return ArrayList((0 until jsonArray.length()).map { jsonArray.optJSONObject(it)}.map {
            var membership: ResidenceUnitMembership? = null
            try {
                val residenceJson = it.optJSONObject("residences_by_residence_uuid")
                val unitJson = it.optJSONObject("residence_units_by_unit_uuid")
                membership = ResidenceUnitMembership(it)
                membership.let {
                    // A membership without a resolvable unit or residence is discarded.
                    // processResponse passes the embedded units and residences to their
                    // controllers before this runs.
                    if (it.unit == null || it.residence == null ) {
                        membership = null
                    }
                }
            } catch ( e:Exception) {
                e.printStackTrace()
            }
            membership
        }
        .filterNotNull())
    }

    /**
     * The order matters: units, residences and user profiles go to their controllers first, and
     * memberships are parsed last. Each controller is called only when at least one embedded
     * object was found. Every entry is expected to be a JSON object.
     */
    fun processResponse(responseObject: JSONArray):List<ResidenceUnitMembership> {
        var units = JSONArray()
        (0 until responseObject.length()).forEach {
            responseObject.optJSONObject(it).optJSONObject("residence_units_by_unit_uuid")
                    ?.let { u -> units.put(u) }
        }
        if (units.length() > 0) ResidenceUnitDataController.processResponse(units)

        var residences = JSONArray()
        (0 until responseObject.length()).forEach {
            responseObject.optJSONObject(it).optJSONObject("residences_by_residence_uuid")
                    ?.let { r -> residences.put(r) }
        }
        if (residences.length() > 0) ResidenceDataController.processResponse(residences)

        var userProfiles = JSONArray()
        (0 until responseObject.length()).forEach {
            responseObject.optJSONObject(it).optJSONObject("user_profiles_by_user_profile_uuid")
                    ?.let { u -> userProfiles.put(u) }
        }
        if (userProfiles.length() > 0) UserProfileDataController.processResponse(userProfiles)

        // The parsed memberships are both merged into the cache and returned to the caller.
        val memberships = process(responseObject)
        this.insert(memberships)
        return memberships
    }

    /**
     * The list is never edited in place by insert or a load. Each of them builds a new list and
     * assigns it, and volatile makes that new reference visible to other threads.
     */
    @Volatile
    private var residenceUnitMemberships = ArrayList<ResidenceUnitMembership>()

    private fun loadResidenceUnitMembershipData(context:Context,
                                                related:List<String> = listOf(),
                                                filters:List<String> = listOf(),
                                                order:List<String> = listOf(),
                                                offset:Int = 0,
                                                limit:Int = 1000,
                                                listener: DHomeRestClient.LoadListListener<ResidenceUnitMembership>) {

        // The three embedded relations are always requested, whatever the caller passes, because
        // processResponse depends on them.
        val relatedFlat   = related + listOf("residence_units_by_unit_uuid",
                                             "residences_by_residence_uuid",
                                             "user_profiles_by_user_profile_uuid")
        // Rows with a deleted_at value are never loaded.
        val whereClause   = filters + listOf("(deleted_at is null)")
        val orderByClause = order + listOf<String>()

        DHomeRestClient.shared(context).loadResource("data/residence_unit_memberships", whereClause, relatedFlat, orderByClause, offset, limit, object : DHomeRestClient.LoadResourceArrayListener{
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                // Parsing and controller updates run on a new thread, and only the listener call
                // moves back to the UI thread.
                Thread {
                    // A load replaces the stored list rather than adding to it. The new list is
                    // swapped in only once it is built, so readers never see it emptied.
                    val membershipis      = if (resourceArray != null) processResponse(resourceArray) else listOf()
                    // This overwrites whatever insert merged inside processResponse with the
                    // memberships from this response alone.
                    residenceUnitMemberships = ArrayList(membershipis.distinctBy { it.uuid })
                    // Missing metadata or a missing next field gives 0.
                    val internalNextValue = metadata?.optInt("next",0) ?: 0
                    // Without metadata the count falls back to the number parsed, for example 12
                    // items gives 12. Metadata without a count field gives 0.
                    val internalTotalCount = metadata?.optInt("count",0) ?: membershipis.size
                    (context as Activity).runOnUiThread {
                        // Exceptions thrown by the listener are printed and never reach the loader
                        // thread.
                        try {
                            listener.onComplete(membershipis, internalNextValue, internalTotalCount, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }.start()
            }
        })
    }

    /**
     * Each non-null argument adds one parenthesized clause, and no extra related objects are
     * requested. searchText is matched on the server against the code column. Example: O'Neil
     * becomes (code like '%O''Neil%').
     */
    fun loadResidenceUnitMemberships(context:Context,
                                     uuid: UUID?             = null,
                                     unit: ResidenceUnit?    = null,
                                     residence: Residence?   = null,
                                     userProfile: UserProfile?  = null,
                                     searchText:String? = null,
                                     order:List<String> = listOf(),
                                     offset:Int = 0,
                                     limit:Int = 1000,
                                     listener: DHomeRestClient.LoadListListener<ResidenceUnitMembership>) {

        val filters     = mutableListOf<String>()

        if (uuid != null) {
            filters.add("(uuid='$uuid')")
        }

        if (unit != null) {
            filters.add("(unit_uuid='${unit.uuid}')")
        }

        if (residence != null ) {
            filters.add("(residence_uuid='${residence.uuid}')")
        }

        if (userProfile != null ) {
            filters.add("(user_profile_uuid='${userProfile.uuid}')")
        }

        if (searchText != null) {
            // Quotes are doubled so the text stays inside the string literal
            filters.add("(code like '%${searchText.replace("'", "''")}%')")
        }

        this.loadResidenceUnitMembershipData(context, listOf(), filters, order, offset, limit, listener)
    }

    /**
     * On success the object passed in, not a server copy, is merged into the cache, replacing any
     * entry with the same uuid.
     */
    fun createResidenceUnitMembership(context: Context, residenceUnitMembership:ResidenceUnitMembership, listener: DHomeRestClient.SimpleRequestListener) {
        val resource = "data/residence_unit_memberships"
        val body     = residenceUnitMembership.toJson()
          DHomeRestClient.shared(context).saveResource(resource,body,object: DHomeRestClient.SimpleRequestListener {
              override fun onComplete(error: Error?) {
                  if (error == null) this@ResidenceUnitMembershipDataController.insert(listOf(residenceUnitMembership))
                  listener.onComplete(error)
              }
          })
    }

    /**
     * The uuid goes into the resource path, and the whole membership is sent as the body.
     */
    fun updateResidenceUnitMembership(context:Context, residenceUnitMembership: ResidenceUnitMembership, listener: DHomeRestClient.SimpleRequestListener) {
        val resource = "data/residence_unit_memberships/${residenceUnitMembership.uuid}"
        val body     = residenceUnitMembership.toJson()
        DHomeRestClient.shared(context).updateResource(resource,body,object: DHomeRestClient.SimpleRequestListener {
            override fun onComplete(error: Error?) {
                if (error == null) this@ResidenceUnitMembershipDataController.insert(listOf(residenceUnitMembership))
                listener.onComplete(error)
            }
        })
    }

    @Throws(JSONException::class)
    fun createNewMember(context:Context, membership:ResidenceUnitMembership, newUserProfile:UserProfile, listener: DHomeRestClient.SimpleRequestListener) {
        val identity = DHomeIdentity()
        newUserProfile.email?.let {
            identity.identifier = it
        }
        // The challenge is the first six lowercase hex characters of a random UUID with its dashes
        // removed.
        identity.challenge      = UUID.randomUUID().toString().replace("-", "").toLowerCase().substring(0,6)
        identity.userProfileUUID = newUserProfile.profileUuid
        // The membership must have a unit here, or the non-null assertion throws before any
        // request is sent.
        DHomeRestClient.shared(context).createUserPassIdentity(membership.residence.uuid, membership.unit!!.name, identity, newUserProfile ,object: DHomeRestClient.LoadResponseObjectListener<DHomeIdentity> {
            override fun onComplete(responseObject: DHomeIdentity?, error: Error?) {
                if (error != null) {
                    // Only messages containing "duplicate entry" or "please choose another" are
                    // tolerated. An error with no message also counts as tolerated, because
                    // shouldQuit stays false.
                    var shouldQuit:Boolean = false
                    error.message?.toLowerCase()?.let {
                        if (!(it.contains("duplicate entry") || it.contains("please choose another"))) {
                            shouldQuit = true
                        }
                    }
                    if (shouldQuit) {
                        listener.onComplete(error)
                        return
                    }
                    // An already existing identity is reused for the membership
                    var identity = ((error as DHomeError).errorJson)?.optJSONObject("identity")?.let {
                        DHomeIdentity(it)
                    }
                    // If the existing identity carries no profile uuid, the membership keeps the
                    // one it already had.
                    if (identity != null) {
                        identity.userProfileUUID?.let {
                            membership.userProfileUuid = it
                        }
                    }
                }
                // createResidenceUnitMembership caches the membership itself
                ResidenceUnitMembershipDataController.createResidenceUnitMembership(context, membership, object: DHomeRestClient.SimpleRequestListener {
                    override fun onComplete(error: Error?) {
                        listener.onComplete(error)
                    }
                })
            }
        })
    }

    /**
     * The flag is set on the cached object before the request, so it stays changed even if the
     * update fails.
     */
    fun updateUserOwnerResidenceStatus(context:Context, isResident:Boolean, listener: DHomeRestClient.SimpleRequestListener) {
        userMembership.isResident = isResident
        ResidenceUnitMembershipDataController.updateResidenceUnitMembership(context, userMembership, object: DHomeRestClient.SimpleRequestListener {
                override fun onComplete(error: Error?) {
                    if (error != null) {
                        listener.onComplete(error)
                        return
                    }
                    // Only after the membership update succeeds are the unit's memberships
                    // activated or deactivated. The listener then receives that second call's
                    // result.
                    if (isResident) {
                        DHomeRestClient.shared(context).activateMembershipsForUnit(context, userMembership.unit!!, object: DHomeRestClient.SimpleRequestListener {
                            override fun onComplete(error: Error?) {
                                listener.onComplete(error)
                            }
                        })
                    } else {
                        DHomeRestClient.shared(context).deactivateMembershipsForUnit(context, userMembership.unit!!, object: DHomeRestClient.SimpleRequestListener {
                            override fun onComplete(error: Error?) {
                                listener.onComplete(error)
                            }
                        })
                    }
                }
            }
        )

    }

    /**
     * revokeAccess changes the membership locally before it is sent as an update.
     */
    fun removeMember(context: Context, membership:ResidenceUnitMembership, listener: DHomeRestClient.SimpleRequestListener) {
        membership.revokeAccess()
        ResidenceUnitMembershipDataController.updateResidenceUnitMembership(context, membership, object: DHomeRestClient.SimpleRequestListener {
            override fun onComplete(error: Error?) {
                // Update's callback inserts the membership into the cache just before this runs,
                // so removing the same instance here leaves it out of the cache.
                if (error == null) this@ResidenceUnitMembershipDataController.residenceUnitMemberships.remove(membership)
                listener.onComplete(error)
            }
        })
    }

}
