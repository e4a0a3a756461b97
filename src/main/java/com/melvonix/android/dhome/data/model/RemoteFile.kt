/*
 * Describes a file held on the server or locally, identified by a UUID and carrying a URL, MIME
 * type, optional thumbnail and creation time. One constructor takes a bare server UUID and builds
 * the URL from the REST base URL. Another reads a JSON object from the API or from toJson, and a
 * third takes a local File, deriving the URL and type from the file itself. toJson writes a form
 * the JSON constructor reads back, while toJsonForFile writes only location and type.
 */
package com.melvonix.android.dhome.data.model

import android.webkit.MimeTypeMap
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONObject
import java.io.File
import java.io.Serializable
import java.net.URI
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class RemoteFile(val uuid: UUID) : Serializable {


    /**
     * Set by every constructor, so it is initialised before any caller can read it.
     */
    lateinit var url: String
    var file: File? = null
    /**
     * Kept when the JSON has no type or MimeTypeMap does not know the file extension.
     */
    var mimeType: String = "image/jpg"
    var thumbnail: String? = null
    var createdAt: Date? = null

    /**
     * UUID.fromString throws IllegalArgumentException for malformed text before the URL is built.
     */
    constructor(contentUUID: String) : this(UUID.fromString(contentUUID)) {
        url = String.format(
                "%s/files/%s",
                DHomeRestClient.BASE_URL,
                contentUUID
        )
    }

    constructor(content: JSONObject) : this(content.optNullableUUID("uuid") ?: UUID.randomUUID()) {
        // getString throws JSONException when url is missing, unlike the optional keys read below.
        url = content.getString("url")
        thumbnail = content.optNullableString("thumbnail")

        content.optNullableString("type")?.let {
            mimeType = it
        }

        if (content.has("file_uri")) {
            val fileInString = content.getString("file_uri")
            // File(URI) accepts only an absolute file: URI, such as the one toJson writes, and
            // throws IllegalArgumentException otherwise.
            file = File(URI.create(fileInString))
        }

        content.optNullableString("created_at")?.let {
            createdAt = DateUtils.dateFromString(
                    it,
                    BaseModel.TIME_STAMP_FORMAT,
                    TimeZone.getTimeZone("UTC")
            )
        }

    }

    constructor(file: File) : this(UUID.randomUUID()) {
        // The URL is the file: URI of the local path, so local and remote files share one url
        // field.
        url = file.toURI().toURL().toString()
        this.file = file
        val mime = MimeTypeMap.getSingleton()
        val ext = file.extension.lowercase(Locale.getDefault())
        this.mimeType = mime.getMimeTypeFromExtension(ext) ?: this.mimeType
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        // When there is no local file no file_uri is written.
        json.put("file_uri", this.file?.toURI()?.toString())
        json.put("url", this.url)
        json.put("type", this.mimeType)
        json.put("uuid", this.uuid)
        // createdAt is not written, so it is lost when this JSON is parsed back.
        json.put("thumbnail", this.thumbnail)

        return json
    }

    /**
     * Omits uuid and thumbnail and writes only location and MIME type.
     */
    fun toJsonForFile(): JSONObject {
        val json = JSONObject()
        json.put("file_uri", this.file?.toURI()?.toString())
        json.put("url", this.url)
        json.put("type", this.mimeType)
        return json
    }
}
