/*
 * Tests facility booking in two ways: the full booking flow through the app's screens, and the
 * server's refusals through the app's own booking call. The flow test makes the hall need an
 * authorised person, then moves through category, room, date, slot, attendees and authorised
 * person to the preview, and checks the booking row and its visitor rows in the store. The rules
 * test calls the booking API directly through book, which waits for the callback and turns the
 * reply into an error code, or "" on success. The first booking in the rules test has to succeed,
 * because the later refusals are checked against the slot and the settings it relies on.
 */
package com.melvonix.dhome.billsmarket

import android.view.View
import android.widget.NumberPicker
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createbooking.CreateAddAuthPersonActivity
import com.melvonix.dhome.v2.createbooking.CreateBookingActivity
import com.melvonix.dhome.v2.createbooking.CreateBookingDetailsActivity
import com.melvonix.dhome.v2.createbooking.CreateBookingRoomDetailsActivity
import com.melvonix.dhome.v2.listfacility.ListFacilityActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import stubs.server.Filter
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar

/**
 * Issue 16, book a facility: category, room, date, slot, attendees, authorised person, preview and
 * submit; the booking then shows in the list. Then the server's rules, through the app's booking call.
 */
@RunWith(AppTestRunner::class)
class BookFacilityTest {
    /**
     * The room being booked; halls is the category id passed with it to the booking call.
     */
    private val hall = "a1a10000-0000-4000-8000-000000000001"
    private val halls = "c1c10000-0000-4000-8000-000000000001"

    /** Opens the dropdown of [frame], scrolls its picker to [index] and taps Select. */
    private fun pick(frame: Int, index: Int = 0) {
        AppDriver.click(AppDriver.top.findViewById(frame))
        val picker = AppDriver.dialog()!!.findViewById<NumberPicker>(R.id.numberPicker)
        // Setting the value from code does not fire NumberPicker's listener, so the test calls the
        // listener the shadow holds, with 0 as the old value; index 0 keeps the default and skips
        // this.
        if (index > 0) { picker.value = index; shadowOf(picker).onValueChangeListener.onValueChange(picker, 0, index) }
        AppDriver.click(AppDriver.dialog()!!.findViewById<View>(R.id.selectView))
    }

