/*
 * Keeps an in-memory cache of visitor passes that are read from and written to a REST API, and a
 * separate list of recent visitors saved as JSON in a private app file. Loading builds filter
 * strings and calls the REST client. The JSON reply is parsed on a background thread and merged
 * into the cache by insert. Nested user profile, residence and unit objects go to their own
 * controllers, and the listener is then called on the UI thread. Create, update and revoke change
 * the cache only after the server reports no error. Recent visitors are deduplicated by phone
 * number, saved twenty at most, and reloaded sorted by start time.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.revoke
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.api.DHomeRestClient.LoadListListener
import com.melvonix.android.dhome.data.api.DHomeRestClient.LoadResourceArrayListener
import com.melvonix.android.dhome.data.api.DHomeRestClient.LoadResponseObjectListener
import com.melvonix.android.dhome.data.api.DHomeRestClient.SimpleRequestListener
import com.melvonix.android.dhome.data.model.Residence
import com.melvonix.android.dhome.data.model.ResidenceUnit
import com.melvonix.android.dhome.data.model.UploadFile
import com.melvonix.android.dhome.data.model.UserProfile
import com.melvonix.android.dhome.data.model.VisitorPass
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.util.DateUtils
import com.melvonix.dhome.data.R

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * As a singleton, both lists are shared by every caller of this controller.
 */
object VisitorPassDataController: DHomeController {

    /**
     * Name of the file in app-private storage that saveRecentVisitorsToFile writes and
     * loadRecentVisitorFromFile reads.
     */
    private var FILE_RECENT_VISITORS = "recentVisitorsFile"
    /**
     * Format used for the visit start and end times sent in the QR code request.
     */
    private var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    /**
     * Clears only the in-memory lists; the recent-visitors file on disk is left as it is.
     */
    override fun resetController() {
        visitorPasses.clear()
        recentVisitors.clear()
    }

    /**
     * insert replaces this list as a whole, but revokeVisitorPass removes from it in place.
     */
    private var visitorPasses: ArrayList<VisitorPass> = arrayListOf()
    /**
     * Filters combine as AND, and a null argument skips that filter. With no arguments the live
     * cache list itself is returned, not a copy. The search is a case-insensitive substring match
     * on the name.
     */
    fun getVisitorPasses(userProfile: UserProfile? = null, residence: Residence? = null, unit: ResidenceUnit? = null, searchText: String? = null): List<VisitorPass> {
        var visitorPasses: List<VisitorPass> = this.visitorPasses
        if (userProfile != null)
            visitorPasses = visitorPasses.filter { it.userProfileUuid == userProfile.uuid }
        if (residence != null)
            visitorPasses = visitorPasses.filter { it.residenceUuid == residence.uuid }
        if (unit != null)
            visitorPasses = visitorPasses.filter { it.unitUuid == unit.uuid }
        if (searchText != null)
            visitorPasses = visitorPasses.filter { it.name.toString().contains(searchText, true) }
        return visitorPasses
    }

    /**
     * Ordered newest start time first after a load from file; addRecentVisitors appends at the
     * end.
     */
    var recentVisitors: ArrayList<VisitorPass> = arrayListOf()

    /**
     * Linear scan of the cache only; returns null if the pass was never loaded or saved here.
     */
    fun getVisitorPassByUuid(uuid: UUID): VisitorPass? = this.visitorPasses.firstOrNull { it.uuid == uuid }

    /**
     * Merge by uuid: with cache [A,B,C] and incoming [C',D], the result is [A,B] followed by C'
     * and D. Incoming items are appended in HashSet iteration order, which need not match their
     * order in the list. For duplicate uuids within the incoming list, the first one wins.
     */
    @Synchronized
    internal fun insert(incomingItems: List<VisitorPass>) {
        val incomingItemsUuids = incomingItems.mapTo(HashSet()) { it.uuid }
        val existingItemsNotInIncomingItems = this.visitorPasses.asSequence().filter { !incomingItemsUuids.contains(it.uuid) }.toList()
        val incomingItemsInSequenceOfIncomingItemsUuids = incomingItemsUuids.mapNotNull { uuid -> incomingItems.firstOrNull { it.uuid == uuid } }.toList()
        this.visitorPasses = ArrayList(existingItemsNotInIncomingItems + incomingItemsInSequenceOfIncomingItemsUuids)
    }

