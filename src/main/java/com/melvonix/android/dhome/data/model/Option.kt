/*
 * Models a product option read from server JSON, with the server's "is_default" flag used as its
 * initial selection state.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.getStringWithFallback
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.util.DateUtils
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class Option : Serializable {

    var uuid: UUID
    var name: String? = null

    var productUuid: UUID? = null
    var quantity: Int? = null
    var optionImageFileUuid: UUID? = null
    var createAt: Date? = null
    var updateAt: Date? = null

    var image: RemoteFile? = null
    var isSelected: Boolean = false

    constructor(uuid: UUID) {
        this.uuid = uuid
    }

    constructor(jsonObject: JSONObject) {
        // A missing or unreadable "uuid" is replaced by a random one, so this constructor never
        // fails for lack of an id.
        this.uuid = jsonObject.optNullableUUID("uuid")?: UUID.randomUUID()
        updateDataWithJSONObject(jsonObject)
    }

    private fun updateDataWithJSONObject(jsonObject: JSONObject) {
        name = jsonObject.optNullableString("name")
        productUuid = jsonObject.optNullableUUID("product_uuid")
        optionImageFileUuid = jsonObject.optNullableUUID("option_image_file_uuid")
        // optInt returns 0 when the key is absent or not numeric, so quantity is never null after
        // JSON parsing.
        quantity = jsonObject.optInt("quantity")
        createAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("created_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        updateAt = DateUtils.dateFromString(jsonObject.getStringWithFallback("updated_at", ""), DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"))
        // isSelected starts from "is_default" and is false when the key is missing.
        isSelected = jsonObject.optBoolean("is_default")
    }


    companion object {
        /**
         * Both created_at and updated_at are parsed with this pattern in UTC. It is private to
         * Option and separate from PrivateMessage.DATE_TIME_FORMAT.
         */
        private var DATE_TIME_FORMAT: String = "yyyy-MM-dd HH:mm:ss"
    }

}
