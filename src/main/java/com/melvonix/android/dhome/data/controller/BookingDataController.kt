/*
 * Keeps an in-memory list of bookings in step with the DHomeRestClient backend. Create, edit and
 * cancel calls change the cache only after the server reports no error, then call the caller's
 * listener. List loads parse the JSON on a worker thread, merge it into the cache through insert
 * and deliver results on the UI thread. The overload of getBookingRooms without a Context reads
 * only this cache, so it shows whatever earlier loads and edits have stored.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.api.DHomeRestClient.LoadResourceArrayListener
import com.melvonix.android.dhome.data.api.DHomeRestClient.LoadResponseObjectListener
import com.melvonix.android.dhome.data.api.DHomeRestClient.SimpleRequestListener
import com.melvonix.android.dhome.data.model.Booking
import com.melvonix.android.dhome.data.model.BookingTime
import com.melvonix.android.dhome.data.model.UserProfile

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object BookingDataController {

    /**
     * insert replaces this list with a new one, but deleteBooking removes from it in place, so a
     * list handed out unfiltered by getBookingRooms sees later removals but not later inserts.
     */
    private var bookingRooms: ArrayList<Booking> = ArrayList()

    /**
     * Linear search of the cache only; returns null when no cached booking has this uuid, without
     * asking the server.
     */
    fun getBookingRoomByUUID(uuid: UUID): Booking? {
        return bookingRooms.find { it.uuid == uuid }
    }

    fun getBookingRooms(
        userProfile: UserProfile? = null,
        residenceUUID: UUID? = null,
        unitUUID: UUID? = null
    ): List<Booking> {
        // With no profile, the residence and unit filters are ignored and the live cache list is
        // returned, cancelled bookings included.
        if (userProfile == null) {
            return bookingRooms
        }
        // A null residenceUUID or unitUUID matches any value; e.g. profile P with residence R
        // keeps P's uncancelled bookings in R across all units.
        return bookingRooms.filter { booking ->
            booking.userProfileUUID == userProfile.uuid && !booking.isCancelled!! && (residenceUUID == null || booking.residenceUUID == residenceUUID) && (unitUUID == null || booking.unitUUID == unitUUID)
        }
    }

    fun createBookingRoom(
        context: Context,
        bookingRoom: Booking,
        listener: SimpleRequestListener
    ) {
        // Posts the booking's JSON to the bookings resource; the caller's listener is called from
        // this callback whether or not the save failed.
        DHomeRestClient.shared(context)
            .saveResource("bookings", bookingRoom.toJson(), object : SimpleRequestListener {
                override fun onComplete(error: Error?) {
                    // keep the saved booking in the local cache
                    if (error == null) {
                        insert(arrayListOf(bookingRoom))
                    }
                    listener.onComplete(error)
                }
            })
    }

    fun deleteBooking(
        context: Context,
        bookingRoom: Booking,
        listener: SimpleRequestListener
    ) {
        // Cancelling only patches the server record with is_cancelled set to 1, which the list
        // load's is_cancelled='0' filter then leaves out.
        val data = JSONObject()
        data.put("is_cancelled", 1)

        DHomeRestClient.shared(context)
            .updateResource("data/bookings/${bookingRoom.uuid}", data, object : SimpleRequestListener {
                override fun onComplete(error: Error?) {
                    // The booking leaves the cache only on success, before the caller hears
                    // back.
                    if (error == null) {
                        synchronized(BookingDataController) {
                            bookingRooms.remove(bookingRoom)
                        }
                    }
                    listener.onComplete(error)
                }
            })
    }

    fun editBooking(
        context: Context,
        bookingRoom: Booking,
        listener: SimpleRequestListener
    ) {
        // Sends the whole booking JSON; on success insert swaps out any cached copy with the same
        // uuid.
        DHomeRestClient.shared(context)
            .updateResource("bookings", bookingRoom.toJson(), object : SimpleRequestListener {
                override fun onComplete(error: Error?) {
                    // keep the updated booking in the local cache
                    if (error == null) {
                        insert(arrayListOf(bookingRoom))
                    }
                    listener.onComplete(error)
                }
            })
    }

    fun validateBooking(
        context: Context,
        bookingRoom: Booking,
        listener: LoadResponseObjectListener<BookingTime>
    ) {
        // POSTs the booking for checking and wraps any response object in a BookingTime; the error
        // is passed on unchanged, so a caller can get both a result and an error.
        DHomeRestClient.shared(context)
                .getResourceByPost("bookings/validate", bookingRoom.toJson(), object : LoadResponseObjectListener<JSONObject> {
                    override fun onComplete(responseObject: JSONObject?, error: Error?) {
                        if(responseObject != null) {
                            listener.onComplete(BookingTime(responseObject), error)
                        }
                        else {
                            listener.onComplete( null, error)
                        }
                    }
                })
    }

    // Replaces cached bookings that share a uuid with the incoming ones
    @Synchronized
    fun insert(incomingItems: List<Booking>) {
        // When two incoming bookings share a uuid, only the first in the list is kept (firstOrNull
        // below).
        val incomingItemsSet = HashSet(incomingItems.map { it.uuid })

        val filteredItems = bookingRooms.filter { !incomingItemsSet.contains(it.uuid) }.toMutableList()

        // Order follows the HashSet's iteration, not the incoming list, and these come after the
        // kept cache entries; e.g. cache [A, B] with incoming [B', C] gives A followed by B' and C
        // in hash order.
        val sortedIncomingItems = incomingItemsSet.mapNotNull { uuid ->
            incomingItems.firstOrNull { it.uuid == uuid }
        }

        bookingRooms = ArrayList(filteredItems + sortedIncomingItems)
    }

    private fun process(jsonArray: JSONArray): ArrayList<Booking> {
        val array = ArrayList<Booking>()
        for (obj in (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }) {
            val booking = Booking(obj)
            array.add(booking)
        }
        return array
    }

    /**
     * Rows may carry a joined user profile; those are handed to UserProfileDataController before
     * the bookings are parsed, cached and returned.
     */
    fun processResponse(responseObject: JSONArray): List<Booking> {
        val values = JSONArray()
        for (i in 0..responseObject.length() - 1) {
            val obj = responseObject.optJSONObject(i).optJSONObject("user_profiles_by_user_profile_uuid")
            if (obj != null) {
                values.put(obj)
            }
        }
        if (values.length() > 0) {
            UserProfileDataController.processResponse(values)
        }

        val array = process(responseObject)
        insert(array)
        return array
    }

    fun getBookingRooms(
        context: Context, creatorUUID: UUID? = null, residenceUUID: UUID? = null, unitUUID: UUID? = null,
        offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<Booking>? = null
    ) {
        // Each filter is a condition string in parentheses; cancelled bookings are left out
        // whatever the other arguments.
        val filters = arrayListOf<String>()
        if (creatorUUID != null) {
            filters.add("(user_profile_uuid='${creatorUUID}')")
        }
        if (residenceUUID != null) {
            filters.add("(residence_uuid='${residenceUUID}')")
        }
        if (unitUUID != null) {
            filters.add("(unit_uuid='${unitUUID}')")
        }
        filters.add("(is_cancelled='0')")

        val sorts = arrayListOf<String>()
        val joins = ArrayList<String>()
        joins.add("visitors_by_booking_uuid")
        joins.add("rooms_by_room_uuid")
        // This profile join is the field processResponse collects.
        joins.add("user_profiles_by_user_profile_uuid")
        DHomeRestClient.shared(context).loadResource("data/bookings", filters, joins, sorts,
            offset, limit, object : LoadResourceArrayListener {
                override fun onComplete(
                    resourceArray: JSONArray?,
                    metadata: JSONObject?,
                    error: Error?
                ) {
                    // Parsing and caching run on a new thread for each response.
                    val runnable = Runnable {
                        val array = if (resourceArray != null) {
                           processResponse(resourceArray)
                        } else {
                            emptyList()
                        }
                        // Without metadata, nextOffset is 0 and totalCount is the parsed size;
                        // e.g. 3 rows and no metadata give 3 bookings, 0, 3.
                        val nextOffset = metadata?.optInt("next", 0) ?: 0
                        val totalCount = metadata?.optInt("count", 0) ?: array.count()

                        (context as Activity).runOnUiThread {
                            // The context is cast to Activity to post back to the UI thread;
                            // exceptions thrown by the listener are printed rather than passed on.
                            try {
                                listener?.onComplete(array, nextOffset, totalCount, error)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    val thread = Thread(runnable)
                    thread.start()
                }

            }
        )
    }
}
