/*
 * Two signed-in UI tests. One walks Bills to the payment screen, picks credit card and checks both
 * the toast and that the store holds no payment. The other opens card management from the Account
 * tab's row.
 */
package com.melvonix.dhome.billsmarket

import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createbillspayment.CreateBillsPaymentActivity
import com.melvonix.dhome.v2.createcardmanagement.CreateCardManagementActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import stubs.server.Filter

/** Issue 16, cards: the card path as far as the code offers it (a "maintenance" notice, nothing sent), and card management from the Account tab. */
@RunWith(AppTestRunner::class)
class CardTest {
    @Test
    fun creditCardChoiceIsUnderMaintenance() {
        AppDriver.signIn()
        AppDriver.open("Bills")
        AppDriver.settleUntil { "Maintenance fee May 2024" in AppDriver.texts() }
        AppDriver.click(AppDriver.top.findViewById(R.id.paybillButton))
        val pay = AppDriver.waitFor<CreateBillsPaymentActivity>()
        AppDriver.settleUntil { "RM168.70" in AppDriver.texts() }
        AppDriver.click(pay.findViewById(R.id.paybillButton))
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.creditTextView))
        // Compared with the app's own string resource, so the check follows its wording.
        assertEquals(pay.getString(R.string.credi_card_maintenance), ShadowToast.getTextOfLatestToast())
        // An empty payments collection shows the choice sent nothing.
        assertTrue(server.store().find("payments", Filter.ALL).isEmpty())
    }

    @Test
    fun cardManagementOpensFromAccount() {
        AppDriver.signIn()
        AppDriver.openTab("Account")
        AppDriver.click(AppDriver.top.findViewById(R.id.cardManagementRelativeLayout))
        AppDriver.waitFor<CreateCardManagementActivity>()
        assertTrue("Card management" in AppDriver.texts())
    }
}