    /**
     * Entries without a residence_uuid are dropped and are never cached or returned.
     */
    private fun process(jsonArray: JSONArray): List<VisitorPass> =
            (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }.filter { it.optNullableString("residence_uuid") != null }.mapTo(ArrayList()) { VisitorPass(it) }

    /**
     * After caching, embedded related objects are collected from every entry, including ones that
     * process dropped. Each of the three groups is forwarded to its controller only if it is
     * non-empty.
     */
    fun processResponse(responseObject: JSONArray): List<VisitorPass> = process(responseObject).also { insert(it) }.also {
        val jsonObjects = JSONArray()
        (0 until responseObject.length()).forEach { index ->
            responseObject.optJSONObject(index).optJSONObject("user_profiles_by_user_profile_uuid")?.let { jsonObjects.put(it) }
        }
        if (jsonObjects.length() > 0)
            UserProfileDataController.processResponse(jsonObjects)
        val jsonObjects2 = JSONArray()
        (0 until responseObject.length()).forEach { index ->
            responseObject.optJSONObject(index).optJSONObject("residences_by_residence_uuid")?.let { jsonObjects2.put(it) }
        }
        if (jsonObjects2.length() > 0)
            ResidenceDataController.processResponse(jsonObjects2)
        val jsonObjects3 = JSONArray()
        (0 until responseObject.length()).forEach { index ->
            responseObject.optJSONObject(index).optJSONObject("residence_units_by_unit_uuid")?.let { jsonObjects3.put(it) }
        }
        if (jsonObjects3.length() > 0)
            ResidenceUnitDataController.processResponse(jsonObjects3)
    }

