package com.melvonix.dhome.billsmarket

import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.order.OrderListActivity
import com.melvonix.dhome.server
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.Filter

/**
 * Issue 19, buying: the Mart tab, a category's products, a product's details, add to cart, the cart,
 * check out cash on delivery, and the order in the order list.
 */
@RunWith(AppTestRunner::class)
class MartTest {
    @Test
    fun buyCashOnDelivery() {
        val details = openCake()
        // The buyer picks the seed's option on its picture.
        val options = details.findViewById<android.widget.LinearLayout>(R.id.typeList)
        val whole = (0 until options.childCount).map { options.getChildAt(it) }.single { "Whole cake" in AppDriver.texts(it) }
        AppDriver.click(whole.findViewById(io.dhome.android.R.id.productImage))
        assertEquals("Banana Cake (Whole cake)", details.findViewById<android.widget.TextView>(R.id.nameValue).text.toString())
        AppDriver.click(details.findViewById(R.id.addCardButton))
        AppDriver.settleUntil { server.store().find("mp_orders", Filter.ALL).isNotEmpty() }

        AppDriver.click(details.findViewById(R.id.rightIcon4))
        checkOutCart("Banana Cake (Whole cake)")
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<android.view.View>(R.id.alertButton) != null }
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.alertButton))
        AppDriver.waitFor<OrderListActivity>()

        val order = server.store().find("mp_orders", Filter.ALL).single()
        assertEquals("checkedout", order["status"].asString)
        assertEquals(4, server.store().get("mp_product_options", "f4f40000-0000-4000-8000-000000000001", listOf())["quantity"].asInt)
        AppDriver.settleUntil { AppDriver.texts().any { it.contains(order["order_number"].asString) } }
    }
}
