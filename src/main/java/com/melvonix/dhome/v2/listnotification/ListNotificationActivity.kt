/*
 * Shows the user's notifications from the last 30 days as a paged list grouped under date headers.
 * Creation, pull-to-refresh and scrolling to the bottom each set notificationPage and call
 * refreshNotification, which builds a filter string and asks RetrofitListAPI for that page.
 * onResponseAPI receives the reply, appends header and item rows to the shared list, sorts them by
 * their sort key and fades the skeleton out in favour of the list or the empty view. loadingPage
 * is set before each request and cleared by the list reply, so only one page request runs at a
 * time. The public companion fields refreshList and refreshUUID are read in onBackPressed to mark
 * one notification as seen.
 */
package com.melvonix.dhome.v2.listnotification

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.controller.PushNotificationController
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

import io.supercharge.shimmerlayout.ShimmerLayout

import kotlinx.android.synthetic.main.v2_activity_listnotification.*

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.ResponseBody

import retrofit2.Response

class ListNotificationActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Backing list shared with the adapter; it holds both header rows and notification rows and is
     * cleared only when page 0 is requested.
     */
    private var listNotificationObject = ArrayList<ListNotificationObject>()
    /**
     * Dates already given a header, as "dd MMM yyyy" strings; the check is a substring match on
     * the list's toString, and the list is cleared together with the rows on page 0.
     */
    private var listHeader = ArrayList<String>() // Keep track of header added
    private lateinit var listNotificationAdapter: ListNotificationAdapter
    /**
     * True while a list request is pending; refreshNotification sets it and onResponseAPI clears
     * it on success or failure of "NotificationList", so a second request is ignored meanwhile.
     */
    private var loadingPage = false
    /**
     * Offset passed to notificationListAPI: 0 for the first page, then 10, 20 and so on as the
     * user scrolls to the bottom.
     */
    var notificationPage = 0
    /**
     * Created only for pages after the first; page 0 shows the shimmer skeleton instead.
     */
    private var progressDialog: PageProgressDialog? = null

    companion object {
        /**
         * When true, the next back press marks the item with refreshUUID as seen and stays on
         * screen instead of finishing.
         */
        var refreshList = false
        var refreshUUID: String? = null
        var notificationDetailsUUID: String? = null
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = this@ListNotificationActivity
        val context = this@ListNotificationActivity
        setContentView(R.layout.v2_activity_listnotification)

        StatusBarUtil.setTransparent(activity)

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older devices keep the
        // default status bar icons.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(context).setFont(activity)

        changeIconColor(context, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener {
            onBackPressed()
        }

        backTextView.setOnClickListener {
            onBackPressed()
        }

        // Set Title TextView
        titleTextView.text = getString(R.string.notifications)

        // The adapter is given the same list instance that onResponseAPI fills, and updateModel
        // later passes that instance again.
        listNotificationAdapter = ListNotificationAdapter(context, activity, listNotificationObject, recyclerView)

        // get view for RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = listNotificationAdapter

        // Pull to refresh reloads the first page
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // onResponseAPI never clears isRefreshing, so the spinner is hidden by this timer
                // 6000 ms after the pull, whether or not the reply has arrived.
                val handler = Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                    }
                }, 6000)

                // Resetting to 0 makes refreshNotification clear the list and show the skeleton
                // instead of appending.
                notificationPage = 0
                refreshNotification()
            }
        })

        nestedScrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(view: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                val contentChild = view.getChildAt(0)
                val contentHeight = contentChild.measuredHeight

                // Fires only when scrolled exactly to the bottom, e.g. content 2400 px in an 1800
                // px viewport triggers at scrollY 600.
                if (scrollY == contentHeight - view.measuredHeight) {
                    if (!loadingPage) {
                        // The offset grows before the request, so pages are fetched at 10, 20, 30
                        // and so on.
                        notificationPage += 10
                        refreshNotification()
                    }
                }
            }
        })

        // Log the notification view event
        SetupActivity.logEvent(applicationContext, "notification_view")

        notificationPage = 0
        refreshNotification()
    }

    override fun onResume() {
        super.onResume()
        // Reset the notification badge count
        PushNotificationController.resetBatchCount(this@ListNotificationActivity)
    }

    override fun onBackPressed() {
        // With the flag set, the first back press only updates the list and clears the flag; a
        // second press then finishes the activity.
        if (refreshList) {
            refreshList = false
            for (i in listNotificationObject.indices) {
                if (refreshUUID != null && listNotificationObject[i].uuid == refreshUUID) {
                    listNotificationObject[i].is_seen = true
                }
            }
            listNotificationAdapter.updateModel(listNotificationObject)
            listNotificationAdapter.notifyDataSetChanged()
            if (refreshUUID != null) {
                // The reply arrives as "NotificationUpdate", whose branch in onResponseAPI does
                // nothing.
                RetrofitListAPI.notificationUpdateAPI(this@ListNotificationActivity, this@ListNotificationActivity, refreshUUID!!)
            }
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    fun refreshNotification() {
        if (!loadingPage) {
            loadingPage = true
            if (notificationPage == 0) {
                showSkeleton(true)
                // Clear header and list
                listHeader.clear()
                listNotificationObject.clear()
            } else {
                progressDialog = PageProgressDialog.show(this@ListNotificationActivity)
            }

            // The cutoff is 30 days before now in the device's zone, then re-expressed in UTC,
            // e.g. a local 10:00:00 in a UTC+8 zone becomes 02:00:00.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -30) // get notifications in 30 days only
            val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val getDate30Days = dateTimeFormat.format(calendar.time)
            val formatter1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val formatter2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            formatter2.timeZone = TimeZone.getTimeZone("UTC")
            var getNotificationDate: String = getDate30Days

            // Convert the local date to UTC; keep the local value if parsing fails
            try {
                // If parsing fails, the local string is kept and sent unconverted.
                val date = formatter1.parse(getDate30Days)
                getNotificationDate = formatter2.format(date.time)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // Call the API
            val context = this@ListNotificationActivity
            SetupActivity.refreshUUID(context)
            HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val userProfileUUID = DHomeAccountController.profile.uuid.toString()
            // Filter: not deleted, created after the cutoff, for the selected unit, and either
            // aimed at no profile or at the current one.
            var param = "((deleted_at is null) AND (created_at>$getNotificationDate) AND (unit_uuid=$unitUUID) AND ((user_profile_uuid is null) OR (user_profile_uuid=$userProfileUUID)))"
            // Guest registration drops both the unit clause and the untargeted case, keeping only
            // notifications for this profile.
            if (HomeFragment.defaultGuestRegister) {
                param = "((deleted_at is null) AND (created_at>$getNotificationDate) AND (user_profile_uuid=$userProfileUUID))"
            }

            // Removes the unit clause by exact text; the guest filter has no such clause, so the
            // replace changes nothing there.
            if (unitUUID == "no_unit_uuid") {
                param = param.replace(" AND (unit_uuid=$unitUUID)", "", ignoreCase = false)
            }

            RetrofitListAPI.notificationListAPI(context, this@ListNotificationActivity, param, false, notificationPage)
        }

    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        val gsonRes = GsonBuilder().create()
        if (success) {
            // A successful reply is assumed to carry a body; a null response or body throws here.
            val responseBody = response!!.body()!!.string()

            when (api) {
                "NotificationUpdate" -> {
                }
                "NotificationList" -> {
                    val resObject: RetrofitPOJO = gsonRes.fromJson(responseBody, RetrofitPOJO::class.java)
                    // Parse data into list notification object and store in array list
                    val resources = resObject.resource!!
                    for (i in resources.indices) {
                        val listNotification = resources[i]
                        val uuid = listNotification.uuid
                        val category = listNotification.category
                        val category_uuid = listNotification.category_uuid
                        val message = listNotification.message
                        val is_seen = listNotification.is_seen
                        val created_at = listNotification.created_at
                        // created_at is read as UTC and shown in the device's default zone, e.g.
                        // "02:05PM" and "14 Mar 2021"-style "dd MMM yyyy" text.
                        val time = changeTime(created_at, "hh:mmaa")
                        val date = changeTime(created_at, "dd MMM yyyy")

                        // Adds one header row per calendar day, the first time an item of that day
                        // appears since the last page 0.
                        if (!listHeader.toString().contains(date)) {
                            listHeader.add(date)
                            val calendar = Calendar.getInstance()
                            val headerDate = SimpleDateFormat("dd MMM yyyy", Locale.US)
                            val getTodayDate = headerDate.format(calendar.time)
                            // A header's key is its day at 23:59:59, so in descending order it
                            // sorts above every item of that day, whose keys carry their real
                            // time.
                            var setHeader = changeTimeHeader(created_at!!, "yyyy-MM-dd") + " 23:59:59"
                            var headerName = date
                            if (getTodayDate == date) {
                                // Today's header and items use the prefix "9999-99-99", which
                                // sorts above any real date; the header's 23:59:59 still puts it
                                // above today's items.
                                setHeader = "9999-99-99 23:59:59"
                                headerName = "Today, $date"
                            }
                            listNotificationObject.add(ListNotificationObject("header", null, null, headerName, null,
                                    null, null, setHeader))
                        }

                        // Keys are fixed-width "yyyy-MM-dd HH:mm:ss" strings, so plain string
                        // comparison orders them by time.
                        var sort = changeTimeHeader(created_at!!, "yyyy-MM-dd HH:mm:ss")
                        val calendar = Calendar.getInstance()
                        val headerDate = SimpleDateFormat("dd MMM yyyy", Locale.US)
                        val getTodayDate = headerDate.format(calendar.time)
                        val getNotificationDate = changeTime(created_at, "dd MMM yyyy")
                        if (getTodayDate == getNotificationDate) {
                            sort = "9999-99-99 " + changeTimeHeader(created_at, "HH:mm:ss")
                        }
                        listNotificationObject.add(ListNotificationObject(uuid, category, category_uuid, message, is_seen, time, created_at, sort))
                    }
                    // Sort the list descending (new to old)
                    sortingObject(listNotificationObject, true)
                    // The whole list is rebuilt in the adapter, so earlier pages keep their place
                    // after the new rows are merged and sorted.
                    listNotificationAdapter.updateModel(listNotificationObject)
                    listNotificationAdapter.notifyDataSetChanged()
                    // An empty result shows the empty page view in place of the skeleton.
                    if (listNotificationObject.size == 0) {
                        animateReplaceSkeleton(empty_page_view)
                    } else {
                        animateReplaceSkeleton(recyclerView)
                        empty_page_view.visibility = View.GONE
                    }
                    loadingPage = false
                    if (null != progressDialog && progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }
            }

        } else {
            // Only list failures release loadingPage and the page dialog; the error itself goes to
            // onErrorResponseAPI for every failed call.
            if (api == "NotificationList") {
                loadingPage = false
                if (null != progressDialog && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
            RetrofitListAPI.onErrorResponseAPI(this@ListNotificationActivity, this@ListNotificationActivity, response)
        }
    }


    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" UTC string and formats it with the given pattern in the
     * default zone; a null input gives an empty string.
     */
    fun changeTime(date: String?, pattern: String): String {
        if (date == null) {
            return ""

        } else {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            var value: Date? = null
            try {
                value = formatter.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            val dateFormatter = SimpleDateFormat(pattern, Locale.US)
            return dateFormatter.format(value)
        }
    }

    /**
     * Showing inflates a fresh skeleton into skeletonLayout after clearing it, so repeated
     * refreshes do not stack copies; hiding only stops and hides the shimmer.
     */
    private fun showSkeleton(isShow: Boolean) {
        if (isShow) {
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val skeletonLayout = inflater.inflate(R.layout.v2_skeleton_listnotification, null) as ViewGroup
            findViewById<LinearLayout>(R.id.skeletonLayout).addView(skeletonLayout)
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()
            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1f
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()
        } else {
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    /**
     * Cross-fades over DashboardActivity.fadeTime: the result view fades in while the skeleton
     * fades out, and the shimmer stops only when the fade ends.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f
        resultView.animate()
                .alpha(1f)
                .setDuration(DashboardActivity.fadeTime)
                .start()

        // skeletonLayout is left at alpha 0, which showSkeleton(true) restores to 1 on the next
        // page-0 load.
        findViewById<LinearLayout>(R.id.skeletonLayout)
                .animate()
                .alpha(0f)
                .setDuration(DashboardActivity.fadeTime)
                .withEndAction(object : Runnable {
                    override fun run() {
                        showSkeleton(false)
                    }
                })
                .start()
    }

    /**
     * Same conversion as changeTime but for a non-null input; a ParseException from a malformed
     * date is not caught here.
     */
    private fun changeTimeHeader(date: String, apply_to: String): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val value: Date
        value = formatter.parse(date)

        val dateFormatter = SimpleDateFormat(apply_to, Locale.US)
        return dateFormatter.format(value)
    }

    /**
     * Collections.sort is stable, so rows with equal keys keep their insertion order.
     */
    private fun sortingObject(list: MutableList<ListNotificationObject>, isDesc: Boolean) {
        Collections.sort(list, SortingObject(isDesc))
    }

    private inner class SortingObject(isDesc: Boolean) : Comparator<ListNotificationObject> {
        /**
         * Sign applied to the natural order: 1 for ascending, -1 for descending.
         */
        private var mod = 1

        init {
            if (isDesc)
                mod = -1
        }

        // sorting using compareTo
        override fun compare(arg0: ListNotificationObject, arg1: ListNotificationObject): Int {
            val param1 = arg0.sort
            val param2 = arg1.sort
            // Every row added in onResponseAPI sets sort, so both keys are non-null; e.g.
            // "9999-99-99 08:00:00" compared to an older key gives positive, times -1 puts today's
            // row first.
            return mod * param1!!.compareTo(param2!!)
        }
    }

}
