/*
 * Loads the list of countries from the country resource and keeps the last successful result for
 * lookup by code. processResponse only parses and leaves the cache alone. loadCountriesData
 * replaces the cache only when an array arrives, then reports the cache to the listener with
 * Int.MAX_VALUE as next and the error passed through.
 */
package com.melvonix.android.dhome.data.controller

import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Country

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

object CountryController: DHomeController {

    private var countries = arrayListOf<Country>()

    // Getters
    fun getCountryByCode(code: String): Country? =
        countries.find { it.code.equals(code) }

    // Reset
    override fun resetController() {
        countries.clear()
    }

    // Process Response
    internal fun processResponse(jsonArray: JSONArray): ArrayList<Country> {
        val countries = arrayListOf<Country>()
        (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }.mapTo(countries) {
            Country(it)
        }
        return countries
    }

    // Data Calls
    fun loadCountriesData(context: Context,
                          listener: DHomeRestClient.LoadListListener<Country>) {
        // Call
        DHomeRestClient.shared(context).loadResource(
            "country",
            listener = object : DHomeRestClient.LoadResourceArrayListener{
                override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                    if(resourceArray != null) {
                        // On a null array the earlier list stays and is reported again with the
                        // error.
                        countries = processResponse(resourceArray)
                    }
                    listener.onComplete(countries, Int.MAX_VALUE, countries.size, error)
                }
            })
    }

}
