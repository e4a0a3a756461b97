/*
 * Lists the current profile's facility bookings for the selected residence and unit, grouped under
 * date headers, with a tab filter for all, current and upcoming entries. onCreate wires the views
 * and listeners, and onResume then does one of two things: it looks up a single booking named by a
 * notification (tag "ViewBooking") or it reloads the list (tag "ListBooking"). refreshBookingList
 * builds a query string for RetrofitListAPI, whose reply arrives in onResponseAPI. That method
 * turns it into ListFacilityObject rows, sorts them by their sort-key string and hands them to the
 * adapter with the current filter. Paging uses loadingPage as a guard against overlapping requests
 * and bookingPage as an offset that grows by 10 each time the scroll view reaches its bottom.
 */
package com.melvonix.dhome.v2.listfacility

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
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createbooking.CreateBookingActivity
import com.melvonix.dhome.v2.createbooking.CreateBookingDetailsActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.RoomsByRoomUuid
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import io.supercharge.shimmerlayout.ShimmerLayout
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack, so every request made here answers through onResponseAPI,
 * and the tag string passed with the request decides which branch handles it.
 */
class ListFacilityActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {
    /**
     * Static var */
    companion object {
        /**
         * The companion values are shared with other screens. Of these, this class reads
         * updateYear, updateMonth, updateDay and bookingUpdate, and writes tabPosition.
         */
        var updateCalendar = false
        /**
         * Set to today's year, month and day in onCreate. onResume passes them to updateCalendar,
         * which only uses the day for scrolling.
         */
        var updateYear = 0
        var updateMonth = 0
        var updateDay = 0
        /**
         * Records the index of the last selected tab (0 all, 1 current, 2 upcoming); nothing in
         * this class reads it back.
         */
        var tabPosition = 0
        /**
         * When true, the next back press reloads the list and clears the flag instead of closing
         * the screen.
         */
        var bookingUpdate = false
    }

    /**
     * Created in onCreate with the same listFacilityObject list, so rows added here reach the
     * adapter.
     */
    private lateinit var listFacilityAdapter: ListFacilityAdapter
    /**
     * Holds the header rows and booking rows in sorted order. It is cleared only when bookingPage
     * is 0, so later pages append to it and the whole list is re-sorted.
     */
    private val listFacilityObject: ArrayList<ListFacilityObject> = ArrayList()
    /**
     * Holds the "dd MMM yyyy" labels that already have a header row, so the same day gets only one
     * header, even across pages.
     */
    private val listHeader: ArrayList<String> = ArrayList()

    /**
     * Holds the adapter filter text for the active tab: "" for all, "current" or "upcoming". It is
     * re-applied after every list reload so the chosen tab stays in force.
     */
    private var filterString = ""
    /**
     * Set to the current time in onCreate and never changed afterwards. Every refresh uses its
     * date as the lower bound for end_time.
     */
    var cal: Calendar? = null

