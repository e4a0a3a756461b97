/*
 * Keeps a process-wide cache of bills built from server JSON, and wraps the REST calls that load,
 * mark and pay bills. loadBills and getUnreadBill request bills from the server, and their
 * callbacks parse the response on a background thread through processResponse. processResponse
 * merges the bills into the cache and passes the nested residence units, transactions and
 * residences to their own controllers. Results then reach the listener on the Activity's UI
 * thread. getBills and getBillByUuid only read the cache, so they see only loads that have already
 * finished. resetController empties the cache and the stored token.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Bill
import com.melvonix.android.dhome.data.model.BillTaxInfo
import com.melvonix.android.dhome.data.model.Residence
import com.melvonix.android.dhome.data.model.ResidenceUnit
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object BillDataController : DHomeController {

    // Properties
    @Volatile
    private var bills: ArrayList<Bill> = arrayListOf()
    /**
     * Set by getPaymentToken when the token request succeeds; cleared by resetController.
     */
    var brainTreeToken: String? = null

    /**
     * Each non-null argument narrows the result further, so the filters combine as AND; with no
     * arguments the whole cache is returned. searchText is matched case-insensitively against the
     * bill type's string form, while loadBills searches the code column on the server.
     */
    fun getBills(
            residenceUnit : ResidenceUnit? = null,
            residence: Residence? = null,
            searchText: String? = null
    ): List<Bill> {
        // filter returns new lists, so narrowing never touches the cache itself.
        var filteredBills: List<Bill> = bills
        if(residenceUnit != null){
            filteredBills = filteredBills.filter { it.unitUuid == residenceUnit.uuid }
        }

        if(residence != null){
            filteredBills = filteredBills.filter { it.residenceUuid == residence.uuid }
        }

        if (searchText != null){
            filteredBills = filteredBills.filter { it.type.toString().contains(searchText, true)}
        }

        return filteredBills
    }

    /**
     * Searches the cache only and returns null if the bill has not been loaded yet.
     */
    fun getBillByUuid(uuid: UUID): Bill?{
        return bills.firstOrNull { it.uuid == uuid }
    }

    override fun resetController() {
        bills.clear()
        brainTreeToken = null
    }

    /**
     * Upserts by uuid. Cache [A, B] plus incoming [B', C] gives [A] followed by B' and C. A record
     * whose uuid is not in the input is kept as it is. For a uuid that appears twice in the input,
     * the first occurrence wins. The new records follow HashSet iteration order, not input order.
     */
    @Synchronized
    private fun insert(incomingItems: List<Bill>) {
        val incomingItemUuids = hashSetOf<UUID>()
        incomingItems.forEach {
            incomingItemUuids.add(it.uuid)
        }

        val remainingRecords = bills.filter { !incomingItemUuids.contains(it.uuid) }
        val newRecords = arrayListOf<Bill>()

        incomingItemUuids.forEach { uuid ->
            incomingItems.firstOrNull { item -> item.uuid == uuid }?.let { record ->
                newRecords.add(record)
            }
        }

        this.bills = ArrayList(remainingRecords + newRecords)
    }

    /**
     * Builds one Bill for each array index, in order; optJSONObject yields null for an entry that
     * is not an object.
     */
    private fun process(jsonArray: JSONArray): List<Bill> {
        return (0 until jsonArray.length())
                .map { jsonArray.optJSONObject(it) }
                .map { Bill(it) }
    }

    /**
     * Runs the bills first, then each relation, and returns the parsed bills. A related controller
     * is called only when at least one nested object was found, so empty arrays are never sent on.
     */
    fun processResponse(responseObject: JSONArray): List<Bill> {
        // Process data
        val items = process(responseObject)
        insert(items)

        // Process relationship: residence_units_by_unit_uuid
        val residenceUnitArrayJObj: JSONArray = JSONArray()
        // Each bill embeds a single unit object. optJSONObject returns null when the key is
        // absent, so ?.let skips that bill.
        for (index in 0 until responseObject.length()) {
            responseObject.optJSONObject(index)
                    .optJSONObject("residence_units_by_unit_uuid")
                    ?.let { jObj ->
                        residenceUnitArrayJObj.put(jObj)
                    }

        }
        if (residenceUnitArrayJObj.length() > 0) {
            ResidenceUnitDataController.processResponse(residenceUnitArrayJObj)
        }

        // Process relationship: transactions_by_bill_uuid
        val transactionsArrayJObj: JSONArray = JSONArray()
        // Transactions arrive as an array per bill and are flattened into one array: a bill with 2
        // transactions and a bill with 1 give 3 entries.
        for (index in 0 until responseObject.length()){
            responseObject.optJSONObject(index)
                    .optJSONArray("transactions_by_bill_uuid")
                    ?.let { jObj ->
                        (0 until jObj.length()).forEach { index ->
                            transactionsArrayJObj.put(jObj.optJSONObject(index))
                        }
                    }
        }
        if (transactionsArrayJObj.length() > 0) {
            TransactionDataController.processResponse(transactionsArrayJObj)
        }

        //Process relationship: residences_by_residence_uuid
        val residenceArrayJObj: JSONArray = JSONArray()

        for(index in 0 until responseObject.length()){
            responseObject.optJSONObject(index)
                    .optJSONObject("residences_by_residence_uuid")
                    ?.let { jObj ->
                        residenceArrayJObj.put(jObj)
                    }
        }

        if(residenceArrayJObj.length() > 0){
            ResidenceDataController.processResponse(residenceArrayJObj)
        }

        return items
    }

    /**
     * Common path for bill list loads: it adds fixed relations and a soft-delete filter to the
     * caller's lists before calling the client.
     */
    private fun loadBillData(
            context: Context,
            related: List<String> = arrayListOf(),
            filters: List<String> = arrayListOf(),
            order: List<String> = arrayListOf(),
            offset: Int = 0,
            limit: Int = 1000,
            listener: DHomeRestClient.LoadListListener<Bill>
    ) {
        // These relation names make the server embed the nested objects that processResponse looks
        // for.
        val _related = related.plus(
                arrayListOf(
                        "residence_units_by_unit_uuid",
                        "transactions_by_bill_uuid",
                        "residences_by_residence_uuid",
                        "files_by_attachment_file_uuid"
                )
        )

        // Hides bills that have a deleted_at value, on top of whatever the caller filtered.
        val _filters = filters
                .plus(
                        arrayListOf("(deleted_at is null)")
                )

        val _order = order.plus(arrayListOf<String>())

        DHomeRestClient.shared(context).loadResource(
                "data/bills", _filters, _related, _order, offset, limit, object : DHomeRestClient.LoadResourceArrayListener {
            // The parse and the cache merge run on a new thread, and only the listener call
            // returns to the UI thread.
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                Thread {
                    val items = resourceArray?.let { processResponse(it) } ?: arrayListOf()
                    // Without metadata, next is 0 and count falls back to the number of parsed
                    // items. With metadata but no count key, optInt gives 0.
                    val next = metadata?.optInt("next", 0) ?: 0
                    val count = metadata?.optInt("count", 0) ?: items.size
                    (context as Activity).runOnUiThread {
                        // An exception thrown by the listener is printed and does not propagate.
                        try {
                            listener.onComplete(items, next, count, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                }.start()
            }
        }
        )
    }

    /**
     * Turns each given argument into one bracketed filter clause and hands off to loadBillData,
     * which adds the relations and the deleted_at clause.
     */
    fun loadBills(
            context: Context,
            uuid: UUID? = null,
            unit: ResidenceUnit? = null,
            units: ArrayList<ResidenceUnit> = ArrayList(),
            residence: Residence? = null,
            searchText: String? = null,
            order: List<String> = ArrayList(),
            offset: Int = 0,
            limit: Int = 1000,
            listener: DHomeRestClient.LoadListListener<Bill>
    ){
        val filter : ArrayList<String> = arrayListOf()

        if (uuid != null){
            filter.add("(uuid='$uuid')")
        }

        if (unit != null){
            filter.add("(unit_uuid='${unit.uuid}')")
        }

        // Several units become a single OR group, so two units give ((unit_uuid='a') OR
        // (unit_uuid='b')).
        if(units.isNotEmpty()){
            val residenceUnitsFilter = ArrayList<String>()
            units.forEach { residenceUnitsFilter.add("(unit_uuid='${it.uuid}')") }
            filter.add("(${residenceUnitsFilter.joinToString(" OR ")})")
        }

        if (residence != null){
            filter.add("(residence_uuid='${residence.uuid}')")
        }

        // The % on both sides matches the text anywhere in the bill code.
        if(searchText != null){
            // Quotes are doubled so the search text stays inside the string literal
            filter.add("(code like '%${searchText.replace("'", "''")}%')")
        }

        loadBillData(
                context = context,
                filters = filter,
                order = order,
                offset = offset,
                limit = limit,
                listener = listener
        )
    }

    /**
     * Asks only for bills the landlord has not seen, with limit 1 and no relations. At most one
     * bill comes back, while the metadata count can report the full number.
     */
    fun getUnreadBill(
            context: Context,
            units : ArrayList<ResidenceUnit> = ArrayList(),
            listener: DHomeRestClient.LoadListListener<Bill>
    ){
        // The deleted_at clause is written here because this path does not go through
        // loadBillData.
        val filter = arrayOf("(is_seen_landlord='false')", "(deleted_at is null)")

        val filters : ArrayList<String> = filter.toCollection(ArrayList())

        if(units.isNotEmpty()){
            val unitFiltersStrs = ArrayList<String>()
            units.forEach{ unit ->
                unitFiltersStrs.add("(unit_uuid='${unit.uuid}')")
            }

            filters.add("(${unitFiltersStrs.joinToString(" OR ")})")
        }

        DHomeRestClient.shared(context).loadResource(
                "data/bills",
                filters,
                arrayListOf(),
                arrayListOf(),
                0,
                1,
                object : DHomeRestClient.LoadResourceArrayListener{
                    override fun onComplete(
                            resourceArray: JSONArray?,
                            metadata: JSONObject?,
                            error: Error?
                    ) {
                        // Same thread hop and fallbacks as in loadBillData.
                        Thread {
                            val items = resourceArray?.let{ processResponse(it)} ?: arrayListOf()
                            val next = metadata?.optInt("next", 0) ?: 0
                            val count = metadata?.optInt("count", 0)?: items.size
                            (context as Activity).runOnUiThread {
                                try {
                                    listener.onComplete( items, next, count, error)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }.start()
                    }
                }
                )
    }

    /**
     * Sends is_seen_landlord as 1 inside a "resource" wrapper. The cached Bill is not changed
     * here.
     */
    fun markAsReadBill(
            context: Context,
            billUuid: UUID,
            listener: DHomeRestClient.SimpleRequestListener
    ){
        val resource = JSONObject()
        resource.put("uuid", billUuid.toString())
        resource.put("is_seen_landlord", 1)

        val requestObject = JSONObject()
        requestObject.put("resource", resource)

        DHomeRestClient.shared(context).updateResource(
                "bills/update-is-seen",
                requestObject,
                object : DHomeRestClient.SimpleRequestListener{
                    override fun onComplete(error: Error?) {
                        listener.onComplete(error)
                    }
                }
        )
    }

    /**
     * Puts the residence uuid in the path and the total as a query value in Kotlin's Double string
     * form, so 12.5 becomes total=12.5.
     */
    fun getTaxInfo(
            context: Context,
            residenceUUID: UUID,
            total: Double,
            listener: DHomeRestClient.LoadResponseObjectListener<BillTaxInfo>
    ){
        DHomeRestClient.shared(context).getResource(
                "get-tax-info/$residenceUUID?total=$total",
                object : DHomeRestClient.LoadResponseObjectListener<JSONObject>{
                    override fun onComplete(responseObject: JSONObject?, error: Error?) {
                        // BillTaxInfo is null when the server returned no object; the error is
                        // passed on either way.
                        val billTaxInfo = responseObject?.let { BillTaxInfo(it) }
                        listener.onComplete(billTaxInfo, error)
                    }
                }
        )
    }

    /**
     * A successful token is stored in brainTreeToken; an error goes to the listener.
     */
    fun getPaymentToken(
            context: Context,
            listener: DHomeRestClient.SimpleRequestListener
    ){
        DHomeRestClient.shared(context).getPaymentToken(
                context,
                object : DHomeRestClient.BrainTreeListener{
                    override fun onTokenListener(token: String?, error: Error?) {
                        if (error == null){
                            brainTreeToken = token
                        } else{
                            listener.onComplete(error)
                        }
                    }
                }
        )
    }

    /**
     * Wraps the one bill in a list and uses the same client call as submitTransactions.
     */
    fun submitTransaction(
            context: Context,
            bill: Bill,
            nonce: String,
            listener: DHomeRestClient.SimpleRequestListener
    ){
        DHomeRestClient.shared(context).submitTransactions(
                context,
                arrayListOf(bill),
                nonce,
                object : DHomeRestClient.SimpleRequestListener{
                    override fun onComplete(error: Error?) {
                        listener.onComplete(error)
                    }
                }
        )
    }

    fun submitTransactions(
            context: Context,
            bills: ArrayList<Bill>,
            nonce: String,
            listener: DHomeRestClient.SimpleRequestListener
    ){
        DHomeRestClient.shared(context).submitTransactions(context, bills, nonce, object : DHomeRestClient.SimpleRequestListener{
            override fun onComplete(error: Error?){
                listener.onComplete(error)
            }
        } )
    }

    /**
     * Passes straight through to the client with the same listener.
     */
    fun requestPaymentSession(
            context: Context,
            profileUuid: UUID,
            billUuids: ArrayList<UUID>,
            sdkToken: String,
            listener: DHomeRestClient.AdyenListener
    ) {
            DHomeRestClient.shared(context).requestPaymentSession(context, profileUuid, billUuids, sdkToken, listener)
    }

    /**
     * Passes the payload on as is, null included.
     */
    fun verifyPayment(
            context: Context,
            payload : String?,
            listener: DHomeRestClient.SimpleRequestListener
    ) {
        DHomeRestClient.shared(context).verifyPayment(context, payload, listener)
    }

    /**
     * Turns the client's JSON into a url and body pair, and calls the listener exactly once per
     * outcome.
     */
    fun initWebcash(
            context: Context,
            billUuids: ArrayList<UUID>,
            listener: DHomeRestClient.LoadResponseObjectListener<Pair<String, JSONObject>>
    ) {
        DHomeRestClient.shared(context).initWebcash(context, billUuids, object : DHomeRestClient.LoadResponseObjectListener<JSONObject> {
            override fun onComplete(responseObject: JSONObject?, error: Error?) {
                // An error stops the method here, before the response is read.
                if (error != null) return listener.onComplete(null, error)

                val result = try {
                    // A null response throws at !! and is reported through the catch as an Error.
                    // A missing url becomes the empty string, because optString defaults to it.
                    val url = responseObject!!.optString("url")
                    val body = responseObject.optJSONObject("body")
                    Pair<String, JSONObject>(url, body)
                } catch (e : Exception) {
                    return listener.onComplete(null, Error(e))
                }
                // Called outside the try, so an exception thrown by the listener does not call it
                // a second time.
                listener.onComplete(result, null)
            }
        })
    }

    /**
     * Only the ord_mercref value is sent; a null body passes null to the client.
     */
    fun verifyWebcash(
            context: Context,
            webcashBody : JSONObject?,
            listener: DHomeRestClient.LoadResponseObjectListener<String>
    ) {
        val webcashOrdMerRef = webcashBody?.optString("ord_mercref")
        DHomeRestClient.shared(context).verifyWebcash(context, webcashOrdMerRef, listener)
    }

    /**
     * Adds the status under the caller's own webcashBody object, so the caller sees the changed
     * object afterwards. The string response is discarded, and the listener is optional.
     */
    fun updateBillPaymentStatus(
            context: Context,
            webcashBody : JSONObject,
            status : Bill.Status,
            listener: DHomeRestClient.SimpleRequestListener? = null
    ) {
        webcashBody.put("status", status.toString())
        DHomeRestClient.shared(context).saveResource("webcash/update-bill-to-in-processing", webcashBody, object : DHomeRestClient.LoadResponseObjectListener<String> {
            override fun onComplete(responseObject: String?, error: Error?) {
                listener?.onComplete(error)
            }
        })
    }
}
