/*
 * Keeps an in-memory cache of residence units, loads them from the REST "data/residence_units"
 * resource and answers filtered lookups from the cache. A load request adds a fixed set of related
 * keys. The response is parsed on a background thread by processResponse, which merges the units
 * into the cache and then passes each embedded group of related records to its own data
 * controller. Results reach the caller's listener on the UI thread of the Activity passed as
 * context. resetController empties the cache, and requestForTheFirstTime posts a session request
 * only for units with no first login time.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Block
import com.melvonix.android.dhome.data.model.Residence
import com.melvonix.android.dhome.data.model.ResidenceUnit
import com.melvonix.android.dhome.data.model.ResidenceUnitMembership

import java.util.ArrayList
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ResidenceUnitDataController : DHomeController {

    @Volatile
    private var residenceUnits = ArrayList<ResidenceUnit>();

    override fun resetController() {
        residenceUnits.clear();
    }

    /**
     * Scans the cache in order and returns null when no unit has the UUID.
     */
    fun getResidenceUnitByUuid(uuid: UUID): ResidenceUnit?{
        return residenceUnits.firstOrNull() {
            it.uuid == uuid
        };
    }

    /**
     * Each non-null argument narrows the result further, so the filters combine as AND. With no
     * arguments the cached list itself is returned rather than a copy. Only units that earlier
     * loads put in the cache are searched; no network call is made.
     */
    fun getResidenceUnits(owner: ResidenceUnitMembership? = null, block: Block? = null, residence: Residence? = null, searchText: String? = null): List<ResidenceUnit>{
        var filteredResidenceUnits: List<ResidenceUnit> = residenceUnits;

        if(owner != null) {
            filteredResidenceUnits = filteredResidenceUnits.filter {
                it.ownerUuid == owner.uuid
            }
        }
        if(block != null){
            // A unit names its block in "block", so the block is matched by name within its residence.
            filteredResidenceUnits = filteredResidenceUnits.filter {
                it.residenceUuid == block.residenceUuid && it.block == block.name
            }
        }
        if(residence != null){
            filteredResidenceUnits = filteredResidenceUnits.filter {
                it.residenceUuid == residence.uuid
            }
        }

        // Case-insensitive substring match on the unit name. The server-side search in
        // loadResidenceUnits matches the code column instead, so the same text can select
        // different units in the two places.
        if(searchText != null){
            filteredResidenceUnits = filteredResidenceUnits.filter {
                it.name.toString().contains(searchText, true)
            }
        }

        return filteredResidenceUnits;
    }

    @Synchronized
    private fun insert(incomingItems: List<ResidenceUnit>) {
        val incomingItemUuids = incomingItems.map {
            it.uuid
        }.toHashSet()

        val knownItems = residenceUnits.filterNot {
            it.uuid in incomingItemUuids
        }

        val newItems = incomingItemUuids.mapNotNull {
            incomingUuid -> incomingItems.firstOrNull { it.uuid == incomingUuid }
        }

        residenceUnits = ArrayList(knownItems + newItems)
    }

    /**
     * Reads each index with optJSONObject and builds one ResidenceUnit per entry, keeping array
     * order and any duplicates.
     */
    private fun process(jsonArray: JSONArray): List<ResidenceUnit>{
        val items = (0 until jsonArray.length()).map {
            jsonArray.optJSONObject(it)
        }.map {
            ResidenceUnit(it)
        }
        return items
    }

    /**
     * Units are inserted into the cache before any related records are forwarded. For each related
     * key, the per-unit payloads are gathered into one JSONArray and passed to the owning
     * controller in a single call, which is skipped when nothing was found. Keys holding a single
     * object (owner membership, block, residence) are added whole, and keys holding arrays are
     * flattened element by element. The returned list is the parsed batch as received, not the
     * deduplicated cache.
     */
    fun processResponse(responseObject: JSONArray): List<ResidenceUnit> {
        val processedItems = process(responseObject)
        insert(processedItems)

        var residenceUnitMembershipsByOwnerUuidJSONArray = JSONArray()
        for(i in 0 until responseObject.length()){
            val responseObject = responseObject.optJSONObject(i)

            val residenceUnitMembershipByOwnerUuidObject = responseObject.optJSONObject("residence_unit_memberships_by_owner_uuid")
            if(residenceUnitMembershipByOwnerUuidObject != null){
                residenceUnitMembershipsByOwnerUuidJSONArray.put(residenceUnitMembershipByOwnerUuidObject)
            }
        }
        if(residenceUnitMembershipsByOwnerUuidJSONArray.length() > 0){
            ResidenceUnitMembershipDataController.processResponse(residenceUnitMembershipsByOwnerUuidJSONArray)
        }

        var announcementsByResidenceUnitUuidJSONArray = JSONArray()
        for(i in 0 until responseObject.length()){
            val responseObject = responseObject.optJSONObject(i)

            val announcementsByResidenceUnitUuid = responseObject.optJSONArray("announcements_by_residence_unit_uuid")
            if(announcementsByResidenceUnitUuid != null){
                for(j in 0 until announcementsByResidenceUnitUuid.length()){
                    announcementsByResidenceUnitUuidJSONArray.put(announcementsByResidenceUnitUuid.optJSONObject(j))
                }
            }
        }
        if(announcementsByResidenceUnitUuidJSONArray.length() > 0){
            AnnouncementDataController.processResponse(announcementsByResidenceUnitUuidJSONArray)
        }

        var blocksByBlockUuidJSONArray = JSONArray()
        for(i in 0 until responseObject.length()){
            val responseObject = responseObject.optJSONObject(i)

            val blocksByBlockUuid = responseObject.optJSONObject("blocks_by_block_uuid")
            if(blocksByBlockUuid != null){
                blocksByBlockUuidJSONArray.put(blocksByBlockUuid)
            }
        }
        if(blocksByBlockUuidJSONArray.length() > 0){
            BlockDataController.processResponse(blocksByBlockUuidJSONArray)
        }

        var residenceUnitMembershipsByResidenceUnitUuidJSONArray = JSONArray()
        for(i in 0 until responseObject.length()){
            val responseObject = responseObject.optJSONObject(i)

            val residenceUnitMembershipByresidenceUnitUuidArray = responseObject.optJSONArray("residence_unit_memberships_by_residence_unit_uuid")
            if(residenceUnitMembershipByresidenceUnitUuidArray != null){
                for(j in 0 until residenceUnitMembershipByresidenceUnitUuidArray.length()){
                    residenceUnitMembershipsByResidenceUnitUuidJSONArray.put(residenceUnitMembershipByresidenceUnitUuidArray.optJSONObject(j))
                }
            }
        }
        // Memberships by unit go to the same controller as the owner memberships above, in a
        // second, separate call.
        if(residenceUnitMembershipsByResidenceUnitUuidJSONArray.length() > 0){
           ResidenceUnitMembershipDataController.processResponse(residenceUnitMembershipsByResidenceUnitUuidJSONArray)
        }

        var billsByResidenceUnitUuidJSONArray = JSONArray()
        for(i in 0 until responseObject.length()){
            val responseObject = responseObject.optJSONObject(i)

            val billsByResidenceUnitUuidArray = responseObject.optJSONArray("bills_by_residence_unit_uuid")
            if(billsByResidenceUnitUuidArray != null){
                for(j in 0 until billsByResidenceUnitUuidArray.length()){
                    billsByResidenceUnitUuidJSONArray.put(billsByResidenceUnitUuidArray.optJSONObject(j))
                }
            }
        }
        if(billsByResidenceUnitUuidJSONArray.length() > 0){
          BillDataController.processResponse(billsByResidenceUnitUuidJSONArray)
        }

        var visitorPassesByResidenceUnitUuidJSONArray = JSONArray()
        for(i in 0 until responseObject.length()){
            val responseObject = responseObject.optJSONObject(i)

            val visitorPassesByResidenceUnitUuidArray = responseObject.optJSONArray("visitor_passes_by_residence_unit_uuid")
            if(visitorPassesByResidenceUnitUuidArray != null){
                for(j in 0 until visitorPassesByResidenceUnitUuidArray.length()){
                    visitorPassesByResidenceUnitUuidJSONArray.put(visitorPassesByResidenceUnitUuidArray.optJSONObject(j))
                }
            }
        }
        if(visitorPassesByResidenceUnitUuidJSONArray.length() > 0){
            VisitorPassDataController.processResponse(visitorPassesByResidenceUnitUuidJSONArray)
        }

        var residencesByResidenceUuidJSONArray = JSONArray()
        for(i in 0 until responseObject.length()){
            val responseObject = responseObject.optJSONObject(i)

            val residencesByResidenceUuidObject = responseObject.optJSONObject("residences_by_residence_uuid")
            if(residencesByResidenceUuidObject != null){
                residencesByResidenceUuidJSONArray.put(residencesByResidenceUuidObject)
            }
        }
        if(residencesByResidenceUuidJSONArray.length() > 0){
            ResidenceDataController.processResponse(residencesByResidenceUuidJSONArray)
        }

        return processedItems
    }

    /**
     * The related keys added here are exactly the ones processResponse reads, so a key added to
     * one list also needs handling in the other before its records reach a controller. The added
     * filter leaves out rows that have a deleted_at value.
     */
    private fun loadResidenceUnitData(context: Context, related: List<String> = ArrayList(), filters: List<String> = ArrayList(), order: List<String> = ArrayList(), offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<ResidenceUnit>) {
        val relatedList = related + arrayListOf(
            "residence_unit_memberships_by_owner_uuid",
            "announcements_by_residence_unit_uuid",
            "blocks_by_block_uuid",
            "residence_unit_memberships_by_residence_unit_uuid",
            "bills_by_residence_unit_uuid",
            "visitor_passes_by_residence_unit_uuid",
            "residences_by_residence_uuid"

        )
        val filtersList = filters + arrayListOf("(deleted_at is null)")
        val orderList = order + arrayListOf<String>()
        DHomeRestClient.shared(context).loadResource("data/residence_units", filtersList, relatedList, orderList, offset, limit, object: DHomeRestClient.LoadResourceArrayListener{
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                // Parsing and cache updates run on a new thread. Only the listener call is posted
                // to the UI thread, which needs context to be an Activity.
                Thread{
                    var residenceUnitSet: List<ResidenceUnit> = ArrayList<ResidenceUnit>()
                    if (resourceArray != null){
                        residenceUnitSet = processResponse(resourceArray)
                    }

                    val next = metadata?.optInt("next", 0) ?: 0
                    // Without metadata, count falls back to the number of parsed units; with
                    // metadata that lacks "count" it is 0. With a null resourceArray the listener
                    // gets an empty list plus the error.
                    val count = metadata?.optInt("count", 0) ?: residenceUnitSet.size
                    (context as Activity).runOnUiThread{
                        // Exceptions thrown by the listener are printed and swallowed, so they do
                        // not escape the posted runnable.
                        try{
                            listener.onComplete(residenceUnitSet, next, count, error)
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }

                }.start()
            }
        })
    }

    /**
     * Each non-null argument adds one parenthesised clause to the server filters, and
     * loadResidenceUnitData adds its own deleted_at clause to these. Only searchText is escaped,
     * and UUIDs are inserted as they are. Unlike the local getResidenceUnits, block is matched
     * here by block_uuid.
     */
    fun loadResidenceUnits(context: Context, uuid: UUID? = null, owner: ResidenceUnitMembership? = null, block: Block? = null, residence: Residence? = null, searchText: String? = null, order: List<String> = ArrayList(), offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<ResidenceUnit>) {
        val filters = ArrayList<String>()
        uuid?.let{
            filters.add("(uuid='$uuid')")
        }
        owner?.let{
            filters.add("(owner_uuid='${owner.uuid}')")
        }
        block?.let{
            filters.add("(block_uuid='${block.uuid}')")
        }
        residence?.let{
            filters.add("(residence_uuid='${residence.uuid}')")
        }
        // Example: O'Neil becomes (code like '%O''Neil%').
        searchText?.let{
            // Single quotes are doubled so the search text cannot end the quoted literal
            filters.add("(code like '%${searchText.replace("'", "''")}%')")
        }

        loadResidenceUnitData(context, filters = filters, order = order, offset = offset, limit = limit, listener = listener)
    }

    /**
     * A unit that already has firstLoginAt gets an immediate onComplete(null, null) and no request
     * is sent. Otherwise unit_uuid is posted to the unit/session resource, and the response string
     * and error are passed on unchanged. With a null listener the request is still sent.
     */
    @Throws(JSONException::class)
    fun requestForTheFirstTime(context: Context, unit: ResidenceUnit, listener: DHomeRestClient.LoadResponseObjectListener<String>? = null) {
        if(unit.firstLoginAt != null){
            listener?.onComplete(null, null)
            return
        }

        val requestObject = JSONObject()
        requestObject.put("unit_uuid", unit.uuid)

        DHomeRestClient.shared(context).saveResource("unit/session", requestObject, object: DHomeRestClient.LoadResponseObjectListener<String>{
            override fun onComplete(responseObject: String?, error: Error?) {
                listener?.onComplete(responseObject, error)
            }
        })
    }

}
