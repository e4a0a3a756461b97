package com.melvonix.dhome.billsmarket

import com.google.gson.JsonObject
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.bookstore.BookStoreActivity
import com.melvonix.dhome.marketplace.bookstore.BookStoreDetailsActivity
import com.melvonix.dhome.marketplace.payment.CashlessOnlineBankingFragment
import com.melvonix.dhome.marketplace.payment.CashlessPaymentGatewayActivity
import com.melvonix.dhome.marketplace.payment.CashlessVerifyActivity
import com.melvonix.dhome.server
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.Filter

/**
 * Issue 19, the book store: a parent without a unit picks the child and the term, orders a book,
 * checks the cart out for online payment, and the gateway page opens for the order; once the bank has
 * taken the money, the payment is verified and the order is paid.
 */
@RunWith(AppTestRunner::class)
class BookStoreTest {
    @Test
    fun orderABookForTheChild() {
        parentOpensCedarStore("Cedar Book Store")
        val store = AppDriver.waitFor<BookStoreActivity>()
        AppDriver.settleUntil { "Nur Parent" in AppDriver.texts() }
        pickAfterReply(store.findViewById(R.id.termFrameLayout))
        AppDriver.clickText("Science Workbook Year 1")
        val details = AppDriver.waitFor<BookStoreDetailsActivity>()
        AppDriver.settle()
        AppDriver.click(details.findViewById(R.id.orderNowButton))
        checkOutCart("Science Workbook Year 1")
        val gateway = AppDriver.waitFor<CashlessPaymentGatewayActivity>()
        AppDriver.settleUntil { gateway.supportFragmentManager.fragments.any { it is CashlessOnlineBankingFragment } }

        val order = server.store().find("mp_orders", Filter.eq("student_uuid", "e4e40000-0000-4000-8000-000000000014")).single()
        assertEquals("checkedout", order["status"].asString)
        assertEquals("PENDING", order["payment_status"].asString)
        val payment = server.store().find("payments", Filter.ALL).single()
        assertEquals(order["uuid"].asString, payment["subjects"].asJsonArray[0].asString)

        // The bank takes the money (the stand-in gateway takes none: only a test may mark the payment paid).
        server.store().update("payments", payment["uuid"].asString, JsonObject().apply { addProperty("status", "PAID") })
        AppDriver.back() // the user leaves the gateway page
        AppDriver.waitFor<CashlessVerifyActivity>()
        AppDriver.settleUntil { "Successful Payment" in AppDriver.texts() }
        assertEquals("PAID", server.store().get("mp_orders", order["uuid"].asString, listOf())["payment_status"].asString)
    }
}
