/*
 * Shows an order summary for the cart items held in the companion object, lets the user check out,
 * and reacts to the server's reply. onCreate wires the list adapter, the swipe refresh and the
 * proceed button, then calls refreshShoppingCart, which rebuilds the rows and then calls
 * updateTotal. Proceeding picks one of two RetrofitListAPI checkout calls depending on
 * cashlessPayment. The result comes back through onResponseAPI, which either goes back or opens a
 * success dialog. The companion fields are read in onCreate and on click, so they need to be set
 * before this screen starts.
 */
package com.melvonix.dhome.marketplace.delivery

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.order.OrderListActivity
import com.melvonix.dhome.marketplace.payment.CashlessPaymentGatewayActivity
import com.melvonix.dhome.marketplace.shoppingcart.ShoppingCartObject
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_deliverydetails.*
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import java.util.Objects

class DeliveryDetailsActivity : DHomeBaseActivity(), MarketPlaceCallAPI.CallBack, RetrofitCallAPI.CallBack {
    private lateinit var deliveryDetailsAdapter: DeliveryDetailsAdapter
    /**
     * This same list instance is handed to the adapter and is cleared and refilled in place by
     * refreshShoppingCart.
     */
    private var deliveryDetailsObject = ArrayList<DeliveryDetailsObject>()
    /**
     * Recomputed from zero on every updateTotal call, so it never carries over between refreshes.
     */
    private var totalAmount = 0.00

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deliverydetails)

        // Changing Status Bar & setting layout full screen //
        StatusBarUtil.setTransparent(this)
        // The light status bar flag exists only from API 23; assigning it replaces any other
        // systemUiVisibility flags rather than adding to them.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        // Cleared on every entry; only the success dialog's buttons set it back to true before
        // leaving.
        backtoMart = false
        initialHeader()


        deliveryDetailsAdapter = DeliveryDetailsAdapter(this, this, deliveryDetailsObject, recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = deliveryDetailsAdapter

        // The refresh rebuilds the rows from the in-memory cart with no network call, while the
        // spinner is simply hidden after a fixed 6000 ms.
        swipeRefresh.setOnRefreshListener { // Refresh items
            val handler = android.os.Handler()
            handler.postDelayed(object : Runnable{
                override fun run() {
                    swipeRefresh.isRefreshing = false
                }
            }, 6000)
            refreshShoppingCart()
        }


        proceedButton.setOnClickListener{
            // Cashless checkout first hands the order number and the cart's item uuids to the
            // payment screen's static fields; a uuid is skipped when its text already appears in
            // the array's JSON string.
            if (cashlessPayment){
                CashlessPaymentGatewayActivity.cashless_order_number = orderNumberCheckOut
                CashlessPaymentGatewayActivity.cashless_created = true
                CashlessPaymentGatewayActivity.cashless_created_uuid = JSONArray()
                for (getShoppingObjectIndex in deliveryShoppingCartObject.indices){
                    if (!CashlessPaymentGatewayActivity.cashless_created_uuid.toString().contains(deliveryShoppingCartObject[getShoppingObjectIndex].uuid)){
                        CashlessPaymentGatewayActivity.cashless_created_uuid!!.put(deliveryShoppingCartObject[getShoppingObjectIndex].uuid)
                    }
                }
                SetupActivity.logEvent(this@DeliveryDetailsActivity, "check_out")
                RetrofitListAPI.mpOrderCheckOutAPI(this, this, true)
            }else{
                SetupActivity.logEvent(this@DeliveryDetailsActivity, "check_out")
                RetrofitListAPI.mpCheckOutAPI(this, this)
            }
        }

        refreshShoppingCart()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun initialHeader() {
        // Header //
        headerTitle.text = "Order Summary"
        leftIcon.visibility = View.VISIBLE
        rightIcon1.visibility = View.GONE
        rightIcon2.visibility = View.GONE
        rightIcon3.visibility = View.GONE
        rightIcon4.visibility = View.GONE

        leftIcon.setImageResource(R.drawable.ic_back)
        rightIcon1.setImageResource(R.drawable.ic_chat_balloon_blue)
        rightIcon2.setImageResource(R.drawable.ic_favorite_selected_blue)
        rightIcon3.setImageResource(R.drawable.ic_history_blue)
        rightIcon4.setImageResource(R.drawable.ic_shopping_trolley_blue)

        changeIconColor(this, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Builds the rows in a fixed order: one row of type "0" first, then one "2" row per cart item,
     * then one "1" row for the delivery details. For example, a three-item cart yields five rows.
     */
    @SuppressLint("SetTextI18n")
    internal fun refreshShoppingCart() {
        deliveryDetailsObject.clear()
        deliveryDetailsObject.add(DeliveryDetailsObject("0", "", 0,"","","", ""))

        for (getShoppingCart in deliveryShoppingCartObject.indices){
            val productTitle = deliveryShoppingCartObject[getShoppingCart].name
            val quantity = deliveryShoppingCartObject[getShoppingCart].amount

            val price = BaseMarketplace.changePriceValue(deliveryShoppingCartObject[getShoppingCart].price.toString())
            var priceText = "$price / ${deliveryShoppingCartObject[getShoppingCart].unit}"
            // In cashless mode the unit is dropped, so "price / unit" becomes just the formatted
            // price.
            if (cashlessPayment){
                priceText = "$price"
            }

            // The !! on name and amount throws if either is null in a cart entry.
            deliveryDetailsObject.add(DeliveryDetailsObject("2", productTitle!!, quantity!!, priceText!!, "", "",""))
        }

        // The delivery row carries the selected residence name, which throws if it is null, and a
        // payment label chosen by cashlessPayment.
        if (cashlessPayment){
            val home = DeliveryDetailsObject("1", "", 0, "", HomeFragment.selectedResidenceName!!,"Cashless", "")
            deliveryDetailsObject.add(home)
        }else{
            val home = DeliveryDetailsObject("1", "", 0, "", HomeFragment.selectedResidenceName!!,"Cash on Delivery", "")
            deliveryDetailsObject.add(home)
        }

        // The adapter receives the list again and is told that the whole data set changed, so
        // every row is redrawn.
        deliveryDetailsAdapter.updateModel(deliveryDetailsObject)
        deliveryDetailsAdapter.notifyDataSetChanged()

        updateTotal()
    }

    @SuppressLint("SetTextI18n")
    private fun updateTotal(){
        totalAmount = 0.00

        for (index in deliveryShoppingCartObject.indices){
            val obj = deliveryShoppingCartObject[index]

            val price = obj.price
            val discount = obj.discountPrice
            val amount = obj.amount
            val realPayment = if (discount>0){
                discount*amount
            }else{
                price * amount
            }

            totalAmount+=realPayment
        }

        // The Double is converted to a string and formatted by BaseMarketplace before it is shown.
        val totalPayment = BaseMarketplace.changePriceValue(totalAmount.toString())
        totalLabel.text = "Total : $totalPayment"
    }

    /**
     * Serves both checkout calls, told apart by the api name. "CheckOut" and "OrderCheckout" are
     * handled the same way: in cashless mode the screen goes back, otherwise the success dialog
     * opens.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success){
            val gson = GsonBuilder().create()
            val mJson = gson.fromJson(response!!.body()!!.string(), MarketPlacePOJO::class.java)

            if (api == "CheckOut"){
                if (cashlessPayment){
                    onBackPressed()
                }else{
                    openAlertProduct(R.layout.v2_dialog_order, "Your order is submitted successfully", "Thanks for ordering")
                }
            }

            if (api == "OrderCheckout"){
                if (cashlessPayment){
                    onBackPressed()
                }else{
                    openAlertProduct(R.layout.v2_dialog_order, "Your order is submitted successfully", "Thanks for ordering")
                }
            }

        } else {
            // Expects the error body's "error" field to hold a JSON string that has a "message".
            // For example, {"error":"{\"message\":\"Out of stock\"}"} shows "Out of stock". A
            // parse failure is logged and falls through to the generic toast.
            if (response != null) {
                try {
                    val errorBody = response.errorBody()!!
                    val json = JSONObject(errorBody.string())
                    val errorJson = json.getString("error")
                    val e = JSONObject(errorJson)
                    if (e.has("message")){
                        val message = e.getString("message")

                        showToastMessage(message)
                        return
                    }

                }catch (e: JSONException){
                    BaseMarketplace.showLog(this, "JSONException", e.message)
                }
            }

            // Reached on a null response, a missing message or a JSON parse failure.
            showToastMessage("Failed to get response")
        }

    }

    @SuppressLint("InflateParams")
    private fun openAlertProduct(view: Int, message: String, title: String) {

        val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customLayout = inflater.inflate(view, findViewById<ViewGroup>(R.id.custom))
        Calligrapher(this).setViewFont(customLayout)
        val alertTitle: TextView = customLayout.findViewById<View>(R.id.alertTitle) as TextView
        val detailsTitle: TextView = customLayout.findViewById<View>(io.dhome.android.R.id.detailsTitle) as TextView
        val alertButtonContinue: AppCompatButton = customLayout.findViewById<View>(R.id.alertButton) as AppCompatButton
        val alertButtonMyOrders: AppCompatButton = customLayout.findViewById<View>(R.id.alertButton2) as AppCompatButton

        alertTitle.text = title
        detailsTitle.text = message

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setView(customLayout)
        builder.setCancelable(false)

        val alertDialog = builder.create()
        alertDialog.show()

        // Runs after show, so the dialog window's inset background already exists; setting its
        // alpha to 0 leaves only the custom layout visible.
        val wnd = Objects.requireNonNull<Window>(alertDialog.window).decorView.background as InsetDrawable
        wnd.alpha = 0

        // Opens the order list with CLEAR_TOP, which removes the activities above an existing
        // order list, and finishes this screen.
        alertButtonContinue.setOnClickListener {
            alertDialog.dismiss()
            backtoMart = true

            val intent = Intent(this@DeliveryDetailsActivity, OrderListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this@DeliveryDetailsActivity.startActivity(intent)
            this@DeliveryDetailsActivity.finish()
        }

        // This button closes the dialog and goes back.
        alertButtonMyOrders.setOnClickListener {
            alertDialog.dismiss()
            backtoMart = true
            onBackPressed()
        }


    } // Alert //

    companion object{
        /**
         * Static state shared by every instance of this screen and set from outside before it is
         * opened.
         */
        var deliveryShoppingCartObject = ArrayList<ShoppingCartObject>()
        /**
         * Nullable; it is copied to the payment screen only on the cashless path.
         */
        var orderNumberCheckOut: Long? = null
        var backtoMart: Boolean = false
        /**
         * Switches four things: the checkout API, the price text, the delivery row's payment label
         * and what happens after a successful response.
         */
        var cashlessPayment: Boolean = false
    }
}
