/*
 * Models a bookable room parsed from a server JSON object, with its name, capacity, sharing flag,
 * images and room facilities. Facility records in the same response are passed to
 * FacilityDataController rather than kept on the room.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.dhome.data.controller.FacilityDataController
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import org.json.JSONObject
import java.util.UUID

class Room(
    var officeUuid: UUID,
    var uuid: UUID = UUID.randomUUID()
) : BaseModel() {

    constructor(jsonObject: JSONObject) : this(
        officeUuid = UUID.fromString(jsonObject.getString("residence_uuid")),
        uuid = jsonObject.optNullableUUID("uuid") ?: UUID.randomUUID()
    ) {
        updateWithJson(jsonObject)
    }

    var name: String? = null
    var floor: String? = null
    var capacity: Int = 0
    /**
     * Reads capacity for a non-sharable room and sharableCapacity otherwise, but writes always go
     * to sharableCapacity. JSON never sets that field, so a sharable room with capacity 10 reads 0
     * until it is assigned, say 4, and then reads 4.
     */
    var remainCapacity: Int
        get() = if (!isSharable) capacity else sharableCapacity
        set(value) {
            sharableCapacity = value
        }
    var isSharable: Boolean = false
    private var sharableCapacity: Int = 0
    var images: ArrayList<RemoteFile> = ArrayList()
    var roomFacilities: ArrayList<RoomFacility> = ArrayList()
    var isAvailable: Boolean = false

    fun updateWithJson(jsonObject: JSONObject) {
        this.name = jsonObject.optNullableString("name")
        this.floor = jsonObject.optNullableString("floor")
        this.capacity = jsonObject.optInt("capacity")
        this.isSharable = jsonObject.optBoolean("is_shared")

        // Images and room facilities are appended, not replaced, so calling updateWithJson again
        // on the same room adds the entries a second time.
        jsonObject.optJSONArray("files_by_room_images")?.let { filesArray ->
            for (i in 0 until filesArray.length()) {
                images.add(RemoteFile(filesArray.optJSONObject(i)))
            }
        }

        jsonObject.optJSONArray("room_facilities_by_room_uuid")?.let { roomFacilitiesArray ->
            for (i in 0 until roomFacilitiesArray.length()) {
                roomFacilities.add(RoomFacility(roomFacilitiesArray.optJSONObject(i)))
            }
        }

        jsonObject.optJSONArray("facilities_by_room_facilities")?.let { facilitiesArray ->
            FacilityDataController.processResponse(facilitiesArray)
        }

        this.isAvailable = jsonObject.optBoolean("is_available", false)
    }
}
