package com.melvonix.dhome.billsmarket

import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import com.google.gson.JsonObject
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.delivery.DeliveryDetailsActivity
import com.melvonix.dhome.marketplace.listproduct.MarketListActivity
import com.melvonix.dhome.marketplace.order.OrderListActivity
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity
import com.melvonix.dhome.marketplace.shoppingcart.ShoppingCartActivity
import com.melvonix.dhome.server
import com.melvonix.dhome.visitors.SchoolParent

/** Steps the marketplace tests share. */

/** The signed-in resident opens the Mart tab, the Food & Drinks category and the seed's Banana Cake. */
fun openCake(): ProductDetailsActivity {
    AppDriver.signIn()
    AppDriver.openTab("Mart")
    AppDriver.settleUntil { "Food & Drinks" in AppDriver.texts() }
    AppDriver.clickText("Food & Drinks")
    AppDriver.waitFor<MarketListActivity>()
    AppDriver.settleUntil { "Banana Cake" in AppDriver.texts() }
    AppDriver.clickText("Banana Cake")
    val details = AppDriver.waitFor<ProductDetailsActivity>()
    AppDriver.settleUntil { "Whole cake" in AppDriver.texts() }
    return details
}

/** The shown view with [id] under [root] (the top screen's), if any. */
fun shown(id: Int, root: View = AppDriver.top.window.decorView): View? =
    if (root.id == id && root.isShown) root else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { shown(id, g.getChildAt(it)) } }

const val CEDAR = SchoolParent.SCHOOL_UUID
val PARENT_PHONE = SchoolParent.PHONE.removePrefix("60")
const val PARENT_PASSWORD = SchoolParent.PASSWORD

/** Cedar School turns its marketplace on, and the school parent signs in and opens the Mart tab's [store]. */
fun parentOpensCedarStore(store: String) {
    openCedarMarket()
    AppDriver.signIn(PARENT_PHONE, PARENT_PASSWORD)
    AppDriver.openTab("Mart")
    AppDriver.clickText(store)
}

/** On the cart, once it lists [line]: Proceed, then Proceed on the delivery details. */
fun checkOutCart(line: String) {
    val cart = AppDriver.waitFor<ShoppingCartActivity>()
    AppDriver.settleUntil { line in AppDriver.texts() }
    AppDriver.click(cart.findViewById(R.id.proceedButton))
    val delivery = AppDriver.waitFor<DeliveryDetailsActivity>()
    AppDriver.settle()
    AppDriver.click(delivery.findViewById(R.id.proceedButton))
}

/** Cedar School turns its marketplace on. */
fun openCedarMarket() {
    server.store().update("residences", CEDAR, JsonObject().apply { addProperty("marketplace_enabled", true) })
}

/** Taps [frame], waits for the dropdown its reply opens, and takes the picker's entry [index]. */
fun pickAfterReply(frame: View, index: Int = 0) {
    AppDriver.click(frame)
    AppDriver.settleUntil { AppDriver.dialog()?.findViewById<NumberPicker>(R.id.numberPicker) != null }
    val picker = AppDriver.dialog()!!.findViewById<NumberPicker>(R.id.numberPicker)
    if (index > 0) { picker.value = index; org.robolectric.Shadows.shadowOf(picker).onValueChangeListener.onValueChange(picker, 0, index) }
    AppDriver.click(AppDriver.dialog()!!.findViewById<View>(R.id.selectView))
}

/** The resident's order [number] of [quantity] whole banana cakes at RM25.00, paid by [paymentMethod], as the checkout leaves it. */
fun insertCakeOrder(number: Int, quantity: Int, paymentMethod: String): JsonObject {
    val order = server.store().insert("mp_orders", JsonObject().apply {
        addProperty("user_profile_uuid", "dddd0000-0000-4000-8000-000000000001"); addProperty("residence_uuid", "aaaa0000-0000-4000-8000-000000000001")
        addProperty("unit_uuid", "cccc0000-0000-4000-8000-000000000001"); addProperty("kind", "c2c"); addProperty("status", "checkedout")
        addProperty("order_number", number); addProperty("checked_out_at", "2026-12-15 08:00:00"); addProperty("payment_method", paymentMethod)
        addProperty("payment_status", "PENDING"); addProperty("category_type_id", 43); addProperty("store_owner_uuid", "dddd0000-0000-4000-8000-000000000002")
        addProperty("total_amount", 25.0 * quantity); addProperty("address", "A-01-01"); addProperty("currency", "RM")
    })
    server.store().insert("mp_order_products", JsonObject().apply {
        addProperty("order_uuid", order["uuid"].asString); addProperty("product_uuid", "f3f30000-0000-4000-8000-000000000001")
        addProperty("product_option_uuid", "f4f40000-0000-4000-8000-000000000001"); addProperty("product_name", "Banana Cake")
        addProperty("option_name", "Whole cake"); addProperty("store_name", "Ben's Kitchen"); addProperty("store_uuid", "f1f10000-0000-4000-8000-000000000001")
        addProperty("product_unit", "piece"); addProperty("quantity", quantity); addProperty("unit_price", 25.0); addProperty("total_amount", 25.0 * quantity)
        addProperty("order_number", number); addProperty("status", "checkedout")
    })
    return order
}

/** The signed-in user's Mart tab, then its orders icon: the order list. */
fun openOrders(): OrderListActivity {
    AppDriver.openTab("Mart")
    AppDriver.settleUntil { shown(R.id.rightIcon3) != null }
    AppDriver.click(shown(R.id.rightIcon3)!!)
    return AppDriver.waitFor()
}
