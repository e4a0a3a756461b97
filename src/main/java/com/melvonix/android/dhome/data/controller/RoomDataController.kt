/*
 * Caches rooms in memory and loads them from the "data/rooms" resource through the REST client.
 * loadRooms turns an optional room uuid and residence into filters, and loadRoomData adds the
 * fixed relations and the soft-delete filter. The client's callback then parses the array, merges
 * it into the cache by uuid and passes the list, next offset and total to the listener.
 * getRoomByUUID reads only that cache, so it finds only rooms already loaded. getAvailableRooms
 * posts a booking and returns one parsed RoomType without touching the cache.
 */
package com.melvonix.android.dhome.data.controller

import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Booking
import com.melvonix.android.dhome.data.model.Residence
import com.melvonix.android.dhome.data.model.Room
import com.melvonix.android.dhome.data.model.RoomType

import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RoomDataController: DHomeController {

    private var rooms: ArrayList<Room> = ArrayList()

    override fun resetController() {
        rooms.clear()
    }

    /**
     * Linear search of the cached rooms; returns null when no loaded room has this uuid.
     */
    fun getRoomByUUID(uuid: UUID): Room? {
        return rooms.find {
            it.uuid == uuid
        }
    }

    /** Functions for handling data **/
    private fun insert(incomingItems: List<Room>) {
        val incomingItemIds = HashSet<UUID>()
        incomingItems.forEach { incomingItemIds.add(it.uuid) }

        // Existing rooms are replaced by incoming ones with the same uuid and all others are kept,
        // e.g. cache {A,B} plus incoming {B'} gives {A,B'}.
        val unchangeItems = rooms.filter {
            !incomingItemIds.contains(it.uuid)
        }

        val newItems: ArrayList<Room> = arrayListOf()
        // Incoming order is not preserved, and of duplicate uuids in one response only the first
        // entry survives.
        incomingItemIds.forEach { id ->
            val room = incomingItems.firstOrNull {
                it.uuid == id
            }
            if (room != null) {
                newItems.add(room)
            }
        }

        rooms = ArrayList(unchangeItems + newItems)
    }

    private fun process(jsonArray: JSONArray): List<Room> {

        val newRooms: ArrayList<Room> = arrayListOf()

        val newRoomsJSON = (0 until jsonArray.length()).map {
            jsonArray.optJSONObject(it)
        }

        newRoomsJSON.forEach {
            newRooms.add(Room(it))
        }

        return newRooms
    }

    fun processResponse(responseObject: JSONArray): List<Room> {
        val newRooms = process(responseObject)
        insert(newRooms)
        return newRooms
    }

    private fun loadRoomData(
        context: Context,
        groupingRelated: List<String> = arrayListOf(),
        groupingFilters: List<String> = arrayListOf(),
        groupingOrder: List<String> = arrayListOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<Room>
    ) {
        // The room facility, image and facility relations are always appended to whatever the
        // caller passes.
        val related: List<String> = groupingRelated.plus(arrayListOf(
            "room_facilities_by_room_uuid",
            "files_by_room_images",
            "facilities_by_room_facilities"
        ))
        val filters: List<String> = groupingFilters.plus(arrayListOf("(deleted_at is null)"))
        // Appending an empty list leaves the caller's order as it was.
        val order: List<String> = groupingOrder.plus(arrayListOf<String>())
        DHomeRestClient.shared(context).loadResource("data/rooms", filters, related, order, offset, limit, object:
            DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(
                resourceArray: JSONArray?,
                metadata: JSONObject?,
                error: Error?
            ) {
                var rooms: List<Room> = arrayListOf()

                if (resourceArray != null) {
                    rooms = processResponse(resourceArray)
                }

                val nextOffset: Int = metadata?.optInt("next", 0) ?: 0
                // When metadata is present but lacks "count", optInt yields 0 rather than the list
                // size; only null metadata falls back to the parsed count.
                val totalResults: Int = metadata?.optInt("count", 0) ?: rooms.count()

                // Unlike the room type loader, the listener runs on whatever thread the client
                // invokes this callback on, after the cache has been merged.
                listener.onComplete(rooms, nextOffset, totalResults, error)
            }

        })
    }

    fun loadRooms(
        context: Context,
        uuid: UUID? = null,
        office: Residence? = null,
        order: List<String> = arrayListOf(),
        offset: Int = 0,
        limit: Int = 1000,
        listener: DHomeRestClient.LoadListListener<Room>
    ) {
        // Both filters are optional; with neither given, only the soft-delete filter from
        // loadRoomData applies.
        val filters = arrayListOf<String>()
        if (uuid != null) {
            filters.add("(uuid=\'${uuid}\')")
        }
        if (office != null) {
            filters.add("(residence_uuid=\'${office.uuid}\')")
        }
        loadRoomData(context, groupingFilters = filters, groupingOrder = order, offset = offset, limit = limit, listener = listener)
    }

    @Throws(JSONException::class)
    fun getAvailableRooms(context: Context, bookingRoom: Booking, listener: DHomeRestClient.LoadResponseObjectListener<RoomType>) {
        // A JSONException from toJson is raised to the caller here, before any request is made,
        // rather than passed to the listener.
        DHomeRestClient.shared(context).getResourceByPost("bookings/available", bookingRoom.toJson(), object : DHomeRestClient.LoadResponseObjectListener<JSONObject> {
            override fun onComplete(
                responseObject: JSONObject?,
                error: Error?
            ) {
                val room = if(responseObject != null){
                    RoomType(responseObject)
                } else {
                    null
                }
                listener.onComplete(room, error)
            }
        })
    }

}
