/*
 * Lists the license plates of the selected unit, with pull-to-refresh and a shimmer skeleton while
 * loading. onResume and the refresh gesture both call refreshLicensePlate. It shows the skeleton,
 * builds a filter from HomeFragment's selections and asks RetrofitListAPI for the list. The answer
 * arrives in onResponseAPI, which refills the list shared with the adapter and fades from the
 * skeleton to either the list or the empty-page view.
 */
package com.melvonix.dhome.v2.listlicenseplate

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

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

import kotlinx.android.synthetic.main.v2_activity_listlicenseplate.*

import okhttp3.ResponseBody

import retrofit2.Response

class ListLicensePlateActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    private lateinit var listLicensePlateAdapter: ListLicensePlateAdapter
    /**
     * The adapter receives this same ArrayList, and onResponseAPI clears and refills it in place.
     */
    private var listLicensePlateObject = ArrayList<ListLicensePlateObject>()

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_listlicenseplate)

        val activity: Activity = this

        StatusBarUtil.setTransparent(this)
        // The light status-bar flag exists only from API 23, so older devices keep the default
        // status-bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val context: Context = this
        Calligrapher(context).setFont(activity)

        changeIconColor(context, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener { onBackPressed() }
        backTextView.setOnClickListener { onBackPressed() }

        titleTextView.text = getString(R.string.license_plate)

        listLicensePlateAdapter = ListLicensePlateAdapter(context, activity, listLicensePlateObject, findViewById(R.id.recyclerView))
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = listLicensePlateAdapter

        // The refresh spinner is hidden after a fixed 6000 ms whether or not the request has
        // finished. The request itself starts at once.
        swipeRefresh.setOnRefreshListener {
            Handler().postDelayed({
                swipeRefresh.isRefreshing = false
            }, 6000)
            this.refreshLicensePlate()
        }

    }

    /**
     * Also runs after onCreate on first display, so the list loads each time the screen comes to
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        this.refreshLicensePlate()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    internal fun refreshLicensePlate() {
        showSkeleton(true)
        val context: Context = this
        // Runs before HomeFragment's selected residence and unit ids are read below.
        SetupActivity.refreshUUID(context)
        val residenceUUID: String? = HomeFragment.selectedResidenceUUID
        val unitUUID: String? = HomeFragment.selectedUnitUUID
        // With unit "u1" the filter is "((deleted_at is null) AND (unit_uuid=u1))", and a null
        // unit id appears as the text "null". For "no_unit_uuid" the replace below leaves
        // "((deleted_at is null))".
        var filterBy = "((deleted_at is null) AND (unit_uuid=" + unitUUID + "))"
        if (unitUUID == "no_unit_uuid") {
            // Without a selected unit, drop the unit condition from the filter
            filterBy = filterBy.replace(" AND (unit_uuid=" + unitUUID + ")", "")
        }
        RetrofitListAPI.licensePlateListAPI(context, this, filterBy, false)
    }

    /**
     * Only the "LicensePlateList" tag is handled, and other successful calls are ignored. Failed
     * calls go to RetrofitListAPI.onErrorResponseAPI.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {

        if (success) {

            val gson = GsonBuilder().create()
            val body = response!!.body()!!.string()

            if (api == "LicensePlateList") {
                val pojo = gson.fromJson(body, RetrofitPOJO::class.java)
                // Clearing first keeps repeated refreshes from piling up duplicate rows.
                listLicensePlateObject.clear()
                for (i in pojo!!.resource!!.indices) {
                    val uuid = pojo.resource!![i].uuid
                    val carPlateNo = pojo.resource!![i].car_plate_no
                    val validFrom = pojo.resource!![i].valid_from
                    val validUntil = pojo.resource!![i].valid_until
                    val activeFlag = pojo.resource!![i].active_flag
                    listLicensePlateObject.add(ListLicensePlateObject(uuid, carPlateNo, validFrom, validUntil, activeFlag))
                }
                // updateModel does not notify the RecyclerView, so the explicit
                // notifyDataSetChanged is needed.
                listLicensePlateAdapter.updateModel(listLicensePlateObject)
                listLicensePlateAdapter.notifyDataSetChanged()

                // An empty result fades in the empty-page view. Otherwise the list fades in and
                // the empty view is hidden.
                if (listLicensePlateObject.size == 0) {
                    animateReplaceSkeleton(empty_page_view)
                } else {
                    animateReplaceSkeleton(recyclerView)
                    empty_page_view.visibility = View.GONE
                }

            }

        } else {
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    private fun showSkeleton(show: Boolean) {
        if (show) {
            // Removing the old skeleton first stops a second refresh from stacking another
            // inflated copy.
            skeletonLayout.removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val skeletonView = inflater.inflate(R.layout.v2_skeleton_listguide, null) as ViewGroup
            skeletonLayout.addView(skeletonView)
            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()
            // The earlier fade-out may still be running, and it leaves the skeleton at alpha 0.
            // Cancelling it and resetting alpha makes the skeleton visible again for this load.
            skeletonLayout.animate().cancel()
            skeletonLayout.alpha = 1f
            skeletonLayout.visibility = View.VISIBLE
            skeletonLayout.bringToFront()
        } else {
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    /**
     * The result view fades in while the skeleton fades out, both over DashboardActivity.fadeTime.
     * The end action then stops the shimmer and hides it.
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
