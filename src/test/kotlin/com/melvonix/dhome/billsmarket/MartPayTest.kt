package com.melvonix.dhome.billsmarket

import android.webkit.WebView
import com.google.gson.JsonObject
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.order.OrderDetailsActivity
import com.melvonix.dhome.marketplace.payment.CashlessOnlineBankingFragment
import com.melvonix.dhome.marketplace.payment.CashlessPaymentGatewayActivity
import com.melvonix.dhome.marketplace.payment.CashlessVerifyActivity
import com.melvonix.dhome.server
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * Issue 19, paying an order: an unpaid book order (paid online, so its details show the total and the
 * pay button; cash-on-delivery orders have neither) is paid from its details; the stand-in gateway takes
 * no money (the test plays the browser, which it sends to the decline page), the payment is verified as
 * failed and the order stays unpaid.
 */
@RunWith(AppTestRunner::class)
class MartPayTest {
    /** The Mart tab's orders icon, then the details of the order numbered [number]. */
    private fun openOrder(number: String): OrderDetailsActivity {
        openOrders()
        AppDriver.clickText(number)
        return AppDriver.waitFor()
    }

    @Test
    fun payAnOrderOnline() {
        openCedarMarket()
        // The parent's unpaid order of a book, as the book store's checkout leaves it.
        val order = server.store().insert("mp_orders", JsonObject().apply {
            addProperty("user_profile_uuid", "dddd0000-0000-4000-8000-000000000014"); addProperty("residence_uuid", CEDAR)
            addProperty("kind", "school"); addProperty("status", "checkedout"); addProperty("order_number", 500100)
            addProperty("checked_out_at", "2026-12-15 08:00:00"); addProperty("payment_method", "cashless"); addProperty("payment_status", "PENDING")
            addProperty("category_type_id", 42); addProperty("student_uuid", "e4e40000-0000-4000-8000-000000000014"); addProperty("school_year_id", "14")
            addProperty("total_amount", 12.0)
        })
        server.store().insert("mp_order_products", JsonObject().apply {
            addProperty("order_uuid", order["uuid"].asString); addProperty("product_uuid", "f3f30000-0000-4000-8000-000000000019")
            addProperty("product_name", "Science Workbook Year 1"); addProperty("store_name", "Cedar School Shop"); addProperty("product_unit", "book")
            addProperty("quantity", 1); addProperty("unit_price", 12.0); addProperty("total_amount", 12.0); addProperty("order_number", 500100)
        })
        AppDriver.signIn(PARENT_PHONE, PARENT_PASSWORD)
        val details = openOrder("500100")
        AppDriver.settleUntil { "Total : RM12.00" in AppDriver.texts() }
        AppDriver.click(details.findViewById(R.id.proceedButton))

        val gatewayScreen = AppDriver.waitFor<CashlessPaymentGatewayActivity>()
        AppDriver.settleUntil { gatewayScreen.supportFragmentManager.fragments.any { it is CashlessOnlineBankingFragment } }
        val fragment = gatewayScreen.supportFragmentManager.fragments.first { it is CashlessOnlineBankingFragment }
        val web = fragment.requireView().findViewById<WebView>(R.id.webView)
        val gateway = fragment.requireArguments().getString(CashlessOnlineBankingFragment.URL)!!
        val page = (URL(gateway).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.write("ord_mercref=${CashlessPaymentGatewayActivity.cashless_order}".toByteArray())
            inputStream.bufferedReader().readText()
        }
        val decline = Regex("url=([^\"]+)").find(page)!!.groupValues[1]
        shadowOf(web).webViewClient.run {
            onPageStarted(web, gateway, null); onPageFinished(web, gateway)
            onPageStarted(web, decline, null); onPageFinished(web, decline)
        }
        AppDriver.waitFor<CashlessVerifyActivity>()
        AppDriver.settleUntil { "Failed verify payment" in AppDriver.texts() }
        assertEquals("PENDING", server.store().get("mp_orders", order["uuid"].asString, listOf())["payment_status"].asString)
    }

    @Test
    fun payAnOptionOrderFromItsDetails() {
        // The resident's unpaid online-paid order of a whole banana cake shows its total and its pay button opens the gateway.
        insertCakeOrder(100600, 1, "cashless")
        AppDriver.signIn()
        val details = openOrder("100600")
        AppDriver.settleUntil { "Banana Cake (Whole cake)" in AppDriver.texts() && "Total : RM25.00" in AppDriver.texts() }
        AppDriver.click(details.findViewById(R.id.proceedButton))
        AppDriver.waitFor<CashlessPaymentGatewayActivity>()
    }
}
