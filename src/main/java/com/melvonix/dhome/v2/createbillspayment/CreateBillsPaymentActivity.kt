/*
 * Shows the unpaid bills for the selected residence, and unit when one is chosen, grouped under
 * section headers, keeps a running total of the selected ones, and starts payment for them. Each
 * onResume calls refreshBill, which shows a shimmer skeleton and sends a bill-list request;
 * onResponseAPI rebuilds the grouped list, pushes it to the adapter, calls refreshPrice and fades
 * the skeleton out. refreshPrice fills the shared companion list billsToPay and enables the pay
 * button, and both payment paths read that list. The online-banking path stores the backend's form
 * body in webcashBody, opens OnlineBankingFragment, and uses that body again to update the bill
 * status and verify the payment.
 */
package com.melvonix.dhome.v2.createbillspayment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.adyen.core.PaymentRequest
import com.adyen.core.interfaces.PaymentDataCallback
import com.adyen.core.interfaces.PaymentRequestListener
import com.adyen.core.models.Payment
import com.adyen.core.models.PaymentRequestResult
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.controller.BillDataController
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.model.Bill
import com.melvonix.android.dhome.data.model.UserProfile
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listbill.ListBillActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import io.supercharge.shimmerlayout.ShimmerLayout

import java.util.StringTokenizer
import java.util.UUID

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

