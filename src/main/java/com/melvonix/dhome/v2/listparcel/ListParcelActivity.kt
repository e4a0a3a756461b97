/*
 * Shows the parcel list for the unit selected in HomeFragment, with a shimmering skeleton while
 * data loads. onCreate sets up the toolbar, pull-to-refresh, and a RecyclerView whose
 * ListParcelAdapter shares the listParcelObject array. onResume and the refresh gesture call
 * refreshParcel, which shows the skeleton and asks RetrofitListAPI for the list, passing this
 * activity as the callback. onResponseAPI rebuilds the array from the "ParcelList" reply and
 * cross-fades from the skeleton to the list or to the empty page.
 */
package com.melvonix.dhome.v2.listparcel

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import io.supercharge.shimmerlayout.ShimmerLayout
import okhttp3.ResponseBody
import retrofit2.Response
import java.util.Locale

/**
 * Implementing the callback is what lets RetrofitListAPI hand its results back to onResponseAPI.
 */
class ListParcelActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    // Parcel list array
    private val listParcelObject = ArrayList<ListParcelObject>()

    /**
     * Assigned in onCreate, before onResume can start the first request whose reply uses it.
     */
    private lateinit var listParcelAdapter: ListParcelAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listparcel)

        // Both names refer to this same activity.
        val activity = this@ListParcelActivity
        val context = this@ListParcelActivity

        // Transparent status bar
        StatusBarUtil.setTransparent(activity)
        // Light status bar with dark icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            // Assigning the flag replaces any other system UI flags set on the decor view.
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Set typeface and onClickListener
        Calligrapher(context).setFont(activity)

        // Change color of icons
        changeIconColor(context, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        // Change title text
        findViewById<TextView>(R.id.titleTextView).text = "Parcels"

        //RecyclerView
        listParcelAdapter = ListParcelAdapter(context, activity, listParcelObject, findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listParcelAdapter
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // The spinner is stopped by a 6000 ms timer, not by the reply, so it clears even when
            // the request fails or stays unanswered.
            Handler().postDelayed({ findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false }, 6000L)
            refreshParcel()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshParcel()

        // The check runs on the string form of the whole menu, case-insensitively, so a match
        // anywhere in it keeps the screen open; refreshParcel has already started by then.
        if (!HomeFragment.menuArray.toString().toLowerCase(Locale.ENGLISH).contains("Parcels".toLowerCase(Locale.ENGLISH))) {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun refreshParcel() {
        showSkeleton(true)

        val context = this@ListParcelActivity

        // Runs before the selected residence and unit UUIDs are read below.
        SetupActivity.refreshUUID(context)

        val dataResidenceUUID = HomeFragment.selectedResidenceUUID
        val dataUnitUUID = HomeFragment.selectedUnitUUID

        // Filter by unit uuid, unless no unit is selected
        val filterQuery = if (dataUnitUUID == "no_unit_uuid")
            ""
        else
            "((unit_uuid=$dataUnitUUID))"

        // For unit "abc" the filter is "((unit_uuid=abc))"; the "no_unit_uuid" value sends an
        // empty filter, so the list is not limited to one unit.
        RetrofitListAPI.parcelListAPI(context, this@ListParcelActivity, filterQuery, false)
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            // Mapping of data
            val gson = GsonBuilder().create()
            // The body is read once as a string, and the !! operators throw if the response or its
            // body is null.
            val responseBody = response!!.body()!!.string()
            when (api) {
                "ParcelList" -> {
                    val pojo = gson.fromJson(responseBody, RetrofitPOJO::class.java)

                    // Clear array
                    listParcelObject.clear()
                    // The array is cleared first, so each reply replaces the list instead of
                    // appending to it; a missing resource field throws.
                    for (i in pojo!!.resource!!.indices) {
                        listParcelObject.add(ListParcelObject(pojo.resource!![i].uuid))
                    }
                    // updateModel points the adapter, and its unfiltered copy, at this same array,
                    // and notifyDataSetChanged redraws the rows.
                    listParcelAdapter.updateModel(listParcelObject)
                    listParcelAdapter.notifyDataSetChanged()

                    // With no parcels, only the empty page is faded in. With parcels, the list is
                    // faded in and the empty page is hidden, so it does not stay visible from an
                    // earlier empty reply.
                    if (listParcelObject.size == 0) {
                        animateReplaceSkeleton(findViewById<LinearLayout>(R.id.empty_page_view))
                    } else {
                        animateReplaceSkeleton(findViewById<RecyclerView>(R.id.recyclerView))
                        findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
                    }
                }
            }
        } else {
            // Failed calls go to the shared error handler, and the skeleton is left as it is.
            RetrofitListAPI.onErrorResponseAPI(this@ListParcelActivity, this@ListParcelActivity, response)
        }
    }

    private fun showSkeleton(loading: Boolean) {
        if (loading) {
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews() // remove all view to prevent duplicate
            val inflater: LayoutInflater = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            val skeletonLayout = inflater.inflate(R.layout.v2_skeleton_listparcel, null) as ViewGroup
            findViewById<LinearLayout>(R.id.skeletonLayout).addView(skeletonLayout)
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()
            // Cancelling a fade left over from an earlier reply also drops its end action, so that
            // action cannot hide the new shimmer. Resetting alpha undoes the fade to zero.
            findViewById<LinearLayout>(R.id.skeletonLayout).animate().cancel()
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1.0f
            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            // Keeps the skeleton drawn above the list and the empty page while loading.
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()
        } else {
            // Only the shimmer is stopped and hidden. skeletonLayout keeps the zero alpha set by
            // animateReplaceSkeleton until the next showSkeleton(true).
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    /**
     * Both fades use DashboardActivity.fadeTime, so the result fades in while the skeleton fades
     * out.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0.0f
        // Animate the content view to 100% opacity.
        resultView.animate()
                .alpha(1.0f)
                .setDuration(DashboardActivity.fadeTime)
                .start()

        // Animate the loading view to 0% opacity. After the animation ends, hide the skeleton.
        findViewById<LinearLayout>(R.id.skeletonLayout).animate()
                .alpha(0.0f)
                .setDuration(DashboardActivity.fadeTime)
                .withEndAction {
                    // Runs only when the fade ends normally.
                    showSkeleton(false)
                }
                .start()
    }
}
