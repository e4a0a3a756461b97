/*
 * Keeps an in-memory cache of transactions that are fetched from the REST client and then looked
 * up or filtered locally. loadTransactions turns its arguments into filter strings.
 * loadTransactionData adds a deleted_at filter and asks for the related bills and user profiles.
 * On a background thread, processResponse merges the parsed transactions into the cache and passes
 * the embedded bills and user profiles to their own controllers. The listener is then called on
 * the UI thread of the context, which must be an Activity. insert and resetController are
 * synchronized, while lookups read whichever list the volatile field holds when they run.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Bill
import com.melvonix.android.dhome.data.model.Transaction
import com.melvonix.android.dhome.data.model.UserProfile
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object TransactionDataController {

    @Volatile
    private var transactions = ArrayList<Transaction>()

    fun getTransactionByUuid(uuid: UUID): Transaction? {

        return transactions.firstOrNull { it.uuid == uuid }
    }

    fun getTransactions(bill: Bill? = null, userProfile: UserProfile? = null, searchText: String? = null): List<Transaction> {

        // With no filter given, the result is the cache's live ArrayList itself, so a later
        // resetController empties it in place.
        var filteredTransactions: List<Transaction> = transactions

        if (bill != null) {
            filteredTransactions = filteredTransactions.filter { it.billUuid == bill.uuid }
        }
        if (userProfile != null) {
            filteredTransactions = filteredTransactions.filter { it.userProfileUuid == userProfile.uuid }
        }
        if (searchText != null) {
            // The local search matches the string form of gatewayTransactionId and ignores case,
            // whereas the server-side filter in loadTransactions searches the code column.
            filteredTransactions = filteredTransactions.filter { it.gatewayTransactionId.toString().contains(searchText, true) }
        }

        return filteredTransactions
    }

    @Synchronized
    private fun insert(incomingItems: List<Transaction>) {

        // Merges by uuid. For example, stored [A, B] and incoming [B', C] give [A, B', C]:
        // replaced items move to the end, and among incoming duplicates only the first with a
        // given uuid is kept.
        val incomingItemUuids = HashSet<UUID>()
        incomingItems.forEach { item ->
            incomingItemUuids.add(item.uuid)
        }

        // Stored transactions that share a uuid with an incoming one are replaced by the incoming version.
        val keptTransactions = transactions.filter { item -> !incomingItemUuids.contains(item.uuid) }
        val newItemsAdded = ArrayList<Transaction>()
        // Order follows HashSet iteration, not the order of incomingItems.
        incomingItemUuids.forEach { removeUuid ->
            val removedObj = incomingItems.firstOrNull { it.uuid == removeUuid }
            if (removedObj != null) {
                newItemsAdded.add(removedObj)
            }
        }

        // Assigning a fresh list, rather than mutating the old one, leaves any list a reader
        // already holds unchanged and publishes the new one through the volatile field.
        transactions = ArrayList(keptTransactions + newItemsAdded)
    }

    private fun process(jsonArray: JSONArray): List<Transaction> {

        var processingTransactions = ArrayList<Transaction>()

        for (i in 0 until jsonArray.length()) {
            val resource = Transaction(jsonArray.optJSONObject(i))
            processingTransactions.add(resource)
        }

        return processingTransactions
    }

    fun processResponse(responseObject: JSONArray): List<Transaction> {

        val processingTransactions = process(responseObject)

        // The cache is updated before the embedded bills and user profiles are forwarded.
        insert(processingTransactions)

        //BillDataController
        val billJsonArray = JSONArray()
        for (i in 0 until responseObject.length()) {
            // These keys match the related resource names that loadTransactionData requests.
            val billJsonObject = responseObject.optJSONObject(i).optJSONObject("bills_by_bill_uuid")
            if (billJsonObject != null) {
                billJsonArray.put(billJsonObject)
            }
        }
        if (billJsonArray.length() > 0) {
            BillDataController.processResponse(billJsonArray)
        }

        //UserProfileDataController
        val userProfileJsonArray = JSONArray()
        for (i in 0 until responseObject.length()) {
            val userProfileJsonObject = responseObject.optJSONObject(i).optJSONObject("user_profiles_by_user_profile_uuid")
            if (userProfileJsonObject != null) {
                userProfileJsonArray.put(userProfileJsonObject)
            }
        }
        if (userProfileJsonArray.length() > 0) {
            UserProfileDataController.processResponse(userProfileJsonArray)
        }

        return processingTransactions
    }

    private fun loadTransactionData(
        context: Context,
        related: List<String> = ArrayList(),
        filters: List<String> = ArrayList(),
        order: List<String> = ArrayList(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<Transaction>
    ) {
        val mRelated = related + arrayListOf("bills_by_bill_uuid", "user_profiles_by_user_profile_uuid")

        val mFilters = ArrayList(filters)
        // Soft-deleted rows are always excluded, whatever filters the caller passes.
        mFilters.add("(deleted_at is null)")

        val mOrder = ArrayList(order)

        DHomeRestClient.shared(context).loadResource("data/transactions", mFilters, mRelated, mOrder, offset, limit, object : DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                // Parsing runs on a new thread. The cast to Activity happens there, so a context
                // that is not an Activity throws before the listener is reached.
                Thread(object : Runnable {
                    override fun run() {


                        var list: List<Transaction> = ArrayList()
                        if (resourceArray != null) {
                            list = processResponse(resourceArray)
                        }

                        // next defaults to 0. total falls back to the list size only when metadata
                        // is null, so metadata that lacks count gives 0.
                        val next = metadata?.optInt("next", 0) ?: 0
                        val total = metadata?.optInt("count", 0) ?: list.count()

                        (context as Activity).runOnUiThread(object : Runnable {
                            override fun run() {
                                // Exceptions thrown by the listener are printed and swallowed, so
                                // they do not crash the UI thread.
                                try {
                                    listener.onComplete(list, next, total, error)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        })
                    }
                }).start()
            }

        })

    }

    fun loadTransactions(
        context: Context,
        uuid: UUID? = null,
        bill: Bill? = null,
        userProfile: UserProfile? = null,
        searchText: String? = null,
        order: List<String> = ArrayList(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<Transaction>
    ) {
        val filters = ArrayList<String>()

        if (uuid != null) {
            // UUID.toString gives the lowercase hyphenated form inside the quoted literal.
            filters.add("(uuid='${uuid}')")
        }

        if (bill != null) {
            filters.add("(bill_uuid='${bill.uuid}')")
        }

        if (userProfile != null) {
            filters.add("(user_profile_uuid='${userProfile.uuid}')")
        }

        if (searchText != null) {
            // Quotes are doubled so the search text cannot close the filter literal
            filters.add("(code like '%${searchText.replace("'", "''")}%')")
        }

        loadTransactionData(
            context,
            filters = filters,
            order = order,
            offset = offset,
            limit = limit,
            listener = listener
        )
    }

    @Synchronized
    fun resetController() {
        // Clears the current list in place rather than replacing it.
        transactions.clear()
    }
}
