/*
 * Keeps one process-wide list of Setting objects. The list is filled first from a JSON array
 * cached in SharedPreferences, then replaced by a list fetched through OrchestraRestClient.
 * refreshSettings is the entry point: it loads the cache synchronously, then requests fresh
 * settings for the app's package name. On success it swaps the list and rewrites the cache. The
 * getters return the first setting whose name matches exactly, case-sensitively, and fall back to
 * the caller's default. Before any refresh has run they see an empty list.
 */
package com.melvonix.android.framework.orchestra.settings

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.melvonix.android.framework.orchestra.OrchestraRestClient
import com.melvonix.android.framework.volley.JsonRequestError
import org.json.JSONArray

object SettingsController {
    /**
     * This one shared list backs every getter and the cache, so a refresh changes what all callers
     * read.
     */
    private var settings: ArrayList<Setting> = arrayListOf()

    internal fun cacheSettings(context: Context) {
        val array = JSONArray()
        for(setting in settings) {
            array.put(setting.toJson())
        }

        // The whole list is stored as one JSON array string under the key "settings"; apply()
        // writes it asynchronously.
        context.getSharedPreferences("Orchestra.Settings", Context.MODE_PRIVATE)
                .edit()
                .putString("settings", array.toString())
                .apply()
    }

    /**
     * The list is replaced only when a cache entry exists; otherwise the current in-memory list is
     * kept. A cached entry without latest_build gets an empty string.
     */
    private fun loadCachedSettings(context: Context) {
        val sharedPrefs = context.getSharedPreferences("Orchestra.Settings", Context.MODE_PRIVATE)

        //Load cached settings
        if(sharedPrefs.contains("settings")) {
            // Clear currrent settings and update
            settings.clear()

            val settingArrayAsString = sharedPrefs.getString("settings", "[]")
            val settingsArray = JSONArray(settingArrayAsString)

            for(i in 0 until settingsArray.length()) {
                val settingObject = settingsArray.optJSONObject(i)
                val name = settingObject.optString("name")
                val value = settingObject.optString("value")
                val latestBuild = if(settingObject.has("latest_build")) settingObject.optString("latest_build") else ""
                if(name != null && value != null) {
                    val setting = Setting(name, value, latestBuild)
                    settings.add(setting)
                }
            }
        }
    }

    fun refreshSettings(context: Context, listener: OnRefreshSettingsListener?) {
        loadCachedSettings(context)
        var packageName: String? = null
        try {
            // If the lookup fails, packageName stays null and the request below is still sent with
            // null.
            packageName = context.packageManager.getPackageInfo(context.packageName, 0).packageName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("orchestra.Installation",
                    "NameNotFoundException while attempting to get PackageInfo for " + context.packageName)
        }
        OrchestraRestClient.shared(context).refreshSettings(packageName, object : OrchestraRestClient.ListRequestListener<Setting> {
            override fun onComplete(list: ArrayList<Setting>, error: JsonRequestError?) {
                // When no error is set, the received list replaces both the in-memory settings and
                // the cache.
                if(error == null) {
                    // Clearing before addAll makes the server list a full replacement, so a
                    // setting dropped on the server is dropped here and from the cache too.
                    settings.clear()

                    settings.addAll(list)

                    // Persist the settings
                    cacheSettings(context)
                }

                // The caller hears back on success and on error alike; after an error the cached
                // or earlier list stays in use.
                listener?.onComplete(list, error)
            }
        })
    }

    fun getStringValueOrDefault(name: String, defaultValue: String?) : String? {
        return settings.firstOrNull {it.name.equals(name, ignoreCase = false)}?.value ?: defaultValue
    }

    fun getIntValueOrDefault(name: String, defaultValue: Int?) : Int? {
        // A value that is not a valid Int, for example "12a", gives the default, just as a missing
        // name does.
        return settings.firstOrNull {it.name.equals(name, ignoreCase = false)}?.value?.toIntOrNull() ?: defaultValue
    }

    fun getIntValueOrDefault2(name: String, defaultValue: Int?) : Int? {
        // Same lookup, but this parses latest_build instead of value: "42" gives 42, while an
        // empty string gives the default.
        return settings.firstOrNull {it.name.equals(name, ignoreCase = false)}?.latest_build?.toIntOrNull() ?: defaultValue
    }

    interface OnRefreshSettingsListener {
        fun onComplete(settings: ArrayList<Setting>, exception: Exception?)
    }
}
