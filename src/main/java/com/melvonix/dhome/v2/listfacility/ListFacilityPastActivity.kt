/*
 * Shows the signed-in user's past facility bookings from about the last 30 days for the selected
 * residence, and for the selected unit when there is one. The list is grouped by date and loads
 * more as the user scrolls. refreshBookingList builds a filter query and requests one page through
 * RetrofitListAPI. onResponseAPI turns each record into a ListFacilityObject, adds one header
 * entry per day, sorts everything newest first and passes the list to ListFacilityAdapter. The
 * swipe-refresh, scroll and response code share bookingPage and loadingPage: page 0 starts over
 * behind a skeleton placeholder, later pages append under a progress dialog, and loadingPage
 * blocks a new request until the current one answers.
 */
package com.melvonix.dhome.v2.listfacility

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.v2_activity_listfacilitypast.*
import okhttp3.ResponseBody
import retrofit2.Response
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ListFacilityPastActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /** Declare class related */
    private var progressDialog: PageProgressDialog? = null

    /** Declare adapter related */
    private lateinit var listFacilityAdapter: ListFacilityAdapter
    /**
     * Backing list handed to the adapter; it is cleared only when bookingPage is 0, so later pages
     * append to it.
     */
    private val listFacilityObject = ArrayList<ListFacilityObject>()

    /** Declare value */
    internal var bookingPage : Int = 0
    /**
     * bookingPage grows by 10 on each scroll load and is passed to the API as the page value.
     * loadingPage is true while a request is pending and is cleared in both branches of
     * onResponseAPI.
     */
    internal var loadingPage : Boolean = false
    /**
     * Day labels already added as header entries; it survives across pages so a day that spans two
     * pages gets only one header.
     */
    private val listHeader = ArrayList<String>()
    /**
     * Reapplied to the adapter's filter after every load, so the list keeps the text the user last
     * filtered by.
     */
    private var filterString : String = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate( savedInstanceState : Bundle? ) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_listfacilitypast)

        StatusBarUtil.setTransparent(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        // Set icon color for toolbar icon
        changeIconColor(this, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener {
            onBackPressed()
        }

        backTextView.setOnClickListener {
            onBackPressed()
        }

        /** Set Toolbar */
        titleTextView.text = getString(R.string.title_past_booking)

        listFacilityAdapter = ListFacilityAdapter( this, this, listFacilityObject, recyclerView )
        recyclerView.layoutManager = LinearLayoutManager( this, LinearLayoutManager.VERTICAL, false )
        recyclerView.adapter = listFacilityAdapter
        recyclerView.isNestedScrollingEnabled = false

        // Captured once, so every refresh and scroll load uses this creation-time date for the
        // query's end bound.
        val cal = Calendar.getInstance()

        /** Set Swipe Refresh */
        swipeRefresh.setOnRefreshListener {
            // The spinner is turned off after 6 seconds no matter when the response arrives.
            Handler().postDelayed({ swipeRefresh.isRefreshing = false }, 6000) // Reset after 6 seconds
            // Clearing loadingPage first lets a refresh start even while a page load is still
            // pending; page 0 then rebuilds the list from scratch.
            loadingPage = false
            bookingPage = 0
            refreshBookingList( cal )
        }

        /** Set Nested Scroll View */
        // Load the next page once scrolled to the bottom
        nestedScrollView.setOnScrollChangeListener( NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
            val view = v.getChildAt( 0 )

            // Fires only when the scroll position reaches the exact bottom, where the content
            // height minus the viewport height equals scrollY.
            if( scrollY == view.measuredHeight - v.measuredHeight ) {
                // Skipped while a request is pending, so fast scrolling can't advance bookingPage
                // more than once per response.
                if( !loadingPage ) {
                    bookingPage += 10
                    refreshBookingList( cal )
                }
            }
        })

        refreshBookingList( cal )
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Does nothing if a request is already pending. Page 0 clears the list and headers and shows
     * the skeleton; later pages show a progress dialog. The answer arrives in onResponseAPI under
     * the tag "PassBooking".
     */
    internal fun refreshBookingList(cal: Calendar){
        if (!loadingPage) {
            loadingPage = true

            if (bookingPage == 0) {
                showSkeleton(true)
                listFacilityObject.clear()
                listHeader.clear()
            } else {
                progressDialog = PageProgressDialog.show(this)
            }

            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)

            // Takes the date from cal but keeps the current time of day from getInstance, so the
            // end bound is "now" on the captured date.
            val selectedDate = Calendar.getInstance()
            selectedDate.set(year, month, day)

            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            var endTime = dateFormat.format(selectedDate.time)

            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // inputFormat reads the string in the device zone and outputFormat writes it in UTC.
            // With a device at UTC+8, local 10:00 becomes 02:00 UTC.
            outputFormat.timeZone = TimeZone.getTimeZone("UTC")
            // Convert the end time from local time to UTC
            var date: Date? = null
            try {
                date = inputFormat.parse(endTime)
                endTime = outputFormat.format( date.time )
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            // The start bound is local midnight-end of the day 30 days back, e.g. "yyyy-MM-dd
            // 23:59:59". Unlike endTime, it is not converted to UTC.
            val startTime = last30Days()

            if (bookingPage == 0) showSkeleton( true )
            SetupActivity.refreshUUID(this)

            val selectedResidenceUUID = HomeFragment.selectedResidenceUUID
            var selectedUnitUUID = HomeFragment.selectedUnitUUID

            val userProfileUUID = DHomeAccountController.profile.uuid.toString()

            // Matches bookings last scanned IN whose cancelled/active pair is (0,0), (0,1) or
            // (1,0), that is, every pair except cancelled and active together.
            var queryInActive = "((((is_cancelled=0) AND (is_active=0)) OR ((is_cancelled=0) AND (is_active=1)) OR ((is_cancelled=1) AND (is_active=0))) AND (residence_uuid=" + selectedResidenceUUID + ") AND (user_profile_uuid=" +  userProfileUUID + ") AND (unit_uuid=" + selectedUnitUUID + ") AND (end_time<" + endTime + ") AND (start_time>" + startTime + ") AND (last_scan=IN))"
            // The "no_unit_uuid" marker means no unit is chosen, so the unit clause is cut out by
            // exact text match and all units of the residence are included.
            if (selectedUnitUUID == "no_unit_uuid"){
                queryInActive = queryInActive.replace(" AND (unit_uuid=" + selectedUnitUUID + ")", "")
            }
            // Same filter as above, for bookings whose last scan was OUT.
            var queryOutActive = "((((is_cancelled=0) AND (is_active=0)) OR ((is_cancelled=0) AND (is_active=1)) OR ((is_cancelled=1) AND (is_active=0))) AND (residence_uuid=" + selectedResidenceUUID + ") AND (user_profile_uuid=" +  userProfileUUID + ") AND (unit_uuid=" + selectedUnitUUID + ") AND (end_time<" + endTime + ") AND (start_time>" + startTime + ") AND (last_scan=OUT))"
            if (selectedUnitUUID == "no_unit_uuid"){
                queryOutActive = queryOutActive.replace(" AND (unit_uuid=" + selectedUnitUUID + ")", "")
            }
            // Bookings never scanned; only ones that are active and not cancelled are kept.
            var queryNoScanActive = "((is_cancelled=0) AND (is_active=1) AND (residence_uuid=" + selectedResidenceUUID + ") AND (user_profile_uuid=" + userProfileUUID + ") AND (unit_uuid=" + selectedUnitUUID + ") AND (end_time<" + endTime + ") AND (start_time>" + startTime + ") AND (last_scan is null))"
            if (selectedUnitUUID == "no_unit_uuid"){
                queryNoScanActive = queryNoScanActive.replace(" AND (unit_uuid=" + selectedUnitUUID + ")", "")
            }

            // The three clauses are joined with OR, so a booking appears if it meets any one of
            // them.
            val query = "(" + queryInActive + " OR " + queryOutActive + " OR " + queryNoScanActive + ")"

            RetrofitListAPI.bookingCurrentAPI(this, this, query, false, bookingPage, "PassBooking")
        }
    }

    /**
     * On success, parses the "PassBooking" body into RetrofitPOJO and appends a header entry per
     * new day plus one entry per booking. It then sorts and refreshes the adapter, and swaps the
     * skeleton for the list or the empty page. On failure it resets the loading state and hands
     * the response to RetrofitListAPI's error handler.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            val bodyString = response!!.body()!!.string()

            when (api) {
                "PassBooking" -> {
                    gson.fromJson(bodyString, RetrofitPOJO::class.java)!!.apply {
                        resource!!.forEachIndexed { _, resource ->
                            var resourceType = "PastBooking"

                            val uuid = resource.uuid
                            val roomName = resource.room_name
                            val startTime = resource.start_time
                            val endTime = resource.end_time
                            var qrCode = resource.qr_code
                            val isActive = resource.is_active
                            val isCancelled = resource.is_cancelled
                            val lastScan = resource.last_scan
                            val trackNoShow = resource.types_by_type_uuid?.track_no_show ?: false

                            // OUT maps to PastBooking and IN maps to Overtime. With no scan, a
                            // type that tracks no-shows gives NoShowBooking; otherwise it stays
                            // PastBooking.
                            resourceType = if (lastScan == "OUT") {
                                "PastBooking"
                            } else if (lastScan == "IN") {
                                "Overtime"
                            } else {
                                if(trackNoShow){
                                    "NoShowBooking"
                                } else{
                                    "PastBooking"
                                }
                            }

                            // An active booking with no QR code falls back to its uuid as the code
                            // value.
                            if(isActive!! && qrCode.isNullOrEmpty()){
                                qrCode = resource.uuid
                            }

                            val resourceTypeFacility = resource.types_by_type_uuid?.name ?: ""
                            // Inactive bookings get no image value; active ones carry the QR code,
                            // which can be the uuid fallback.
                            val imgURL = if(false == isActive){
                                null
                            }
                            else{
                                qrCode
                            }
                            val pricing = resource.rooms_by_room_uuid?.price_per_slot
                            // A price above zero is shown with an "RM" prefix and ".00" suffix; a
                            // missing or zero price shows "Free".
                            val remarks =
                                if( pricing != null && pricing > 0) "RM" + pricing + ".00" else "Free"

                            /** Header */
                            val header = changeTime( startTime!!, "dd MMM yyyy" )
                            // The check is a substring test on the list's string form, so a header
                            // is added only the first time its day label appears.
                            if (!listHeader.toString().contains(header)){
                                listHeader.add(header)

                                /** Sorting object value */
                                var sort : String

                                /** Get header value */
                                var headerValue = header

                                /** Get formatted header value */
                                val calendar = Calendar.getInstance()
                                val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
                                val today = dateFormat.format(calendar.time)

                                /** Sort */
                                sort = changeTimeHeader( startTime, "yyyy-MM-dd" ) + " 23:59:59"
                                if(today == headerValue) {
                                    // The nines prefix sorts above any real date, which puts
                                    // today's header first. It also gets the "Today, " label.
                                    sort = "9999-99-99 23:59:59"
                                    headerValue = "Today, $headerValue"
                                }
                                /** Header for listing */
                                val testSort = ListFacilityObject("header", headerValue, null, null, null, null, null, "", null, null, sort)
                                listFacilityObject.add(testSort)
                            }

                            var sort = changeTimeHeader( startTime, "yyyy-MM-dd HH:mm:ss" )
                            /** Get formatted date value */
                            val calendar = Calendar.getInstance()
                            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
                            val date = dateFormat.format(calendar.time)
                            if(date == changeTime( startTime, "dd MMM yyyy" )) {
                                // Today's bookings use the same nines prefix plus their time, e.g.
                                // "9999-99-99 14:00:00". They sort under the today header, which
                                // ends in 23:59:59, and above all earlier days.
                                sort = "9999-99-99 " + changeTimeHeader(startTime, "HH:mm:ss")
                            }

                            /** Booking object */
                            val testSort = ListFacilityObject( uuid, roomName, resourceTypeFacility, startTime, endTime, remarks, imgURL, resourceType, isCancelled, isActive, sort )
                            listFacilityObject.add( testSort )
                        }

                        /** Sorting by sort (yyyy-MM-dd) */
                        sortingObject(listFacilityObject, true)

                        // The adapter's filtered copy is rebuilt from the full list, and then the
                        // last filter text is applied again.
                        listFacilityAdapter.updateModel(listFacilityObject)
                        listFacilityAdapter.notifyDataSetChanged()
                        listFacilityAdapter.resetData()
                        listFacilityAdapter.filter.filter(filterString) /** Last filtered by user */

                        // An empty result shows the empty page. On later pages with data, only the
                        // list contents change and the visible views stay as they are.
                        if (listFacilityObject.size == 0) {
                            animateReplaceSkeleton( empty_page_view )
                        } else {
                            if (bookingPage == 0) {
                                animateReplaceSkeleton(recyclerView)
                                empty_page_view.visibility = View.GONE
                            }
                        }

                        // Cleared only after the list is updated, so the next scroll load can
                        // start.
                        loadingPage = false

                        if (progressDialog?.isShowing == true) progressDialog?.dismiss()
                    }
                }
            }
        } else {
            // Resetting the flag lets a later scroll or refresh retry after a failed request.
            loadingPage = false
            if (progressDialog?.isShowing == true) progressDialog?.dismiss()
            showSkeleton(false)
            skeletonLayout.visibility = View.GONE
            RetrofitListAPI.onErrorResponseAPI( this, this, response )
        }
    }

    /**
     * Each call with true removes and re-inflates the placeholder layout, then brings it to the
     * front at full opacity. False only stops and hides the shimmer.
     */
    private fun showSkeleton(isShow: Boolean) {
        if (isShow) {
            skeletonLayout.removeAllViews()
            val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = layoutInflater.inflate(R.layout.v2_skeleton_listfacility, null) as ViewGroup
            skeletonLayout.addView(view)

            /** start skeleton */
            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()
            skeletonLayout.visibility = View.VISIBLE
            skeletonLayout.alpha = 1f
            skeletonLayout.bringToFront()
        } else {
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    /**
     * Fades the result view in and the skeleton out over DashboardActivity.fadeTime. The shimmer
     * stops only when the skeleton fade ends.
     */
    private fun animateReplaceSkeleton(resultView: View){
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f
        /** animate the main view */
        resultView.animate().alpha(1f).setDuration(DashboardActivity.fadeTime).start()
        /** animate the skeleton view */
        skeletonLayout.animate().alpha(0f).setDuration(DashboardActivity.fadeTime).withEndAction {
            showSkeleton(false) }.start()
    }

    /**
     * Parses a UTC "yyyy-MM-dd HH:mm:ss" string and formats it in the device's default zone,
     * because outputFormatter has no zone set. A parse error is printed and uptodate stays null.
     */
    private fun changeTime(time: String, format: String): String {
        val stillUtc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        stillUtc.timeZone = TimeZone.getTimeZone("UTC")
        var uptodate: Date? = null
        try {
            uptodate = stillUtc.parse(time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val outputFormatter = SimpleDateFormat(format, Locale.US)

        return outputFormatter.format(uptodate)
    }

    /** Formats a UTC time with the given pattern, used for sort values **/
    @Throws(ParseException::class)
    private fun changeTimeHeader(time: String, format: String): String {
        val stillUtc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        stillUtc.timeZone = TimeZone.getTimeZone("UTC")
        // Unlike changeTime, a parse error is not caught here; it propagates to the caller.
        val uptodate = stillUtc.parse(time)
        val outputFormatter = SimpleDateFormat(format, Locale.US)

        return outputFormatter.format(uptodate)
    }

    /** Declare filter condition */
    private fun last30Days(): String {
        val calendar = Calendar.getInstance()
        // Moving back 30 days through Calendar handles month and year boundaries.
        calendar.add(Calendar.DAY_OF_MONTH, -30)
        val newDate = calendar.time

        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val nowDate = dateFormatter.format(newDate)

        return "$nowDate 23:59:59"
    }

    /**
     * Sorts the list in place by each entry's sort string, newest first when desc is true. Every
     * entry built in onResponseAPI sets sort, which compare requires to be non-null.
     */
    private fun sortingObject(list: List<ListFacilityObject>, desc : Boolean) {
        class SortingObject( desc : Boolean ) : Comparator<ListFacilityObject> {

            private var mod = 1
            init { if( desc ) mod = -1 }

            override fun compare( arg0: ListFacilityObject, arg1: ListFacilityObject ) : Int {
                // Multiplying by -1 reverses the string order, so larger sort strings, which are
                // later times or the nines prefix, come first.
                return mod* arg0.sort!!.compareTo( arg1.sort!! )
            }
        }
        Collections.sort( list, SortingObject( desc ) )
    }
}
