/*
 * Describes an assistance app offered to residences: an icon file, display texts, launch URL or
 * intent, store links and a Type. It is built from a JSON object by updateWithJson and can be
 * written back with toJson, which uses the same keys. The residences list is not stored; it is
 * fetched from ResidenceAssistanceAppsDataController on each read.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.ResidenceAssistanceAppsDataController
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Only uuid is a primary constructor property, so equality and hashCode depend on the uuid alone.
 */
data class AssistanceApp(var uuid: UUID = UUID.randomUUID())
{
    /**
     * JSON type values must equal these names exactly, including case; toJson writes the same
     * names back.
     */
    enum class Type
    {
        Assistance,
        AllianzATC,
        AllianzSHC
    }

    var icon: RemoteFile? = null
    var title: String? = null
    var subtitle: String? = null

    var launchUrl: String? = null
    var launchIntent: String? = null
    var itunesUrl: String? = null
    var playStoreUrl: String? = null

    var type: AssistanceApp.Type? = null

    // Relationships
    var residences: List<Residence> = ArrayList()
        get() = ResidenceAssistanceAppsDataController.getResidenceAssistanceApps(assistanceApp = this).map { it.residence }
        set(value) { field = value }

    //region Json serialization
    constructor(jsonObject: JSONObject) : this(jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID())
    {
        updateWithJson(jsonObject)
    }

    private fun updateWithJson(jsonObject: JSONObject)
    {
        // The embedded files_by_icon object is preferred over the icon UUID string; with neither
        // present the icon is cleared.
        if (jsonObject.optJSONObject("files_by_icon") != null) {
            val iconJsonObject = jsonObject.getJSONObject("files_by_icon")
            this.icon = RemoteFile(iconJsonObject)
        } else if (jsonObject.optNullableString("icon") != null) {
            val iconUuidString = jsonObject.getString("icon")
            this.icon = RemoteFile(iconUuidString)
        } else {
            this.icon = null
        }
        this.title = jsonObject.optNullableString("title")
        this.subtitle = jsonObject.optNullableString("subtitle")
        this.launchUrl = jsonObject.optNullableString("launch_url")
        this.launchIntent = jsonObject.optNullableString("launch_intent")
        this.itunesUrl = jsonObject.optNullableString("itunes_url")
        this.playStoreUrl = jsonObject.optNullableString("play_store_url")
        // A type string that matches no constant, such as "allianzATC", throws in valueOf; the
        // exception is swallowed, so type keeps its earlier value.
        jsonObject.optNullableString("type")?.let { try { this.type = AssistanceApp.Type.valueOf(it) } catch (e: Exception) {}}
    }

    /**
     * Null fields are left out of the output instead of being written as null.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject
    {
        val jsonObject = JSONObject()
        jsonObject.put("uuid", this.uuid.toString().toLowerCase())
        // Only the icon's UUID is written, lowercased, so parsing this output rebuilds the icon
        // from the plain string form.
        this.icon?.let { jsonObject.put("icon", this.icon!!.uuid.toString().toLowerCase()) }
        this.title?.let { jsonObject.put("title", title) }
        this.subtitle?.let { jsonObject.put("subtitle", subtitle!!) }
        this.launchUrl?.let { jsonObject.put("launch_url", launchUrl!!) }
        this.launchIntent?.let { jsonObject.put("launch_intent", launchIntent!!) }
        this.itunesUrl?.let { jsonObject.put("itunes_url", itunesUrl!!) }
        this.playStoreUrl?.let { jsonObject.put("play_store_url", playStoreUrl!!) }
        this.type?.let { jsonObject.put("type", type!!.name) }
        return jsonObject
    }

    //endregion
}
