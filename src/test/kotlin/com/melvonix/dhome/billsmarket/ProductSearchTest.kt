/*
 * Signs in and opens the full product list from the Mart tab's "more" link. It narrows the list by
 * a search term, clears the search, then applies a price filter. After each step it checks which
 * products are on screen.
 */
package com.melvonix.dhome.billsmarket

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.listproduct.MarketListActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Issue 19, the product list: all products from the Mart tab's "more" link, then search, then a price filter the server applies. */
@RunWith(AppTestRunner::class)
class ProductSearchTest {
    /**
     * Depth-first search that returns the first shown view with [id], or null; hidden matches are
     * skipped.
     */
    private fun view(root: View, id: Int): View? =
        if (root.id == id && root.isShown) root else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { view(g.getChildAt(it), id) } }

    @Test
    fun searchThenPriceFilter() {
        AppDriver.signIn()
        AppDriver.openTab("Mart")
        AppDriver.settleUntil { "Food & Drinks" in AppDriver.texts() }
        AppDriver.click(view(AppDriver.top.window.decorView, R.id.categoryMoreLabel)!!)
        val list = AppDriver.waitFor<MarketListActivity>()
        AppDriver.settleUntil { "Chicken Rice Set" in AppDriver.texts() && "Banana Cake" in AppDriver.texts() }

        // "workbook" keeps the workbooks and drops Banana Cake.
        AppDriver.type(R.id.searchEdit, "workbook")
        AppDriver.settleUntil { "Banana Cake" !in AppDriver.texts() }
        assertTrue("Maths Workbook Year 1" in AppDriver.texts())
        // The search is cleared so the price filter works on the whole list.
        AppDriver.type(R.id.searchEdit, "")

        AppDriver.click(list.findViewById(R.id.filterButton))
        // With 20 in this field, Banana Cake at RM25.00 goes while Chicken Rice Set stays, so here
        // it acts as the upper price bound.
        list.findViewById<EditText>(R.id.priceEdit2).setText("20")
        AppDriver.click(list.findViewById(R.id.applyButton))
        AppDriver.settleUntil { "Banana Cake" !in AppDriver.texts() && "Chicken Rice Set" in AppDriver.texts() }
        // No RM25.00 price remains anywhere on screen.
        assertFalse("RM25.00" in AppDriver.texts())
    }
}
