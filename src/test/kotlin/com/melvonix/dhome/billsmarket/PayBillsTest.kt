package com.melvonix.dhome.billsmarket

import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createbillspayment.CreateBillsPaymentActivity
import com.melvonix.dhome.v2.createbillspayment.OnlineBankingFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * Issue 16, pay bills by online banking: webcash/init, the gateway page in the web view (the test
 * plays the browser: the stand-in gateway takes no money and sends it to the decline page), and
 * the bills stay unpaid. Only a test may set the payment paid in the store: then the return page
 * says so, and webcash/verify marks the bills paid.
 */
@RunWith(AppTestRunner::class)
class PayBillsTest {
    private val bills = listOf(BillsTest.BILL, "b1110000-0000-4000-8000-000000000002")
    private lateinit var fragment: OnlineBankingFragment
    private lateinit var web: WebView
    private lateinit var client: WebViewClient
    private lateinit var payment: JsonObject

    /** From the start to the gateway page of both unpaid bills, paid by online banking. */
    private fun toGateway() {
        AppDriver.signIn()
        AppDriver.open("Bills")
        AppDriver.settleUntil { "Maintenance fee May 2024" in AppDriver.texts() }
        AppDriver.click(AppDriver.top.findViewById(R.id.paybillButton))
        val pay = AppDriver.waitFor<CreateBillsPaymentActivity>()
        AppDriver.settleUntil { "RM168.70" in AppDriver.texts() }
        AppDriver.click(pay.findViewById(R.id.paybillButton))
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.onlineTextView))

        AppDriver.settleUntil { pay.supportFragmentManager.fragments.any { it is OnlineBankingFragment } }
        fragment = pay.supportFragmentManager.fragments.first { it is OnlineBankingFragment } as OnlineBankingFragment
        web = fragment.requireView().findViewById(R.id.webView)
        client = shadowOf(web).webViewClient
        payment = server.store().find("payments", stubs.server.Filter.ALL).single()
        assertEquals("16870", payment["amount"].asString.replace(".", ""))
    }

    private fun page(url: String, method: String = "GET"): String = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = method
        if (method == "POST") { doOutput = true; outputStream.write("ord_mercref=${payment["ord_mercref"].asString}".toByteArray()) }
        inputStream.bufferedReader().readText()
    }

    private fun load(url: String) {
        client.onPageStarted(web, url, null)
        client.onPageFinished(web, url)
    }

    @Test
    fun onlineBankingDeclinedLeavesBillsUnpaid() {
        toGateway()
        // The browser posts the form to the gateway, whose page sends it on to the decline page.
        val gateway = fragment.requireArguments().getString(OnlineBankingFragment.URL)!!
        val decline = Regex("url=([^\"]+)").find(page(gateway, "POST"))!!.groupValues[1]
        load(gateway)
        load(decline)
        AppDriver.settle()

        assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast())
        AppDriver.settleUntil { server.store().get("payments", payment["uuid"].asString, listOf())["status"].asString == "PENDING" }
        for (bill in bills) assertEquals("unpaid", server.store().get("bills", bill, listOf())["status"].asString)
    }

    @Test
    fun paidAtTheGatewayMarksBillsPaid() {
        toGateway()
        server.store().update("payments", payment["uuid"].asString, JsonObject().apply { addProperty("status", "PAID") })
        // The gateway sends the browser to the return page; the app reads that page through its HtmlViewer
        // interface, which the page's script (not run by Robolectric's web view) calls: the test calls it.
        val form = JsonParser.parseString(fragment.requireArguments().getString(OnlineBankingFragment.BODY)).asJsonObject
        val back = form["ord_returnURL"].asString + "?ord_mercref=" + payment["ord_mercref"].asString
        load(back)
        (shadowOf(web).getJavascriptInterface("HtmlViewer") as OnlineBankingFragment.MyJavaScriptInterface).showHTML(page(back))

        AppDriver.settleUntil { ShadowToast.getTextOfLatestToast() == "Payment received" }
        for (bill in bills) assertEquals("paid", server.store().get("bills", bill, listOf())["status"].asString)
    }
}
