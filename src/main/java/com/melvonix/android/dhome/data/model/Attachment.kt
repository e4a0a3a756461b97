/*
 * Wraps an optional remote file as media content, copying its url and thumbnail and inferring
 * image or video type from the url. The type then sets a sort priority. Parcelling writes only url
 * and type, so the thumbnail and file are not restored.
 */
package com.melvonix.android.dhome.data.model

import android.os.Parcel
import android.os.Parcelable
import com.melvonix.android.framework.model.MediaContent
import org.json.JSONObject

data class Attachment(var file: RemoteFile? = null) : MediaContent() {

    init {
        file?.let {
            url = it.url
            thumbnail = it.thumbnail

            // Matches substrings anywhere in the url, and image extensions are checked first, so
            // "clip.mp4?x.jpg" becomes IMAGE. Unrecognised urls also fall back to IMAGE.
            type = if (url.contains(".jpg") || url.contains(".png") || url.contains(".jpeg")) {
                ContentType.IMAGE
            } else if (url.contains(".mov") || url.contains(".mp4")) {
                ContentType.VIDEO
            } else {
                ContentType.IMAGE
            }
        }
    }

    /**
     * This runs after the init block, so it sees the inferred type.
     */
    var priority = when (type) {
         ContentType.IMAGE -> 1
         ContentType.VIDEO -> 2
         else -> 0
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(url)
        dest?.writeSerializable(type)
    }

    constructor(parcel: Parcel): this() {
        // Reads in the same order writeToParcel wrote.
        url = parcel.readString()

        val contentType = parcel.readSerializable()
        if (contentType is ContentType) {
            type = contentType
            // Recomputed here because the initializer ran inside this(), before type was read.
            priority = when (type) {
                ContentType.IMAGE -> 1
                ContentType.VIDEO -> 2
                else -> 0
            }
        }
    }

    override fun toJson(): JSONObject? {
        return null
    }

    companion object {
        val CREATOR: Parcelable.Creator<Attachment> = object : Parcelable.Creator<Attachment> {
            override fun createFromParcel(source: Parcel): Attachment {
                return Attachment(source)
            }

            override fun newArray(size: Int): Array<Attachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
