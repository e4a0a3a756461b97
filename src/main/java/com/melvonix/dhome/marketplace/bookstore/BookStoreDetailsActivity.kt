/*
 * Shows one book's details from values the caller places in the companion object, and drives
 * add-to-cart and order-now requests for it. onCreate fills the views from those values, then
 * requests product details, whose response supplies the product UUID that the cart check sends.
 * All network replies arrive in onResponseAPI and are dispatched by the api string. A purchase
 * runs CheckCart, then AddCart, with an optional ClearCart step in between when the check refuses
 * the item. The cart badge is counted from ShoppingCart responses, falling back to ListCart, and a
 * broadcast receiver refreshes the chat badge.
 */
package com.melvonix.dhome.marketplace.bookstore

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.viewpager.widget.ViewPager

import com.melvonix.android.framework.orchestra.installation.OrchestraMessagingService
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.chat.ChatListActivity
import com.melvonix.dhome.marketplace.delivery.DeliveryDetailsActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.order.OrderListActivity
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsImageObject
import com.melvonix.dhome.marketplace.shoppingcart.ShoppingCartActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOArray
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import com.viewpagerindicator.CirclePageIndicator

import java.util.StringTokenizer

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Implements both callback interfaces so that marketplace and Retrofit requests started here
 * report back to onResponseAPI on this instance.
 */
class BookStoreDetailsActivity : DHomeBaseActivity(), MarketPlaceCallAPI.CallBack, RetrofitCallAPI.CallBack {

    /**
     * Images for the pager; onCreate fills it with exactly one entry built from
     * bookselectedBookImage.
     */
    private var imageModelArrayList = ArrayList<ProductDetailsImageObject>()
    /**
     * Stays null until a GetProductDetails response arrives, so a cart check sent before then
     * carries no productUuid.
     */
    private var bookselectedBookProductUUID: String? = null
    /**
     * Non-null once registered; registerReceiver checks it so that repeated onResume calls
     * register only one receiver.
     */
    private var updateReceiver: UpdateReceiver? = null

    /**
     * Static selection state that another screen sets before starting this one; it outlives each
     * activity instance. bookselectedOrderNow tells the AddCart handler whether to leave the
     * screen or only refresh the badge, and bookselectedAddedCart is set to true after a
     * successful order-now.
     */
    companion object {
        var bookselectedBookID: String?     = null
        var bookselectedBookName: String?   = null
        var bookselectedBookOwner: String?  = null
        var bookselectedBookImage: String?  = null
        var bookselectedBookPrice: Double?   = null
        var bookselectedBookPriceDiscount: Double?   = null
        var bookselectedBookDesc: String?   = null
        var bookselectedChildUUID: String?  = null
        var bookselectedChildName: String?  = null
        var bookselectedChildSchoolUUID: String?  = null
        var bookselectedTermUUID: String?  = null
        var bookselectedTerm: String?   = null
        var bookselectedTotalPrice: Double = 0.0
        var bookselectedYearUUID: String?  = null
        var bookselectedYearName: String?   = null
        var bookselectedOrderNow: Boolean   = false
        var bookselectedAddedCart: Boolean   = false
    }

