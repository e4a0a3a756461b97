/*
 * Drives the seller's side of the market through the UI and checks the stub server's store after
 * each step. The first test builds a product with two camera photos through takePhoto. Each later
 * action (edit, mark as sold, delete) finds the product again through row by its exact name, so
 * that name must match only one row in the list. The second test adds an extra order line to the
 * store before sign-in, opens the order from the orders screen, and binds every adapter position
 * by hand to read each option's quantity. Both tests sign in with the credentials held in the two
 * fields.
 */
package com.melvonix.dhome.billsmarket

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.addproduct.AddProductActivity
import com.melvonix.dhome.marketplace.order.OrderDetailsActivity
import com.melvonix.dhome.marketplace.order.OrderDetailsAdapter
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.utils.CroppingImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.Filter

/**
 * Issue 19, selling, as the seed's seller: a product added with photos from the camera, then changed,
 * marked sold and removed from my products; and an order of the seller's product seen from the
 * orders' Sell tab.
 */
@RunWith(AppTestRunner::class)
class SellTest {
    /**
     * Passed to AppDriver.signIn by both tests, so changing them changes which account owns the
     * new product and which account sees the order.
     */
    private val sellerPhone = "198765432"
    private val sellerPassword = "seller123"

    /** The row of my products that shows [name]. */
    private fun row(name: String): View {
        // Only rows the list has attached as children are searched, so the product must be laid
        // out on screen; first throws NoSuchElementException when no productName text equals name
        // exactly.
        val list = shown(R.id.sellRecyclerView) as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.productName).text.toString() == name }
    }

    /** The user takes a photo for [tile]: Camera from the source list, the permissions granted, the camera app's picture. */
    private fun takePhoto(tile: View) {
        // The screen is remembered before the tap, so the last wait can tell when control has come
        // back to this same activity instance and not merely to any activity.
        val form = AppDriver.top
        AppDriver.click(tile)
        val sources = (AppDriver.dialog() as AlertDialog).listView
        // Item 0 of the source dialog's list is the entry picked; its view is built from the
        // adapter so performItemClick has a real child view to pass on.
        sources.performItemClick(sources.adapter.getView(0, null, sources), 0, 0L)
        val crop = AppDriver.waitFor<CroppingImage>()
        val granted = PackageManager.PERMISSION_GRANTED
        // The cropping screen's permission callback is called directly with all three permissions
        // granted, so no system permission dialog is involved.
        crop.onRequestPermissionsResult(10, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), intArrayOf(granted, granted, granted))
        AppDriver.settle()
        // The camera app writes its picture into the (still empty) file the app handed it.
        val file = crop.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single { it.length() == 0L }
        // A 64×48 ARGB bitmap written as PNG gives the file a non-zero length, which also keeps it
        // out of the next call's empty-file search.
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The result carries no data Intent, so the app must read the picture from the file it
        // created, which is why the file is written first.
        shadowOf(crop).callOnActivityResult(10, Activity.RESULT_OK, null)
        AppDriver.waitFor { it === form }
        // The next photo or the submit must not start before this wait ends, because the static
        // getAttachmentPath only becomes empty again at the end of the flow.
        AppDriver.settleUntil { CroppingImage.getAttachmentPath.isEmpty() } // uploaded
    }

    /**
     * Each stage opens the row's more menu again, because the list is rebuilt after every change.
     * Prices are checked as the app formats them.
     */
    @Test
    fun addEditMarkSoldAndRemoveAProduct() {
        // The phone has a camera app.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Capture" } })
        AppDriver.signIn(sellerPhone, sellerPassword)
        AppDriver.openTab("Mart")
        // The tab layout exists only once the Mart content has loaded; tab index 1 is the one that
        // holds the + Add product entry.
        AppDriver.settleUntil { shown(R.id.tabLayout) != null }
        (shown(R.id.tabLayout) as TabLayout).getTabAt(1)!!.select()
        AppDriver.clickText("+ Add product")
        val form = AppDriver.waitFor<AddProductActivity>()
        // setSelection(0) below needs at least one category, and the spinner is filled from the
        // server, so the form is used only once count is above zero.
        AppDriver.settleUntil { form.findViewById<Spinner>(R.id.categorySpinner).count > 0 }
        // The product tile and the first option row each get a photo; the asserts below expect
        // both a thumbnail file and an option image file in the store.
        takePhoto(form.findViewById<LinearLayout>(R.id.addPhotoList).getChildAt(0).findViewById(R.id.productImage))
        val option = form.findViewById<LinearLayout>(R.id.typeView).getChildAt(0)
        takePhoto(option.findViewById(R.id.productImageValue))
        form.findViewById<Spinner>(R.id.categorySpinner).setSelection(0) // Food & Drinks
        AppDriver.type(R.id.nameEdit, "Kaya Jar")
        AppDriver.type(R.id.priceEdit, "12.50")
        AppDriver.type(R.id.unitEdit, "jar")
        AppDriver.type(R.id.descEdit, "Homemade kaya, 300 g.")
        // The option's fields live in the first child of typeView, so they are set on that row's
        // own views, not looked up by id on the whole screen.
        option.findViewById<EditText>(R.id.typeValue).setText("Pandan")
        option.findViewById<EditText>(R.id.quantityValue).setText("3")
        AppDriver.click(form.findViewById(R.id.submitButton))
        // The store is read only after the success dialog's alertButton2 appears, the sign that
        // the submit's calls have returned.
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<View>(R.id.alertButton2) != null }
        // single fails on zero or several matches, so the seed must not already hold a product
        // with this name.
        val product = server.store().find("mp_products", Filter.eq("name", "Kaya Jar")).single()
        val uuid = product["uuid"].asString
        // The typed 12.50 is stored as the number 12.5; the delta of 0.001 absorbs floating-point
        // error.
        assertEquals(12.5, product["unit_price"].asDouble, 0.001)
        val stock = server.store().find("mp_product_options", Filter.eq("product_uuid", uuid)).single()
        assertEquals(3, stock["quantity"].asInt)
        assertNotNull(server.store().get("files", stock["option_image_file_uuid"].asString, listOf()))
        assertNotNull(server.store().get("files", product["thumbnail_file_uuid"].asString, listOf()))
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.alertButton2)) // back to the Mart
        AppDriver.waitFor<DashboardActivity>()
        AppDriver.settleUntil { "Kaya Jar" in AppDriver.texts() }

        AppDriver.click(row("Kaya Jar").findViewById(R.id.moreButton))
        AppDriver.clickText("Edit")
        val edit = AppDriver.waitFor<AddProductActivity>()
        // The price is changed only after the loaded name shows in the form, so the product's
        // saved values are in place before the edit.
        AppDriver.settleUntil { edit.findViewById<EditText>(R.id.nameEdit).text.toString() == "Kaya Jar" }
        AppDriver.type(R.id.priceEdit, "11")
        AppDriver.click(edit.findViewById(R.id.submitButton))
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<View>(R.id.alertButton2) != null }
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.alertButton2))
        AppDriver.waitFor<DashboardActivity>()
        // The typed 11 is listed with the RM prefix and two decimals, so the text waited for is
        // RM11.00.
        AppDriver.settleUntil { "RM11.00" in AppDriver.texts() }

        AppDriver.click(row("Kaya Jar").findViewById(R.id.moreButton))
        AppDriver.clickText("Mark as sold")
        // Marking as sold makes the row append (Out of Stock) to the price. The store check reads
        // the same option row found at creation and expects quantity 0 instead of 3.
        AppDriver.settleUntil { "RM11.00 (Out of Stock)" in AppDriver.texts() }
        assertEquals(0, server.store().get("mp_product_options", stock["uuid"].asString, listOf())["quantity"].asInt)

        AppDriver.click(row("Kaya Jar").findViewById(R.id.moreButton))
        AppDriver.clickText("Delete")
        AppDriver.settleUntil { "Kaya Jar" !in AppDriver.texts() }
        // The uuid kept from the creation step is used to confirm that the store no longer returns
        // the product.
        assertNull(server.store().get("mp_products", uuid, listOf())) // soft-deleted
    }

    /**
     * The order number given to insertCakeOrder, 100500, is the text clicked later in the order
     * list.
     */
    @Test
    fun seeAnOrderAsSeller() {
        // The resident's order of two whole banana cakes and one half cake, as the checkout leaves it.
        val order = insertCakeOrder(100500, 2, "COD")
        // A second line for the same order adds the half-cake option with quantity 1, so the
        // details screen has two options of one product to tell apart.
        server.store().insert("mp_order_products", JsonObject().apply {
            addProperty("order_uuid", order["uuid"].asString); addProperty("product_uuid", "f3f30000-0000-4000-8000-000000000001")
            addProperty("product_option_uuid", "f4f40000-0000-4000-8000-000000000002"); addProperty("product_name", "Banana Cake")
            addProperty("option_name", "Half cake"); addProperty("store_name", "Ben's Kitchen"); addProperty("quantity", 1); addProperty("unit_price", 25.0)
        })
        AppDriver.signIn(sellerPhone, sellerPassword)
        val orders = openOrders()
        // Tab index 1 is the Sell tab named in the class comment, where the seller's orders are
        // listed.
        orders.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        AppDriver.clickText("100500")
        AppDriver.waitFor<OrderDetailsActivity>()
        // The list's adapter is read only after both the buyer's name and the first option's line
        // have appeared.
        AppDriver.settleUntil { "Aina Resident" in AppDriver.texts() && "Banana Cake (Whole cake)" in AppDriver.texts() }
        // Each option's row shows its own quantity (each row bound as the list binds it when scrolled to).
        val list = shown(R.id.recyclerView) as RecyclerView
        val adapter = list.adapter as OrderDetailsAdapter
        // Every position is bound into a fresh holder of view type 0. Rows whose productView is
        // hidden are dropped, and the others map name to amount; for example, quantity 2 of the
        // whole cake gives x2.
        val amounts = (0 until adapter.itemCount).map { i -> adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, i) }.itemView }
            .filter { it.findViewById<View>(R.id.productView).visibility == View.VISIBLE }
            .associate { it.findViewById<TextView>(R.id.nameValue).text.toString() to it.findViewById<TextView>(R.id.amountValue).text.toString() }
        // Comparing the whole map fails on any extra visible product row as well as on a wrong
        // amount.
        assertEquals(mapOf("Banana Cake (Whole cake)" to "x2", "Banana Cake (Half cake)" to "x1"), amounts)
    }
}
