/*
 * Shows the receipt screen that confirms a cashless payment with the server. onCreate fills the
 * order number, date and amount from the companion fields of CashlessPaymentGatewayActivity. It
 * then calls cashlessVerifyAPI with the stored order reference, or shows the failed state at once
 * when no reference exists. onResponseAPI decides the result by a keyword search of the raw
 * response. A match reveals the order details as a successful payment; no match marks the order
 * "PENDING" on the server and shows the failure text. The back icon, back label and okay button
 * all close the screen with a fade.
 */
package com.melvonix.dhome.marketplace.payment

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import okhttp3.ResponseBody
import retrofit2.Response
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CashlessVerifyActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays while
        // payment details are on screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.v2_activity_cashless_verify)
        StatusBarUtil.setTransparent(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        var leftIcon: ImageView = findViewById(R.id.leftIcon)
        changeIconColor(this, leftIcon, R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }
        var titleTextView: TextView? = findViewById(R.id.titleTextView)
        titleTextView!!.text = getString(R.string.payment_receipt)

        var verifyTitle: TextView? = findViewById(R.id.verifyTitle)
        // The screen starts in a neutral "Verifying Payment" state, with the failure text hidden
        // until the verify response decides the outcome.
        verifyTitle!!.text = "Verifying Payment"
        var verifyImage: ImageView? = findViewById(R.id.verifyImage)
        verifyImage!!.setImageResource(R.drawable.v2_bg_success)
        var verifyFailed: TextView? = findViewById(R.id.verifyFailed)
        verifyFailed!!.visibility = View.GONE

        // Each detail is filled only when its shared field is non-null; otherwise the layout's own
        // text stays.
        if (CashlessPaymentGatewayActivity.cashless_order_number != null) {
            var orderNumberValue: TextView? = findViewById(R.id.orderNumberValue)
            orderNumberValue!!.text = CashlessPaymentGatewayActivity.cashless_order_number.toString()
        }

        if (CashlessPaymentGatewayActivity.cashless_order_time != null) {
            var orderDateValue: TextView? = findViewById(R.id.orderDateValue)
            // The stored value is read as "yyyy-MM-dd HH:mm:ss" in UTC and shown in the device's
            // zone in this pattern. If it does not parse, it is shown as-is.
            orderDateValue!!.text = changeTime(CashlessPaymentGatewayActivity.cashless_order_time!!, "dd MMM yyyy, hh:mm aa")

        }

        if (CashlessPaymentGatewayActivity.cashless_order_total != null) {
            var amountValue: TextView? = findViewById(R.id.amountValue)
            // The total string is shown unformatted after the currency prefix.
            amountValue!!.text = "RM " + CashlessPaymentGatewayActivity.cashless_order_total
        }

        findViewById<LinearLayout>(R.id.okayButton).setOnClickListener {
            onBackPressed()
        }

        // Without an order reference there is nothing to verify, so no request is made and the
        // failed state is shown directly.
        if (CashlessPaymentGatewayActivity.cashless_order != null)
            RetrofitListAPI.cashlessVerifyAPI(this, this, CashlessPaymentGatewayActivity.cashless_order!!, true)
        else {
            verifyTitle = findViewById(R.id.verifyTitle)
            verifyTitle!!.text = "Failed verify payment"
            verifyImage = findViewById(R.id.verifyImage)
            verifyImage!!.setImageResource(R.drawable.v2_bg_failed)
            verifyFailed = findViewById(R.id.verifyFailed)
            verifyFailed!!.visibility = View.VISIBLE
        }
    }

    /**
     * Unlike the gateway screen, this keeps the default back behaviour and only adds the fade
     * transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Only a successful "CashlessVerify" response changes the screen. Other api names, such as the
     * reply to the status update sent below, are read and then ignored.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            val myJSONString = response!!.body()!!.string()
            if (api == "CashlessVerify") {
                // Any of these keywords in the response counts as a completed payment
                if (!myJSONString.toLowerCase().contains("success") && !myJSONString.toLowerCase().contains("done") && !myJSONString.toLowerCase().contains("paid") && !myJSONString.toLowerCase().contains("progress")) {
                    // When the whole body contains none of the four words anywhere, the order is
                    // set back to "PENDING" on the server before the failure state is shown.
                    RetrofitListAPI.cashlessUpdateAPI(this, this, CashlessPaymentGatewayActivity.cashless_order!!, "PENDING", true)
                    var verifyTitle: TextView? = findViewById(R.id.verifyTitle)
                    verifyTitle!!.text = "Failed verify payment"
                    var verifyImage: ImageView? = findViewById(R.id.verifyImage)
                    verifyImage!!.setImageResource(R.drawable.v2_bg_failed)
                    var verifyFailed: TextView? = findViewById(R.id.verifyFailed)
                    verifyFailed!!.visibility = View.VISIBLE
                } else {
                    // orderView is made visible only on this path, so order details appear only
                    // after a matching response.
                    var orderView: LinearLayout? = findViewById(R.id.orderView)
                    orderView!!.visibility = View.VISIBLE
                    var verifyImage: ImageView? = findViewById(R.id.verifyImage)
                    verifyImage!!.setImageResource(R.drawable.v2_bg_success)
                    var verifyFailed: TextView? = findViewById(R.id.verifyFailed)
                    verifyFailed!!.visibility = View.GONE
                    var verifyTitle: TextView? = findViewById(R.id.verifyTitle)
                    verifyTitle!!.text = "Successful Payment"
                }
            }
        } else {
            // A failed call reports the error and leaves the screen in its verifying state.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)

        }
    }

    /**
     * Returns the input unchanged when it cannot be parsed, so a malformed date is still displayed
     * rather than blank.
     */
    private fun changeTime(date:String, resultFormat:String):String{
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        var dt: Date? = null

        try {
            dt = f.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // A null dt means parsing failed, and the elvis operator returns the original string
        // before any formatting happens.
        val result = SimpleDateFormat(resultFormat, Locale.US).format(dt ?: return date)
        return  result
    }
}
