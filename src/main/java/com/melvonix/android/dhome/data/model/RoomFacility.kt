/*
 * Models a room's facility entry: a quantity, a kind, and the UUIDs of the facility and the room
 * it belongs to. The JSON constructor keeps the payload's uuid or makes a random one, then fills
 * the rest through updateWithJson.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.FacilityDataController
import com.melvonix.android.framework.extensions.optNullableUUID
import org.json.JSONObject
import java.util.UUID

class RoomFacility {

    var facilityUUID: UUID? = null
    var quantity: Int = 0
    var type: Type = Type.NORMAL
    /**
     * The getter ignores the backing field and looks the facility up by facilityUUID on every
     * read, so it is null whenever facilityUUID is null.
     */
    var facility: Facility? = null
        get() {
            return if (facilityUUID != null) {
                FacilityDataController.getFacilityByUuid(facilityUUID!!)
            } else {
                null
            }
        }
    var uuid: UUID
    var roomUUID: UUID? = null

    enum class Type(val status: String) {
        PERSON("PERSON"),
        NORMAL("NORMAL");
    }

    constructor(uuid: UUID) {
        this.uuid = uuid
    }

    constructor(json : JSONObject) {
        val uuid = json.optNullableUUID("uuid")
        this.uuid = uuid ?: UUID.randomUUID()
        updateWithJson(json)
    }

    /**
     * Reads only quantity and the two linking UUIDs; type keeps its current value.
     */
    public fun updateWithJson(json : JSONObject) {
        this.quantity = json.optInt("quantity", 0)
        this.facilityUUID = json.optNullableUUID("facility_uuid")
        this.roomUUID = json.optNullableUUID("room_uuid")
    }
}
