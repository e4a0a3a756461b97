/*
 * Caches phone contacts loaded from the "data/contacts" resource and sends new or changed contacts
 * to "data/visitors". Loading can filter by residence and parses the returned array on a separate
 * thread. It replaces the cache only when an array arrives, then hands the cached list to the
 * listener on the UI thread. That step requires the given context to be an Activity. Create and
 * update add the user's profile UUID to the contact JSON and only pass the request's error on,
 * without touching the cache.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.PhoneContact
import com.melvonix.android.dhome.data.model.UserProfile

import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PhoneDirectoryController : DHomeController {

    private var contactData: ArrayList<PhoneContact> = ArrayList()

    private fun processResponse(jsonArr: JSONArray): ArrayList<PhoneContact> {
        val phoneList: ArrayList<PhoneContact> = ArrayList()

        for (i in 0 until jsonArr.length()) {
            // optJSONObject gives null for entries that are not objects, so those are skipped
            // instead of failing the parse.
            val current = jsonArr.optJSONObject(i)
            if (current != null) {
                phoneList.add(PhoneContact(current))
            }
        }

        return phoneList
    }

    fun loadContactData(context: Context, residenceUuid: UUID? = null, listener: DHomeRestClient.LoadListListener<PhoneContact>) {
        val queryList = ArrayList<String>()

        if (residenceUuid != null) {
            // Adds a filter such as (residence_uuid='<uuid>'); with no residence the query list
            // stays empty.
            queryList.add("(residence_uuid='${residenceUuid}')")
        }

        DHomeRestClient.shared(context).loadResource("data/contacts", queryList, listener = object : DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                // Parsing runs on a new thread, and the listener is called only after it finishes,
                // through runOnUiThread.
                Thread(Runnable {
                    if (resourceArray != null) {
                        contactData = processResponse(resourceArray)
                    }

                    (context as Activity).runOnUiThread {
                        try {
                            // Exceptions thrown by the listener are caught and printed rather than
                            // escaping the UI-thread runnable.
                            listener.onComplete(contactData, Int.MAX_VALUE, contactData.size, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }).start()
            }
        })
    }

    @Throws(JSONException::class)
    fun createPhoneContact(context: Context, phoneContact: PhoneContact, userProfile: UserProfile, listener: DHomeRestClient.SimpleRequestListener) {
        val postBody = phoneContact.toJson()
        // put replaces any "user_profile_uuid" key that toJson may already have written.
        postBody.put("user_profile_uuid", "${userProfile.profileUuid}")

        DHomeRestClient.shared(context).saveResource("data/visitors", postBody, object: DHomeRestClient.SimpleRequestListener {
            override fun onComplete(error: Error?) {
                listener.onComplete(error)
            }
        })
    }

    @Throws(JSONException::class)
    fun updatePhoneContact(context: Context, phoneContact: PhoneContact, userProfile: UserProfile, listener: DHomeRestClient.SimpleRequestListener) {
        // The contact's uuid is appended to the path, giving data/visitors/<uuid> for the update
        // target.
        val url = "data/visitors/" + "${phoneContact.uuid}"

        val postBody = phoneContact.toJson()
        postBody.put("user_profile_uuid", "${userProfile.profileUuid}")

        DHomeRestClient.shared(context).updateResource(url, postBody, object: DHomeRestClient.SimpleRequestListener {
            override fun onComplete(error: Error?) {
                listener.onComplete(error)
            }
        })
    }

    override fun resetController() {
        contactData.clear()
    }

}
