/*
 * Shows the Made4U bookings for the signed-in account's phone number and refreshes them on resume
 * or on pull-to-refresh. refreshList puts a shimmer skeleton over the content and starts a request
 * through RetrofitListAPI, passing this activity as the callback. onResponseAPI parses the JSON
 * body and rebuilds the shared listMade4uObject list. It hands that list to the adapter, then
 * cross-fades either the list or the empty page in over the skeleton. Two buttons open
 * WebViewActivity on the Made4U URL by setting its static fields before the intent starts.
 */
package com.melvonix.dhome.v2.listassistance

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.retrofitv2.Made4UPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitClient
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import io.supercharge.shimmerlayout.ShimmerLayout

import okhttp3.ResponseBody

import retrofit2.Response

class ListMade4uActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Backing list shared with the adapter; every successful "Made4UList" response clears and
     * refills it, so it only ever holds bookings whose BookingID is non-null.
     */
    private val listMade4uObject : ArrayList<ListMade4uObject> = ArrayList()

    /**
     * Assigned in onCreate, which runs before onResume triggers the first refreshList, so the
     * adapter exists whenever a response arrives.
     */
    private lateinit var listMade4uAdapter : ListMade4uAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listmade4u)

        StatusBarUtil.setTransparent(this)
        // The light status bar flag needs API 23 (M); older devices keep the transparent bar with
        // default icon colours.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        val leftIcon : ImageView = findViewById(R.id.leftIcon)
        changeIconColor(this, leftIcon, R.color.blackColor)
        // The back icon and the back text both go through onBackPressed, so both get the fade
        // transition set there.
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        val titleTextView : TextView = findViewById(R.id.titleTextView)
        titleTextView.text = "Made4U"

        listMade4uAdapter = ListMade4uAdapter(this, this, listMade4uObject, findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listMade4uAdapter

        // The spinner is cleared by a 6000 ms timer rather than by the response, so it disappears
        // after six seconds whether or not the request has finished.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // Hide the refresh spinner after a fixed delay
            Handler().postDelayed({
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }, 6000)

            refreshList()
        }

        findViewById<Button>(R.id.newButton).setOnClickListener {
            if(findViewById<Button>(R.id.newButton).isActivated) {
                val webviewIntent = Intent(this, WebViewActivity::class.java)
                // WebViewActivity reads its URL and title from static fields, so these must be set
                // before startActivity; the isActivated check lets the button ignore taps without
                // removing the listener.
                WebViewActivity.webViewURL = ListAssistanceActivity.made4uURLString
                WebViewActivity.webViewTitle = "Made4U"
                startActivity(webviewIntent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        findViewById<Button>(R.id.newButton2).setOnClickListener {
            if(findViewById<Button>(R.id.newButton2).isActivated) {
                val webviewIntent = Intent(this, WebViewActivity::class.java)
                WebViewActivity.webViewURL = ListAssistanceActivity.made4uURLString
                WebViewActivity.webViewTitle = "Made4U"
                startActivity(webviewIntent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        // Activation is the state both click listeners check before opening the web view.
        findViewById<Button>(R.id.newButton).isActivated = true

        findViewById<Button>(R.id.newButton2).isActivated = true
        if(findViewById<Button>(R.id.newButton).isActivated){

        }
        else{
            findViewById<Button>(R.id.newButton).visibility = View.GONE
            findViewById<Button>(R.id.newButton2).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloading here refreshes the bookings each time the screen returns to the foreground,
        // for example after the web view closes.
        refreshList()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * The skeleton is shown before the request so it covers stale rows while loading; the
     * made4u_api flag on RetrofitClient is set to true before every request and nothing here
     * resets it.
     */
    fun refreshList(){
        showSkeleton(true)
        RetrofitClient.made4u_api = true

        val phoneNumber = DHomeAccountController.profile.phone
        // With a null or empty phone number no request is made and the screen closes, so the
        // skeleton is never replaced.
        if (phoneNumber != null && phoneNumber.isNotEmpty()) {
            RetrofitListAPI.made4uListAPI(this@ListMade4uActivity, this, phoneNumber, false)
        }
        else{
            onBackPressed()
        }
    }

    /**
     * Callback from the Retrofit helpers, where api names the request; only "Made4UList" is
     * handled, other successful responses are read and dropped, and failures go to
     * onErrorResponseAPI.
     */
    override fun onResponseAPI(
        response: Response<ResponseBody>?,
        api: String,
        success: Boolean
    ) {
        if(success){
            val gson = GsonBuilder().create()
            // string() consumes the body stream, so it is read once here; the !! operators throw
            // if the response or its body is null even when success is true.
            val responseJsonString : String = response!!.body()!!.string()
            if(api == "Made4UList"){
                val retrofitList = gson.fromJson(responseJsonString, Made4UPOJO::class.java)

                listMade4uObject.clear()
                // Example: three bookings where the middle one has a null BookingID leave two
                // entries, the first and third, in their original order.
                for(responseObject in retrofitList.booking.indices){
                    if(retrofitList.booking[responseObject].BookingID != null){
                        listMade4uObject.add(
                            ListMade4uObject(
                                retrofitList.booking[responseObject].BookingID,
                                retrofitList.booking[responseObject].BookingStatus,
                                retrofitList.booking[responseObject].BookingDate,
                                retrofitList.booking[responseObject].BookingTime,
                                retrofitList.booking[responseObject].BookingTotalRM,
                                retrofitList.booking[responseObject].BookingMaidHour,
                                retrofitList.booking[responseObject].BookingMaidNo)
                        )
                    }
                }

                // notifyDataSetChanged redraws every row because the whole list was rebuilt rather
                // than edited item by item.
                listMade4uAdapter.updateModel(listMade4uObject)
                listMade4uAdapter.notifyDataSetChanged()
                // For an empty result, the empty page fades in and only newButton is hidden, so
                // newButton2 stays as the way to start a booking.
                if(listMade4uObject.size == 0){
                    animateReplaceSkeleton(findViewById(R.id.empty_page_view))
                    findViewById<Button>(R.id.newButton).visibility = View.GONE
                    if(findViewById<Button>(R.id.newButton).isActivated){

                    }
                    else{
                        findViewById<Button>(R.id.newButton).visibility = View.GONE
                        findViewById<Button>(R.id.newButton2).visibility = View.GONE
                    }
                }
                else{
                    // For a non-empty result, the list fades in, the empty page is hidden and
                    // newButton is shown again.
                    animateReplaceSkeleton(findViewById(R.id.recyclerView))
                    findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
                    findViewById<Button>(R.id.newButton).visibility = View.VISIBLE
                    if(findViewById<Button>(R.id.newButton).isActivated){

                    }
                    else{
                        findViewById<Button>(R.id.newButton).visibility = View.GONE
                        findViewById<Button>(R.id.newButton2).visibility = View.GONE
                    }
                }
            }
        }
        else{
            RetrofitListAPI.onErrorResponseAPI(this@ListMade4uActivity, this, response)
        }
    }

    /**
     * With true, the skeleton container is cleared before inflating so repeated refreshes don't
     * stack copies, and alpha is reset to 1 because the last cross-fade left it at 0. With false,
     * only the shimmer is stopped and hidden; skeletonLayout stays visible at alpha 0.
     */
    private fun showSkeleton(toShow: Boolean) {
        if (toShow) {
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val skeletonView: View = inflater.inflate(R.layout.v2_skeleton_listassistance, null) as ViewGroup
            findViewById<LinearLayout>(R.id.skeletonLayout).addView(skeletonView)
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()
            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1.0f
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()
        } else {
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    /**
     * Cross-fades over DashboardActivity.fadeTime: resultView goes from alpha 0 to 1 while
     * skeletonLayout goes from 1 to 0. When the skeleton's fade ends, showSkeleton(false) stops
     * the shimmer.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        // Alpha is forced to 0 first so the fade starts from invisible even if the view was
        // already showing.
        resultView.alpha = 0.0f
        resultView.animate()
            .alpha(1.0f)
            .setDuration(DashboardActivity.fadeTime)
            .start()
        findViewById<LinearLayout>(R.id.skeletonLayout).animate()
            .alpha(0.0f)
            .setDuration(DashboardActivity.fadeTime)
            .withEndAction {
                showSkeleton(false)
            }.start()
    }
}
