package com.melvonix.dhome.billsmarket

import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createbillspayment.CreateBillsPaymentActivity
import com.melvonix.dhome.v2.createbillspayment.OnlineBankingFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * Issue 16, pay bills by online banking: webcash/init, the gateway page in the web view (the test
 * plays the browser: the stand-in gateway takes no money and sends it to the decline page), and
 * the bills stay unpaid.
 */
@RunWith(AppTestRunner::class)
class PayBillsTest {
    @Before
    fun start() = freshStart()

    @Test
    fun onlineBankingDeclinedLeavesBillsUnpaid() {
        AppDriver.signIn()
        AppDriver.open("Bills")
        AppDriver.settleUntil { "Maintenance fee May 2024" in AppDriver.texts() }
        AppDriver.click(AppDriver.top.findViewById(R.id.paybillButton))
        val pay = AppDriver.waitFor<CreateBillsPaymentActivity>()
        AppDriver.settleUntil { "RM168.70" in AppDriver.texts() }
        AppDriver.click(pay.findViewById(R.id.paybillButton))
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.onlineTextView))

        AppDriver.settleUntil { pay.supportFragmentManager.fragments.any { it is OnlineBankingFragment } }
        val fragment = pay.supportFragmentManager.fragments.first { it is OnlineBankingFragment }
        val web = fragment.requireView().findViewById<WebView>(R.id.webView)
        val client = shadowOf(web).webViewClient
        val gateway = fragment.requireArguments().getString(OnlineBankingFragment.URL)!!
        val payment = server.store().find("payments", stubs.server.Filter.ALL).single()
        assertEquals("16870", payment["amount"].asString.replace(".", ""))

        // The browser posts the form to the gateway, whose page sends it on to the decline page.
        val page = (URL(gateway).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.write("ord_mercref=${payment["ord_mercref"].asString}".toByteArray())
            inputStream.bufferedReader().readText()
        }
        val decline = Regex("url=([^\"]+)").find(page)!!.groupValues[1]
        client.onPageStarted(web, gateway, null)
        client.onPageFinished(web, gateway)
        client.onPageStarted(web, decline, null)
        client.onPageFinished(web, decline)
        AppDriver.settle()

        assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast())
        AppDriver.settleUntil { server.store().get("payments", payment["uuid"].asString, listOf())["status"].asString == "PENDING" }
        for (bill in listOf(BillsTest.BILL, "b1110000-0000-4000-8000-000000000002"))
            assertEquals("unpaid", server.store().get("bills", bill, listOf())["status"].asString)
    }
}
