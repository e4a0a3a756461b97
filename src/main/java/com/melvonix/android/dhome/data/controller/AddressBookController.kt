/*
 * Uploads a profile's phone contacts and turns the server's reply into one list, with the in-app
 * contacts first and flagged. loadContactData wraps the contacts under a "contact" key and posts
 * them to a path built from the profile UUID. It then hands the parsed list to the caller's
 * listener. The latest successful list is kept in shared state, which resetController empties and
 * which a failed call passes on unchanged.
 */
package com.melvonix.android.dhome.data.controller

import android.content.Context
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.PhoneContact
import com.melvonix.android.dhome.data.model.UserProfile
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject

object AddressBookController : DHomeController {

    /**
     * Holds the last parsed list, replaced rather than merged on each successful response.
     */
    private var contactData = ArrayList<PhoneContact>()

    override fun resetController() {
        contactData.clear()
    }

    internal fun processResponse(jsonObject: JSONObject): ArrayList<PhoneContact> {

        val phoneContacts = ArrayList<PhoneContact>()
        val gson = Gson()

        // app contacts
        var resourceObj: JSONObject? = jsonObject.optJSONObject("resource")
        // A missing "resource" object or a missing array adds nothing, so an empty reply yields an
        // empty list.
        if (resourceObj != null) {
            val jsonArray = resourceObj.optJSONArray("inApp")
            if (jsonArray != null) {
                val contacts = gson.fromJson<ArrayList<PhoneContact>>(jsonArray.toString(), object : TypeToken<ArrayList<PhoneContact>>() {}.type)
                for (i in contacts.indices) {
                    // Only "inApp" entries get this flag, and "outApp" entries keep it as Gson
                    // parsed it.
                    contacts[i].isInApp = true
                }
                phoneContacts.addAll(contacts)
            }
        }

        // non-app contacts
        resourceObj = jsonObject.optJSONObject("resource")
        if (resourceObj != null) {
            val jsonArray = resourceObj.optJSONArray("outApp")
            if (jsonArray != null) {
                phoneContacts.addAll(gson.fromJson<ArrayList<PhoneContact>>(jsonArray.toString(), object : TypeToken<ArrayList<PhoneContact>>() {}.type))
            }
        }

        return phoneContacts
    }

    @Throws(JSONException::class)
    fun loadContactData(context: Context, contacts: ArrayList<PhoneContact>, userProfile: UserProfile, listener: DHomeRestClient.LoadListListener<PhoneContact>) {

        val gson = Gson()
        val parser = JsonParser()
        val mJsonObject = JsonObject()

        // The Gson tree is converted to an org.json object because the REST client takes a
        // JSONObject.
        mJsonObject.add("contact", parser.parse(gson.toJson(contacts)))
        val requestObject = JSONObject(mJsonObject.toString())

        val path = "contact/" + userProfile.profileUuid.toString()

        DHomeRestClient.shared(context).getResourceByPost(path, requestObject, object : DHomeRestClient.LoadResponseObjectListener<JSONObject> {
            override fun onComplete(responseModel: JSONObject?, error: Error?) {
                if (responseModel != null) {
                    contactData = processResponse(responseModel)
                }
                // With a null body the previously stored list is reported, and the total count is
                // always Integer.MAX_VALUE.
                listener.onComplete(contactData, Integer.MAX_VALUE, contactData.size, error)
            }
        })
    }
}