    @Test
    fun bookTomorrowsFirstSlot() {
        // Makes the hall require an authorised person, so the flow has to pass through that
        // screen.
        server.store().update("rooms", hall, JsonObject().apply { addProperty("is_authorised_required", true) })
        AppDriver.signIn()
        AppDriver.open("Bookings")
        val list = AppDriver.waitFor<ListFacilityActivity>()
        AppDriver.click(list.findViewById(R.id.bookingButton))
        AppDriver.waitFor<CreateBookingActivity>()
        AppDriver.settleUntil { AppDriver.dialog() == null } // the categories have come: the loading dialog is gone
        pick(R.id.categoryFrameLayout) // "Halls"
        AppDriver.settleUntil { "Function Hall" in AppDriver.texts() }
        AppDriver.clickText("Function Hall")
        AppDriver.waitFor<CreateBookingRoomDetailsActivity>()
        AppDriver.settleUntil { "Function Hall" in AppDriver.texts() } // the room's details have come
        AppDriver.click(AppDriver.top.findViewById(R.id.selectButton))
        AppDriver.waitFor<CreateBookingActivity>()

        AppDriver.click(AppDriver.top.findViewById(R.id.dateFrameLayout))
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // Tomorrow is picked by tapping its day number in the calendar.
        AppDriver.clickText(tomorrow.get(Calendar.DAY_OF_MONTH).toString())
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.doneTextView))
        pick(R.id.slotFrameLayout) // 08:00 - 09:00
        pick(R.id.attendeeFrameLayout, 1) // 2 people
        AppDriver.click(AppDriver.top.findViewById(R.id.authFrameLayout))
        AppDriver.waitFor<CreateAddAuthPersonActivity>()
        AppDriver.type(R.id.nameValue, "Alice Tan")
        AppDriver.type(R.id.icpassportValue, "900101-14-5678")
        AppDriver.type(R.id.mobileValue, "60111222333")
        AppDriver.click(AppDriver.top.findViewById(R.id.addButton))
        AppDriver.waitFor<CreateBookingActivity>()
        AppDriver.click(AppDriver.top.findViewById(R.id.proceedButton))
        val preview = AppDriver.waitFor<CreateBookingDetailsActivity>()
        // Skip submits the booking from the preview.
        AppDriver.click(preview.findViewById(R.id.skipButton))
        // Submitted, the preview turns into the booking's pass; back returns to the list.
        AppDriver.settleUntil { "Active" in AppDriver.texts() }
        AppDriver.back()
        AppDriver.waitFor<ListFacilityActivity>()

        // single() also checks that the flow created exactly one booking for the hall.
        val booking = server.store().find("bookings", Filter.eq("room_uuid", hall)).single()
        assertEquals(2, booking["total_attendee"].asInt)
        // One visitor row per attendee is tied to the booking.
        assertEquals(2, server.store().find("visitors", Filter.eq("booking_uuid", booking["uuid"].asString)).size)
        assertEquals("Alice Tan", booking["auth_person_name"].asString)
        assertNotEquals("900101-14-5678", booking["auth_person_ic"].asString) // sent encrypted
        AppDriver.settleUntil { AppDriver.texts().any { it.contains("Function Hall") } }
    }

    /** Books the hall for an hour from [day] at [hour]:00 UTC through the app's call; "" when taken, else the refusal's code. */
    private fun book(day: LocalDate, hour: Int, attendees: Int = 1): String {
        // code stays null until the callback runs, and settleUntil waits on that.
        var code: String? = null
        val reply = object : RetrofitCallAPI.CallBack {
            override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
                // A refusal is read from the error body's error.code field; a success gives "".
                code = if (success) "" else JsonParser.parseString(response!!.errorBody()!!.string()).asJsonObject["error"].asJsonObject["code"].asString
            }
        }
        // One named guest per attendee, named Guest 0, Guest 1 and so on.
        val people = JSONArray().apply { repeat(attendees) { put(JSONObject().put("name", "Guest $it")) } }
        // Builds a time as the ISO day followed by the two-digit hour, so hour 9 becomes 09:00:00
        // and the slot ends at 10:00:00.
        val at = { h: Int -> "$day %02d:00:00".format(h) }
        RetrofitListAPI.bookingAPI(AppDriver.top, reply, halls, day.toString(), at(hour), at(hour + 1), hall, people, "", "", "", "", false)
        // The call is asynchronous, so the helper waits until the callback has set a code.
        AppDriver.settleUntil { code != null }
        return code!!
    }

    @Test
    fun serverKeepsTheBookingRules() {
        // Tomorrow is taken in UTC, because book sends its times as UTC hours.
        val tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1)
        // Marks the day after tomorrow as the hall's off day, for the ROOM_NOT_AVAILABLE check.
        server.store().insert("room_offdays", JsonObject().apply { addProperty("room_uuid", hall); addProperty("off_day", tomorrow.plusDays(1).toString()) })
        AppDriver.signIn()

        assertEquals("", book(tomorrow, 9))
        assertEquals("INVALID_BOOKING_TIME", book(tomorrow, 9)) // one booking per slot
        // Uses 10:00, so the slot is free and only the 51 attendees can cause the refusal.
        assertEquals("CAPACITY_EXCEEDED", book(tomorrow, 10, 51)) // the hall takes 50
        assertEquals("OUTSIDE_OPERATING_HOURS", book(tomorrow, 7)) // open 08:00-22:00
        assertEquals("ROOM_NOT_AVAILABLE", book(tomorrow.plusDays(1), 9)) // off day
        // The day after tomorrow plus 30 lies 31 days from today, past the category's limit.
        assertEquals("BOOKING_TOO_FAR", book(tomorrow.plusDays(30), 9)) // Halls: at most 30 days ahead
    }
}
