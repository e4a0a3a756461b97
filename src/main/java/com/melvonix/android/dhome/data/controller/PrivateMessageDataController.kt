package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.MessageComment
import com.melvonix.android.dhome.data.model.PrivateMessage
import com.melvonix.android.dhome.data.model.PrivateMessageCategory
import com.melvonix.android.framework.util.DateUtils

import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.TimeZone
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Background controller of [PrivateMessage] object
 *
 */
object PrivateMessageDataController {
    private var privateMessages = ArrayList<PrivateMessage>()
    private var categories = listOf<PrivateMessageCategory>()

    @Synchronized
    fun getPrivateMessages(state: String, unitUuid: UUID? = null, creatorUuid: String): List<PrivateMessage> {
        val messages = ArrayList<PrivateMessage>()

        for(msg in privateMessages) {
            // Matches on exact equality. A null unitUuid therefore selects only messages whose
            // unitUUID is also null. creatorUuid is compared against creatorUUIDF as a string.
            if(msg.creatorUUID.toString() == msg.creatorUUID.toString() && msg.state == state && msg.unitUUID == unitUuid && msg.creatorUUIDF.toString() == creatorUuid) {
                messages.add(msg)
            }
        }

        return messages
    }

    fun getCategories(): ArrayList<PrivateMessageCategory> {
        // Returns a new list, so callers can modify it without changing the stored categories.
        return ArrayList(categories)
    }

