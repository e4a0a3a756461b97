/*
 * Shows the details of one marketplace order: its product rows, number, date, amount, status and
 * student details, plus schedule fields loaded from the server. Callers must fill the companion
 * fields before starting the activity, because onCreate reads them directly and force-unwraps
 * orderDate and orderNumber. onCreate builds the static part of the screen and then calls
 * RetrofitListAPI.mpOrderDetailsAPI with this activity as the callback. onResponseAPI then fills
 * the duration, start, end and total-day fields. For pending or aborted orders, the proceed button
 * passes the order to CashlessPaymentGatewayActivity through that class's static fields and closes
 * this screen.
 */
package com.melvonix.dhome.marketplace.order

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.payment.CashlessPaymentGatewayActivity
import com.melvonix.dhome.v2.retrofitv2.MpProductsByMpOrderProduct
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_orderdetailsproduct.*
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class OrderDetailsProductActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * These companion fields are shared static state, not per-instance extras. They keep the
     * previous order's values until a caller overwrites them.
     */
    companion object {
        var orderNumber : String? = null
        var orderDate : String? = null
        var orderAmount : String? = null
        var orderStatus : String? = null
        var orderUUID : String? = null
        var productMerchant : String? = null
        /**
         * Each entry becomes one inflated row in productItemDetails. When the list is null, no
         * rows are added.
         */
        var list_product :List<MpProductsByMpOrderProduct>? = null
        var studentName : String?= null
        var studentYear : String?= null
        var studentSchool : String ?= null
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orderdetailsproduct)

        StatusBarUtil.setTransparent(this)
        // The light-status-bar flag exists only from API 23, so it is applied only there. It gives
        // dark status text over the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR// set status text  dark
        }

        Calligrapher(this).setFont(this)

        initialHeader()

        val inflater : LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Clearing first keeps rows from doubling if onCreate runs again on the same layout, such
        // as after recreation.
        productItemDetails.removeAllViews()

        if (list_product != null) {

            for (i in 0 until list_product!!.size) {

                val thumbnail = list_product!![i].thumbnail_file_uuid
                val productName = list_product!![i].name

                val viewChild = inflater.inflate(R.layout.v2_view_product_item, productItemDetails,false)
                Calligrapher(this).setFont(viewChild)

                val productImage = viewChild.findViewById<ImageView>(io.dhome.android.R.id.productImageValue)
                val product = viewChild.findViewById<TextView>(R.id.productValue)
                val merchant = viewChild.findViewById<TextView>(R.id.merchantValue)
                val url = DHomeRestClient.BASE_URL + "/files/" + thumbnail
                Glide.with(this).load(url).into(productImage)
                product.text = productName
                // Every row shows the same productMerchant, not a value taken from its own product
                // entry.
                merchant.text = productMerchant
                productItemDetails.addView(viewChild)
            }
        }

        val numberOfOrderValue = findViewById<TextView>(R.id.orderNumberValue)
        numberOfOrderValue.text = orderNumber

        val dateOfOrderValue = findViewById<TextView>(R.id.orderDateValue)
        // changeTime reads the stored text as UTC "yyyy-MM-dd HH:mm:ss" and shows it in 12-hour
        // form. For example, an hour of 14 in UTC on a UTC device appears as 02 PM.
        dateOfOrderValue.text = changeTime(orderDate!!, "dd MMM yyyy hh:mm aa")

        val amountOfOrderValue = findViewById<TextView>(R.id.orderAmountValue)
        amountOfOrderValue.text = orderAmount

        if (orderStatus != null) {

            val statusOfOrderValue = findViewById<TextView>(R.id.orderStatusValue)
            statusOfOrderValue.text = orderStatus


            // The branches test substrings in order, and the first match wins. A status such as
            // "Unpaid" reaches the "paid" branch, so it turns green and hides the buttons. A
            // status matching none of the branches keeps the layout's default colour and
            // visibility.
            when {
                orderStatus!!.toLowerCase().contains("pending") -> {
                    findViewById<TextView>(R.id.orderStatusValue).setTextColor(resources.getColor(R.color.orangeColor))
                    val labelOfOrderValue = findViewById<TextView>(R.id.totalLabel)
                    // Only the pending and abort branches rewrite totalLabel. The other statuses
                    // leave its layout text unchanged.
                    labelOfOrderValue.text = "Total : $orderAmount"

                    buttonLine.visibility = View.VISIBLE
                    tableButton.visibility = View.VISIBLE
                }
                orderStatus!!.toLowerCase().contains("progress") -> {
                    findViewById<TextView>(R.id.orderStatusValue).setTextColor(resources.getColor(R.color.greenColor))
                    buttonLine.visibility = View.GONE
                    tableButton.visibility = View.GONE
                }
                orderStatus!!.toLowerCase().contains("abort") -> {
                    findViewById<TextView>(R.id.orderStatusValue).setTextColor(resources.getColor(R.color.redColor))
                    val labelOfOrderValue = findViewById<TextView>(R.id.totalLabel)
                    labelOfOrderValue.text = "Total : $orderAmount"

                    buttonLine.visibility = View.VISIBLE
                    tableButton.visibility = View.VISIBLE
                }
                orderStatus!!.toLowerCase().contains("paid") -> {
                    findViewById<TextView>(R.id.orderStatusValue).setTextColor(resources.getColor(R.color.greenColor))

                    buttonLine.visibility = View.GONE
                    tableButton.visibility = View.GONE
                }
            }
        }

        proceedButton.setOnClickListener {

            // replace strips every ".0" from the text, so "123.0" becomes "123" and then 123L.
            // Text that is not numeric after the strip makes toLong throw.
            CashlessPaymentGatewayActivity.cashless_order_number = orderNumber!!.replace(".0","").toLong()
            CashlessPaymentGatewayActivity.cashless_created_uuid = JSONArray()
            CashlessPaymentGatewayActivity.cashless_created_uuid!!.put(orderUUID.toString().replace(".0",""))

            // These flags tell OrderListActivity to reload and to know which order changed when
            // the user comes back to it.
            OrderListActivity.refreshList = true
            OrderListActivity.refreshOrderID = orderNumber

            val intent = Intent(this, CashlessPaymentGatewayActivity::class.java)
            // CLEAR_TOP together with finish() removes this screen, so pressing back in the
            // payment screen does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        val nameFirstLast = findViewById<TextView>(R.id.nameValue)
        nameFirstLast.text = studentName

        val schoolValue = findViewById<TextView>(R.id.residenceValue)
        schoolValue.text = studentSchool

        val yearValue = findViewById<TextView>(R.id.schoolYearValue)
        yearValue.text = studentYear

        // The request runs last, after the screen is filled. Its reply arrives in onResponseAPI.
        RetrofitListAPI.mpOrderDetailsAPI(this,this, orderNumber!!,true)

    }

    /**
     * This adds the same fade animation used when leaving through the proceed button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Only the back icon is shown. The four right icons get images but stay hidden, so making one
     * visible needs only a visibility change.
     */
    private fun initialHeader() {

        findViewById<TextView>(R.id.headerTitle).text = "Orders"
        findViewById<ImageView>(R.id.leftIcon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rightIcon1).visibility = View.GONE
        findViewById<ImageView>(R.id.rightIcon2).visibility = View.GONE
        findViewById<ImageView>(R.id.rightIcon3).visibility = View.GONE
        findViewById<ImageView>(R.id.rightIcon4).visibility = View.GONE

        findViewById<ImageView>(R.id.leftIcon).setImageResource(R.drawable.ic_back)
        findViewById<ImageView>(R.id.rightIcon1).setImageResource(R.drawable.ic_chat_balloon_blue)
        findViewById<ImageView>(R.id.rightIcon2).setImageResource(R.drawable.ic_favorite_selected_blue)
        findViewById<ImageView>(R.id.rightIcon3).setImageResource(R.drawable.ic_history_blue)
        findViewById<ImageView>(R.id.rightIcon4).setImageResource(R.drawable.ic_shopping_trolley_blue)

        // The back arrow is tinted black to stay readable on the light header.
        changeIconColor(this, findViewById(R.id.leftIcon), R.color.blackColor)

        findViewById<ImageView>(R.id.leftIcon).setOnClickListener { onBackPressed() }

    }

    /**
     * Only the "GetOrderDetails" reply is handled, and other api names are ignored on success.
     * BaseMarketplace.errorMessage must return true before the full payload is parsed.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The response body can be read only once, so it is kept as a string and reused for
            // both Gson parses.
            val string = response!!.body()!!.string()
            if (api == "GetOrderDetails") {
                if (BaseMarketplace.errorMessage(this,gson.fromJson(string,RetrofitDataPOJOStatus::class.java))) {
                    val pojo = gson.fromJson(string,RetrofitDataPOJO::class.java)
                    if (pojo.data != null) {
                        val startDate = pojo.data.startDate.toString()
                        val endDate = pojo.data.endDate.toString()
                        val duration = pojo.data.duration.toString()
                        val totalDay = pojo.data.totalDays

                        durationValue.text = duration
                        // Stripping ".000Z" makes the text fit changeTimeFull's pattern, which has
                        // no milliseconds or zone. For example, "…T08:30:00.000Z" becomes
                        // "…T08:30:00", which is then shown as "dd MMM yyyy".
                        startDateValue.text = changeTimeFull(startDate.replace(".000Z",""), "dd MMM yyyy")
                        endDateValue.text = changeTimeFull(endDate.replace(".000Z",""), "dd MMM yyyy")
                        totalDayValue.text = totalDay.toString()

                    }
                }
            }
        } else {
            // The error body is expected to be JSON whose "error" field is itself a JSON string
            // holding "message". When that message exists it is shown, and the method returns. A
            // missing message or a JSONException falls through to the generic toast.
            if (response != null) {
                try {
                    val errorBody = response.errorBody()!!.string()
                    val jsonObjects = JSONObject(errorBody)
                    val errorMessage = jsonObjects.getString("error")
                    val jsonObjectError = JSONObject(errorMessage)
                    
                    if (jsonObjectError.has("message")) {
                        val message = jsonObjectError.getString("message")
                        showToastMessage(message)
                        return
                    }
                } catch (e: JSONException) {
                    BaseMarketplace.showLog(this,"JSONException",e.message)
                }
            }
            showToastMessage("Failed to get response")
        }
    }

    /**
     * The parser is set to UTC, but the formatter uses the device's default zone, so the shown
     * time is shifted to local time. For example, "… 02:00:00" on a UTC+7 device shows as "09:00
     * AM".
     */
    private fun changeTime(oldDate: String, requiredFormat: String): String {
        val parseAndroidDate_Format = "yyyy-MM-dd HH:mm:ss"
        val dateFormat = SimpleDateFormat(parseAndroidDate_Format, Locale.US)

        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        var date: Date? = null
        // A ParseException is logged and an empty string is returned.
        try {
            date = dateFormat.parse(oldDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }

        val formatter = SimpleDateFormat(requiredFormat, Locale.US)
        return formatter.format(date)

    }


    /**
     * Both the parser and the formatter use the device's default zone, so the calendar date is
     * kept without any shift. The text must match "yyyy-MM-dd'T'HH:mm:ss", or an empty string is
     * returned.
     */
    fun changeTimeFull(oldDate: String, requiredFormat: String): String {
        val parseAndroidDate_Format = "yyyy-MM-dd'T'HH:mm:ss"
        val dateFormat = SimpleDateFormat(parseAndroidDate_Format, Locale.US)

        var date: Date? = null
        try {
            date = dateFormat.parse(oldDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }

        val formatter = SimpleDateFormat(requiredFormat, Locale.US)
        return formatter.format(date)

    }

}
