/*
 * Shows the bills of the selected residence and unit as a list grouped into sections, with a total
 * of the unpaid amounts and a pay button. onCreate wires the views, reads an optional deeplink
 * bill UUID and decides whether the pay button is shown. onResume checks the menu permission and
 * then requests either the one bill named by ListNotificationActivity.notificationDetailsUUID or
 * the full bill list. onResponseAPI opens that bill's details screen or rebuilds the grouped list
 * and the total. A shimmer skeleton covers the list from each list request until the result fades
 * in.
 */
package com.melvonix.dhome.v2.listbill

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createbillspayment.CreateBillsDetailsActivity
import com.melvonix.dhome.v2.createbillspayment.CreateBillsPaymentActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import io.supercharge.shimmerlayout.ShimmerLayout

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

import java.util.StringTokenizer
import java.util.UUID

class ListBillActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    private lateinit var listBillAdapter: ListBillAdapter
    
    /**
     * Sum in cents of the unpaid rows, rebuilt from zero on each call to refreshPrice.
     */
    private var totalAmout: Double = 0.0
    /**
     * Rows handed to the adapter: section header rows and bill rows in display order.
     */
    private val listBillObject = arrayListOf<ListBillObject>()
    /**
     * Per-category buffers, cleared and refilled on every bill list response before listBillObject
     * is rebuilt from them.
     */
    private val managementArray = arrayListOf<ListBillObject>()
    private val utilityArray = arrayListOf<ListBillObject>()
    private val statementArray = arrayListOf<ListBillObject>()
    private val latepaymentArray = arrayListOf<ListBillObject>()

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listbill)

        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        //open a specific bill when started from a deeplink
        var notificationBody: String? = null
        try {
            // The deeplink body is expected to be JSON; any parse error is swallowed by the catch
            // below, and the screen then loads the full list.
            notificationBody = intent.getStringExtra("deeplink_body")

            if (notificationBody != null) {
                val jsonData = JSONObject(notificationBody)
                if (jsonData.has("category_uuid")) {
                    val categoryUUID = jsonData.getString("category_uuid")
                    // Called only for its exception, so a category_uuid that is not a well-formed
                    // UUID never reaches notificationDetailsUUID.
                    UUID.fromString(categoryUUID)
                    ListNotificationActivity.notificationDetailsUUID = categoryUUID
                }
            }
        } catch (e: java.lang.Exception) {
        }

        changeIconColor(this, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.titleTextView).text = this.getString(R.string.title_bills)
        findViewById<RelativeLayout>(R.id.statementRelativeLayout).setOnClickListener {
            val intent = Intent(this, ListStatementActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        // The adapter is given the same list instance that onResponseAPI later clears and refills.
        listBillAdapter = ListBillAdapter(this, this, listBillObject, findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listBillAdapter
        changeIconColor(this, findViewById<ImageView>(R.id.nextImageView), R.color.colorPrimary)

        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // Stops the pull-to-refresh spinner after six seconds whether or not the request has
            // answered.
            Handler().postDelayed({
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }, 6000)
            refreshBill()
        }

        findViewById<Button>(R.id.paybillButton).setOnClickListener {
            // isActivated serves as the enabled flag, so taps do nothing while it is false.
            if (findViewById<Button>(R.id.paybillButton).isActivated) {
                val intent = Intent(this, CreateBillsPaymentActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        try {
            // The checks from here down run in order and each may overwrite the last: payment
            // methods set the flag, missing permissions clear it, and any of the four kiple flags
            // sets it again.
            if (creditCardEnable || onlineBankingEnable) {
                findViewById<Button>(R.id.paybillButton).isActivated = true
            } else {
                findViewById<Button>(R.id.paybillButton).isActivated = false
            }
        } catch (e: Exception) {

        }

        try {
            // The empty branch keeps whatever the payment-method check decided; only a user with
            // neither permission loses the button here.
            if (HomeFragment.permissionManageBill || HomeFragment.permissionManageUtility) {

            } else {
                findViewById<Button>(R.id.paybillButton).isActivated = false
            }
        } catch (e: Exception) {

        }

        if(HomeFragment.kipleOfficeEnabled || HomeFragment.kipleMallEnabled || HomeFragment.kipleBuildingEnabled || HomeFragment.kipleSchoolEnabled){
            findViewById<Button>(R.id.paybillButton).isActivated = true
        }

        // Whatever state the three checks leave decides whether the button is shown at all.
        if (!findViewById<Button>(R.id.paybillButton).isActivated) {
            findViewById<Button>(R.id.paybillButton).visibility = View.GONE
        }

        SetupActivity.logEvent(applicationContext, "home_bills")
    }

    override fun onResume() {
        super.onResume()
        //get roles permission
        val authorize = HomeFragment.menuArray.toString().lowercase()
        // The menu list is searched as one lowercased string, so any entry containing "bills" is
        // enough to stay on this screen.
        if (!authorize.contains("bills")) {
            onBackPressed()
            // Leaving here stops a bill request from being sent for a screen that is closing.
            return
        }

        //check for notification using uuid
        if (ListNotificationActivity.notificationDetailsUUID != null) {
            // Refreshes the selected residence and unit UUIDs before they are read for the filter.
            SetupActivity.refreshUUID(this)
            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID

            // Requests only the bill whose UUID came from a notification or deeplink, limited to
            // the current unit and residence.
            var filter = "((deleted_at is null) AND (uuid=${ListNotificationActivity.notificationDetailsUUID}) AND (unit_uuid=$unitUUID) AND (residence_uuid=$residenceUUID))"
            if (unitUUID == "no_unit_uuid")
                // With no unit, the unit clause is cut out, so the filter matches on deleted_at,
                // uuid and residence only.
                filter = filter.replace(" AND (unit_uuid=$unitUUID)","")

            RetrofitListAPI.billListAPI(this, this, filter, false)
        } else
            refreshBill()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        //no need to check for notification using UUID
        ListNotificationActivity.notificationDetailsUUID = null
    }

    /**
     * Shows the skeleton, then requests every bill of the current unit and residence; the reply
     * arrives in onResponseAPI.
     */
    fun refreshBill() {
        showSkeleton(true)

        SetupActivity.refreshUUID(this)
        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID

        var filter = "((deleted_at is null) AND (unit_uuid=$unitUUID) AND (residence_uuid=$residenceUUID))"
        if (unitUUID == "no_unit_uuid")
            // Example: a unitUUID of "no_unit_uuid" turns the filter into ((deleted_at is null)
            // AND (residence_uuid=...)).
            filter = filter.replace(" AND (unit_uuid=$unitUUID)","")

        RetrofitListAPI.billListAPI(this, this, filter, false)
    }

    private fun refreshPrice() {
        totalAmout = 0.0
        for (i in 0 until listBillObject.size) {
            val status = listBillObject[i].status

            // Header rows have a null status, so they are skipped along with paid bills; a null
            // amount on an unpaid bill counts as 0.
            if (status == null || status.lowercase() ==  "paid"){

            }else{
                totalAmout += listBillObject[i].amount_cents ?: 0.0
            }
        }

        //convert cents to total amount
        var finaltotalAmout = (totalAmout / 100).toString()
        try{
            val tokenizer = StringTokenizer(finaltotalAmout, ".")
            tokenizer.nextToken()
            val second = tokenizer.nextToken()

            if (second.length == 1)
                finaltotalAmout = finaltotalAmout + "0"
        }catch (e : Exception){
            // Reached when the text has no second token after the dot, and then ".00" is appended.
            finaltotalAmout = finaltotalAmout + ".00"
        }
        findViewById<TextView>(R.id.totalValue).text = "RM" + finaltotalAmout
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val builder = GsonBuilder()
            val gson = builder.create()
            val jsonString = response!!.body()!!.string()

            if (api == "BillList") {
                val retrofitPOJO = gson.fromJson(jsonString, RetrofitPOJO::class.java)

                //if got notification using UUID
                if (ListNotificationActivity.notificationDetailsUUID != null) {
                    // Cleared before anything else so that refreshBill and later resumes go back
                    // to the full list.
                    ListNotificationActivity.notificationDetailsUUID = null
                    val data = retrofitPOJO!!.resource!!

                    // Each returned bill sets the shared billUUID and starts the details screen,
                    // then this activity finishes.
                    for (i in data.indices) {
                        val billUUID = data[i].uuid
                        CreateBillsDetailsActivity.billUUID = billUUID

                        val intent = Intent(this, CreateBillsDetailsActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                        finish()
                    }

                    if (data.isEmpty())
                        // With no match, the full bill list is loaded in its place.
                        refreshBill()

                    return
                }

                listBillObject.clear()
                managementArray.clear()
                statementArray.clear()
                utilityArray.clear()
                latepaymentArray.clear()

                //hide new dot
                findViewById<View>(R.id.newDot).visibility = View.GONE

                val data = retrofitPOJO!!.resource!!

                for (i in data.indices) {
                    val uuid = data[i].uuid
                    val billing_date = data[i].billing_date
                    val amount_cents = data[i].amount_cents
                    val description = data[i].description
                    val status = data[i].status
                    // A null type becomes the string "null", which matches none of the checks
                    // below and so files the bill under utility.
                    val type = data[i].type.toString()
                    val is_seen_landlord = data[i].is_seen_landlord

                    if (type.lowercase() == "debit note") {
                        latepaymentArray.add(
                            ListBillObject(
                                uuid,
                                billing_date,
                                amount_cents,
                                description,
                                status,
                                type,
                                is_seen_landlord
                            )
                        )
                        continue
                    }

                    if (type.lowercase() == "management") {
                        managementArray.add(
                            ListBillObject(
                                uuid,
                                billing_date,
                                amount_cents,
                                description,
                                status,
                                type,
                                is_seen_landlord
                            )
                        )
                        continue
                    }

                    if (type.lowercase() == "statement") {
                        // Statement bills are not put into any section; an unseen one only makes
                        // the new dot visible.
                        if (!is_seen_landlord!!)
                            findViewById<View>(R.id.newDot).visibility = View.VISIBLE

                        continue
                    }

                    utilityArray.add(
                        ListBillObject(
                            uuid,
                            billing_date,
                            amount_cents,
                            description,
                            status,
                            type,
                            is_seen_landlord
                        )
                    )
                }

                //latepaymentArray
                for (i in 0 until latepaymentArray.size) {
                    // A header row goes in before the first item of each non-empty category, with
                    // its label in the uuid slot and every other field null.
                    if (i == 0)
                        listBillObject.add(
                            ListBillObject(
                                "Late payment interest",
                                null,
                                null,
                                null,
                                null,
                                null,
                                null
                            )
                        )

                    listBillObject.add(latepaymentArray[i])
                }

                //managementArray
                for (i in 0 until managementArray.size) {
                    // Example: two management bills and one utility bill give [Management header,
                    // m1, m2, Utility header, u1].
                    if (i == 0)
                        listBillObject.add(
                            ListBillObject("Management", null, null, null, null, null, null)
                        )

                    listBillObject.add(managementArray[i])
                }

                //utilityArray
                for (i in 0 until utilityArray.size) {
                    if (i == 0)
                        listBillObject.add(
                            ListBillObject("Utility", null, null, null, null, null, null)
                        )

                    listBillObject.add(utilityArray[i])
                }

                //statementArray
                for (i in 0 until statementArray.size) {
                    if (i == 0)
                        listBillObject.add(
                            ListBillObject(
                                "Statement of Account",
                                null,
                                null,
                                null,
                                null,
                                null,
                                null
                            )
                        )

                    listBillObject.add(statementArray[i])
                }

                listBillAdapter.updateModel(listBillObject)
                listBillAdapter.notifyDataSetChanged()

                // Runs after the list is rebuilt, so the total matches the rows now displayed.
                refreshPrice()

                // Empty Screen
                if (listBillObject.size == 0) {
                    animateReplaceSkeleton(findViewById(R.id.empty_page_view))

                    // With no rows the pay button is hidden whatever its activation state.
                    findViewById<Button>(R.id.paybillButton).visibility = View.GONE
                    if (!findViewById<Button>(R.id.paybillButton).isActivated)
                        findViewById<Button>(R.id.paybillButton).visibility = View.GONE
                } else {
                    animateReplaceSkeleton(findViewById(R.id.recyclerView))

                    findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
                    // Shown only when there are rows, and hidden again right away if the
                    // permission checks left it inactive.
                    findViewById<Button>(R.id.paybillButton).visibility = View.VISIBLE
                    if (!findViewById<Button>(R.id.paybillButton).isActivated)
                        findViewById<Button>(R.id.paybillButton).visibility = View.GONE

                }
            }
        } else {
            //disable using uuid
            if (ListNotificationActivity.notificationDetailsUUID != null) {
                // A failed single-bill request falls back to the full list before the error is
                // handed to the shared error handler.
                ListNotificationActivity.notificationDetailsUUID = null
                refreshBill()
            }

            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    //========================SKELETON LAYOUT===================
    private fun showSkeleton(show: Boolean) {
        if (show) {
            // Old skeleton children are removed first so that repeated refreshes don't stack
            // copies of the placeholder.
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews()
            val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val viewLayout = layoutInflater.inflate(R.layout.v2_skeleton_listbill, null) as ViewGroup
            findViewById<LinearLayout>(R.id.skeletonLayout).addView(viewLayout)
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()
            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1f
            // Brings the skeleton in front of the list and empty view, which it covers until
            // animateReplaceSkeleton fades it out.
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()
        } else {
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    /**
     * Fades the result view in and the skeleton out over the same duration, stopping the shimmer
     * only when the skeleton's fade ends.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        // The view starts fully transparent so that it can fade in.
        resultView.alpha = 0f
        resultView.animate()
            .alpha(1f)
            .setDuration(DashboardActivity.fadeTime)
            .start()

        findViewById<LinearLayout>(R.id.skeletonLayout)
            .animate()
            .alpha(0f)
            .setDuration(DashboardActivity.fadeTime)
            .withEndAction { showSkeleton(false) }
            .start()
    }


    companion object {
        var viewStatement = false

        //payment methods that allow paying bills
        var creditCardEnable = false
        /**
         * Read in onCreate: either flag being true activates the pay button, unless the permission
         * check then clears it.
         */
        var onlineBankingEnable = false

    }
}
