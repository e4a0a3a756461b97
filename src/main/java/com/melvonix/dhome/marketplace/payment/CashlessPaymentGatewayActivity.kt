/*
 * Runs the cashless checkout step. onCreate asks cashlessInitAPI for the payment request, and
 * onResponseAPI turns each entry of the returned "data" array into a CashlessOnlineBankingFragment
 * shown in the container. The companion fields hold the current order's reference, date and total
 * for the whole process, so CashlessVerifyActivity can read them after this screen closes.
 * Fragment callbacks drive the rest: a submit marks the order "IN PROCESSING" on the server. A
 * finish, like any back press or failed call, replaces this screen with CashlessVerifyActivity.
 */
package com.melvonix.dhome.marketplace.payment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

class CashlessPaymentGatewayActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack, CashlessOnlineBankingFragment.OnResponseListener, CashlessOnlineBankingFragment.OnFragmentListener {

    companion object {
        /**
         * Static state shared with CashlessVerifyActivity. Nothing here assigns
         * cashless_order_number, and that screen shows it only when it is non-null.
         */
        var cashless_order_number: Long? = null
        var cashless_created = false
        /**
         * Must be non-null when onCreate runs, because it is unwrapped with !! before the init
         * call.
         */
        var cashless_created_uuid: JSONArray? = JSONArray()
        var cashless_order: String? = null
        var cashless_order_time: String? = null
        var cashless_order_total: String? = null
        var verifyCashless = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_cashless_payment)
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
        titleTextView!!.visibility = View.GONE

        RetrofitListAPI.cashlessInitAPI(this, this, cashless_created_uuid!!, true)

    }

    /**
     * Never calls super, so back neither pops the fragment nor just finishes. It opens
     * CashlessVerifyActivity, clearing any activities above an existing instance of it, and then
     * finishes this one. The error path and onOnlineBankingFinished reuse it as the exit to
     * verification.
     */
    public override fun onBackPressed() {
        val intent = Intent(this, CashlessVerifyActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            val myJSONString = response!!.body()!!.string()
            if (api == "CashlessInit") {
                val result = gson.fromJson(myJSONString, RetrofitDataPOJOStatus::class.java)
                // Processing stops here whenever errorMessage returns false, before any order data
                // is stored.
                if (!BaseMarketplace.errorMessage(this, result)) return
                val json_data: String = JSONObject(myJSONString).getString("data")
                val jsonArray = JSONArray(json_data)
                // Each entry overwrites the three order fields and adds its own fragment. With two
                // entries, the second entry's values remain and its fragment goes on top; an empty
                // array stores nothing and shows nothing.
                for (i in 0..(jsonArray.length() - 1) step 1) {
                    val jsonArrayL1: Any = jsonArray.get(i)
                    val any_object: String = jsonArrayL1.toString()
                    val jsonObjectL1 = JSONObject(any_object)
                    val url: String = jsonObjectL1.getString("url")
                    val body: String = jsonObjectL1.getString("body")
                    // The body is itself a JSON string. The order fields come from its parsed
                    // copy, while the fragment receives the raw text.
                    val jsonObjectL2: JSONObject = JSONObject(body)
                    cashless_order = jsonObjectL2.getString("ord_mercref")
                    cashless_order_time = jsonObjectL2.getString("ord_date")
                    cashless_order_total = jsonObjectL2.getString("ord_totalamt")

                    val cashlessOnlineBankingFragment: CashlessOnlineBankingFragment = CashlessOnlineBankingFragment.newInstance(
                            url, body, this, this)
                    val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
                    val frameLayout: FrameLayout = findViewById(R.id.container)
                    fragmentTransaction.add(frameLayout.id, cashlessOnlineBankingFragment)
                            .addToBackStack(CashlessOnlineBankingFragment::class.java.simpleName)
                            .commit()
                }
            }
        } else {
            // A failed init or update reports the error and then leaves for the verification
            // screen.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
            onBackPressed()
        }
    }

    override fun onOnlineBankingSubmitted() {
        // Depends on cashless_order having been set by an earlier CashlessInit response; if none
        // arrived, the !! throws.
        RetrofitListAPI.cashlessUpdateAPI(this, this, cashless_order!!, "IN PROCESSING", true)
    }

    /**
     * The outcome is ignored: success and failure both go to verification, which checks the
     * payment with the server.
     */
    override fun onOnlineBankingFinished(success: Boolean) {
        onBackPressed()
    }

    override fun onFragmentFinished(isManual: Boolean) {
    }

}
