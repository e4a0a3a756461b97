/*
 * Drives the bills flow from the dashboard: the Bills list, its statements screen and a bill's
 * details screen, checking the texts shown and the seen flag the details screen sets in the store.
 * The second test repeats the list and statements under a default time zone west of UTC, which it
 * puts back afterwards.
 */
package com.melvonix.dhome.billsmarket

import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createbillspayment.CreateBillsDetailsActivity
import com.melvonix.dhome.v2.listbill.ListBillActivity
import com.melvonix.dhome.v2.listbill.ListStatementActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.TimeZone

/** Issue 16, bills: the list from the dashboard's Bills tile, the statements, then a bill's details, which mark it seen. */
@RunWith(AppTestRunner::class)
class BillsTest {
    @Test
    fun listStatementThenDetails() {
        AppDriver.signIn()
        AppDriver.open("Bills")
        AppDriver.waitFor<ListBillActivity>()
        AppDriver.settleUntil { "Maintenance fee May 2024" in AppDriver.texts() }
        val shown = AppDriver.texts()
        assertTrue(shown.toString(), "RM168.70" in shown) // the two unpaid bills, 125.50 + 43.20
        // Statements appear only on their own screen, not in the bills list.
        assertFalse(shown.toString(), "Statement April 2024" in shown)

        AppDriver.click(AppDriver.top.findViewById(com.melvonix.dhome.R.id.statementRelativeLayout))
        AppDriver.waitFor<ListStatementActivity>()
        AppDriver.settleUntil { "Statement April 2024" in AppDriver.texts() }
        AppDriver.back()
        AppDriver.waitFor<ListBillActivity>()

        AppDriver.clickText("Maintenance fee May 2024")
        AppDriver.waitFor<CreateBillsDetailsActivity>()
        // Opening the details must mark the bill seen in the store.
        AppDriver.settleUntil { server.store().get("bills", BILL, listOf())["is_seen_landlord"].asBoolean }
        // The texts are joined because the invoice number can sit inside a longer label.
        AppDriver.settleUntil { "INV-1001" in AppDriver.texts().joinToString() }
    }

    // On a phone west of UTC, bills and statements still show the day they are dated.
    @Test
    fun datesShowTheirOwnDayWestOfUtc() {
        // Saves the JVM default zone, because setDefault affects every later test in the same
        // process.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            AppDriver.signIn()
            AppDriver.open("Bills")
            AppDriver.waitFor<ListBillActivity>()
            AppDriver.settleUntil { "Maintenance fee May 2024" in AppDriver.texts() }
            // The bill dated the first of May must still show that day with the clock behind UTC.
            assertTrue(AppDriver.texts().toString(), "01 May 2024" in AppDriver.texts())

            AppDriver.click(AppDriver.top.findViewById(com.melvonix.dhome.R.id.statementRelativeLayout))
            AppDriver.waitFor<ListStatementActivity>()
            AppDriver.settleUntil { "Statement April 2024" in AppDriver.texts() }
            assertTrue(AppDriver.texts().toString(), "30 Apr 2024" in AppDriver.texts())
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests in New York
            // time.
            TimeZone.setDefault(zone)
        }
    }

    companion object {
        /**
         * Id of the bill row the first test opens and whose seen flag it checks.
         */
        const val BILL = "b1110000-0000-4000-8000-000000000001"
    }
}
