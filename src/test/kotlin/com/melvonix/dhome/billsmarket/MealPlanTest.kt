/*
 * A school parent takes the meal pre-order through term and duration pickers, summary and gateway,
 * then leaves the gateway unpaid. The test checks the stored order's day count and total, and that
 * the failed verify screen appears. From there it reaches the order's details through the order
 * list, which must still offer payment.
 */
package com.melvonix.dhome.billsmarket

import android.view.View
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.mealplan.PreOrderMealActivity
import com.melvonix.dhome.marketplace.mealplan.PreOrderMealSummaryActivity
import com.melvonix.dhome.marketplace.order.OrderDetailsProductActivity
import com.melvonix.dhome.marketplace.order.OrderListActivity
import com.melvonix.dhome.marketplace.payment.CashlessOnlineBankingFragment
import com.melvonix.dhome.marketplace.payment.CashlessPaymentGatewayActivity
import com.melvonix.dhome.marketplace.payment.CashlessVerifyActivity
import com.melvonix.dhome.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.Filter

/**
 * Issue 19, the meal-plan pre-order: a parent without a unit orders the school meals of a term for
 * the child; the gateway takes no money, and the order's details (OrderDetailsProductActivity) show
 * the term's dates, the total and the pay button.
 */
@RunWith(AppTestRunner::class)
class MealPlanTest {
    @Test
    fun preOrderATermOfMeals() {
        parentOpensCedarStore("Cedar School Meals")
        val meals = AppDriver.waitFor<PreOrderMealActivity>()
        AppDriver.settleUntil { "Nur Parent" in AppDriver.texts() }
        // Index 2 makes pickAfterReply set the picker's value and fire its change listener, since
        // a plain value change alone would not notify the screen.
        pickAfterReply(meals.findViewById(R.id.durationFrameLayout), 2) // Term
        // Index 0 keeps the picker's default entry, the first term, and no listener call is made.
        pickAfterReply(meals.findViewById(R.id.termFrameLayout))
        AppDriver.settleUntil { "Nasi Lemak Set" in AppDriver.texts() }
        AppDriver.click(meals.findViewById(R.id.proceedButton))
        val summary = AppDriver.waitFor<PreOrderMealSummaryActivity>()
        AppDriver.settle()
        AppDriver.click(summary.findViewById(R.id.proceedButton))
        val gateway = AppDriver.waitFor<CashlessPaymentGatewayActivity>()
        AppDriver.settleUntil { gateway.supportFragmentManager.fragments.any { it is CashlessOnlineBankingFragment } }
        // The order is found by its meal category, which keeps other orders out of the match.
        val order = server.store().find("mp_orders", Filter.eq("category_uuid", "f2f20000-0000-4000-8000-000000000029")).single()
        assertEquals(60, order["total_days"].asInt) // the term's weekdays
        // 270.00 over 60 days means RM4.50 a day.
        assertEquals(270.0, order["total_amount"].asDouble, 0.001)

        // Leaving the gateway triggers verification, which fails because the payment is still
        // pending.
        AppDriver.back() // the user leaves the gateway page without paying
        AppDriver.waitFor<CashlessVerifyActivity>()
        AppDriver.settleUntil { "Failed verify payment" in AppDriver.texts() }
        AppDriver.back()
        // After the second back, shown searches whichever screen is on top for its orders icon.
        AppDriver.click(shown(R.id.rightIcon3)!!)
        AppDriver.waitFor<OrderListActivity>()
        // Read as a Long so the clicked text has no decimal part.
        AppDriver.clickText(order["order_number"].asLong.toString())
        val details = AppDriver.waitFor<OrderDetailsProductActivity>()
        AppDriver.settleUntil { "Total : RM270.00" in AppDriver.texts() }
        // An order that is still unpaid keeps its pay button visible.
        assertTrue(details.findViewById<View>(R.id.proceedButton).isShown)
        assertEquals("PENDING", server.store().get("mp_orders", order["uuid"].asString, listOf())["payment_status"].asString)
    }
}