    /**
     * Shown only while a later page (offset above 0) loads; the first page shows the shimmer
     * skeleton instead.
     */
    private var progressDialog: PageProgressDialog? = null
    /**
     * Set when a list request starts and cleared when its reply is handled, so scrolling or
     * refreshing cannot start a second request meanwhile.
     */
    var loadingPage = false
    /**
     * Row offset sent with the list request, going 0, 10, 20 and so on. A value of 0 means a full
     * reload that clears the list.
     */
    var bookingPage = 0

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listfacility)
        /**
         * Calligrapher Set-up */
        StatusBarUtil.setTransparent(this)
        // Dark status bar icons suit the transparent light bar; the flag exists only from API 23
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)
        /**
         * Back Icon Colour */
        changeIconColor(this@ListFacilityActivity, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)
        /**
         * On back pressed */
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }
        /**
         * Title View */
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.title_booking)
        /**
         * Setting Top Bar Right Function */

        findViewById<ImageView>(R.id.subtitleImageView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.subtitleImageView).setImageResource(R.drawable.v2_ic_history)
        // The history icon opens the past bookings screen; this screen stays on the back stack.
        findViewById<ImageView>(R.id.subtitleImageView).setOnClickListener {
            val intent = Intent(
                this@ListFacilityActivity,
                ListFacilityPastActivity::class.java
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        }
        /**
         * Setup RecyclerView */
        listFacilityAdapter = ListFacilityAdapter(this,
            this,
            listFacilityObject,
            findViewById(R.id.recyclerView))
        // The list sits inside a NestedScrollView, so the RecyclerView's own nested scrolling is
        // turned off below. Paging is detected on the outer scroll view instead.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listFacilityAdapter
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        /**
         * Setup Calendar */
        cal = Calendar.getInstance()
        // Stores today's date in the shared fields that onResume later hands to updateCalendar.
        updateYear = cal!!.get(Calendar.YEAR)
        updateMonth = cal!!.get(Calendar.MONTH)
        updateDay = cal!!.get(Calendar.DAY_OF_MONTH)
        /**
         * Setup Refresh Layout */
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // The spinner is hidden after a fixed 6000 ms, whether or not the reload has finished
            // by then.
            Handler().postDelayed({
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }, 6000)
            // Clearing loadingPage and bookingPage turns this into a full reload from offset 0.
            loadingPage = false
            bookingPage = 0
            refreshBookingList(cal!!)
        }

        /**
         * Booking Button */
        findViewById<Button>(R.id.bookingButton).setOnClickListener {
            // isActivated carries the manage-booking permission, so taps do nothing without it. A
            // null editBookingUUID opens the create screen for a new booking rather than for an
            // edit.
            if (findViewById<Button>(R.id.bookingButton).isActivated) {
                CreateBookingActivity.editBookingUUID = null
                val intent = Intent(
                    this@ListFacilityActivity,
                    CreateBookingActivity::class.java
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
        findViewById<Button>(R.id.bookingButton2).setOnClickListener {
            if (findViewById<Button>(R.id.bookingButton2).isActivated) {
                CreateBookingActivity.editBookingUUID = null
                val intent = Intent(
                    this@ListFacilityActivity,
                    CreateBookingActivity::class.java
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
        /** Button Permission */
        findViewById<Button>(R.id.bookingButton).isActivated =
            HomeFragment.permissionManageBooking
        findViewById<Button>(R.id.bookingButton2).isActivated =
            HomeFragment.permissionManageBooking
        /** Buttons follow the manage-booking permission */
        findViewById<Button>(R.id.bookingButton).isActivated = HomeFragment.permissionManageBooking
        findViewById<Button>(R.id.bookingButton2).isActivated = HomeFragment.permissionManageBooking
        // Without the manage-booking permission, both booking buttons are removed from the layout.
        if (!findViewById<Button>(R.id.bookingButton).isActivated) {
            findViewById<Button>(R.id.bookingButton).visibility = View.GONE
            findViewById<Button>(R.id.bookingButton2).visibility = View.GONE
        }
        SetupActivity.logEvent(applicationContext, "home_facilities")
        /**
         *
         * Tab Layout
         *
         */
        tabLayoutSetup()
        // Requests the next page when the user scrolls to the very bottom of the content.
        findViewById<NestedScrollView>(R.id.nestedScrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            val view = v.getChildAt(0)
            // This is the largest scrollY the view can reach. For example, a 3000 px child in a
            // 1800 px viewport gives 1200.
            val heightDiff = view.measuredHeight - v.measuredHeight
            // Only an exact match counts, so the request fires only at the bottom and not while
            // scrolling towards it.
            if (scrollY == heightDiff) {
                if (!loadingPage) {
                    // Moves the offset forward by one page of 10. The loadingPage check above
                    // stops repeat bottom events from skipping pages.
                    bookingPage += 10
                    refreshBookingList(cal!!)
                }
            }
        })
    }

    /**
     *
     * Activity On Resume
     *
     */
    override fun onResume() {
        super.onResume()
        // Leaves the screen when the user's menu no longer includes bookings; the test is a
        // case-insensitive search in the menu array's string form.
        if (!HomeFragment.menuArray.toString().lowercase(Locale.getDefault()).contains("bookings")) {
            // This goes through the override below, so if bookingUpdate is set it reloads the list
            // instead of closing.
            onBackPressed()
        } else {
            // A booking UUID left by the notification screen means one booking should be fetched
            // and opened directly.
            if (ListNotificationActivity.notificationDetailsUUID != null) {
                /** Refresh UUID */
                SetupActivity.refreshUUID(this)
                /** Get Variable */
                val residenceUUID = HomeFragment.selectedResidenceUUID
                val unitUUID = HomeFragment.selectedUnitUUID
                val bookingUUID = ListNotificationActivity.notificationDetailsUUID
                val profileUUID = DHomeAccountController.profile.uuid.toString()
                /** Query */
                var query =
                    "((((is_cancelled=0) AND (is_active=0)) OR ((is_cancelled=0) AND (is_active=1)) OR ((is_cancelled=1) AND (is_active=0))) AND (residence_uuid=$residenceUUID) AND (user_profile_uuid=$profileUUID) AND (unit_uuid=$unitUUID) AND (uuid=$bookingUUID))"
                // The value "no_unit_uuid" means no unit is selected. The unit clause is then
                // removed by text, so the query matches bookings in the residence regardless of
                // unit.
                if (unitUUID == "no_unit_uuid") {
                    query = query.replace(" AND (unit_uuid=$unitUUID)", "")
                }
                // Fetches at offset 0 under the "ViewBooking" tag; onResponseAPI opens the booking
                // found, or falls back to the list.
                RetrofitListAPI.bookingCurrentAPI(this, this, query, false, 0, "ViewBooking")
            } else {
                // With no pending notification, this resets paging and reloads the list.
                updateCalendar(updateYear, updateMonth, updateDay)
            }
        }
    }

    override fun onBackPressed() {
        // Used to reload after a booking change instead of leaving; the flag is cleared so the
        // next back press exits.
        if (bookingUpdate) {
            bookingUpdate = false
            loadingPage = false
            bookingPage = 0
            refreshBookingList(cal!!)
        } else {
            // On exit the notification UUID is cleared, so a later visit does not reopen that
            // booking.
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            ListNotificationActivity.notificationDetailsUUID = null
        }
    }

    /**
     * Refresh List */
    fun refreshBookingList(calendar: Calendar) {
        // A call made while a request is running is dropped, so the caller's reset values apply
        // only once the earlier reply has cleared loadingPage.
        if (!loadingPage) {
            loadingPage = true
            // On the first page, the old rows and header labels are cleared and the skeleton is
            // shown; later pages keep the rows and show a progress dialog.
            if (bookingPage == 0) {
                showSkeleton(true)
                listFacilityObject.clear()
                listHeader.clear()
            } else {
                progressDialog = PageProgressDialog.show(this)
            }
            /**
             * Refresh Main Booking */
            val countYear = calendar[Calendar.YEAR]
            val countMonth = calendar[Calendar.MONTH]
            val countDay = calendar[Calendar.DAY_OF_MONTH]
            // Setting only the year, month and day keeps the time of day from getInstance. The
            // cutoff is therefore the chosen date at the current local time, not midnight.
            var dateTimeName = Calendar.getInstance()
            dateTimeName[countYear, countMonth] = countDay
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            var strDate = dateFormat.format(dateTimeName.getTime())

            /** Change Timezone */
            val dateFormat2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // The local string is parsed in the device zone and written again in UTC. For example,
            // at UTC+8 a local time of 10:00:00 is sent as 02:00:00. If parsing fails, the local
            // string is sent unchanged.
            val gmtTime2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            gmtTime2.timeZone = TimeZone.getTimeZone("UTC")
            try {
                val date = dateFormat2.parse(strDate)
                strDate = gmtTime2.format(date.time)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            /** Get Variable */
            SetupActivity.refreshUUID(this)
            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()
            /** Query */
            var query =
                "((((is_cancelled=0) AND (is_active=0)) OR ((is_cancelled=0) AND (is_active=1)) OR ((is_cancelled=1) AND (is_active=0))) AND (residence_uuid=$residenceUUID) AND (user_profile_uuid=$profileUUID) AND (unit_uuid=$unitUUID) AND (end_time>=$strDate) AND (last_scan=IN))"
            // Each of the two query strings has its own unit clause, so each one is stripped
            // separately.
            if (unitUUID == "no_unit_uuid") {
                query = query.replace(" AND (unit_uuid=$unitUUID)", "")
            }
            // The first query takes bookings whose last scan is "IN" and this one takes bookings
            // with no scan. Both exclude only bookings that are both cancelled and active, and
            // both require end_time at or after the cutoff.
            var queryNoScan =
                "((((is_cancelled=0) AND (is_active=0)) OR ((is_cancelled=0) AND (is_active=1)) OR ((is_cancelled=1) AND (is_active=0))) AND (residence_uuid=$residenceUUID) AND (user_profile_uuid=$profileUUID) AND (unit_uuid=$unitUUID) AND (end_time>=$strDate) AND (last_scan is null))"
            if (unitUUID == "no_unit_uuid") {
                queryNoScan = queryNoScan.replace(" AND (unit_uuid=$unitUUID)", "")
            }
            /** Query OR */
            query = "($query OR $queryNoScan)"

            // Sends the combined query at the current offset under the "ListBooking" tag; the
            // reply is handled in onResponseAPI.
            RetrofitListAPI.bookingCurrentAPI(this,
                this,
                query,
                false,
                bookingPage,
                "ListBooking")
        }
    }

    /**
     *
     * API Response */
    override fun onResponseAPI(
        response: Response<ResponseBody>?,
        api: String,
        success: Boolean,
    ) {
        // The body is read once as a string, and both branches parse it into RetrofitPOJO.
        if (success) {
            val gson = GsonBuilder().create()
            val myJsonResponse =
                response!!.body()!!.string()
            /**
             * View Booking
             * */
            if (api == "ViewBooking") {
                // This re-checks the UUID because onBackPressed may have cleared it after the
                // request was sent. Clearing it here stops the booking from opening again on the
                // next resume.
                if (ListNotificationActivity.notificationDetailsUUID != null) {
                    ListNotificationActivity.notificationDetailsUUID = null
                    val myPojo =
                        gson.fromJson(myJsonResponse, RetrofitPOJO::class.java)
                    // Each match sets the shared detail fields and opens the detail screen; since
                    // finish() is called, this screen closes.
                    for (i in myPojo.resource!!.indices) {
                        val bookingByRoomUuid =
                            myPojo.resource!![i]
                        /** ================================================================ **/
                        /** Open Booking Details */
                        /** ================================================================ **/
                        CreateBookingDetailsActivity.bookingPast = true
                        CreateBookingDetailsActivity.bookingDetailsUUID = bookingByRoomUuid.uuid
                        val intent = Intent(
                            this@ListFacilityActivity,
                            CreateBookingDetailsActivity::class.java
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        finish()
                        /** ================================================================ **/
                    }
                    // When the lookup finds nothing, the normal list is loaded instead.
                    if (myPojo.resource!!.isEmpty()) {
                        updateCalendar(updateYear, updateMonth, updateDay)
                    }
                }
            }
            /**
             * List Booking */
            if (api == "ListBooking") {
                // Rows from this page are appended to listFacilityObject. On page 0 the list was
                // already emptied in refreshBookingList.
                val myPojo =
                    gson.fromJson(myJsonResponse, RetrofitPOJO::class.java)

                /**
                 * Add List */
                for (i in myPojo.resource!!.indices) {
                    val resource =
                        myPojo.resource!![i]
                    val helpUUID = resource.uuid
                    val helpRoomName = resource.room_name
                    val helpStartTime = resource.start_time
                    val helpEndTime = resource.end_time
                    var helpTicketID = resource.qr_code
                    val helpIsActive = resource.is_active
                    val helpIsCancelled = resource.is_cancelled
                    /** Status */
                    var helpStatus = "Upcoming"
                    // Any last_scan value other than "IN" leaves the status as "Upcoming"; the
                    // query only returns "IN" or null scans.
                    if (resource.last_scan == "IN") {
                        helpStatus = "Checkin"
                    }
                    /** Active */
                    if (helpIsActive!!) {
                        if (helpTicketID == null || helpTicketID.isEmpty()) {
                            helpTicketID = resource.uuid
                        }
                    }
                    /**
                     * Type Name */
                    var helpFacilityType = ""
                    val typesAsString = resource.types_by_type_uuid?.name
                    if (typesAsString != null) {
                        helpFacilityType = typesAsString
                    }
                    /** Is Active */
                    if (!helpIsActive) {
                        helpTicketID = null
                    }
                    /** Price */
                    var helpPrice = "Free"
                    val roomByUuidAsString: RoomsByRoomUuid? =
                        resource.rooms_by_room_uuid
                    if (roomByUuidAsString != null) {
                        val price = roomByUuidAsString.price_per_slot
                        // A missing or zero price stays "Free". Otherwise the whole-number price
                        // is printed with a ".00" suffix, so 5 becomes "RM5.00".
                        if (price != null && price > 0) {
                            helpPrice = "RM$price.00"
                        }
                    }
                    /** Date Header */
                    var bookingListTodayPage: String
                    // changeTime reads the UTC start time and formats it in the device zone, so
                    // the label is the local date.
                    var bookingListPage = changeTime(helpStartTime!!, "dd MMM yyyy")
                    /** 1st Header */
                    if (!listHeader.toString().contains(bookingListPage)) {
                        listHeader.add(bookingListPage)
                        /** Category Date */
                        bookingListTodayPage = changeTimeHeader(resource.start_time, "yyyy-MM-dd")
                        bookingListTodayPage = "$bookingListTodayPage 23:59:59"
                        /** Today Date */
                        val cal = Calendar.getInstance()
                        val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
                        val getTodayDate = dateFormat.format(cal.time)
                        /** Today */
                        if (getTodayDate == bookingListPage) {
                            bookingListPage = "${getString(R.string.today)}, $bookingListPage"
                            // The key "9999-99-99" sorts above every real date in descending
                            // order, so the today group comes first. Its 23:59:59 time keeps the
                            // header above today's bookings, whose keys share the "9999-99-99"
                            // prefix.
                            bookingListTodayPage = "9999-99-99 23:59:59"
                        }
                        // A header row uses "header" where a booking UUID would go and an empty
                        // status; only its label and sort key are filled.
                        listFacilityObject.add(
                            ListFacilityObject("header",
                                bookingListPage,
                                null,
                                null,
                                null,
                                null,
                                null,
                                "",
                                null,
                                null,
                                bookingListTodayPage)
                        )
                    }
                    /** Category Date */
                    var eventDate = changeTimeHeader(resource.start_time, "yyyy-MM-dd HH:mm:ss")
                    // A booking's sort key is its full local start time, unless it starts today.
                    val cal = Calendar.getInstance()
                    val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
                    val currentDate = dateFormat.format(cal.time)
                    val componentDate = changeTime(helpStartTime, "dd MMM yyyy")
                    /** Today */
                    if (currentDate == componentDate) {
                        // Today's bookings use the same "9999-99-99" prefix as today's header,
                        // followed by their local time. They stay grouped under it and sort by
                        // time, latest first.
                        eventDate = changeTimeHeader(resource.start_time, "HH:mm:ss")
                        eventDate = "9999-99-99 $eventDate"
                    }
                    /** Add Event */
                    listFacilityObject.add(
                        ListFacilityObject(
                            helpUUID,
                            helpRoomName,
                            helpFacilityType,
                            helpStartTime,
                            helpEndTime,
                            helpPrice,
                            helpTicketID,
                            helpStatus,
                            helpIsCancelled,
                            helpIsActive,
                            eventDate
                        )
                    )
                }
                /** Sort */
                sortingObject(listFacilityObject, true)
                /** Notify List Adapter */
                listFacilityAdapter.updateModel(listFacilityObject)
                // The adapter gets the full sorted list, and then the active tab's filter is
                // applied again to it.
                listFacilityAdapter.notifyDataSetChanged()
                /** Refresh Tab Layout */
                listFacilityAdapter.resetData()
                listFacilityAdapter.filter.filter(filterString)
                /** Empty View */
                if (listFacilityObject.size == 0) {
                    // With no rows at all, the empty view fades in over the skeleton, and the
                    // booking button and tabs are hidden.
                    animateReplaceSkeleton(findViewById(R.id.empty_page_view))
                    findViewById<Button>(R.id.bookingButton).visibility = View.GONE
                    findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
                    if (!findViewById<Button>(R.id.bookingButton).isActivated) {
                        findViewById<Button>(R.id.bookingButton).visibility = View.GONE
                        findViewById<Button>(R.id.bookingButton2).visibility = View.GONE
                    }
                } else if (bookingPage == 0) {
                    // The list fades in only on the first page; later pages append without
                    // swapping views.
                    animateReplaceSkeleton(findViewById(R.id.recyclerView))
                    findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
                    findViewById<Button>(R.id.bookingButton).visibility = View.VISIBLE
                    // The tab bar is also hidden when there are rows, so at this point it is gone
                    // in both cases.
                    findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
                    if (!findViewById<Button>(R.id.bookingButton).isActivated) {
                        findViewById<Button>(R.id.bookingButton).visibility = View.GONE
                        findViewById<Button>(R.id.bookingButton2).visibility = View.GONE
                    }
                }
                // Clearing the guard here lets the next scroll or refresh start a request; the
                // page dialog, if one is open, is closed.
                loadingPage = false
                if (progressDialog != null && progressDialog!!.isShowing) progressDialog!!.dismiss()
            }
        } else {
            /** View Booking */
            if (api == "ViewBooking") {
                // On failure the notification UUID is cleared and the list loads as usual.
                if (ListNotificationActivity.notificationDetailsUUID != null) {
                    ListNotificationActivity.notificationDetailsUUID = null
                    updateCalendar(updateYear, updateMonth, updateDay)
                }
            }
            /** List Booking */
            if (api == "ListBooking") {
                // The guard is cleared and the loading views are hidden before the shared error
                // handler runs.
                loadingPage = false
                if (progressDialog != null && progressDialog!!.isShowing) progressDialog!!.dismiss()
                showSkeleton(false)
            }
            // Every failed request, whatever its tag, goes to the shared error handler.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    /**
     *
     * Synchronise Skeleton */
    private fun showSkeleton(show: Boolean) {
        if (show) {
            // A fresh skeleton is inflated each time, and the old one is removed first so copies
            // do not stack up.
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val mockView = inflater.inflate(R.layout.v2_skeleton_listfacility, null) as ViewGroup
            findViewById<LinearLayout>(R.id.skeletonLayout).addView(mockView)
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()
            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            // Alpha is reset because animateReplaceSkeleton leaves the skeleton faded to 0.
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1f
            // The skeleton is brought to the front so it covers the list while loading.
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()
        } else {
            // Hiding stops the shimmer and removes it. skeletonLayout keeps whatever visibility
            // and alpha it has.
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    /**
     *
     * Animate Skeleton */
    private fun animateReplaceSkeleton(resultView: View) {
        // The result view starts fully transparent and fades in while the skeleton fades out. Both
        // animations use DashboardActivity.fadeTime.
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0.0f
        resultView.animate().alpha(1.0f).setDuration(DashboardActivity.fadeTime).start()
        // The shimmer is stopped only after the fade ends, so it keeps animating while fading.
        findViewById<LinearLayout>(R.id.skeletonLayout).animate().alpha(0.0f)
            .setDuration(DashboardActivity.fadeTime).withEndAction { showSkeleton(false) }
            .start()
    }

    /**
     *
     * Update Calendar */
    private fun updateCalendar(
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int,
    ) {
        // Resets paging and reloads the list from the date in cal. The year and month arguments
        // are not used.
        loadingPage = false
        bookingPage = 0
        refreshBookingList(cal!!)
        try {
            // Scroll positions are zero-based, so day 15 goes to position 14.
            findViewById<RecyclerView>(R.id.calenderRecyclerView).scrollToPosition(dayOfMonth - 1)
        } catch (e: Exception) {
            // If the first scroll throws, the position is retried with the day number itself.
            findViewById<RecyclerView>(R.id.calenderRecyclerView).scrollToPosition(dayOfMonth)
        }
    }

    /**
     *
     * TabLayout Setup */
    private fun tabLayoutSetup() {
        // Adds three tabs in order: index 0 is all, 1 is current and 2 is upcoming. setupTabIcons
        // and the listener depend on these indexes.
        findViewById<TabLayout>(R.id.tabLayout).addTab(findViewById<TabLayout>(R.id.tabLayout).newTab())
        findViewById<TabLayout>(R.id.tabLayout).addTab(findViewById<TabLayout>(R.id.tabLayout).newTab())
        findViewById<TabLayout>(R.id.tabLayout).addTab(findViewById<TabLayout>(R.id.tabLayout).newTab())
        findViewById<TabLayout>(R.id.tabLayout).tabGravity = TabLayout.GRAVITY_FILL
        // This must run after the tabs exist, because setupTabIcons calls getTabAt(0..2) with !!
        // and also sets tabText1 to tabText3, which the listener uses.
        setupTabIcons()
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The selected tab is shown in black and the others in dark grey. The adapter is
                // reset, then filtered with the tab's string, which is kept in filterString for
                // later reloads.
                tabPosition = tab.position
                when (tab.position) {
                    0 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.blackColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText3!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        // An empty filter string shows every row.
                        filterString = ""
                        listFacilityAdapter.resetData()
                        listFacilityAdapter.filter.filter(filterString)
                    }
                    1 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.blackColor))
                        tabText3!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        // "current" is passed to the adapter filter.
                        filterString = "current"
                        listFacilityAdapter.resetData()
                        listFacilityAdapter.filter.filter(filterString)
                    }
                    2 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText3!!.setTextColor(resources.getColor(R.color.blackColor))
                        // "upcoming" is passed to the adapter filter.
                        filterString = "upcoming"
                        listFacilityAdapter.resetData()
                        listFacilityAdapter.filter.filter(filterString)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    /**
     *
     * Set Up Tab Icon */
    private var tabText1: TextView? = null
    /**
     * Each field stays null until setupTabIcons runs, and the tab listener dereferences them with
     * !!.
     */
    private var tabText2: TextView? = null
    private var tabText3: TextView? = null

    /**
     * Each tab gets its own inflated custom view with one TextView. The first tab starts in black
     * because tab 0 is selected first.
     */
    private fun setupTabIcons() {
        // With a null parent, the view is inflated without layout params; TabLayout supplies them
        // when it attaches the custom view.
        val view1 = LayoutInflater.from(this).inflate(R.layout.v2_tab_layout_view, null)
        tabText1 = view1.findViewById<TextView>(R.id.tabTextView)
        tabText1!!.text = getString(R.string.tab_all)
        tabText1!!.setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.customView = view1
        val view2 = LayoutInflater.from(this).inflate(R.layout.v2_tab_layout_view, null)
        tabText2 = view2.findViewById<TextView>(R.id.tabTextView)
        tabText2!!.text = getString(R.string.tab_current)
        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.customView = view2
        val view3 = LayoutInflater.from(this).inflate(R.layout.v2_tab_layout_view, null)
        tabText3 = view3.findViewById<TextView>(R.id.tabTextView)
        tabText3!!.text = getString(R.string.tab_upcoming)
        tabText3!!.setTextColor(resources.getColor(R.color.darkgreyColor))
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.customView = view3
        Calligrapher(this).setFont(view1)
        Calligrapher(this).setFont(view2)
        Calligrapher(this).setFont(view3)
    }

    /**
     *
     * Return Real Time */
    private fun changeTime(currentTime: String, dateFormat: String): String {
        // Reads a "yyyy-MM-dd HH:mm:ss" string as UTC time.
        var myDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Without this zone, the string would be read as device-local time and the day labels
        // could shift.
        myDate.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        try {
            date = myDate.parse(currentTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // The new formatter uses the device's default zone, so the result is the local time. For
        // example, 18:30:00 UTC shows as the next day at UTC+8.
        myDate = SimpleDateFormat(dateFormat, Locale.US)
        return myDate.format(date)
    }

    /**
     * Unlike changeTime, parse errors are not caught here and go to the caller.
     */
    @Throws(ParseException::class)
    private fun changeTimeHeader(currentTime: String?, dateFormat: String): String {
        val myDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        myDate.timeZone = TimeZone.getTimeZone("UTC")
        // Parses in UTC, like changeTime.
        val date = myDate.parse(currentTime)
        // Formats in the device zone. Its result is used only for sort keys, whose fixed-width
        // "yyyy-MM-dd HH:mm:ss" parts compare as plain strings in time order.
        return SimpleDateFormat(dateFormat, Locale.US).format(date)
    }

    /**
     *
     * Sort*/
    private fun sortingObject(items: MutableList<ListFacilityObject>, desc: Boolean) {
        // Sorts the list in place, which is also the list the adapter holds.
        Collections.sort(items, SortingObject(desc))
    }

    /**
     * Compares rows by their sort-key string. Every row must have one, since !! throws on null.
     */
    private inner class SortingObject(desc: Boolean) :
        Comparator<ListFacilityObject> {
        /**
         * The multiplier is 1 for ascending and -1 for descending; it flips the sign of compareTo.
         */
        private var mod = 1
        override fun compare(arg0: ListFacilityObject, arg1: ListFacilityObject): Int {
            return mod * arg0.sort!!.compareTo(arg1.sort!!)
        }

        init {
            // This class only calls it with true, so the newest keys come first.
            if (desc) mod = -1
        }
    }

}
