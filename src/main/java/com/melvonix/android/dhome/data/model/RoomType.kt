/*
 * Builds a room type from JSON: a name, an optional image and the rooms parsed from an embedded
 * array. Each constructor sets a uuid first. The JSON constructor's random uuid is then replaced
 * inside updateWithJson, which reassigns uuid on every call.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.extensions.optNullableUUID
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class RoomType {

    var name: String? = null
    var image: RemoteFile? = null
    var uuid: UUID
    var rooms: ArrayList<Room> = ArrayList()

    constructor(uuid: UUID) {
        this.uuid = uuid
    }

    constructor() {
        this.uuid = UUID.randomUUID()
    }

    constructor(json: JSONObject) {
        this.uuid = UUID.randomUUID()
        updateWithJson(json)
    }

    public fun updateWithJson(json: JSONObject) {
        val uuid: UUID? = json.optNullableUUID("uuid")
        this.uuid = uuid ?: UUID.randomUUID()

        this.name = json.optNullableString("name")
        // A nested file object takes priority over a bare file_uuid string; if neither is present,
        // the image is cleared.
        if (json.optJSONObject("files_by_file_uuid") != null) {
            val file = json.getJSONObject("files_by_file_uuid")
            this.image = RemoteFile(file)
        } else {
            if (json.optNullableString("file_uuid") != null) {
                val fileString = json.getString("file_uuid")
                this.image = RemoteFile(fileString)
            } else {
                this.image = null
            }
        }

        // rooms_by_room_types is read first, then rooms, then an empty array, so a payload without
        // either key adds nothing.
        val roomsArray: JSONArray = if (json.optJSONArray("rooms_by_room_types") != null) {
            json.optJSONArray("rooms_by_room_types")
        } else {
            json.optJSONArray("rooms") ?: JSONArray()
        }
        val length = roomsArray.length()
        // Parsed rooms are appended to the existing list, which is not cleared first.
        for (i in 0 until length) {
            val jsonRoom = roomsArray.optJSONObject(i)
            this.rooms.add(Room(jsonRoom))
        }
    }
}
