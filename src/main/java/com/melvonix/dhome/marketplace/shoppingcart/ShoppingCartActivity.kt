/*
 * Shows the marketplace shopping cart. It loads the cart from the server, turns the response into
 * ShoppingCartObject rows in one list shared with ShoppingCartAdapter, totals them, and hands that
 * list to DeliveryDetailsActivity at checkout. refreshShoppingCart sends the request, and the
 * reply comes back through onResponseAPI, which branches on the api name: "ShoppingCart",
 * "ListCart", "DeleteCart" or "ClearCart". A ShoppingCart reply can trigger a ListCart request,
 * whose rows are appended to the same list. The companion flags live for the whole process, and
 * onBackPressed uses them up one press at a time.
 */
package com.melvonix.dhome.marketplace.shoppingcart

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.delivery.DeliveryDetailsActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.payment.CashlessPaymentGatewayActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOArray
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.activity_shoppingcart.*

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Receives every network reply through onResponseAPI, so the api string decides which branch
 * rebuilds the cart state.
 */
class ShoppingCartActivity : DHomeBaseActivity(),  MarketPlaceCallAPI.CallBack,
    RetrofitCallAPI.CallBack  {

    /**
     * The adapter, the total and checkout all use this same list object, which is changed in
     * place. A ShoppingCart reply clears it, and a ListCart reply only appends to it.
     */
    private var shoppingCartObject = arrayListOf<ShoppingCartObject>()
    private lateinit var shoppingCartAdapter: ShoppingCartAdapter
    /**
     * Reset to false on each ShoppingCart reply. It becomes true when any row has zero stock or
     * asks for more than its stock. ListCart rows never set it.
     */
    private var outofStock: Boolean = false
    private var totalAmount: Double = 0.0
    /**
     * Holds the order_number of the last order in the latest ShoppingCart reply.
     */
    private var orderNumberCart: Long? = null
    /**
     * Set to true by any ListCart row and reset by each ShoppingCart reply. When true, checkout
     * skips the empty and out-of-stock checks.
     */
    private var cashlessItem: Boolean = false

    /**
     * Companion fields outlive this activity instance. onBackPressed reads and clears the three
     * update/refresh flags, and cartUpdated is set after a successful DeleteCart.
     */
    companion object {
        var cartprogressDialog: PageProgressDialog? = null
        var cartUpdated:Boolean = false
        var refreshCartBoolean: Boolean = false
        var updateCartBoolean: Boolean = false
        var updateTotalBoolean: Boolean = false
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shoppingcart)
        StatusBarUtil.setTransparent(this)
        // The light status bar flag exists only from API 23, so older devices keep the default
        // icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)
        // Clears any refresh request left over from an earlier instance, so the first back press
        // cannot reload the cart by mistake.
        refreshCartBoolean = false
        initialHeader()
        refreshShoppingCart()

        // The spinner is hidden after 6000 ms whatever the request does. The refresh result itself
        // arrives through onResponseAPI.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            Handler().postDelayed({
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }, 6000)
            refreshShoppingCart()
        }

        proceedButton.setOnClickListener{
            // A cashless cart skips the empty and out-of-stock checks below. cashlessItem stays
            // true from the last ListCart rows until the next ShoppingCart response resets it.
            if (cashlessItem) {
                // Checkout data goes through DeliveryDetailsActivity's companion fields, not
                // Intent extras. They must be assigned before startActivity, and the list handed
                // over is the same object this screen keeps using.
                DeliveryDetailsActivity.orderNumberCheckOut = orderNumberCart
                DeliveryDetailsActivity.cashlessPayment = cashlessItem
                DeliveryDetailsActivity.deliveryShoppingCartObject = shoppingCartObject
                val i = Intent(this@ShoppingCartActivity, DeliveryDetailsActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else if (shoppingCartObject.size > 0 && !outofStock) {
                DeliveryDetailsActivity.orderNumberCheckOut = orderNumberCart
                DeliveryDetailsActivity.cashlessPayment = cashlessItem
                DeliveryDetailsActivity.deliveryShoppingCartObject = shoppingCartObject
                val i = Intent(this@ShoppingCartActivity, DeliveryDetailsActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else if (outofStock) {
                showToastMessage("Item out of stock/expired")
            }
        }
    }

    /**
     * Each back press uses up only the first flag that is set. For example, if both
     * updateCartBoolean and refreshCartBoolean are set, the first press redraws the list, the
     * second reloads the cart, and the third leaves the screen.
     */
    override fun onBackPressed() {
        if (updateCartBoolean) {
            updateCartBoolean = false
            shoppingCartAdapter.notifyDataSetChanged()
        } else if (updateTotalBoolean) {
            updateTotalBoolean = false
            updateTotal()
        } else if (refreshCartBoolean) {
            refreshCartBoolean = false
            refreshShoppingCart()
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onResume() {
        super.onResume()
        // When the cashless flag is set, the flag is cleared first so the jump happens once. Then
        // the screen opens the payment gateway and closes itself.
        if (CashlessPaymentGatewayActivity.cashless_created) {
            CashlessPaymentGatewayActivity.cashless_created = false
            val i = Intent(this@ShoppingCartActivity, CashlessPaymentGatewayActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } else {
            SetupActivity.logEvent(this, "shopping_cart_view")
            // When backtoMart is set, this screen closes on resume with no animation, so it is
            // skipped on the way back.
            if (DeliveryDetailsActivity.backtoMart) {
                finish()
                overridePendingTransition(0, 0)
            }
        }
    }

    /**
     * Sets up the header bar. Only the back icon is visible; the four right icons get images but
     * stay hidden.
     */
    private fun initialHeader() {
        headerTitle.text = "Shopping Cart"

        leftIcon.visibility = View.VISIBLE
        rightIcon1.visibility = View.GONE
        rightIcon2.visibility = View.GONE
        rightIcon3.visibility = View.GONE
        rightIcon4.visibility = View.GONE
        rightLabel.visibility = View.GONE

        clearLabel.text = "Clear"

        // Set Image
        leftIcon.setImageResource(R.drawable.ic_back)
        rightIcon1.setImageResource(R.drawable.ic_chat_balloon_blue)
        rightIcon2.setImageResource(R.drawable.ic_favorite_selected_blue)
        rightIcon3.setImageResource(R.drawable.ic_history_blue)
        rightIcon4.setImageResource(R.drawable.ic_shopping_trolley_blue)

        // Change Icon Color
        changeIconColor(this,leftIcon,R.color.blackColor)

        leftIcon.setOnClickListener {
            onBackPressed()
        }

        clearLabel.setOnClickListener {
            alertClearCart(this, this)
        }
    }

    /**
     * A new adapter is built over the same list on every call. The list is not cleared here, so
     * the old rows stay on screen until the ShoppingCart reply rebuilds them.
     */
    fun refreshShoppingCart() {
        shoppingCartAdapter = ShoppingCartAdapter(this, this, shoppingCartObject, recyclerView)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this,
            LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = shoppingCartAdapter
        RetrofitListAPI.mpShoppingCartAPI(this, this)
    }

    /**
     * Totals the adapter's model, not shoppingCartObject. Each row uses discountPrice when it is
     * above zero, else price. For example, price 10.0, discount 8.0 and amount 3 adds 24.0; with
     * discount 0.0 the same row adds 30.0. getUpdatedModel must not return null here.
     */
    private fun updateTotal() {
        totalAmount = 0.0
        for (a in shoppingCartAdapter.getUpdatedModel()!!.indices) {
            val priceString = shoppingCartAdapter.getUpdatedModel()!![a].price
            val discountPriceString = shoppingCartAdapter.getUpdatedModel()!![a].discountPrice
            val amountInt = shoppingCartAdapter.getUpdatedModel()!![a].amount
            totalAmount += if (discountPriceString > 0) {
                discountPriceString * amountInt
            } else {
                priceString * amountInt
            }
        }
        // The sum is formatted by BaseMarketplace.changePriceValue before it is shown.
        val totalPriceString = BaseMarketplace.changePriceValue(totalAmount.toString())
        findViewById<TextView>(R.id.totalLabel).text = "Total : $totalPriceString"
    }

    /**
     * Builds a JSON array with one object per row whose selected flag is set. Each object holds
     * uuid, plus option_uuid when the row has a product value. The delete request is sent only if
     * at least one row is selected, and its reply comes back as "DeleteCart".
     */
    private fun updateSelectedItem() {
        val jArray = JSONArray()
        for (a in shoppingCartAdapter.getUpdatedModel()!!.indices) {
            val uuidString = shoppingCartAdapter.getUpdatedModel()!![a].uuid
            val productString = shoppingCartAdapter.getUpdatedModel()!![a].product
            val selectedBoolean = shoppingCartAdapter.getUpdatedModel()!![a].selected
            if (selectedBoolean) {
                val jGroup = JSONObject()
                try {
                    jGroup.put("uuid", uuidString)
                    if (productString != "") {
                        jGroup.put("option_uuid", productString)
                    }
                    jArray.put(jGroup)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        if (jArray.length() > 0) {
            RetrofitListAPI.mpDeleteCartAPI(this, this, jArray)
        }
    }

    /**
     * Shows a yes/no confirmation dialog. The inset background's alpha is set to 0 so only the
     * layout's translucent backdrop shows, centred on screen.
     */
    private fun alertClearCart(context: Context, activity: Activity) {
        val inflater = context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(R.layout.v2_alert_sure, activity.findViewById<View>(R.id.custom) as ViewGroup?)
        Calligrapher(this).setFont(layout)

        layout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

        val yesButton = layout.findViewById<View>(R.id.yesButton) as Button
        val noButton = layout.findViewById<View>(R.id.noButton) as Button
        val builder = AlertDialog.Builder(context)
        builder.setView(layout)

        val alertDialog = builder.create()
        alertDialog.show()

        val window = alertDialog.window
        val insetDrawable: InsetDrawable
        val background = alertDialog.window!!.decorView.background
        insetDrawable = background as InsetDrawable
        insetDrawable.alpha = 0

        window!!.setGravity(Gravity.CENTER)

        // Closes the dialog, then asks the server to clear the cart for the parent and residence
        // held in HomeFragment's static fields. The reply comes back as "ClearCart".
        yesButton.setOnClickListener {
            alertDialog.cancel()
            val jsonData = JSONObject()
            jsonData.put("parentUuid", HomeFragment.selectedUUID)
            jsonData.put("residenceUuid", HomeFragment.selectedResidenceUUID)

            RetrofitListAPI.mpClearCartAPI(this, this, jsonData, true)
        }

        noButton.setOnClickListener { alertDialog.cancel() }
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        val gson = GsonBuilder().create()
        // On success every branch reads the body, so response and its body are expected to be
        // non-null.
        if (success) {
            // The body stream is read into a string once, before the branches, so each branch can
            // parse that string with Gson.
            val body = response!!.body()!!.string()

            // After a delete the whole cart is fetched again, not patched locally.
            if (api == "DeleteCart") {
                cartUpdated = true
                showToastMessage("Cart updated")
                refreshShoppingCart()
            }

            if (api == "ShoppingCart") {
                val model: MarketPlacePOJO = gson.fromJson(body, MarketPlacePOJO::class.java)
                // Clearing the list and the flags before rebuilding keeps results from an earlier
                // reply from leaking into this one.
                shoppingCartObject.clear()
                outofStock = false
                cashlessItem = false
                findViewById<TextView>(R.id.rightLabel).visibility = View.GONE
                // When resource is empty, only the list and flags are reset and the empty view is
                // set below. The adapter and the total are not touched in that case.
                if (model.resource.isNotEmpty()) {
                    var studentCart = false
                    for (a in model.resource.indices) {
                        orderNumberCart = model.resource[a].order_number
                        // Each order product becomes a row only through a matching entry in the
                        // order's product options, found by the loop below.
                        for (b in model.resource[a].mp_order_products_by_order_uuid.indices) {
                            val uuid = model.resource[a].mp_order_products_by_order_uuid[b].product_uuid
                            val name: String? = model.resource[a].mp_order_products_by_order_uuid[b].product_name
                            val store = model.resource[a].mp_order_products_by_order_uuid[b].store_name
                            var measurement: String? = model.resource[a].mp_order_products_by_order_uuid[b].product_unit
                            // A missing or blank unit defaults to "pcs".
                            if (measurement == null || measurement.length == 0) {
                                measurement = "pcs"
                            }
                            val productUuid: String? = model.resource[a].mp_order_products_by_order_uuid[b].product_option_uuid
                            val productName: String ? = model.resource[a].mp_order_products_by_order_uuid[b].option_name
                            var selectedAmount = model.resource[a].mp_order_products_by_order_uuid[b].quantity
                            /*Coordinate stock for Marketplace*/
                            for (c in model.resource[a].mp_product_options_by_mp_order_products.indices) {
                                // The same index c reads both
                                // mp_product_options_by_mp_order_products and
                                // mp_products_by_mp_order_products, so the two arrays must line up
                                // entry by entry. Each option whose uuid equals the product's
                                // option uuid adds one row; a product with no match adds none.
                                if (model.resource[a].mp_product_options_by_mp_order_products[c].uuid == productUuid) {
                                    val productStockAmount = model.resource[a].mp_product_options_by_mp_order_products[c].quantity
                                    val productImageFileUuid: String? =  model.resource[a].mp_product_options_by_mp_order_products[c].option_image_file_uuid
                                    val unitPriceString = model.resource[a].mp_products_by_mp_order_products[c].unit_price.toString()
                                    val unitPrice = unitPriceString.toDouble()
                                    var productStockAmount2 = productStockAmount
                                    var discountNum = 0.0
                                    // The discount stays 0.0 when there is none, and updateTotal
                                    // treats 0.0 as no discount.
                                    if (model.resource[a].mp_products_by_mp_order_products[c].discounted_unit_price != null) {
                                        discountNum =
                                            model.resource[a].mp_products_by_mp_order_products[c].discounted_unit_price.toString()
                                                .toDouble()
                                    }

                                    //Check product delete log
                                    val isProductDeleted: Any? =  model.resource[a].mp_products_by_mp_order_products[c].deleted_at
                                    // A product with a non-empty deleted_at value is treated as
                                    // sold out with quantity 0, which the check below then flags
                                    // as out of stock.
                                    if (isProductDeleted != null) {
                                        if (isProductDeleted.toString().isNotEmpty()) {
                                            productStockAmount2 = 0
                                            selectedAmount = 0
                                        }
                                    }
                                    // For example, stock 0 sets the flag here, and a selected
                                    // quantity of 5 against stock 3 sets it after the row is
                                    // added.
                                    if (productStockAmount2 == 0) { // Out of stock
                                        outofStock = true
                                    }
                                    findViewById<TextView>(R.id.rightLabel).visibility = View.GONE
                                    cashlessItem = false
                                    // The option uuid fills two fields, the row starts unselected
                                    // and non-cashless, and the last field is empty. A null name
                                    // or option name shows as the text "null" in the label.
                                    shoppingCartObject.add(
                                        ShoppingCartObject(
                                            uuid,
                                            productUuid,
                                            productUuid,
                                            productImageFileUuid ?: "",
                                            "$name ($productName)",
                                            store,
                                            unitPrice,
                                            selectedAmount,
                                            productStockAmount2,
                                            measurement,
                                            false,
                                            model.resource[a].mp_products_by_mp_order_products[c].minimum_order_enabled,
                                            model.resource[a].mp_products_by_mp_order_products[c].allow_group_buy,
                                            discountNum,
                                            cashlessItem,
                                            ""
                                        )
                                    )
                                    if (selectedAmount > productStockAmount2) {
                                        outofStock = true
                                    }
                                }
                            }
                            // An order with no option entries counts as a student cart, which is
                            // loaded from the ListCart endpoint instead.
                            if (model.resource[a].mp_product_options_by_mp_order_products.isEmpty()) {
                                // For student cart
                                studentCart = true
                            }
                        }
                    }

                    // For student cart
                    if (studentCart) {
                        // The progress dialog is shown only when the field already holds a dialog
                        // that is not showing; a null field shows nothing.
                        if (cartprogressDialog != null) {
                            if (!cartprogressDialog!!.isShowing) {
                                cartprogressDialog = PageProgressDialog.show(this)
                            }
                        }
                        // The adapter is not refreshed on this path. The ListCart reply appends
                        // its rows to whatever matched orders already added, then refreshes the
                        // adapter and total.
                        RetrofitListAPI.mpCartListAPI(this, this, false)
                    } else {
                        // The adapter must receive the rebuilt list and redraw before updateTotal,
                        // because the total is read from the adapter's model.
                        shoppingCartAdapter.updateModel(shoppingCartObject)
                        shoppingCartAdapter.notifyDataSetChanged()
                        updateTotal()
                        //UI Views
                        findViewById<FrameLayout>(R.id.emptyView).visibility = View.GONE
                        if (shoppingCartObject.isEmpty()) {
                            findViewById<FrameLayout>(R.id.emptyView).visibility = View.VISIBLE
                        }
                    }
                }
                //UI Views
                findViewById<FrameLayout>(R.id.emptyView).visibility = View.GONE
                // Runs for every ShoppingCart reply, including the student path. There the empty
                // view can appear while the ListCart request is still pending.
                if (shoppingCartObject.isEmpty()) {
                    findViewById<FrameLayout>(R.id.emptyView).visibility = View.VISIBLE
                }
            }

            if (api == "ListCart") {
                //Action after get response
                if (cartprogressDialog != null) {
                    // The dialog is dismissed first, so it closes even when the status check below
                    // fails.
                    if (cartprogressDialog!!.isShowing) {
                        cartprogressDialog!!.dismiss()
                    }
                }
                val jObj = gson.fromJson(body, RetrofitDataPOJOStatus::class.java)
                val error = BaseMarketplace.errorMessage(this, jObj)
                // Rows are parsed only when BaseMarketplace.errorMessage returns true for the
                // reply's status.
                if (error) {
                    val model: RetrofitDataPOJOArray = gson.fromJson(body, RetrofitDataPOJOArray::class.java)
                    for (a in model.data!!.indices) {
                        // Entries with no orderUuid are skipped.
                        if (model.data!![a].orderUuid != null) {
                            val uuid = model.data!![a].orderUuid.toString()
                            val productUuid: String = model.data!![a].productUuid.toString()
                            val productId: String = model.data!![a].productId.toString()
                            val productImageUrl: String = model.data!![a].imageUrl.toString()
                            val productName: String? = model.data!![a].productName.toString()
                            val productStore = model.data!![a].storeName.toString()
                            val unitPriceString = model.data!![a].unitPrice.toString()
                            // The quantity may arrive as a decimal; for example 2.0 becomes "2.0",
                            // then "2", then 2.
                            val selectedAmount = model.data!![a].quantity.toString().replace(".0","").toInt()
                            val studentUuid =  model.data!![a].studentUuid.toString()
                            val unitPriceDouble = unitPriceString.toDouble()
                            val measurement = ""
                            val discountNum = 0.0
                            findViewById<TextView>(R.id.rightLabel).visibility = View.GONE
                            // Any ListCart row marks the cart as cashless. Stock is fixed at 9999
                            // and outofStock is not touched, so these rows never block checkout.
                            cashlessItem = true
                            shoppingCartObject.add(
                                ShoppingCartObject(
                                    uuid,
                                    productUuid,
                                    productId,
                                    productImageUrl,
                                    "$productName",
                                    productStore,
                                    unitPriceDouble,
                                    selectedAmount,
                                    9999,
                                    measurement,
                                    false,
                                    false,
                                    false,
                                    discountNum,
                                    cashlessItem,
                                    studentUuid
                                )
                            )
                        }
                    }
                    shoppingCartAdapter.updateModel(shoppingCartObject)
                    shoppingCartAdapter.notifyDataSetChanged()
                    updateTotal()
                    //UI Views
                    findViewById<FrameLayout>(R.id.emptyView).visibility = View.GONE
                    if (shoppingCartObject.isEmpty()) {
                        findViewById<FrameLayout>(R.id.emptyView).visibility = View.VISIBLE
                    }
                }
            }

            // The cart is reloaded only when BaseMarketplace.errorMessage returns true for the
            // clear reply.
            if (api == "ClearCart") {
                val jObj: RetrofitDataPOJOStatus = gson.fromJson(body, RetrofitDataPOJOStatus::class.java)
                val errorContext: Boolean = BaseMarketplace.errorMessage(this, jObj)
                if (!errorContext) return
                refreshShoppingCart()
            }
        } else {

            //Handle error
            if (cartprogressDialog != null) {
                // Any open progress dialog is closed on failure, so a failed request cannot leave
                // it on screen.
                if (cartprogressDialog!!.isShowing) {
                    cartprogressDialog!!.dismiss()
                }
            }

            try {
                if (response != null) {
                    // The error body is expected to look like {"error": ...}, where the error
                    // value is itself parseable as a JSON object. A message field in it is shown
                    // and ends the handling.
                    val errorString = response.errorBody()!!.string()
                    val object_1 = JSONObject(errorString)
                    val error = object_1.getString("error")
                    val errorArray = JSONObject(error)
                    if (errorArray.has("message")) {
                        val messageString = errorArray.getString("message")
                        showToastMessage(messageString)
                        return
                    }
                }
            } catch (e: JSONException) {
                BaseMarketplace.showLog(this, "JSONException", e.message)
            }
            // Reached when response is null, when there is no message field, or after a
            // JSONException has been logged.
            showToastMessage("Failed to get response")
        }
     }

}