    private fun loadVisitorPassData(context: Context, related: List<String> = arrayListOf(), filters: List<String> = arrayListOf(), order: List<String> = arrayListOf(), offset: Int = 0, limit: Int = 1000, listener: LoadListListener<VisitorPass>) {
        // These five related resources are always requested on top of the caller's, so the nested
        // objects that processResponse reads are present.
        val relatedResources: List<String> = related + listOf("files_by_photo", "user_profiles_by_user_profile_uuid", "residences_by_residence_uuid", "residence_units_by_unit_uuid", "rooms_by_room_uuid")
        val filters = ArrayList(filters)
        val order = ArrayList(order)

        DHomeRestClient.shared(context).loadResource("data/visitors", filters, relatedResources, order, offset, limit, object: LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                // Parsing and the cache merge run off the main thread; only the listener call is
                // posted back to the UI thread.
                Thread {
                    // A null array, for example on a request error, yields an empty list, and the
                    // error still reaches the listener.
                    val visitorPasses = if (resourceArray != null) processResponse(resourceArray) else arrayListOf()
                    // next is 0 when metadata is absent. count falls back to the list size only
                    // when metadata is null; metadata without a count gives 0.
                    val nextValue = metadata?.optInt("next", 0) ?: 0
                    val countValue = metadata?.optInt("count", 0) ?: visitorPasses.size
                    (context as Activity).runOnUiThread {
                        // An exception thrown by the listener is printed rather than propagated to
                        // the UI thread.
                        try {
                            listener.onComplete(visitorPasses, nextValue, countValue, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }.start()
            }
        })
    }

    /**
     * Each non-null argument adds one parenthesised clause to the server filter.
     */
    fun loadVisitorPasses(context: Context, uuid: UUID? = null, userProfile: UserProfile? = null, residence: Residence? = null,
                          unit: ResidenceUnit? = null, searchText: String? = null, order: List<String> = arrayListOf(), offset: Int = 0, limit: Int = 1000, listener: LoadListListener<VisitorPass>) {
        val filters = arrayListOf<String>()
        if (uuid != null)
            filters.add("(uuid='$uuid')")
        if (userProfile != null)
            filters.add("(user_profile_uuid='${userProfile.uuid}')")
        if (residence != null)
            filters.add("(residence_uuid='${residence.uuid}')")
        if (unit != null)
            filters.add("(unit_uuid='${unit.uuid}')")
        if (searchText != null)
            // Unlike getVisitorPasses, this searches the code column, not the name. Single quotes
            // are doubled, so a search for O'Neil is sent as '%O''Neil%'.
            filters.add("(code like '%${searchText.replace("'", "''")}%')")

        loadVisitorPassData(context = context, filters = filters, order = order, offset = offset, limit = limit, listener = listener)
    }

    /**
     * On success the local object is cached as it is; nothing from the server response is merged
     * back.
     */
    fun createVisitorPass(context: Context, visitorPass: VisitorPass, listener: SimpleRequestListener) {
        DHomeRestClient.shared(context).saveResource("data/visitors", visitorPass.toJson(), object: SimpleRequestListener {
            override fun onComplete(error: Error?) {
                if (error == null)
                    VisitorPassDataController.insert(listOf(visitorPass))

                listener.onComplete(error)
            }
        })
    }

    /**
     * The resource path includes the pass uuid; on success the local object replaces the cached
     * entry with that uuid.
     */
    fun updateVisitorPass(context: Context, visitorPass: VisitorPass, listener: SimpleRequestListener) {
        DHomeRestClient.shared(context).updateResource("data/visitors/${visitorPass.uuid}", visitorPass.toJson(), object: SimpleRequestListener {
            override fun onComplete(error: Error?) {
                if (error == null)
                    VisitorPassDataController.insert(listOf(visitorPass))

                listener.onComplete(error)
            }
        })
    }


    /**
     * When a photo is present it is uploaded first; if that upload fails, the pass itself is not
     * saved.
     */
    fun uploadVisitorPassWithPhoto(context: Context, visitorPass: VisitorPass, listener: SimpleRequestListener) {
        // When photo is null only the pass is uploaded.
        visitorPass.photo?.let { DHomeRestClient.shared(context).saveRemoteFile("Visitor", it, object : DHomeRestClient.UploadFileListener{
            override fun onComplete(uploadFile: UploadFile, error: Error?) {
                if (error != null)
                    listener.onComplete(error)
                else
                    uploadVisitorPass(context, visitorPass, listener)
            }
        })} ?: uploadVisitorPass(context, visitorPass, listener)
    }

    /**
     * The request carries the residence, the visitor name and, when set, the start and end times.
     */
    fun createQRCode(context: Context, visitorPass: VisitorPass, listener: LoadResponseObjectListener<String>) {
        val jsonObject = JSONObject()
        jsonObject.put("residence_uuid", visitorPass.residenceUuid)
        jsonObject.put("visitor_name", visitorPass.name)
        visitorPass.startTime?.let { jsonObject.put("visit_starts", DateUtils.stringFromDate(it,DATE_TIME_FORMAT)) }
        visitorPass.endTime?.let { jsonObject.put("visit_ends", DateUtils.stringFromDate(it, DATE_TIME_FORMAT)) }
        DHomeRestClient.shared(context).getResourceByPost("external/qr/register-qr-code", jsonObject, object : LoadResponseObjectListener<JSONObject> {
            override fun onComplete(responseObject: JSONObject?, error: Error?) {
                // A QRCodeValue takes precedence, then a StatusMessage turned into an Error.
                // Otherwise the transport error is passed through, which can be null along with a
                // null value.
                if (responseObject?.optNullableString("QRCodeValue") != null) {
                    listener.onComplete(responseObject.optNullableString("QRCodeValue"), null)
                } else if (responseObject?.optNullableString("StatusMessage") != null) {
                    listener.onComplete(null, Error(responseObject.optNullableString("StatusMessage")))
                } else
                    listener.onComplete(null, error)
            }
        })
    }

    /**
     * The caller is notified first. The visitor is then added to the recent list and the list is
     * saved even when creation failed. The save result is ignored.
     */
    fun uploadVisitorPass(context: Context, visitorPass: VisitorPass, listener: SimpleRequestListener) {
        VisitorPassDataController.createVisitorPass(context, visitorPass, object : SimpleRequestListener{
            override fun onComplete(error: Error?) {
                listener.onComplete(error)
                VisitorPassDataController.addRecentVisitor(visitorPass)
                VisitorPassDataController.saveRecentVisitorsToFile(context, object : SimpleRequestListener {
                    override fun onComplete(error: Error?) {
                    }
                })
            }
        })
    }

    fun addRecentVisitor(visitorPass: VisitorPass) {
        this.addRecentVisitors(arrayListOf(visitorPass))
    }

    /**
     * Any existing entry sharing a phone number with an incoming one is removed, and the incoming
     * entries are appended. With recent [A(111), B(222)] and incoming [C(111)], the result is [B,
     * C]. Two incoming entries with the same number are both kept.
     */
    fun addRecentVisitors(list: ArrayList<VisitorPass>) {
        val oldVisitorPassList: ArrayList<VisitorPass> = ArrayList()
        for (recentVisitor in recentVisitors) {
            for (visitor in list)
                if (recentVisitor.phoneNumber == visitor.phoneNumber)
                    oldVisitorPassList.add(recentVisitor)
        }
        recentVisitors.removeAll(oldVisitorPassList)
        recentVisitors.addAll(list)
    }

    fun revokeVisitorPass(context: Context, visitorPass: VisitorPass, listener: SimpleRequestListener) {
        // The passed object is marked revoked before the request, so it stays revoked locally even
        // if the update fails.
        visitorPass.revoke()
        updateVisitorPass(context, visitorPass, object : SimpleRequestListener{
            override fun onComplete(error: Error?) {
                if (error == null)
                    // updateVisitorPass has just put this pass into the cache, so on success it is
                    // taken back out. Removal matches by equals.
                    synchronized(VisitorPassDataController) { visitorPasses.remove(visitorPass) }
                listener.onComplete(error)
            }
        })
    }

    fun saveRecentVisitorsToFile(context: Context, listener: SimpleRequestListener) {
        // Only the 20 latest visitors (by start time) are stored
        val jsonArray = JSONArray()
        // With descending order, passes whose start time is null sort last and are the first to be
        // cut off by the limit of 20.
        recentVisitors.sortedByDescending { it.startTime }.forEachIndexed { index, visitorPass ->
            if (index < 20)
                jsonArray.put(visitorPass.toJsonForFile())
        }

        try {
            // MODE_PRIVATE overwrites any previous contents of the file.
            val fileOutputStream: FileOutputStream = context.openFileOutput(FILE_RECENT_VISITORS, Context.MODE_PRIVATE)
            fileOutputStream.use {
                it.flush()
                it.write(jsonArray.toString().toByteArray())
            }
            // Success is reported only after the stream has been closed by use.
            listener.onComplete(null)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            listener.onComplete(Error(context.getString(R.string.error_file_not_found)))
            return
        } catch (e: IOException) {
            e.printStackTrace()
            listener.onComplete(Error(context.getString(R.string.error_reading_file)))
            return
        }
    }

    fun loadRecentVisitorFromFile(context: Context, listener: SimpleRequestListener) {
        val visitorPassFileContent: String?
        recentVisitors.clear()
        try {
            val fileInputStream: FileInputStream = context.openFileInput(FILE_RECENT_VISITORS)
            val bufferedInputStream = BufferedInputStream(fileInputStream)
            visitorPassFileContent = bufferedInputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val jsonArray = JSONArray(visitorPassFileContent)
            (0..jsonArray.length() - 1).map { VisitorPass(jsonArray.getJSONObject(it)) }.forEach { recentVisitors.add(it) }
            if (recentVisitors.size > 1)
                recentVisitors.sortByDescending { it.startTime }
            listener.onComplete(null)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            listener.onComplete(Error(context.getString(R.string.error_reading_file)))
            return
        } catch (e: IOException) {
            e.printStackTrace()
            listener.onComplete(Error(context.getString(R.string.error_reading_file)))
            return
        } catch (e: JSONException) {
            e.printStackTrace()
            listener.onComplete(Error(context.getString(R.string.error_jsonexception)))
            return
        } catch (e: Exception) {
            e.printStackTrace()
            listener.onComplete(Error(context.getString(R.string.error_unknown)))
            return
        }
    }

    fun removeRecentVisitor(context: Context, visitorPass: VisitorPass, listener: SimpleRequestListener) {
        // Removal matches by equals, and the remaining list is rewritten to the file.
        recentVisitors.remove(visitorPass)

        saveRecentVisitorsToFile(context, object : SimpleRequestListener {
            override fun onComplete(error: Error?) {
                if (error != null)
                    // Any save error is replaced by a generic error message for the caller.
                    listener.onComplete(Error(context.getString(R.string.error_removing_visitor_from_list)))
                else
                    listener.onComplete(null)
            }
        })
    }
}
