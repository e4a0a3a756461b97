/*
 * Shows a refreshable list of statement bills for the unit and residence selected in HomeFragment.
 * On each resume and each swipe, refreshBill shows a shimmer skeleton and asks RetrofitListAPI for
 * bills using a filter built from the selected UUIDs. The reply comes back through onResponseAPI,
 * which rebuilds listStatementObject, hands it to the adapter, and fades in either the list or the
 * empty page while fading out the skeleton. Each resume also closes the screen when "bills" no
 * longer appears in the menu array.
 */
package com.melvonix.dhome.v2.listbill

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.v2_activity_liststatement.*

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack so that RetrofitListAPI can deliver bill-list replies to
 * onResponseAPI.
 */
class ListStatementActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {
  //Adapter
  private lateinit var listStatementAdapter: ListStatementAdapter

  //Kotlin Array Model List (Generic)
  private var listStatementObject = ArrayList<ListStatementObject>()

  @SuppressLint("WrongConstant")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.v2_activity_liststatement)

    val theActivity = this
    val theContext = this
    //Transparent status bar
    StatusBarUtil.setTransparent(theActivity)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val decorView = theActivity.getWindow().getDecorView()
      // Asks for dark status bar icons, which stay readable over the transparent bar on API 23 and
      // above.
      val uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
      decorView.systemUiVisibility = uiOptions
    }

    //CALLIGRAPHER
    Calligrapher(theContext).setFont(theActivity)

    //Header
    changeIconColor(theContext, leftIcon, R.color.blackColor)
    leftIcon.setOnClickListener {
      onBackPressed()
    }
    backTextView.setOnClickListener {
      onBackPressed()
    }
    titleTextView.text = getString(R.string.statement_of_account)

    //Adapter
    listStatementAdapter = ListStatementAdapter(theContext, theActivity, listStatementObject, recyclerView)

    //Recycler View
    recyclerView.layoutManager = LinearLayoutManager(theContext, RecyclerView.VERTICAL, false)
    // The adapter gets the listStatementObject instance itself, which onResponseAPI later clears
    // and refills.
    recyclerView.adapter = listStatementAdapter

    //Swipe To Refresh
    swipeRefresh.setOnRefreshListener {
      // The spinner always hides after 6000 ms, whether or not the reply has arrived. The skeleton
      // shown by refreshBill tracks the actual load.
      Handler().postDelayed(Runnable {
        swipeRefresh.isRefreshing = false
      }, 6000)
      refreshBill()
    }
  }

  override fun onResume() {
    super.onResume()
    //Refresh the bill list on resume
    refreshBill()
    //Leave when bills are no longer in the menu array
    val theLowerCaseMenuArray = HomeFragment.menuArray.toString().toLowerCase()
    // Matches a substring of the whole array's lowercased text, so an entry such as "Bills &
    // Payments" keeps the screen open.
    if (!theLowerCaseMenuArray.contains("bills")) {
      onBackPressed()
    }
  }

  //On Back Pressed
  override fun onBackPressed() {
    super.onBackPressed()
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
  }

  //Refresh Bill List
  fun refreshBill() {
    //Skeleton
    showSkeleton(true)

    // Called before the selected UUIDs are read, so the query uses whatever values it leaves in
    // HomeFragment.
    SetupActivity.refreshUUID(this)
    val theSelectedResidenceUUID = HomeFragment.selectedResidenceUUID
    val theSelectedUnitUUID = HomeFragment.selectedUnitUUID
    // With unit "u1" and residence "r1", this gives "((deleted_at is null) AND (unit_uuid=u1) AND
    // (residence_uuid=r1) AND (type=statement))".
    var theStringQuery = "((deleted_at is null) AND (unit_uuid=$theSelectedUnitUUID) AND (residence_uuid=$theSelectedResidenceUUID) AND (type=statement))"
    //No Unit UUID
    if (theSelectedUnitUUID == "no_unit_uuid") {
      // For the "no_unit_uuid" marker, the unit clause is cut out exactly as it was built, which
      // leaves only the deleted, residence and type filters.
      theStringQuery = theStringQuery.replace(" AND (unit_uuid=$theSelectedUnitUUID)", "")
    }
    RetrofitListAPI.billListAPI(this, this, theStringQuery, false)
  }

  override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
    //Response
    if (success) {
      //Declare Variables
      val theReceivedGson = GsonBuilder().create()
      // The body can be read only once. A null response or body throws here.
      val stringResponse = response!!.body()!!.string()

      //Do not forget to change the POJO if there are changes on API
      if (api == "BillList") {
        val receivedDatas = theReceivedGson.fromJson(stringResponse, RetrofitPOJO::class.java)
        listStatementObject.clear()
        for (i in receivedDatas!!.resource!!.indices) {
          val uuid = receivedDatas.resource!![i].uuid
          val billingDate = receivedDatas.resource!![i].billing_date
          val amountCents = receivedDatas.resource!![i].amount_cents
          val description = receivedDatas.resource!![i].description
          val status = receivedDatas.resource!![i].status
          val type = receivedDatas.resource!![i].type.toString()
          val isSeenLandlord = receivedDatas.resource!![i].is_seen_landlord

          //Type must be equal to STATEMENT
          val lowerType = type.toLowerCase()
          // This is a second, case-insensitive check on top of the server filter, so a type of
          // "Statement" is still kept.
          if (lowerType == "statement") {
            //Assign To Array List
            listStatementObject.add(
              ListStatementObject(uuid, billingDate, amountCents, description, status, type, isSeenLandlord))
          }
        }

        //Update Model And Notify Adapter
        listStatementAdapter.updateModel(listStatementObject)
        listStatementAdapter.notifyDataSetChanged()

        //Show Empty After Refresh
        if (listStatementObject.size == 0) {
          //Skeleton
          animateReplaceSkeleton(findViewById<View>(R.id.empty_page_view)!!)
        } else {
          //Skeleton
          animateReplaceSkeleton(findViewById<View>(R.id.recyclerView)!!)
          // Hides the empty page in case an earlier empty result had faded it in.
          empty_page_view.visibility = View.GONE
        }
      }
    } else {
      //API Error
      RetrofitListAPI.onErrorResponseAPI(this, this, response)
    }
  }

  //Skeleton
  private fun showSkeleton(showBoolean: Boolean) {
    // A true value inflates a fresh skeleton each time, and removing the old views first keeps
    // them from stacking. A false value only stops the shimmer and leaves skeletonLayout at the
    // alpha set by animateReplaceSkeleton.
    if (showBoolean) {
      //Load Layout Dynamically
      skeletonLayout.removeAllViews()
      val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      val view = inflater.inflate(R.layout.v2_skeleton_listbill, null)
      skeletonLayout.addView(view as ViewGroup)

      shimmerSkeleton.visibility = View.VISIBLE
      shimmerSkeleton.startShimmerAnimation()
      skeletonLayout.visibility = View.VISIBLE
      skeletonLayout.alpha = 1f
      // Keeps the skeleton drawn above the list and the empty page while loading.
      skeletonLayout.bringToFront()
    } else {
      shimmerSkeleton.stopShimmerAnimation()
      shimmerSkeleton.visibility = View.GONE
    }
  }

  /**
   * Both fades use the same fadeTime, so the result appears as the skeleton vanishes. The shimmer
   * stops only when the skeleton fade ends.
   */
  private fun animateReplaceSkeleton(resultView: View) {
    resultView.visibility = View.VISIBLE
    resultView.alpha = 0f
    resultView.animate()
      .alpha(1f)
      .setDuration(DashboardActivity.fadeTime)
      .start()
    skeletonLayout.animate()
      .alpha(0f)
      .setDuration(DashboardActivity.fadeTime)
      .withEndAction {
        showSkeleton(false)
      }
      .start()
  }
}
