/*
 * Shows a single announcement, chosen by the shared companion announcementUUID, with its
 * attachments in a swipeable pager and its body in a WebView. onResume and pull-to-refresh both
 * call refreshAnnouncement, which puts up a shimmer skeleton and requests the announcement list
 * filtered by that uuid plus its details. Results arrive asynchronously in onResponseAPI. An
 * "AnnouncementList" reply rebuilds the attachment list, fills the title, time, body, category and
 * pager, then cross-fades the skeleton away. An "AnnouncementDetails" reply is ignored, and
 * onBackPressed empties announcementUUID.
 */
package com.melvonix.dhome.v2.listannouncement

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.SpannableString
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import com.melvonix.dhome.v2.utils.webview.WebViewLinkActivity
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.v2_activity_listannouncementdetails.*

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone

import okhttp3.ResponseBody

import retrofit2.Response

class ListAnnouncementDetailsActivity : DHomeBaseActivity(),
    RetrofitCallAPI.CallBack {

    /**
     * Pages for the attachment pager, collected across every item in one response; cleared at the
     * start of each list response and handed by reference to the pager adapter.
     */
    private var listAnnouncementDetailsObject = ArrayList<ListAnnouncementDetailsObject>()

    companion object{
        // Static, so it outlives this activity instance; refreshAnnouncement reads it for the
        // filter string and dereferences it with !!, so it must not be null when the screen
        // resumes.
        var announcementUUID: String? = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listannouncementdetails)
        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Assigning replaces the whole flag set, leaving only the light-status-bar flag so
            // icons draw dark on the transparent bar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        val backImageView: ImageView = findViewById(R.id.leftIcon)
        changeIconColor(this, backImageView, R.color.blackColor)
        leftIcon.setOnClickListener {
            onBackPressed()
        }
        backTextView.setOnClickListener {
            onBackPressed()
        }
        titleTextView.visibility = View.GONE

        // to refresh announcement
        swipeRefresh.setOnRefreshListener {
            // The spinner is stopped after a fixed 6000 ms whatever the request does; nothing in
            // the response path clears it sooner.
            Handler().postDelayed(
                {
                    swipeRefresh.isRefreshing = false
                },
                6000
            )

            refreshAnnouncement()
        }
        //Analytics
        SetupActivity.logEvent(
            this.applicationContext, "home_news"
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on first start as well as on return from WebViewActivity, so the content is
        // reloaded every time the screen becomes visible.
        refreshAnnouncement()
    }

    override fun onBackPressed() {
        // Cleared before leaving so a later refresh cannot reuse this announcement's uuid.
        announcementUUID = ""
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Parses input as UTC "yyyy-MM-dd HH:mm:ss" and re-formats it in the device's default zone,
     * since the output formatter is given no zone; e.g. 14:30:00 UTC shows as 10:30PM on a device
     * at UTC+8.
     */
    private fun changeTime(date: String, pattern: String): String {

        val formatterDashboard = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatterDashboard.timeZone = TimeZone.getTimeZone("UTC")

        var value: Date? = null
        try {
            value = formatterDashboard.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return SimpleDateFormat(pattern, Locale.US).format(value)
    }


    /**
     * Callback for both requests made in refreshAnnouncement; the api tag decides which reply this
     * is, and failures go to the shared error handler.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        when (success) {
            true -> {
                val gson = GsonBuilder().create()
                // The body stream can be read only once, so it is turned into a string here and
                // parsed from that.
                val json = response!!.body()!!.string()
                when (api) {
                    "AnnouncementList" -> {
                        val announcementList = gson.fromJson(
                            json,
                            RetrofitPOJO::class.java
                        )

                        // Without this clear, each refresh would append duplicate attachment
                        // pages.
                        listAnnouncementDetailsObject.clear()

                        // Every item writes to the same views, so with several items the last
                        // one's text wins while attachments from all of them pile into the pager;
                        // with zero items the views keep their previous content.
                        for (i: Int in 0 until announcementList.resource!!.size) {
                            // get announcement item data
                            val announcementItem = announcementList.resource!![i]
                            val uuid = announcementItem.uuid
                            val title = announcementItem.title
                            var content = announcementItem.content ?: ""
                            val updatedAt = announcementItem.updated_at
                            val category = announcementItem.category

                            // get attachment data
                            val files_by_attachment1 = announcementItem.files_by_attachment1
                            val files_by_attachment2 = announcementItem.files_by_attachment2
                            val files_by_attachment3 = announcementItem.files_by_attachment3
                            val files_by_attachment4 = announcementItem.files_by_attachment4
                            val files_by_attachment5 = announcementItem.files_by_attachment5

                            var showImage = false

                            // "is Any" matches any non-null value, so this acts as a null check;
                            // filled slots are added in order 1 to 5, giving up to five pages per
                            // item.
                            when(files_by_attachment1) {
                                is Any -> {
                                    val attachment1 = ListAnnouncementDetailsObject(
                                        files_by_attachment1.uuid,
                                        files_by_attachment1.type,
                                        files_by_attachment1.name,
                                        files_by_attachment1.url
                                    )
                                    listAnnouncementDetailsObject.add(attachment1)
                                    showImage = true
                                }
                            }

                            when(files_by_attachment2) {
                                is Any -> {
                                    val attachment2 = ListAnnouncementDetailsObject(
                                        files_by_attachment2.uuid,
                                        files_by_attachment2.type,
                                        files_by_attachment2.name,
                                        files_by_attachment2.url
                                    )
                                    listAnnouncementDetailsObject.add(attachment2)
                                    showImage = true
                                }
                            }

                            when(files_by_attachment3) {
                                is Any -> {
                                    val attachment3 = ListAnnouncementDetailsObject(
                                        files_by_attachment3.uuid,
                                        files_by_attachment3.type,
                                        files_by_attachment3.name,
                                        files_by_attachment3.url
                                    )
                                    listAnnouncementDetailsObject.add(attachment3)
                                    showImage = true
                                }
                            }

                            when(files_by_attachment4) {
                                is Any -> {
                                    val attachment4 = ListAnnouncementDetailsObject(
                                        files_by_attachment4.uuid,
                                        files_by_attachment4.type,
                                        files_by_attachment4.name,
                                        files_by_attachment4.url
                                    )
                                    listAnnouncementDetailsObject.add(attachment4)
                                    showImage = true
                                }
                            }

                            when(files_by_attachment5) {
                                is Any -> {
                                    val attachment5 = ListAnnouncementDetailsObject(
                                        files_by_attachment5.uuid,
                                        files_by_attachment5.type,
                                        files_by_attachment5.name,
                                        files_by_attachment5.url
                                    )
                                    listAnnouncementDetailsObject.add(attachment5)
                                    showImage = true
                                }
                            }

                            // INVISIBLE keeps the text block's space in the layout while
                            // attachments are shown; with no attachments it stays visible.
                            when(showImage) {
                                true -> {
                                    newsLinearLayout.visibility = View.INVISIBLE
                                }
                                else -> {
                                    newsLinearLayout.visibility = View.VISIBLE
                                }
                            }

                            when(title.isNullOrEmpty()) {
                                true -> {
                                    newsTextView.text = ""
                                }
                                else -> {
                                    newsTextView.text = title
                                }
                            }

                            // The pattern gives a 12-hour clock with AM/PM glued on, e.g. 14:30
                            // becomes "02:30PM".
                            timeTextView.text = "Posted on ${changeTime(updatedAt!!, "dd MMM yyyy hh:mmaa")}"
                            // The raw content also goes into contentTextView, which is the view
                            // the link-click handler below watches.
                            contentTextView.text = content

                            // get html string to webview
                            val htmlAsSpanned = Html.fromHtml(content)
                            val linkifiedString = SpannableString(htmlAsSpanned)
                            Linkify.addLinks(linkifiedString, Linkify.ALL)

                            content = Html.toHtml(linkifiedString) // Returns Html (with links as formatted tags)
                            // Wraps the body in a page that loads the bundled font from assets and
                            // justifies the text.
                            val yourText = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/GothamRoundedNormal.ttf\")}body {font-family: MyFont;font-size: medium;text-align: justify;}</style></head><body>" + content + "</body></html>"

                            textContent.loadDataWithBaseURL(
                                null,
                                yourText,
                                "text/html",
                                "UTF-8",
                                null
                            )

                            // Null, non-string or empty categories all fall back to "General".
                            when(category) {
                                is String -> {
                                    when(category.isNotEmpty()) {
                                        true -> {
                                            categoryTextView.text = category
                                        }
                                        else -> {
                                            categoryTextView.text = "General"
                                        }
                                    }
                                }
                                else -> {
                                    categoryTextView.text = "General"
                                }
                            }

                            // Set page viewer
                            viewPager.adapter = ListAnnouncementDetailsViewPager(this, this,
                                listAnnouncementDetailsObject)
                            // A new adapter over the shared list is built on each loop pass, so
                            // the pager reflects all attachments gathered so far.
                            viewPager.adapter!!.notifyDataSetChanged()

                            indicator.setViewPager(viewPager)
                            indicator.visibility = View.VISIBLE
                            // The indicator is hidden for zero or one page, where there is nothing
                            // to swipe to.
                            if (listAnnouncementDetailsObject.size <= 1){
                                indicator.visibility = View.GONE
                            }

                            WebViewLinkActivity.setLinkclickEvent(
                                contentTextView,
                                object :
                                    WebViewLinkActivity.HandleLinkClickInsideTextView {
                                    override fun onLinkClicked(linkText: String) {
                                        // convert string into links and open on webview
                                        try {
                                            // The delimiter string holds a backslash and a
                                            // newline, so text is split on either; every token
                                            // containing "://" opens WebViewActivity, so several
                                            // links start several activities in order. The URL and
                                            // title are passed through WebViewActivity's static
                                            // fields rather than intent extras, and any exception
                                            // is swallowed so a bad link does nothing.
                                            val st = StringTokenizer(linkText, "\\\n")
                                            for (j in 0 until st.countTokens()) {
                                                var linkURL: String = st.nextToken()
                                                if (linkURL.contains("://")) {
                                                    val intent =
                                                        Intent(
                                                            this@ListAnnouncementDetailsActivity,
                                                            WebViewActivity::class.java
                                                        )
                                                    WebViewActivity.webViewURL = linkURL
                                                    WebViewActivity.webViewTitle = resources.getString(R.string.app_name)
                                                    startActivity(intent)
                                                    overridePendingTransition(
                                                        R.anim.fade_in,
                                                        R.anim.fade_out
                                                    )
                                                }
                                            }
                                        } catch (e: Exception) {

                                        }
                                    }
                                })

                        }

                        // animate skeleton
                        animateReplaceSkeleton(scrollView)
                    }
                    "AnnouncementDetails" -> {

                    }
                }
            }
            false -> {
                // Non-success replies are delegated whole to the shared error handler, which
                // receives the raw response.
                RetrofitListAPI.onErrorResponseAPI(this, this, response)
            }
        }
    }

    /**
     * Shows the skeleton first so it covers stale content until the list reply arrives; both
     * requests are fired back to back without waiting for each other.
     */
    private fun refreshAnnouncement() {
        showSkeleton(true)
        // For uuid abc the filter becomes "((uuid=abc))"; an empty uuid gives "((uuid=))".
        val jsonString = "((uuid=$announcementUUID))"
        RetrofitListAPI.announcementListAPI(this, this, jsonString, false, "1")
        RetrofitListAPI.announcementDetailsAPI(this, this, announcementUUID!!, false)
    }

    private fun showSkeleton(show: Boolean) {
        when(show) {
            true -> {
                // A fresh skeleton view is inflated each time, after removing the old one, so
                // repeated refreshes never stack copies.
                skeletonLayout.removeAllViews()
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.v2_skeleton_listannouncementdetails
                    , null) as ViewGroup
                skeletonLayout.addView(view)
                shimmerSkeleton.visibility = View.VISIBLE
                shimmerSkeleton.startShimmerAnimation()
                // Cancelling the running fade stops its withEndAction from firing, so a
                // half-finished fade-out cannot later stop this new shimmer; alpha is reset
                // because that fade may have left it at 0.
                skeletonLayout.animate().cancel()
                skeletonLayout.alpha = 1f
                skeletonLayout.visibility = View.VISIBLE
                skeletonLayout.bringToFront()
            }
            false -> {
                // Only the shimmer is stopped and hidden; skeletonLayout itself stays visible at
                // whatever alpha the fade left.
                shimmerSkeleton.stopShimmerAnimation()
                shimmerSkeleton.visibility = View.GONE
            }
        }
    }

    /**
     * Cross-fades over DashboardActivity.fadeTime: the result view goes from 0 to 1 while the
     * skeleton goes from 1 to 0, and the shimmer stops only once that fade finishes.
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
