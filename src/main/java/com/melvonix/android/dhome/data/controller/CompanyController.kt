/*
 * Holds the most recently loaded company and fetches it by uuid from the residences resource;
 * resetController clears it.
 */
package com.melvonix.android.dhome.data.controller

import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.api.DHomeRestClient.LoadResourceArrayListener
import com.melvonix.android.dhome.data.model.Company

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object CompanyController : DHomeController {
    var company: Company? = null

    override fun resetController() {
        company = null
    }
    fun processResponse(jsonObject: JSONObject): Company {
        return Company(jsonObject)
    }
    /**
     * Filters residences by the given uuid and parses only the first row into company.
     */
    fun loadCompanyInfo(context: Context, officeUUID: UUID, listener: DHomeRestClient.LoadResponseObjectListener<Company>) {
        val filters = arrayListOf("uuid=${officeUUID.toString()}")

        DHomeRestClient.shared(context).loadResource("data/residences", filters, listener = object : LoadResourceArrayListener {
            override fun onComplete(
                resourceArray: JSONArray?,
                metadata: JSONObject?,
                error: Error?
            ) {
                if (resourceArray != null && resourceArray.length() > 0) {
                    val jObject = resourceArray.getJSONObject(0)
                    if (jObject != null) {
                        company = processResponse(jObject)
                    }
                }
                // The listener gets the stored field, so an empty or failed response passes on
                // whatever an earlier load left there, or null after resetController.
                listener.onComplete(company, error)
            }

        })
    }

}
