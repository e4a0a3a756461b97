/*
 * Holds a user's name, photo URL and uuid, either set directly or read from JSON, as
 * PrivateMessage does for the resolver profile. Fields start null, and updateWithJson assigns all
 * three, so calling it on an existing instance replaces every earlier value.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import org.json.JSONObject
import java.util.UUID

class PrivateMessageUser {

    /**
     * Property [name]: user name
     */
    var name: String? = null

    var photoUrl: String? = null

    var uuid: UUID? = null

    constructor()

    constructor(name: String?, photoUrl: String?, uuid: UUID?) : this() {
        this.name = name
        this.photoUrl = photoUrl
        this.uuid = uuid
    }

    constructor(jsonObject: JSONObject) : this() {
        updateWithJson(jsonObject)
    }

    fun updateWithJson(jsonObject: JSONObject) {
        uuid = jsonObject.optNullableUUID("uuid")
        name = jsonObject.optNullableString("name")
        photoUrl = jsonObject.optNullableString("photo_url")
    }

}
