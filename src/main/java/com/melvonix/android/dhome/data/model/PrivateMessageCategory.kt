/*
 * Holds a message category's id and name read from JSON; the id comes from optInt, so a missing or
 * non-numeric id becomes 0, not null.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.optNullableString
import org.json.JSONObject

class PrivateMessageCategory {

    /**
     * Property [id]: category id
     */
    var id: Int? = null

    /**
     * Property [name]: category name
     */
    var name: String? = null

    constructor()

    constructor(jsonObject: JSONObject) : this() {
        updateWithJson(jsonObject)
    }

    fun updateWithJson(jsonObject: JSONObject) {
        id = jsonObject.optInt("id")
        name = jsonObject.optNullableString("name")
    }

}
