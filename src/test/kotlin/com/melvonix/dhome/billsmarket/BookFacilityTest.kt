package com.melvonix.dhome.billsmarket

import android.view.View
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createbooking.CreateBookingActivity
import com.melvonix.dhome.v2.createbooking.CreateBookingDetailsActivity
import com.melvonix.dhome.v2.createbooking.CreateBookingRoomDetailsActivity
import com.melvonix.dhome.v2.listfacility.ListFacilityActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.Filter
import java.util.Calendar

/** Issue 16, book a facility: category, room, date, slot, preview and submit; the booking then shows in the list. */
@RunWith(AppTestRunner::class)
class BookFacilityTest {
    private fun pick(frame: Int) {
        AppDriver.click(AppDriver.top.findViewById(frame))
        AppDriver.click(AppDriver.dialog()!!.findViewById<View>(R.id.selectView))
    }

    @Before
    fun start() = freshStart()

    @Test
    fun bookTomorrowsFirstSlot() {
        AppDriver.signIn()
        AppDriver.open("Bookings")
        val list = AppDriver.waitFor<ListFacilityActivity>()
        AppDriver.click(list.findViewById(R.id.bookingButton))
        AppDriver.waitFor<CreateBookingActivity>()
        AppDriver.settle()
        pick(R.id.categoryFrameLayout) // "Halls"
        AppDriver.settleUntil { "Function Hall" in AppDriver.texts() }
        AppDriver.clickText("Function Hall")
        AppDriver.waitFor<CreateBookingRoomDetailsActivity>()
        AppDriver.settle()
        AppDriver.click(AppDriver.top.findViewById(R.id.selectButton))
        AppDriver.waitFor<CreateBookingActivity>()

        AppDriver.click(AppDriver.top.findViewById(R.id.dateFrameLayout))
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        AppDriver.clickText(tomorrow.get(Calendar.DAY_OF_MONTH).toString())
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.doneTextView))
        pick(R.id.slotFrameLayout) // 08:00 - 09:00
        AppDriver.click(AppDriver.top.findViewById(R.id.proceedButton))
        val preview = AppDriver.waitFor<CreateBookingDetailsActivity>()
        AppDriver.click(preview.findViewById(R.id.skipButton))
        // Submitted, the preview turns into the booking's pass; back returns to the list.
        AppDriver.settleUntil { "Active" in AppDriver.texts() }
        AppDriver.back()
        AppDriver.waitFor<ListFacilityActivity>()

        val booking = server.store().find("bookings", Filter.eq("room_uuid", "a1a10000-0000-4000-8000-000000000001")).single()
        assertEquals(1, booking["total_attendee"].asInt)
        AppDriver.settleUntil { AppDriver.texts().any { it.contains("Function Hall") } }
    }
}
