package com.melvonix.dhome.billsmarket

import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import com.google.gson.JsonObject
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.listproduct.MarketListActivity
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity
import com.melvonix.dhome.server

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

const val CEDAR = "aaaa0000-0000-4000-8000-000000000014"
const val PARENT_PHONE = "171234014"
const val PARENT_PASSWORD = "parent123"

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