    /**
     * The header is set up before the body views, and the product-details request is sent last,
     * after the views already show the cached name, owner and description.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_store_details)
        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        initialHeader()

        val nameValue = bookselectedBookName
        val ownerValue = bookselectedBookOwner
        val descValue = bookselectedBookDesc
        // Price strings come from changePriceValue, so 20.0 becomes "RM20.00".
        val priceValue = changePriceValue(bookselectedBookPrice.toString())
        val priceDiscount = changePriceValue(bookselectedBookPriceDiscount.toString())

        findViewById<TextView>(R.id.nameValue).text = nameValue
        findViewById<TextView>(R.id.ownerValue).text = ownerValue
        findViewById<TextView>(R.id.descriptionVslue).text = descValue
        // The strike-through is always applied to the second price view, but that view is shown
        // only when a discount exists.
        findViewById<TextView>(R.id.productPrice2).paintFlags =  findViewById<TextView>(R.id.productPrice2).paintFlags or   Paint.STRIKE_THRU_TEXT_FLAG

        // With price 20.0 and discount 15.0, the main view shows "RM15.00" and the struck view
        // shows "RM20.00". With a discount of 0.0, only "RM20.00" is shown, in orange.
        if (bookselectedBookPriceDiscount!!.toDouble() > 0) {
            findViewById<TextView>(R.id.productPrice).text = priceDiscount
            findViewById<TextView>(R.id.productPrice2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.productPrice2).text = priceValue
        } else {
            findViewById<TextView>(R.id.productPrice).text = priceValue
            findViewById<TextView>(R.id.productPrice).setTextColor(resources.getColor(R.color.orangeColor))
            findViewById<TextView>(R.id.productPrice2).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.chatButton).setOnClickListener {
        }

        findViewById<LinearLayout>(R.id.addCartButton).setOnClickListener {
            bookselectedOrderNow = false
            checkCart()
        }

        findViewById<LinearLayout>(R.id.orderNowButton).setOnClickListener {
            bookselectedOrderNow = true
            checkCart()
        }

        // Clearing first keeps the list at a single image if onCreate runs again on this instance.
        imageModelArrayList.clear()
        val imageObject = ProductDetailsImageObject(bookselectedBookImage)
        imageModelArrayList.add(imageObject)
        refreshImage()

        // The response updates owner and description from the server and stores the product UUID
        // that checkCart needs.
        RetrofitListAPI.mpCashlessProductDetailsAPI(this, this@BookStoreDetailsActivity, bookselectedBookID!!, true)

    }

    /**
     * The cart badge is hidden before refreshShoppingCart, so a stale count is not shown while the
     * request is pending. The badge only reappears if the response reports a quantity above zero.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver()
        findViewById<TextView>(R.id.rightIcon4badge).visibility = View.GONE
        refreshShoppingCart()

        // When DeliveryDetailsActivity sets backtoMart, this screen closes at once, and the zero
        // transition arguments turn off its closing animation.
        if (DeliveryDetailsActivity.backtoMart) {
            this@BookStoreDetailsActivity.finish()
            @Suppress("DEPRECATION")
            this@BookStoreDetailsActivity.overridePendingTransition(0, 0)
        }

        // The chat badge mirrors the flag held by OrchestraMessagingService at each resume, and
        // UpdateReceiver applies the same rule while the screen is open.
        if (OrchestraMessagingService.newMarketPlaceMessage) {
            findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.rightIcon1badge).visibility = View.GONE
        }
    }

    /**
     * The receiver is registered in onResume but released only here, so it stays active while the
     * activity is paused.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Sets up the shared header: back on the left, with chat list, order history and shopping cart
     * on the right; the second right icon is hidden.
     */
    private fun initialHeader() {
        findViewById<TextView>(R.id.headerTitle).text = bookselectedBookName

        findViewById<ImageView>(R.id.leftIcon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rightIcon1).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rightIcon2).visibility = View.GONE
        findViewById<ImageView>(R.id.rightIcon3).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rightIcon4).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.leftIcon).setImageResource(R.drawable.ic_back)
        findViewById<ImageView>(R.id.rightIcon1).setImageResource(R.drawable.ic_chat_balloon_blue)
        findViewById<ImageView>(R.id.rightIcon2).setImageResource(R.drawable.ic_favorite_selected_blue)
        findViewById<ImageView>(R.id.rightIcon3).setImageResource(R.drawable.ic_history_blue)
        findViewById<ImageView>(R.id.rightIcon4).setImageResource(R.drawable.ic_shopping_trolley_blue)

        changeIconColor(this, findViewById(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.rightIcon1).setOnClickListener {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing ChatListActivity in the task and removes
            // the activities above it, instead of stacking a new copy.
            val intent = Intent(this, ChatListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        findViewById<ImageView>(R.id.rightIcon2).setOnClickListener {
        }
        findViewById<ImageView>(R.id.rightIcon3).setOnClickListener {
            val intent = Intent(this, OrderListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        findViewById<ImageView>(R.id.rightIcon4).setOnClickListener {
            val intent = Intent(this, ShoppingCartActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * First step of both purchase buttons; the CheckCart reply decides between adding at once and
     * offering to clear the cart.
     */
    private fun checkCart() {
        val requestParam = JSONObject()
        requestParam.put("parentUuid", HomeFragment.selectedUUID)
        requestParam.put("residenceUuid", HomeFragment.selectedResidenceUUID)
        // JSONObject.put with a null value removes the key, so this field is left out until
        // product details have loaded.
        requestParam.put("productUuid", bookselectedBookProductUUID)

        RetrofitListAPI.mpCheckCartAPI(this, this@BookStoreDetailsActivity, requestParam, true)
    }

    /**
     * Starts the badge refresh; the ShoppingCart reply may chain a ListCart request.
     */
    private fun refreshShoppingCart() {
        RetrofitListAPI.mpShoppingCartAPI(this, this@BookStoreDetailsActivity)
    }

    /**
     * Pads a decimal price string to two fraction digits and prefixes "RM". "12.5" has the
     * one-digit token "5", so it becomes "RM12.50". "12.55" is kept as "RM12.55".
     */
    private fun changePriceValue(price: String): String {
        var priceValue: String = price
        try {
            // For "12" the second nextToken throws NoSuchElementException, which the catch turns
            // into "12.00".
            val stringTokenizer = StringTokenizer(price, ".")
            stringTokenizer.nextToken()
            val afterDecimal = stringTokenizer.nextToken()
            val afterDecimalLength = afterDecimal.length
            if (afterDecimalLength == 1) {
                priceValue = price + "0"
            }
        }  catch (e: Exception) {
            // An empty input has no tokens and falls here as well, producing "0.00".
            priceValue = if (price.isNotEmpty()) {
                price + ".00"
            } else {
                '0'.toString() + ".00"
            }
        }
        priceValue = "RM" + priceValue
        return priceValue
    }

    /**
     * Rebuilds the pager adapter from imageModelArrayList and attaches the page indicator to the
     * same pager.
     */
    private fun refreshImage() {
        findViewById<ViewPager>(R.id.viewPager).adapter = BookStoreDetailsImageViewPager(this, imageModelArrayList)
        findViewById<CirclePageIndicator>(R.id.indicator).setViewPager(findViewById(R.id.viewPager))

        // The radius is given in pixels, so 5dp is scaled by density; at density 2.0 this gives
        // 10px.
        val density = resources.displayMetrics.density
        //Set circle indicator radius
        findViewById<CirclePageIndicator>(R.id.indicator).radius = 5 * density

        findViewById<CirclePageIndicator>(R.id.indicator).visibility = View.VISIBLE
        // With one image the indicator is INVISIBLE rather than GONE, so it keeps its layout
        // space. Because onCreate adds exactly one image, this branch applies on that path.
        if (imageModelArrayList.size == 1) {
            findViewById<CirclePageIndicator>(R.id.indicator).visibility = View.INVISIBLE
        }
    }

    /**
     * Each api value ends in its own return, except GetProductDetails, which falls through the
     * remaining checks without matching any of them.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            val responseString = response!!.body()!!.string()

            // Counts cart quantities for the cart icon badge.
            if (api == "ShoppingCart") {
                findViewById<TextView>(R.id.rightIcon4badge).visibility = View.GONE
                val resultObject = gson.fromJson(responseString, MarketPlacePOJO::class.java)

                // qtyCount is not reset per resource, so the badge shows the running total over
                // every resource processed so far.
                var qtyCount: Long = 0
                for (productArray in resultObject.resource) {
                    // Each resource with no option entries triggers a separate ListCart request
                    // and adds nothing to the count.
                    if (productArray.mp_product_options_by_mp_order_products.isEmpty()) {
                        RetrofitListAPI.mpCartListAPI(this, this@BookStoreDetailsActivity, false)
                        continue
                    }
                    for (mpProductQty in productArray.mp_order_products_by_order_uuid) {
                        qtyCount += mpProductQty.quantity.toLong()
                    }
                    if (qtyCount > 0) {
                        findViewById<TextView>(R.id.rightIcon4badge).text = qtyCount.toString()
                        // Counts of three digits or more are shown as "99+". For example,
                        // quantities 60 and 50 give "110", which is replaced.
                        if (findViewById<TextView>(R.id.rightIcon4badge).text.length > 2) {
                            findViewById<TextView>(R.id.rightIcon4badge).text = "99+"
                        }
                        findViewById<TextView>(R.id.rightIcon4badge).visibility = View.VISIBLE
                    }
                }

                // An empty cart resource list also falls back to the ListCart request.
                if (resultObject.resource.isEmpty()) {
                    RetrofitListAPI.mpCartListAPI(this, this@BookStoreDetailsActivity, false)
                }
                return
            }

            // Fallback badge count. The reply is parsed once for its status and again as an array,
            // and counting proceeds only when BaseMarketplace.errorMessage returns true.
            if (api == "ListCart") {
                val resultObject = gson.fromJson(responseString, RetrofitDataPOJOStatus::class.java)
                if (!BaseMarketplace.errorMessage(this, resultObject)) {
                    return
                }

                val resultDataArray = gson.fromJson(responseString, RetrofitDataPOJOArray::class.java)
                var qtyCount: Long = 0
                val resultArray = resultDataArray.data
                for (productArray in resultArray!!) {
                    // Only entries with an orderUuid are counted. The quantity string has ".0"
                    // removed before parsing, so 3.0 counts as 3.
                    if (productArray.orderUuid != null) {
                        qtyCount += productArray.quantity.toString().replace(".0", "").toInt().toLong()
                    }
                }
                if (qtyCount > 0) {
                    findViewById<TextView>(R.id.rightIcon4badge).text = qtyCount.toString()
                    if (findViewById<TextView>(R.id.rightIcon4badge).text.length > 2) {
                        findViewById<TextView>(R.id.rightIcon4badge).text = "99+"
                    }
                    findViewById<TextView>(R.id.rightIcon4badge).visibility = View.VISIBLE
                }
                return
            }

            // Replaces the cached owner and description with the server's values and keeps the
            // product UUID for later cart checks.
            if (api == "GetProductDetails") {
                val resultObject = gson.fromJson(responseString, RetrofitDataPOJOStatus::class.java)
                if (!BaseMarketplace.errorMessage(this, resultObject)) {
                    return
                }
                val resultDataArray = gson.fromJson(responseString, RetrofitDataPOJO::class.java)
                val productUUID = resultDataArray.data!!.productUuid.toString()
                val merchantName = resultDataArray.data!!.merchantName.toString()
                val desc = resultDataArray.data!!.description.toString()

                bookselectedBookProductUUID = productUUID
                findViewById<TextView>(R.id.ownerValue).text = merchantName
                findViewById<TextView>(R.id.descriptionVslue).text = desc
            }

                // A true canAddToCart adds one unit of the book with the selected student, year
                // and term. False opens the clear-cart dialog, and null does nothing.
                if (api == "CheckCart") {
                    val resultObject =
                        gson.fromJson(responseString, RetrofitDataPOJOStatus::class.java)
                    if (!BaseMarketplace.errorMessage(this, resultObject)) {
                        return
                    }
                    val resultDataArray =
                        gson.fromJson(responseString, RetrofitDataPOJO::class.java)
                    if (resultDataArray.data!!.canAddToCart != null) {
                        if (resultDataArray.data!!.canAddToCart!!) {
                            val requestParam = JSONObject()
                            requestParam.put("parentUuid", HomeFragment.selectedUUID)
                            requestParam.put("residenceUuid", HomeFragment.selectedResidenceUUID)
                            requestParam.put("studentUuid", bookselectedChildUUID)
                            requestParam.put("productId", bookselectedBookID)
                            requestParam.put("productNum", 1)
                            requestParam.put("yearId", bookselectedYearUUID)
                            requestParam.put("termId", bookselectedTermUUID)

                            RetrofitListAPI.mpAddCartAPI(this, this@BookStoreDetailsActivity, requestParam, true)
                        } else {
                            alertClearCart(this, this)
                        }
                    }
                    return
                }

                // Once the cart has been cleared, the same single-unit add request as in CheckCart
                // is sent, so the purchase resumes without another check.
                if (api == "ClearCart") {
                    val resultObject =
                        gson.fromJson(responseString, RetrofitDataPOJOStatus::class.java)
                    if (!BaseMarketplace.errorMessage(this, resultObject)) {
                        return
                    }
                    val requestParam = JSONObject()
                    requestParam.put("parentUuid", HomeFragment.selectedUUID)
                    requestParam.put("residenceUuid", HomeFragment.selectedResidenceUUID)
                    requestParam.put("studentUuid", bookselectedChildUUID)
                    requestParam.put("productId", bookselectedBookID)
                    requestParam.put("productNum", 1)
                    requestParam.put("yearId", bookselectedYearUUID)
                    requestParam.put("termId", bookselectedTermUUID)
                    RetrofitListAPI.mpAddCartAPI(
                        this,
                        this@BookStoreDetailsActivity,
                        requestParam,
                        true
                    )
                    return
                }

                // Final step of a purchase. Order-now marks ShoppingCartActivity.cartUpdated,
                // resets the order-now flag, records bookselectedAddedCart and goes back. A plain
                // add only refreshes the badge.
                if (api == "AddCart") {
                    val resultObject =
                        gson.fromJson(responseString, RetrofitDataPOJOStatus::class.java)
                    if (!BaseMarketplace.errorMessage(this, resultObject)) {
                        return
                    }
                    showToastMessage("Cart updated")
                    if (bookselectedOrderNow) {
                        ShoppingCartActivity.cartUpdated = true
                        bookselectedOrderNow = false
                        bookselectedAddedCart = true
                        onBackPressed()

                    } else {
                        refreshShoppingCart()
                    }
                    return
                }


        } else {
            // Error replies read the "error" field of the error body. If that field is itself JSON
            // with a "message", the message is shown instead.
            try {
                if (response != null) {
                    val jsonObj = JSONObject(response.errorBody()!!.string())
                    var jsonMessage = jsonObj.getString("error")

                    try {
                        val jsonMessageObject = JSONObject(jsonMessage)
                        if (jsonMessageObject.has("message")) {
                            jsonMessage = jsonMessageObject.getString("message")
                        }
                    } catch (e: Exception){
                        // show string instead of json
                    }
                    showToastMessage(jsonMessage)
                    return
                }
            } catch (e: JSONException) {
                BaseMarketplace.showLog(this, "JSONException", e.message)
            }
            // Reached when response is null or the error body is not JSON with an "error" field.
            showToastMessage("Failed to get response")
        }
    }

    /**
     * Shows the confirm dialog used when CheckCart refuses the item. Confirming sends ClearCart
     * with only parent and residence, and its reply re-adds the book.
     */
    private fun alertClearCart(context: Context, activity: Activity) {
        val viewGroup: ViewGroup? = activity.findViewById(R.id.custom)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView: View = inflater.inflate(R.layout.v2_alert_clear_cart, viewGroup)
        Calligrapher(this).setFont(dialogView)

        dialogView.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

        val alertButton: AppCompatButton = dialogView
                .findViewById(R.id.alertButton)
        val cancelButton: AppCompatButton = dialogView
                .findViewById(io.dhome.android.R.id.cancelButton)

        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setView(dialogView)

        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.show()

        val window: Window = alertDialog.window!!

        // The dialog window's own inset background is made fully transparent, so only the inflated
        // view's translucent black background shows.
        val inset: InsetDrawable = window.decorView.background as InsetDrawable
        inset.alpha = 0

        window.setGravity(Gravity.CENTER)

        // The dialog is dismissed before the request starts, so the reply arrives with no dialog
        // open.
        alertButton.setOnClickListener {
            alertDialog.cancel()
            val requestParam = JSONObject()
            requestParam.put("parentUuid", HomeFragment.selectedUUID)
            requestParam.put("residenceUuid", HomeFragment.selectedResidenceUUID)
            RetrofitListAPI.mpClearCartAPI(this, this@BookStoreDetailsActivity, requestParam, true)
        }

        cancelButton.setOnClickListener {
            alertDialog.cancel()
        }

    }

    /**
     * The receiver listens for "main_ui_update" broadcasts and reacts only to the "updateChat"
     * status.
     */
    private fun registerReceiver() {
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("main_ui_update")
            registerReceiver(updateReceiver, intentFilter)
        }
    }

    /**
     * Guarded by the same field check, so a receiver that was never registered is not passed to
     * unregisterReceiver.
     */
    private fun unregisterReceiver() {
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver)
        }
    }

    /**
     * Inner class, so it can reach this activity's views; any exception raised while updating the
     * badge is swallowed.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                if (intent != null) {
                    val status = intent.getStringExtra("status")
                    if (status != null) {
                        // Recomputes the chat badge from the messaging service flag, using the
                        // same rule as onResume.
                        if (status == "updateChat") {
                            if (OrchestraMessagingService.newMarketPlaceMessage) {
                                findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE
                            } else {
                                findViewById<View>(R.id.rightIcon1badge).visibility = View.GONE
                            }
                        }
                    }
                }
            } catch (e: Exception) {}
        }
    }

}
