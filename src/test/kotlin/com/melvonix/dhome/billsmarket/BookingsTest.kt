/*
 * Each test puts its own booking into the test server's store with times taken from the current
 * clock, signs the resident in and opens Bookings, then checks both the screens and the stored
 * record. The first test goes from the current list to the pass and back, then revokes the booking
 * from its row menu. The second test opens the past list from the current one.
 */
package com.melvonix.dhome.billsmarket

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.gson.JsonObject
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.Resident
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createbooking.CreateBookingDetailsActivity
import com.melvonix.dhome.v2.listfacility.ListFacilityActivity
import com.melvonix.dhome.v2.listfacility.ListFacilityPastActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Issue 16, facility bookings: the current list, a booking's pass with its QR, revoking it from the row's menu; the past list. */
@RunWith(AppTestRunner::class)
class BookingsTest {
    /**
     * Walks the tree depth-first and collects every view with [id], including root itself, hidden
     * ones too. Callers filter by isShown themselves, and an empty list means no match.
     */
    private fun views(root: View, id: Int): List<View> =
        (if (root.id == id) listOf(root) else listOf()) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), id) } } ?: listOf())

    /**
     * Pinned to UTC and the US locale so stored timestamps do not depend on the machine's zone;
     * for example, epoch 0 formats as "1970-01-01 00:00:00".
     */
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** A booking of the resident's unit put in the store: an hour from [start] (epoch ms). */
    private fun booking(room: String, name: String, type: String, start: Long, lastScan: String?) = server.store().insert("bookings", JsonObject().apply {
        // The first ten characters of the same UTC timestamp ("yyyy-MM-dd"), so date and
        // start_time always agree.
        addProperty("date", utc.format(Date(start)).substring(0, 10))
        addProperty("start_time", utc.format(Date(start)))
        // One hour later, 3600 * 1000 ms; the L keeps the product a Long.
        addProperty("end_time", utc.format(Date(start + 3600 * 1000L)))
        addProperty("type_uuid", type)
        addProperty("residence_uuid", "aaaa0000-0000-4000-8000-000000000001")
        addProperty("room_uuid", room)
        addProperty("room_name", name)
        addProperty("unit_uuid", "cccc0000-0000-4000-8000-000000000001")
        addProperty("user_profile_uuid", Resident.PROFILE_UUID)
        addProperty("total_attendee", 1)
        addProperty("qr_code", "$name-qr")
        addProperty("is_cancelled", false)
        addProperty("is_active", true)
        addProperty("last_scan", lastScan)
    })

    @Test
    fun passThenRevoke() {
        // Starts 24 hours ahead with no last scan, so the booking is upcoming and belongs in the
        // current list.
        val booking = booking("a1a10000-0000-4000-8000-000000000002", "Tennis Court", "c1c10000-0000-4000-8000-000000000002",
            System.currentTimeMillis() + 24 * 3600 * 1000L, null)

        AppDriver.signIn()
        AppDriver.open("Bookings")
        val list = AppDriver.waitFor<ListFacilityActivity>()
        AppDriver.settleUntil { "Tennis Court" in AppDriver.texts() }
        AppDriver.clickText("Tennis Court")
        val pass = AppDriver.waitFor<CreateBookingDetailsActivity>()
        // The QR check waits until the pass has loaded its "Active" status text.
        AppDriver.settleUntil { "Active" in AppDriver.texts() }
        assertNotNull(pass.findViewById<ImageView>(R.id.qrImageView).drawable)
        AppDriver.back()

        AppDriver.waitFor<ListFacilityActivity>()
        // Several rows can carry a dots icon, and hidden ones are skipped; the first visible one
        // opens the row menu.
        AppDriver.click(views(list.window.decorView, R.id.dotsImageView).first { it.isShown })
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.revokeTextView))
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.yesButton))
        // Revoking is seen by polling the store until is_cancelled turns true.
        AppDriver.settleUntil { server.store().get("bookings", booking["uuid"].asString, listOf())["is_cancelled"].asBoolean }
        // A revoked booking stays active; only its cancelled flag changes.
        assertTrue(server.store().get("bookings", booking["uuid"].asString, listOf())["is_active"].asBoolean)
    }

    @Test
    fun pastListShowsTheLast30Days() {
        // Used two days ago; the seed's Tennis Court booking (2024) is older than the list's 30 days.
        booking("a1a10000-0000-4000-8000-000000000001", "Function Hall", "c1c10000-0000-4000-8000-000000000001",
            System.currentTimeMillis() - 2 * 24 * 3600 * 1000L, "OUT")

        AppDriver.signIn()
        AppDriver.open("Bookings")
        val list = AppDriver.waitFor<ListFacilityActivity>()
        // The subtitle icon is the way from the current list to the past list.
        AppDriver.click(list.findViewById(R.id.subtitleImageView))
        AppDriver.waitFor<ListFacilityPastActivity>()
        AppDriver.settleUntil { "Function Hall" in AppDriver.texts() }
        assertTrue("Past" in AppDriver.texts())
        // Tennis Court must be missing because the seed's booking of it falls outside the list's
        // window.
        assertFalse("Tennis Court" in AppDriver.texts())
    }
}
