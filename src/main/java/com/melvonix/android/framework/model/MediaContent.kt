/*
 * Abstract base for a media item that is both a JSON-backed record and Parcelable, holding its
 * URL, a content type starting as UNKNOWN, and optional display data.
 */
package com.melvonix.android.framework.model

import android.graphics.drawable.Drawable
import android.os.Parcelable
import com.melvonix.android.framework.volley.JsonRecord

abstract class MediaContent : JsonRecord(), Parcelable {
    enum class ContentType {
        UNKNOWN, VIDEO, IMAGE
    }

    var url: String = ""
    var type: ContentType = ContentType.UNKNOWN

    var drawableImageToDisplay: Drawable? = null

    var thumbnail: String? = null

    var payload: Any? = null
}
