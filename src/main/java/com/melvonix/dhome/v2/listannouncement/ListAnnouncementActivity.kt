/*
 * Loads the announcements for the selected residence and shows them in a list grouped under date
 * headers, with a shimmering skeleton shown while loading. onCreate sets up the toolbar, the
 * RecyclerView and pull-to-refresh, and may store an announcement id from a deep link in the
 * shared static ListNotificationActivity.notificationDetailsUUID. onResume reads that static: if
 * it is set, it asks for just that announcement and onResponseAPI opens the details screen; if
 * not, it loads the full list through refreshAnnouncement. onResponseAPI clears the static before
 * acting, and when the single-item lookup returns nothing or fails, it falls back to the full
 * list. A full-list result replaces the adapter rows and fades them in over the skeleton.
 */
package com.melvonix.dhome.v2.listannouncement

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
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
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import io.supercharge.shimmerlayout.ShimmerLayout
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

/**
 * Gets API results through RetrofitCallAPI.CallBack, passing itself to RetrofitListAPI both as the
 * Context and as the callback.
 */
class ListAnnouncementActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Rows the adapter shows. Header rows put "header" in the uuid slot and the date text in the
     * title slot, with every other field null.
     */
    private val listAnnouncementObject = ArrayList<ListAnnouncementObject>()
    private lateinit var listAnnouncementAdapter: ListAnnouncementAdapter
    /**
     * Date strings that already have a header row in the current load. It is cleared together with
     * listAnnouncementObject before each rebuild.
     */
    private val listHeader = ArrayList<String>()

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listannouncement)

        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window: Window = window //Get a Reference of the Current Window
            val decorView: View = window.decorView //Get a Reference to the Decor View
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR //Set the System UI Visibility Flag to Light, System bar will be Changed to Light and Your Icons Color will be Changed to Black
        }

        //////////////////////////////////////////////////////////////
        // Custom Typefaces
        //////////////////////////////////////////////////////////////
        Calligrapher(this).setFont(this)

        // Opened from a deep link: remember which announcement to show
        try {
            // The extra is JSON text with a "uuid" key. A bad payload or a missing key is
            // swallowed by the empty catch, so the screen simply opens in list mode.
            val deeplinkBody = intent.getStringExtra("deeplink_body")
            if (deeplinkBody != null) {
                val jsonObject = JSONObject(deeplinkBody)
                val deeplinkUUID = jsonObject.getString("uuid")
                // Only ids made entirely of letters, digits, underscores or hyphens are kept,
                // because the id is later placed unquoted into the filter condition. For example,
                // "ab-12_C" passes, while "ab 12" or an empty string fails, since matches needs
                // the whole string and + needs at least one character.
                if (isIdentifier(deeplinkUUID)) {
                    ListNotificationActivity.notificationDetailsUUID = deeplinkUUID
                }
            }
        } catch (e: Exception) {
        }

        changeIconColor(this, findViewById(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.backTextView).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.news)

        // After each rebuild, the list passed here is handed to the adapter again through
        // updateModel.
        listAnnouncementAdapter = ListAnnouncementAdapter(this, this, listAnnouncementObject, findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listAnnouncementAdapter

        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // The spinner is hidden by a fixed 6000 ms timer, not by the response. It stays up for
            // six seconds even if the data arrives earlier.
            Handler().postDelayed({ findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false }, 6000)
            refreshAnnouncement()
        }

        SetupActivity.logEvent(applicationContext, "home_all_news")
    }

    override fun onResume() {
        super.onResume()

        // A pending id means the screen was opened to show one announcement, so only that record
        // is requested.
        if (ListNotificationActivity.notificationDetailsUUID != null) {
            val notificationDetailsUUID = ListNotificationActivity.notificationDetailsUUID.toString()

            // refreshUUID runs before the HomeFragment selection fields are read. Those fields go
            // through toString, so a null becomes the text "null" in the condition.
            SetupActivity.refreshUUID(this)
            val selectedResidenceUUID = HomeFragment.selectedResidenceUUID.toString()
            val selectedUnitUUID = HomeFragment.selectedUnitUUID.toString()

            // Matches the one id within the selected residence, and only if each of its block,
            // floor and unit targets is empty or matches the current selection. units_uuid uses a
            // LIKE substring test, so a stored list that contains the unit's uuid anywhere still
            // matches.
            val condition = "((uuid=$notificationDetailsUUID) AND (residence_uuid=$selectedResidenceUUID) AND ((block IS NULL) OR (block='${HomeFragment.selectedBlockName}')) AND ((floor IS NULL) OR (floor='${HomeFragment.selectedFloorName}')) AND ((units_uuid IS NULL) OR (units_uuid='') OR (units_uuid like '%$selectedUnitUUID%')))"

            RetrofitListAPI.announcementListAPI(this, this, condition, false, "10000")
        } else {
            refreshAnnouncement()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Clears the pending id so that a later visit to this screen loads the list instead of
        // reopening a detail.
        ListNotificationActivity.notificationDetailsUUID = null
    }

    private fun isIdentifier(value: String): Boolean {
        return Regex("[A-Za-z0-9_-]+").matches(value)
    }

    internal fun refreshAnnouncement() {
        // The skeleton stays up until a successful list response calls animateReplaceSkeleton.
        showSkeleton(true)

        SetupActivity.refreshUUID(this)
        val selectedResidenceUUID = HomeFragment.selectedResidenceUUID.toString()
        val selectedUnitUUID = HomeFragment.selectedUnitUUID.toString()

        // Same targeting rules as the single-item condition in onResume, without the uuid term.
        val condition = "((residence_uuid=$selectedResidenceUUID) AND ((block IS NULL) OR (block='${HomeFragment.selectedBlockName}')) AND ((floor IS NULL) OR (floor='${HomeFragment.selectedFloorName}')) AND ((units_uuid IS NULL) OR (units_uuid='') OR (units_uuid like '%$selectedUnitUUID%')))"

        RetrofitListAPI.announcementListAPI(this, this, condition, false, "10000")
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body is read once here. The non-null assertions throw if a successful response
            // has no body.
            val procJson = response!!.body()!!.string()

            //////////////////////////////////////////////////////////////
            // All Announcement
            //////////////////////////////////////////////////////////////
            if (api == "AnnouncementList") {
                val pojo = gson.fromJson(procJson, RetrofitPOJO::class.java)

                // Single-item mode. The static is cleared first, so the next resume or refresh
                // takes the list path.
                if (ListNotificationActivity.notificationDetailsUUID != null) {
                    ListNotificationActivity.notificationDetailsUUID = null

                    // For each returned record, this stores its uuid for the details screen,
                    // starts that screen with no transition and finishes this one.
                    for (i in pojo!!.resource!!.indices) {
                        val uuid1 = pojo.resource!![i].uuid
                        ListAnnouncementDetailsActivity.announcementUUID = uuid1

                        val intent = Intent(this, ListAnnouncementDetailsActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                        finish()
                    }

                    // No record matched the filter, so the full list is loaded instead.
                    if (pojo.resource!!.isEmpty()) {
                        refreshAnnouncement()
                    }
                } else {
                    // List mode: the rows and the seen-date set are rebuilt from scratch on every
                    // response.
                    listAnnouncementObject.clear()
                    listHeader.clear()
                    for (i in pojo!!.resource!!.indices) {

                        val uuid2 = pojo.resource!![i].uuid
                        val title2 = pojo.resource!![i].title
                        val content2 = pojo.resource!![i].content
                        val files_by_attachment1 = pojo.resource!![i].files_by_attachment1
                        val files_by_attachment2 = pojo.resource!![i].files_by_attachment2
                        val files_by_attachment3 = pojo.resource!![i].files_by_attachment3
                        val files_by_attachment4 = pojo.resource!![i].files_by_attachment4
                        val files_by_attachment5 = pojo.resource!![i].files_by_attachment5

                        // created_at is parsed as UTC and formatted in the device's time zone. A
                        // record at 23:30 UTC therefore shows the next day's date on a device at
                        // UTC+2.
                        val createDateAt = changeTime(pojo.resource!![i].created_at!!, "dd MMM yyyy")
                        // The test is a substring check on the printed list, so each distinct date
                        // string gets one header only. A later record with an already-seen date is
                        // appended after whatever row came last, so contiguous grouping depends on
                        // the order of the records.
                        if (!listHeader.toString().contains(createDateAt)) {
                            listHeader.add(createDateAt)
                            listAnnouncementObject.add(ListAnnouncementObject("header", createDateAt, null, null, null, null, null, null))
                        }
                        listAnnouncementObject.add(ListAnnouncementObject(uuid2, title2, content2, files_by_attachment1, files_by_attachment2,files_by_attachment3,files_by_attachment4, files_by_attachment5))


                    }
                    listAnnouncementAdapter.updateModel(listAnnouncementObject)
                    listAnnouncementAdapter.notifyDataSetChanged()
                    // The RecyclerView fades in while the skeleton fades out.
                    animateReplaceSkeleton(findViewById(R.id.recyclerView))
                }
            }
        } else {
            // A failed single-item lookup clears the pending id and falls back to the full list.
            // The generic error handling below runs in both modes.
            if (ListNotificationActivity.notificationDetailsUUID != null) {
                ListNotificationActivity.notificationDetailsUUID = null
                refreshAnnouncement()
            }
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    //////////////////////////////////////////////////////////////
    // Change Time Format
    //////////////////////////////////////////////////////////////
    fun changeTime(date: String, pattern: String): String {
        // Expects "yyyy-MM-dd HH:mm:ss" in UTC. The Locale.US setting keeps parsing and month
        // names independent of the device language.
        val input = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        input.timeZone = TimeZone.getTimeZone("UTC")
        var d: Date? = null
        try {
            d = input.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // When parsing fails, the raw input string is returned, so a header can show the
        // unformatted timestamp.
        return if (d != null) SimpleDateFormat(pattern, Locale.US).format(d) else date
    }

    //////////////////////////////////////////////////////////////
    // Show Skeleton
    //////////////////////////////////////////////////////////////
    private fun showSkeleton(display: Boolean) {
        if (display) {
            // Removing the old views before inflating stops repeated refreshes from stacking
            // several skeleton copies.
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val child = inflater.inflate(R.layout.v2_skeleton_listannouncement, null) as ViewGroup
            findViewById<LinearLayout>(R.id.skeletonLayout).addView(child)

            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()
            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            // Cancelling a fade-out still in progress from animateReplaceSkeleton stops its end
            // action from hiding this new skeleton. A ViewPropertyAnimator end action runs only
            // when the animation ends normally. Resetting alpha to 1 undoes a partial or finished
            // fade.
            findViewById<LinearLayout>(R.id.skeletonLayout).animate().cancel()
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1f
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()
        } else {
            // Only the shimmer is stopped and hidden. skeletonLayout itself stays visible at alpha
            // 0 until the next showSkeleton(true).
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    //////////////////////////////////////////////////////////////
    // Replace Skeleton with View
    //////////////////////////////////////////////////////////////
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        // Starting from alpha 0 makes the list fade in over DashboardActivity.fadeTime.
        resultView.alpha = 0f
        resultView.animate().alpha(1f).setDuration(DashboardActivity.fadeTime).start()

        // The skeleton fades out over the same duration, and its shimmer is shut down only after
        // the fade finishes, through showSkeleton(false).
        findViewById<LinearLayout>(R.id.skeletonLayout).animate().alpha(0f).setDuration(DashboardActivity.fadeTime).withEndAction { showSkeleton(false) }.start()
    }

}