class CreateBillsPaymentActivity : DHomeBaseActivity(),
        RetrofitCallAPI.CallBack,
        PaymentMethodSelectionFragment.OnMethodSelectionListener,
        OnlineBankingFragment.OnResponseListener,
        OnlineBankingFragment.OnFragmentListener,
        PaymentMethodSelectionFragment.OnFragmentListener{
    /**
     * Companion fields belong to the class, not to one instance, so they keep their values across
     * instances of this screen.
     */
    companion object {
        /**
         * When true, the next back press recalculates the total instead of leaving the screen;
         * onBackPressed also resets it to false.
         */
        var refreshTotalPrice: Boolean = false
        /**
         * UUID strings of the selected bills. refreshPrice rebuilds it, and adyenPaymentRequest
         * and initWebcash turn it into java.util.UUID values.
         */
        var billsToPay : ArrayList<String> = ArrayList()
    }

    private lateinit var listBillAdapter: CreateBillsPaymentAdapter

    /**
     * Sum in cents of the amount_cents values; it is divided by 100 only when formatted for
     * display.
     */
    private var totalAmout: Double = 0.0

    /**
     * Form body from the online-banking init call. It stays null until initWebcash succeeds, and
     * while null updateBillStatus does nothing.
     */
    var webcashBody: JSONObject? = null

    /**
     * Flat list shown by the adapter: header rows carry only their label in the first field with
     * every other field null, and each header is followed by its bills.
     */
    private var listBillObject: ArrayList<CreateBillsPaymentObject> = ArrayList()
    /**
     * Per-type buckets. They are cleared and refilled on every bill-list response, then merged
     * into listBillObject in a fixed order.
     */
    private var managementArray: ArrayList<CreateBillsPaymentObject> = ArrayList()
    private var utilityArray: ArrayList<CreateBillsPaymentObject> = ArrayList()
    private var latepaymentArray: ArrayList<CreateBillsPaymentObject> = ArrayList()

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createbillspayment)
        StatusBarUtil.setTransparent(this)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dark status-bar icons require API 23 (M) or higher, so older devices skip this.
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)
        changeIconColor(this, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.backTextView).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.title_bills)
        listBillAdapter = CreateBillsPaymentAdapter(this, this, listBillObject,findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listBillAdapter
        // The click does nothing unless refreshPrice marked the button activated, which happens
        // only when the selected total is above zero.
        findViewById<Button>(R.id.paybillButton).setOnClickListener {
            if (findViewById<Button>(R.id.paybillButton).isActivated){
                showPaymentMethodSelectionDialog()
            }
        }
    }

    /**
     * Reloads on every return to the foreground, including after leaving the online-banking
     * fragment or the payment SDK.
     */
    override fun onResume() {
        super.onResume()
        refreshBill()
    }

    /**
     * A back press while refreshTotalPrice is set only recalculates the total and clears the flag,
     * so the next press leaves. Payment success paths call this method too, so they also stay on
     * the screen while the flag is set.
     */
    override fun onBackPressed() {
        if (refreshTotalPrice) {
            refreshTotalPrice = false
            refreshPrice()
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    //Retrofit
    //==============
    private fun refreshBill() {
        showSkeleton(true)
        SetupActivity.refreshUUID(this)
        var selectedResidenceUUID = HomeFragment.selectedResidenceUUID
        var selectedUnitUUID = HomeFragment.selectedUnitUUID
        // Filter that asks only for bills that are not deleted and not paid.
        var jsonParams = "((deleted_at is null) AND (unit_uuid=$selectedUnitUUID) AND (residence_uuid=$selectedResidenceUUID) AND (status!=paid))"
        
        // With the sentinel unit value the unit clause is removed, e.g. "((deleted_at is null) AND
        // (residence_uuid=R) AND (status!=paid))".
        if (selectedUnitUUID == "no_unit_uuid"){
            jsonParams = jsonParams.replace(" AND (unit_uuid=$selectedUnitUUID)","",false)
        }
        
        // The reply comes back through onResponseAPI with the api name "BillList".
        RetrofitListAPI.billListAPI(this, this, jsonParams, false)
    }

    /**
     * Rebuilds the total and billsToPay from the rows' select flags. Header rows have select null
     * and are skipped; a selected row must have amount_cents and uuid, or the !! throws.
     */
    private fun refreshPrice(){
        totalAmout = 0.0
        billsToPay.clear()
        for (i in 0 until listBillObject.size) {
            val status = listBillObject[i].select
            if (status != null && status) {
                val price = listBillObject[i].amount_cents
                totalAmout += price!!
                val uuid = listBillObject[i].uuid!!
                billsToPay.add(uuid)
            }
        }

        // Pads to two decimals. For example 12350 cents gives "123.5", whose second token "5" has
        // length 1, so the text becomes "123.50". 0 cents gives "0.0" and then "0.00". If there is
        // no second token, nextToken throws and ".00" is appended instead.
        var stringAmount = (totalAmout / 100).toString()
        try {
            val splitPeriod = StringTokenizer(stringAmount, ".")
            splitPeriod.nextToken()
            val cents = splitPeriod.nextToken()
            if (cents.length == 1) {
                stringAmount += "0"
            }
        } catch (e: Exception) {
            stringAmount += ".00"
        }
        findViewById<TextView>(R.id.totalValue).text = "RM$stringAmount"
        // The button background also changes so that the disabled state can be seen.
        if (totalAmout <= 0) {
            findViewById<Button>(R.id.paybillButton).isActivated = false
            findViewById<Button>(R.id.paybillButton).setBackgroundResource(R.drawable.v2_button_background_skip)
        } else {
            findViewById<Button>(R.id.paybillButton).isActivated = true
            findViewById<Button>(R.id.paybillButton).setBackgroundResource(R.drawable.v2_button_background)
        }
    }

    /**
     * On success the body is read once as a string and parsed with Gson; any failure is handed to
     * RetrofitListAPI.onErrorResponseAPI.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        when (success) {
            true -> {
                val gson = GsonBuilder().create()
                val jsonObject = response!!.body()!!.string()
                when (api) {
                    "BillList" -> {
                        val pojo = gson.fromJson(jsonObject, RetrofitPOJO::class.java)
                        listBillObject.clear()
                        managementArray.clear()
                        utilityArray.clear()
                        latepaymentArray.clear()
                        totalAmout = 0.0
                        // Only bills with a positive amount are listed. "debit note" goes to late
                        // payment and "management" to management. "statement" is added to the
                        // running sum but never listed, and every other type goes to utility,
                        // including a null type, which toString turns into "null". The sum is
                        // recalculated later by refreshPrice anyway.
                        for (i in 0 until pojo!!.resource!!.size) {
                            val uuid: String? = pojo.resource!![i].uuid
                            val billing_date: String? = pojo.resource!![i].billing_date
                            val amount_cents: Double? = pojo.resource!![i].amount_cents
                            val description: String? = pojo.resource!![i].description
                            val status: String? = pojo.resource!![i].status
                            val type: String = pojo.resource!![i].type.toString()
                            if (amount_cents != null && amount_cents > 0) {
                                totalAmout += amount_cents!!
                                if (type.toLowerCase() == "debit note"){
                                    // Each listed bill starts with select true, so every bill
                                    // counts toward the total until the user changes it.
                                    latepaymentArray.add(CreateBillsPaymentObject(uuid, billing_date, amount_cents, description, status, type, true))
                                }else if (type.toLowerCase() == "management"){
                                    managementArray.add(CreateBillsPaymentObject(uuid, billing_date, amount_cents, description, status, type, true))
                                }else if (type.toLowerCase() == "statement"){
                                    //nothing
                                }else{
                                    utilityArray.add(CreateBillsPaymentObject(uuid, billing_date, amount_cents, description, status, type, true))
                                }
                            }
                        }

                        // adding late payment to array
                        for (i in 0 until latepaymentArray.size) {
                            // A group's header is inserted only before its first item, so an empty
                            // group gets no header. The order is late payment, management,
                            // utility.
                            if (i == 0){
                                listBillObject.add(CreateBillsPaymentObject("Late payment interest", null,null,null,null, null, null))
                            }
                            listBillObject.add(latepaymentArray[i])
                        }
                        // adding management to array
                        for (i in 0 until managementArray.size) {
                            if (i == 0){
                                listBillObject.add(CreateBillsPaymentObject("Management", null,null,null,null, null, null))
                            }
                            listBillObject.add(managementArray[i])
                        }
                        // adding utility to array
                        for (i in 0 until utilityArray.size) {
                            if (i == 0){
                                listBillObject.add(CreateBillsPaymentObject("Utility", null,null,null,null, null, null))
                            }
                            listBillObject.add(utilityArray[i])
                        }

                        listBillAdapter.updateModel(listBillObject)
                        listBillAdapter.notifyDataSetChanged()
                        // Runs after the adapter update so that the total and the button state
                        // match the all-selected defaults.
                        refreshPrice()
                        // With no rows, the empty page replaces the skeleton and the total card is
                        // hidden.
                        if (listBillObject.size == 0) {
                            animateReplaceSkeleton(findViewById<LinearLayout>(R.id.empty_page_view))
                            findViewById<CardView>(R.id.totalRelativeLayout).visibility = View.GONE
                        } else {
                            animateReplaceSkeleton(findViewById<RecyclerView>(R.id.recyclerView))
                            findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
                            findViewById<CardView>(R.id.totalRelativeLayout).visibility = View.VISIBLE
                        }
                    }
                }
            }
            false -> {
                RetrofitListAPI.onErrorResponseAPI(this, this, response)
            }
        }
    }

    // Shimmer effect
    //===============
    private fun showSkeleton(show: Boolean) {
        // Existing children are removed first so that repeated refreshes do not stack several
        // skeleton copies.
        if (show) {
            //Inflate it
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews()
            val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val skeleton = layoutInflater.inflate(R.layout.v2_skeleton_listbill, null) as ViewGroup
            findViewById<LinearLayout>(R.id.skeletonLayout).addView(skeleton)

            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()
            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            // Alpha is restored because animateReplaceSkeleton fades this layout to 0 and leaves
            // it there.
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1f
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()

        } else {
            // Only the shimmer is stopped and hidden here; skeletonLayout keeps the alpha of 0
            // from the fade.
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    /**
     * Fades the result view in and the skeleton out together over DashboardActivity.fadeTime. The
     * shimmer is stopped only in the end action, after the fade is done.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f
        resultView.animate()
                .alpha(1f)
                .setDuration(DashboardActivity.fadeTime)
                .start()
        findViewById<LinearLayout>(R.id.skeletonLayout).animate()
                .alpha(0f)
                .setDuration(DashboardActivity.fadeTime)
                .withEndAction {
                    showSkeleton(false)
                }
                .start()
    }

    // Choose Payment
    // ==============
    private fun showPaymentMethodSelectionDialog() {
        // Neither method enabled gives a toast. Card only gives the maintenance toast and no
        // payment. Online banking only goes straight to online banking. Both enabled opens the
        // bottom dialog.
        if (!ListBillActivity.creditCardEnable && !ListBillActivity.onlineBankingEnable) {
            showToastMessage(resources.getString(R.string.no_payment_method_available))
        }
        else if (ListBillActivity.creditCardEnable && !ListBillActivity.onlineBankingEnable) {
            showToastMessage(getString(R.string.credi_card_maintenance))
        }
        else if (ListBillActivity.onlineBankingEnable && !ListBillActivity.creditCardEnable) {
            onMethodSelected(PaymentMethodSelectionFragment.Method.WebcashOnline)
        }
        else {
            optionList(this,this)
        }
    }

    private fun optionList(context: Context, activity: Activity) {
        // Dialog shown at the bottom at full width; a tap on cancel, or on either option, closes
        // it first.
        val dialogBox = LayoutInflater.from(context).inflate(R.layout.v2_dialog_payment, null)
        val dialog = Dialog(context, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogBox)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
        var calligrapher = Calligrapher(context)
        calligrapher.setViewFont(dialogBox)
        var creditCard = dialog.findViewById<TextView>(R.id.creditTextView)
        var webcashOnline = dialog.findViewById<TextView>(R.id.onlineTextView)
        dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView).setOnClickListener { dialog.cancel() }
        creditCard.setOnClickListener {
            dialog.cancel()
            // The card option, like the card-only case above, only shows the maintenance message
            // and does not call onMethodSelected.
            showToastMessage(getString(R.string.credi_card_maintenance))
        }
        webcashOnline.setOnClickListener {
            dialog.cancel()
            onMethodSelected(PaymentMethodSelectionFragment.Method.WebcashOnline)
        }
    }

    /**
     * Logs the "pay_bills" event and then starts the flow that matches the chosen method.
     */
    override fun onMethodSelected(method: PaymentMethodSelectionFragment.Method) {
        SetupActivity.logEvent(applicationContext, "pay_bills")
        when (method) {
            PaymentMethodSelectionFragment.Method.CreditCard -> adyenPaymentRequest()
            PaymentMethodSelectionFragment.Method.WebcashOnline -> initWebcash()
        }
    }

    /**
     * Card flow. The SDK asks for payment data with an sdkToken; the backend session is requested
     * with the profile UUID, the selected bill UUIDs and that token, and the result goes back
     * through paymentDataCallback. The final result is verified with the backend before any
     * outcome is shown.
     */
    private fun adyenPaymentRequest() {
        PaymentRequest(this,
                object : PaymentRequestListener {
                    override fun onPaymentDataRequested(request: PaymentRequest, sdkToken: String, paymentDataCallback: PaymentDataCallback) {
                        val profile: UserProfile = DHomeAccountController.profile
                        val bills: ArrayList<UUID> = ArrayList()
                        for (i in 0 until billsToPay.size) {
                            // UUID.fromString throws IllegalArgumentException if an entry is not a
                            // valid UUID string.
                            bills.add(UUID.fromString(billsToPay[i]))
                        }
                        BillDataController.requestPaymentSession(applicationContext, profile.profileUuid, bills, sdkToken,
                                object : DHomeRestClient.AdyenListener {
                                    override fun onAdyenListener(paymentData: ByteArray?, error: Error?) {
                                        if (error != null) {
                                            try {
                                                // On a session error the SDK request is cancelled.
                                                // Exceptions here, including a null error message
                                                // hitting !!, are swallowed.
                                                request.cancel()
                                                showToastMessage(error.message!!)
                                            } catch (ignore: Exception) {
                                            }
                                        } else {
                                            paymentDataCallback.completionWithPaymentData(paymentData!!)
                                        }
                                    }
                                })
                    }

                    override fun onPaymentResult(request: PaymentRequest, result: PaymentRequestResult) {
                        BillDataController.verifyPayment(applicationContext, result.payment?.payload,
                                object : DHomeRestClient.SimpleRequestListener {
                                    override fun onComplete(error: Error?) {
                                        if (error != null) {
                                            showToastMessage(resources.getString(R.string.payment_refused_or_error))
                                        } else if (result.isProcessed && (result.payment?.paymentStatus === Payment.PaymentStatus.AUTHORISED || result.payment?.paymentStatus === Payment.PaymentStatus.RECEIVED)) {
                                            showToastMessage(resources.getString(R.string.payment_received))
                                            onBackPressed()
                                        } else if (result.payment?.paymentStatus === Payment.PaymentStatus.CANCELLED) {
                                            showToastMessage(resources.getString(R.string.payment_cancelled))
                                        } else {
                                            showToastMessage(resources.getString(R.string.payment_refused_or_error))
                                        }
                                    }
                                })
                    }
                }).start()
    }

    private fun initWebcash() {
        // The backend returns a pair of post URL and form JSON for the selected bills.
        val bills: ArrayList<UUID> = ArrayList()
        for (i in 0 until billsToPay.size) {
            bills.add(UUID.fromString(billsToPay[i]))
        }
        BillDataController.initWebcash(applicationContext, bills,
                object : DHomeRestClient.LoadResponseObjectListener<Pair<String, JSONObject>> {
                    override fun onComplete(postUrl: Pair<String, JSONObject>?, error: Error?) {
                        if (error != null) {
                            try {
                                // A null error message makes !! throw, which the empty catch
                                // swallows, so no toast is shown.
                                showToastMessage(error.message!!)
                            } catch (ignore: Exception) {
                            }
                            return
                        }
                        // A null pair without an error is silently ignored. On success the JSON is
                        // kept in webcashBody for the later status update and verification.
                        postUrl?.let {
                            val url = it.first
                            val body = it.second.toString()
                            showWebcashOnlineScreen(url, body)
                            webcashBody = it.second
                        }
                    }
                })
    }

    private fun showWebcashOnlineScreen(url: String, body: String) {
        val fragment = OnlineBankingFragment.newInstance(url, body, this, this)
        // The fragment is added over the container and put on the back stack, so back removes it
        // and leaves this list underneath.
        supportFragmentManager.beginTransaction().add(findViewById<FrameLayout>(R.id.container).id, fragment)
                .addToBackStack(OnlineBankingFragment::class.java.simpleName)
                .commit()
    }

    /**
     * Shows a progress dialog until the backend answers. "Success" and "Pending" show a toast and
     * go back; any other message only dismisses the dialog.
     */
    private fun verifyWebcash() {
        val dialog = createProgressDialog(R.string.title_processing, R.string.message_processing_transaction)
        dialog.show()
        BillDataController.verifyWebcash(applicationContext, webcashBody,
                object : DHomeRestClient.LoadResponseObjectListener<String> {
                    override fun onComplete(message: String?, error: Error?) {
                        // Dismissed first so the dialog closes on every path, including the error
                        // return.
                        dialog.dismiss()
                        if (error != null) {
                            try {
                                showToastMessage(error.message!!)
                            } catch (ignore: Exception) {
                            }
                            return
                        }
                        message?.let {
                            when (it) {
                                "Success" -> {
                                    showToastMessage(resources.getString(R.string.payment_received))
                                    onBackPressed()
                                }
                                "Pending" -> {
                                    showToastMessage(resources.getString(R.string.payment_pending))
                                    onBackPressed()
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Fire-and-forget status update for the stored webcash body; the result is ignored.
     */
    private fun updateBillStatus(status: Bill.Status) {
        webcashBody?.let {
            BillDataController.updateBillPaymentStatus(this, it, status,
                    object : DHomeRestClient.SimpleRequestListener {
                        override fun onComplete(error: Error?) {
                            // ignore
                        }
                    })
        }
    }

    /**
     * Called when the online-banking form is submitted; the bills are marked as being processed.
     */
    override fun onOnlineBankingSubmitted() {
        updateBillStatus(Bill.Status.INPROCESSING)
    }

    override fun onOnlineBankingFinished(success: Boolean) {
        // The UI work is wrapped in runOnUiThread so it runs on the main thread, whatever thread
        // calls this.
        runOnUiThread {
            if (success) {
                verifyWebcash()
            } else {
                // A failed or cancelled session sets the bills back to pending before the user is
                // told.
                updateBillStatus(Bill.Status.PENDING)
                showToastMessage(resources.getString(R.string.payment_cancelled))
            }
        }
    }

    /**
     * Deliberately empty; nothing on this screen reacts when the fragment finishes.
     */
    override fun onFragmentFinished(isManual: Boolean) {}
}
