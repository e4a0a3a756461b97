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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Issue 16, facility bookings: the current list, a booking's pass with its QR, and revoking it from the row's menu. */
@RunWith(AppTestRunner::class)
class BookingsTest {
    @Before
    fun start() = freshStart()

    private fun views(root: View, id: Int): List<View> =
        (if (root.id == id) listOf(root) else listOf()) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), id) } } ?: listOf())

    @Test
    fun passThenRevoke() {
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val day = System.currentTimeMillis() + 24 * 3600 * 1000L
        val booking = server.store().insert("bookings", JsonObject().apply {
            addProperty("date", utc.format(Date(day)).substring(0, 10))
            addProperty("start_time", utc.format(Date(day)))
            addProperty("end_time", utc.format(Date(day + 3600 * 1000L)))
            addProperty("type_uuid", "c1c10000-0000-4000-8000-000000000002")
            addProperty("residence_uuid", "aaaa0000-0000-4000-8000-000000000001")
            addProperty("room_uuid", "a1a10000-0000-4000-8000-000000000002")
            addProperty("room_name", "Tennis Court")
            addProperty("unit_uuid", "cccc0000-0000-4000-8000-000000000001")
            addProperty("user_profile_uuid", Resident.PROFILE_UUID)
            addProperty("total_attendee", 1)
            addProperty("qr_code", "tennis-qr")
            addProperty("is_cancelled", false)
            addProperty("is_active", true)
        })

        AppDriver.signIn()
        AppDriver.open("Bookings")
        val list = AppDriver.waitFor<ListFacilityActivity>()
        AppDriver.settleUntil { "Tennis Court" in AppDriver.texts() }
        AppDriver.clickText("Tennis Court")
        val pass = AppDriver.waitFor<CreateBookingDetailsActivity>()
        AppDriver.settleUntil { "Active" in AppDriver.texts() }
        assertNotNull(pass.findViewById<ImageView>(R.id.qrImageView).drawable)
        AppDriver.back()

        AppDriver.waitFor<ListFacilityActivity>()
        AppDriver.click(views(list.window.decorView, R.id.dotsImageView).first { it.isShown })
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.revokeTextView))
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.yesButton))
        AppDriver.settleUntil { server.store().get("bookings", booking["uuid"].asString, listOf())["is_cancelled"].asBoolean }
        assertTrue(server.store().get("bookings", booking["uuid"].asString, listOf())["is_active"].asBoolean)
    }
}