    /**
     * Load [PrivateMessageCategory] from the server
     *
     * @param context Context of current activity
     * @param listener Listener for the request
     */
    fun loadCategories(context: Context,
                       listener: DHomeRestClient.LoadListListener<PrivateMessageCategory>) {
        val sRC = DHomeRestClient.shared(context)
        val filters = ArrayList<String>()
        val selectFields = ArrayList<String>()
        val orders = ArrayList<String>()
        sRC.loadResource("data/categories", filters, selectFields, orders, 0, 1000, object: DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                var loadedCategory = arrayListOf<PrivateMessageCategory>()
                // Categories are replaced wholesale, and only when the server returns an array. On
                // error the previous categories stay.
                if (resourceArray != null) {
                    loadedCategory = processCategories(resourceArray)
                    insertCategories(loadedCategory)
                }
                // Missing metadata gives offset 0 and a total equal to the number of categories
                // parsed.
                val nextOffset = metadata?.optInt("next",0) ?: 0
                val totalCategory = metadata?.optInt("count",0) ?: loadedCategory.count()
                listener.onComplete(loadedCategory, nextOffset, totalCategory, error)
            }
        })
    }

    /**
     * Create a [MessageComment] into the server
     *
     * @param context Context of current activity
     * @param messageComment [MessageComment] object
     * @param listener Listener for the request
     */
    @Throws(JSONException::class)
    fun createMessageComment(context: Context,
                             messageComment: MessageComment,
                             listener: DHomeRestClient.SimpleRequestListener) {
        val dHomeRestClient = DHomeRestClient.shared(context)
        dHomeRestClient.saveResource("data/message_comments", messageComment.toJson(), object : DHomeRestClient.SimpleRequestListener{
            override fun onComplete(error: Error?) {
                listener.onComplete(error)
            }
        })
    }

    /**
     * Create a [PrivateMessage] into the server
     *
     * @param context Context of current activity
     * @param privateMessage [PrivateMessage] object
     * @param listener Listener for the request
     */
    @Throws(JSONException::class)
    fun createPrivateMessage(context: Context,
                              privateMessage: PrivateMessage,
                              listener: DHomeRestClient.SimpleRequestListener) {
        val dHomeRestClient = DHomeRestClient.shared(context)
        dHomeRestClient.saveResource("data/messages", privateMessage.toJson(),object : DHomeRestClient.SimpleRequestListener{
            override fun onComplete(error: Error?) {
                if (error == null) {
                    // The local object is cached only after the server accepts it, so a failed
                    // save leaves the cache unchanged.
                    insert(arrayListOf(privateMessage))
                }
                listener.onComplete(error)
            }
        })
    }

    fun getPrivateMessageDetail(
        context: Context,
        privateMessageUUID: String,
        listener: DHomeRestClient.LoadListListener<PrivateMessage>) {
        val selectFields = arrayListOf(
            "files_by_message_files",
            "message_comments_by_message_uuid",
            "files_by_message_comments",
            "user_profiles_by_resolver_uuid")
        // Filtering on a single uuid, so at most one message is expected. The select fields ask
        // for its files, comments, comment files and resolver profile in the same response.
        val filters = arrayListOf("(uuid='$privateMessageUUID')")
        val sRC = DHomeRestClient.shared(context)
        sRC.loadResource("data/messages", filters, selectFields, ArrayList(), 0, 1000, object: DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                Thread {
                    var loadedItems = listOf<PrivateMessage>()
                    if (resourceArray != null) {
                        loadedItems = processPrivateMessages(resourceArray)
                    }
                    val nextOffset = metadata?.optInt("next",0) ?: 0
                    val totalListing = metadata?.optInt("count",0) ?: loadedItems.count()
                    (context as Activity).runOnUiThread {
                        try {
                            // An exception thrown by the listener is printed and swallowed, so it
                            // never crashes the UI thread.
                            listener.onComplete(loadedItems, nextOffset, totalListing, error)
                        } catch (err: Exception) {
                            err.printStackTrace()
                        }
                    }
                }.start()
            }
        })
    }

    /**
     * Load private message in residence
     *
     * @param context Context of current activity
     * @param residenceUUID Current residence UUID
     * @param offset Current loading offset for pagination
     * @param limit Current limiting amount of message to be loaded
     * @param listener Listener for the request
     */
    fun getPrivateMessages(
            context: Context,
            creatorUUID: String,
            residenceUUID: UUID?,
            unitUUID: UUID?,
            state: String? = null,
            offset: Int = 0,
            limit: Int = 1000,
            listener: DHomeRestClient.LoadListListener<PrivateMessage>) {
        val filters = ArrayList<String>()

        filters.add("(creator_uuid='$creatorUUID')")
        if (!state.isNullOrEmpty()) {
            filters.add("(state='$state')")
        }
        if (residenceUUID != null) {
            filters.add("(residence_uuid='$residenceUUID')")
        }
        if (unitUUID != null) {
            filters.add("(unit_uuid='$unitUUID')")
        }

        val orders = ArrayList<String>()
        // Newest messages come first, and offset and limit page through that order.
        orders.add("created_at DESC")
        val sRC = DHomeRestClient.shared(context)

        val selectFields = ArrayList<String>()

        sRC.loadResource("data/messages", filters, selectFields, orders, offset, limit,object: DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                // Parsing runs off the calling thread, and the listener is posted back with
                // runOnUiThread. The context must be an Activity; any other Context throws
                // ClassCastException inside this worker thread.
                Thread {
                    var loadedItems = arrayListOf<PrivateMessage>()
                    if (resourceArray != null) {
                        // processResponse also writes the parsed messages into the local cache.
                        // The detail and unread loads use processPrivateMessages and leave the
                        // cache untouched.
                        loadedItems = processResponse(resourceArray)
                    }
                    // If metadata is null, the total falls back to the number parsed and the next
                    // offset to 0. If metadata is present but has no "count", the total is 0 even
                    // when items were loaded.
                    val nextOffset = metadata?.optInt("next",0) ?: 0
                    val totalListing = metadata?.optInt("count",0) ?: loadedItems.count()
                    (context as Activity).runOnUiThread {
                        try {
                            listener.onComplete(loadedItems, nextOffset, totalListing, error)
                        } catch (err: Exception) {
                            err.printStackTrace()
                        }
                    }
                }.start()
            }
        })
    }

    /**
     * Update resolved private message into the server
     *
     * @param context Context of current activity
     * @param uuid UUID of the message to be resolved
     * @param resolverUUID UUID of the resolving user
     * @param date Date of resolving
     * @param listener Listener for the request
     */
    @Throws(JSONException::class)
    fun resolvePrivateMessage(context: Context,
                              uuid: String,
                              resolverUUID: String,
                              date: Date,
                              listener: DHomeRestClient.SimpleRequestListener) {
        val updateJson = JSONObject().apply {
            put("uuid", uuid)
            put("state", PrivateMessage.StateType.resolved)
            put("resolver_uuid", resolverUUID)
            // The date is formatted with PrivateMessage.DATE_TIME_FORMAT in UTC, independent of
            // the device time zone.
            put("resolved_at", DateUtils.stringFromDate(date, PrivateMessage.DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC")))
        }

        val body = JSONObject()
        // The update is wrapped under "resource" as the request body. The uuid inside identifies
        // which message is changed.
        body.put("resource", updateJson)

        val dHomeRestClient = DHomeRestClient.shared(context)
        dHomeRestClient.updateResource("data/messages", body, object : DHomeRestClient.SimpleRequestListener{
            override fun onComplete(error: Error?) {
                listener.onComplete(error)
            }
        })
    }

    /**
     * Update mark as read private message
     *
     * @param context Context of current activity
     * @param messageUUID Message UUID to be marked as read
     * @param listener Listener of the request
     */
    @Throws(JSONException::class)
    fun markAsReadPrivateMessage(context: Context,
                                 messageUUID: String,
                                 listener: DHomeRestClient.SimpleRequestListener) {
        val updateJson = JSONObject().apply {
            put("uuid", messageUUID)
            // Only is_seen_landlord is sent. Other fields of the message are left as the server
            // has them.
            put("is_seen_landlord", 1)
        }

        val body = JSONObject()
        body.put("resource", updateJson)

        val dHomeRestClient = DHomeRestClient.shared(context)
        dHomeRestClient.updateResource("data/messages", body, object : DHomeRestClient.SimpleRequestListener{
            override fun onComplete(error: Error?) {
                listener.onComplete(error)
            }
        })
    }

    /**
     * Update mark as read private message for admin
     *
     * @param context Context of current activity
     * @param messageUUID Message UUID to be marked as read
     * @param listener Listener of the request
     */
    @Throws(JSONException::class)
    fun markAsReadPrivateMessageAdmin(context: Context,
                                      messageUUID: String,
                                      listener: DHomeRestClient.SimpleRequestListener) {
        val updateJson = JSONObject().apply {
            put("uuid", messageUUID)
            put("is_seen", 1)
        }

        val body = JSONObject()
        body.put("resource", updateJson)

        val dHomeRestClient = DHomeRestClient.shared(context)
        dHomeRestClient.updateResource("data/messages", body, object : DHomeRestClient.SimpleRequestListener{
            override fun onComplete(error: Error?) {
                listener.onComplete(error)
            }
        })
    }

    /**
     * Load unread private message
     *
     * @param context Context of current activity
     * @param residenceUUID Filter by residenceUUID
     * @param creatorUUID Filter by creatorUUID
     * @param unitUUID Filter by unitUUID
     * @param listener Listener of the request
     */
    fun getUnreadPrivateMessage(context: Context,
                                residenceUUID: UUID?,
                                creatorUUID: UUID?,
                                unitUUID: UUID?,
                                listener: DHomeRestClient.LoadListListener<PrivateMessage>) {
        // Every filter is added to the same request. Each non-null UUID narrows the unread set
        // further.
        val filters = arrayListOf("(is_seen_landlord='false')")
        if (creatorUUID != null) {
            filters.add("(creator_uuid='$creatorUUID')")
        }
        if (residenceUUID != null) {
            filters.add("(residence_uuid='$residenceUUID')")
        }
        if (unitUUID != null) {
            filters.add("(unit_uuid='$unitUUID')")
        }
        val sRC = DHomeRestClient.shared(context)
        val selectFields = ArrayList<String>()
        val orders = ArrayList<String>()
        // A limit of 1 returns at most one message. The unread total reaches the listener as
        // totalListing, taken from the metadata "count" when metadata is present.
        sRC.loadResource("data/messages", filters, selectFields, orders, 0, 1, object: DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                Thread {
                    var loadedItems = listOf<PrivateMessage>()
                    if (resourceArray != null) {
                        loadedItems = processPrivateMessages(resourceArray)
                    }
                    val nextOffset = metadata?.optInt("next",0) ?: 0
                    val totalListing = metadata?.optInt("count",0) ?: loadedItems.count()
                    (context as Activity).runOnUiThread {
                        try {
                            listener.onComplete(loadedItems, nextOffset, totalListing, error)
                        } catch (err: Exception) {
                            err.printStackTrace()
                        }
                    }
                }.start()
            }
        })
    }

    /**
     * Loading comment by a private message UUID from the server
     *
     * @param context Context of current activity
     * @param privateMessageUUID PrivateMessage UUID
     * @param offset Current loading offset for pagination
     * @param limit Current limiting amount of message to be loaded
     * @param listener Listener for the request
     */
    fun getCommentByPrivateMessage(context: Context,
                                    privateMessageUUID: String,
                                    offset: Int = 0,
                                    limit: Int = 1000,
                                    listener: DHomeRestClient.LoadListListener<MessageComment>) {
        val selectFields = arrayListOf("files_by_file_uuid", "user_profiles_by_creator_uuid")
        val filters = ArrayList<String>()
        filters.add("(message_uuid='$privateMessageUUID')")

        val orders = ArrayList<String>()
        // No direction is given, so comments come back in the server's default order for
        // created_at.
        orders.add("created_at")

        val dHomeRestClient = DHomeRestClient.shared(context)
        dHomeRestClient.loadResource("data/message_comments", filters, selectFields, orders, offset, limit,object: DHomeRestClient.LoadResourceArrayListener{
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                Thread {
                    var loadedItems = arrayListOf<MessageComment>()
                    if (resourceArray != null) {
                        // Each array entry is turned into a MessageComment in array order.
                        for(resource in (0 until resourceArray.length()).map{resourceArray.optJSONObject(it)}) {
                            loadedItems.add(MessageComment(resource))
                        }
                    }
                    val nextOffset = metadata?.optInt("next",0) ?: 0
                    val totalListing = metadata?.optInt("count",0) ?: loadedItems.count()
                    (context as Activity).runOnUiThread {
                        try {
                            listener.onComplete(loadedItems, nextOffset, totalListing, error)
                        } catch (err: Exception) {
                            err.printStackTrace()
                        }
                    }
                }.start()
            }
        })
    }

    /**
     * Process loaded [PrivateMessage] JSON
     *
     * @param jsonArray JSONArray of [PrivateMessage]
     * @return Array of loaded [PrivateMessage], also inserted into the controller
     */
    internal fun processResponse(jsonArray: JSONArray): ArrayList<PrivateMessage> {
        // Parses and then caches, so every message returned here is also in the cache.
        val loadedItems = processPrivateMessages(jsonArray)
        insert(loadedItems)
        return loadedItems
    }

    /**
     * Processing [PrivateMessage] on the background
     *
     * @param jsonArray JSONArray of [PrivateMessage]
     * @return Array of loaded [PrivateMessage]
     */
    internal fun processPrivateMessages(jsonArray: JSONArray): ArrayList<PrivateMessage> {
        val loadedItems = ArrayList<PrivateMessage>()
        // Entries keep their array order in the returned list.
        for(resource in (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }) {
            loadedItems.add(PrivateMessage(resource))
        }
        return loadedItems
    }

    /**
     * Insert loaded [PrivateMessage] into the controller
     *
     * @param incomingItems Loaded [PrivateMessage]
     */
    @Synchronized
    internal fun insert(incomingItems: List<PrivateMessage>) {
        val incomingItemIds = HashSet<UUID>()
        for (entry in incomingItems) {
            incomingItemIds.add(entry.uuid)
        }
        // Existing entries whose uuid appears in the incoming batch are dropped, so an incoming
        // item replaces its cached copy rather than sitting beside it.
        val replaceableItems = this.privateMessages.filter { !incomingItemIds.contains(it.uuid) }
        // Duplicate uuids within the batch keep only their first occurrence. New items come in
        // HashSet order, not batch order: cached [A, B] plus incoming [B2, C, C3] gives [A]
        // followed by B2 and C in hash order.
        val insertableItems = incomingItemIds.mapNotNull {x -> incomingItems.firstOrNull {y -> y.uuid == x}}
        // The cache is replaced with a new list, so a list built earlier from the old one is not
        // changed by this insert.
        this.privateMessages = ArrayList(replaceableItems + insertableItems)
    }

    /**
     * Processing [PrivateMessageCategory] on the background
     *
     * @param jsonArray JSONArray of [PrivateMessageCategory]
     * @return Array of loaded [PrivateMessageCategory]
     */
    internal fun processCategories(jsonArray: JSONArray): ArrayList<PrivateMessageCategory> {
        val loadedItems = ArrayList<PrivateMessageCategory>()
        for(resource in (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }) {
            loadedItems.add(PrivateMessageCategory(resource))
        }
        return loadedItems
    }

    /**
     * Insert loaded [PrivateMessageCategory] into the controller
     *
     * @param incomingItems Loaded [PrivateMessageCategory]
     */
    internal fun insertCategories(incomingItems: List<PrivateMessageCategory>) {
        // Holds the given list itself rather than a copy.
        categories = incomingItems
    }

    /**
     * Reset all data in this controller.
     */
    @Synchronized
    fun resetController() {
        // Only messages are cleared. Categories survive a reset until the next loadCategories.
        this.privateMessages.clear()
    }
}
