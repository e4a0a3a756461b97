/*
 * Checks that a booking's pass shows the QR code the server rotates once booking door access is on
 * for the residence. The test turns on the residence flag, inserts an active booking for tomorrow
 * with a known starting qr_code, and clears any kept session. It then signs in, opens the booking
 * from the Bookings list, and waits until the decoded QR matches the booking's current server
 * value, which must differ from the seeded one.
 */
package com.melvonix.dhome.visitors

import android.widget.ImageView
import com.google.gson.JsonObject
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.Resident
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createbooking.CreateBookingDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The access QR of a booking at a site whose doors take rotating booking codes. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookingAccessQrTest {
    @Test
    fun aBookingsPassShowsTheServersRotatingCode() {
        val residence = "aaaa0000-0000-4000-8000-000000000001"
        server.store().update("residences", residence, JsonObject().apply { addProperty("falco_booking_enabled", true) })
        // Times are formatted in UTC with a fixed locale, so the strings stored on the server do
        // not depend on the device's time zone; the date is the first 10 characters, yyyy-MM-dd.
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // 24 × 3600 × 1000 = 86,400,000 ms, so the booking starts a day from now and ends one hour
        // later.
        val start = System.currentTimeMillis() + 24 * 3600 * 1000L
        val booking = server.store().insert("bookings", JsonObject().apply {
            addProperty("date", utc.format(start).substring(0, 10))
            addProperty("start_time", utc.format(start))
            addProperty("end_time", utc.format(start + 3600 * 1000L))
            addProperty("type_uuid", "c1c10000-0000-4000-8000-000000000002")
            addProperty("residence_uuid", residence)
            addProperty("room_uuid", "a1a10000-0000-4000-8000-000000000002")
            addProperty("room_name", "Tennis Court")
            addProperty("unit_uuid", "cccc0000-0000-4000-8000-000000000001")
            addProperty("user_profile_uuid", Resident.PROFILE_UUID)
            addProperty("total_attendee", 1)
            addProperty("qr_code", "Tennis-qr")
            addProperty("is_cancelled", false)
            addProperty("is_active", true)
        }).get("uuid").asString
        // withSession is called reflectively with a null receiver and a null session, so sign-in
        // below starts without a session kept from an earlier test.
        AuthUser::class.java.getDeclaredMethod("withSession", AuthSession::class.java).apply { isAccessible = true }.invoke(null, null)

        AppDriver.signIn()
        AppDriver.open("Bookings")
        AppDriver.settleUntil { "Tennis Court" in AppDriver.texts() }
        val pass = AppDriver.open("Tennis Court") as CreateBookingDetailsActivity
        val qr = pass.findViewById<ImageView>(R.id.qrImageView)
        // Re-reads the server row on each call, because the server replaces qr_code while the pass
        // is shown.
        fun code() = server.store().get("bookings", booking, listOf()).get("qr_code").asString
        // runCatching lets the wait go on while the image is missing or cannot be decoded yet,
        // since qrText throws in those cases.
        AppDriver.settleUntil { "Active" in AppDriver.texts() && code() != "Tennis-qr" && runCatching { qrText(qr) }.getOrNull() == code() }
        assertEquals(code(), qrText(qr))
    }
}
