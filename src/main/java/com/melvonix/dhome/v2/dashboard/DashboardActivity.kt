/*
 * Hosts the three-tab home screen: a ViewPager whose pages are listed by class name in tabArray,
 * with bottom-bar tabs that jump to pages and a scroll listener that recolors the tab matching the
 * current page. onCreate builds the pages, then runs one-shot checks in order: the campaign popup,
 * onboarding, the update prompt, an account-migration status request and a profile request. Both
 * requests answer through onResponseAPI, which picks a password dialog or stores tokens. onResume
 * registers a broadcast receiver that hands incoming-call intents to the call screen through
 * static fields, and onDestroy unregisters it.
 */
package com.melvonix.dhome.v2.dashboard

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.controller.PushNotificationController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.LaunchActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.TwilioCallActivity
import com.melvonix.dhome.marketplace.chat.ChatListActivity
import com.melvonix.dhome.marketplace.main.MainMarketPlaceFragment
import com.melvonix.dhome.v2.onboarding.OnboardingActivity
import com.melvonix.dhome.v2.parking.kpark.lpr.ParkingUtil
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.ums.UMSPasswordActivity
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.v2_activity_dashboard.*

import okhttp3.ResponseBody

import retrofit2.Response

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.Vector

class DashboardActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Process-wide flags shared with other screens; goMart is consumed by onBackPressed and
     * newBuildUpdate is reset in onCreate before its dialog shows, so that prompt appears once per
     * set.
     */
    companion object {
        var goMart = false
        var newBuildUpdate = false
        var selectedCoverPhoto: String? = null
        var fadeTime: Long = 1000
        var loadAlready: Boolean? = false
    }

    /**
     * Created lazily on the first onResume and kept for the life of this activity, so later
     * resumes do not register a second receiver.
     */
    private var updateReceiver: UpdateReceiver? = null

    /**
     * Serves a fixed, prebuilt list of fragments; the page index is the list index, which lines up
     * with tabArray because initialisePaging fills both in the same order.
     */
    inner class ScreenSlidePagerAdapter(fm: FragmentManager, private val fragments: List<Fragment>) :
        FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    /**
     * Class names of the pages in page order, used to map a page index to its tab and a tab back
     * to its index.
     */
    private var tabArray = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_dashboard)

        Calligrapher(this).setFont(this)
        StatusBarUtil.setTranslucentForImageViewInFragment(this, 0, null)

        initialisePaging()

        HomeFragment.push_subscription = false

        // All the tab highlighting happens in onPageScrolled rather than onPageSelected, so the
        // colors follow the drag as well as the final selection.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Every tab is first reset to grey so that exactly one tab ends up highlighted
                // below, whichever page was highlighted before.
                homeTextView.setTextColor(resources.getColor(R.color.darkgreyColor))
                martTextView.setTextColor(resources.getColor(R.color.darkgreyColor))
                accountTextView.setTextColor(resources.getColor(R.color.darkgreyColor))

                changeIconColor(applicationContext, homeImageView, R.color.darkgreyColor)
                changeIconColor(applicationContext, martImageView, R.color.darkgreyColor)
                changeIconColor(applicationContext, accountImageView, R.color.darkgreyColor)

                // The account dot is recomputed on each scroll callback, so it shows whenever the
                // pending batch count is above zero.
                val countAll = PushNotificationController.getCurrentBatchCount(applicationContext)

                accountDot.visibility = View.GONE

                if (countAll > 0) {
                    accountDot.visibility = View.VISIBLE
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }

                // During a drag, position is the leftmost page on screen; for example, dragging
                // from page 1 toward page 2 keeps the marketplace tab highlighted until page 2
                // settles.
                if (tabArray[position] == HomeFragment::class.java.name) {
                    SetupActivity.logEvent(applicationContext, "botbar_home")

                    StatusBarUtil.setTranslucentForImageViewInFragment(this@DashboardActivity, 0, null)

                    homeTextView.setTextColor(resources.getColor(R.color.colorPrimary))

                    changeIconColor(applicationContext, homeImageView, R.color.colorPrimary)
                } else if (tabArray[position] == MainMarketPlaceFragment::class.java.name) {
                    SetupActivity.logEvent(applicationContext, "botbar_mart")

                    martTextView.setTextColor(resources.getColor(R.color.colorPrimary))

                    changeIconColor(applicationContext, martImageView, R.color.colorPrimary)
                } else if (tabArray[position] == AccountFragment::class.java.name) {
                    SetupActivity.logEvent(applicationContext, "botbar_account")

                    accountTextView.setTextColor(resources.getColor(R.color.colorPrimary))

                    changeIconColor(applicationContext, accountImageView, R.color.colorPrimary)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {
            }
        })

        // Each tab looks up its page by class name rather than a fixed index, so reordering
        // initialisePaging does not break the tab buttons.
        homeTab.setOnClickListener {
            for (i in tabArray.indices) {
                if (tabArray[i] == HomeFragment::class.java.name) {
                    viewPager.currentItem = i
                }
            }
        }

        martTab.setOnClickListener {
            for (i in tabArray.indices) {
                if (tabArray[i] == MainMarketPlaceFragment::class.java.name) {
                    viewPager.currentItem = i
                }
            }
        }

        accountTab.setOnClickListener {
            for (i in tabArray.indices) {
                if (tabArray[i] == AccountFragment::class.java.name) {
                    viewPager.currentItem = i
                }
            }
        }

        // The campaign popup shows only while this preference file has no alert_uuid; openAlert's
        // buttons write one, so it appears at most until first dismissed.
        val sharedPref: SharedPreferences? = getSharedPreferences("ShopeeCampaignFile", Context.MODE_PRIVATE)
        val value = sharedPref?.getString("alert_uuid", "")

        if (value == null || value.isEmpty())
            openAlert()

        // An empty onboardingJourney2 record means onboarding has not been completed, so the
        // onboarding screen is launched on top of the dashboard.
        val db = DBOthers(this)
        val onboardingJourney = db.getRecord("onboardingJourney2")
        db.close()

        if (onboardingJourney.isEmpty()) {
            val intent = Intent(this, OnboardingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        if (newBuildUpdate) {
            newBuildUpdate = false
            openAlertUpdate()
        }

        // Check UMS migration status
        checkStatus()

        // Builds the profile query filter: with email x and phone y it becomes ((email=x) OR
        // (phone=y)); with a null or empty email only the phone clause remains.
        val userEmail = DHomeAccountController.profile.email
        val userPhone = DHomeAccountController.profile.phone

        var profileString = "((email=$userEmail) OR (phone=$userPhone))"

        if (userEmail == null || userEmail.isEmpty()) {
            profileString = "((phone=$userPhone))"
        }

        // The reply arrives in onResponseAPI under the ProfileList api name.
        RetrofitListAPI.profileAPI(this, this, profileString, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the receiver registered in onResume; it must run before the activity is gone,
        // or the registration outlives it.
        unregisterReceiver()

        loadAlready = null
    }

    override fun onResume() {
        super.onResume()

        // Registration happens here, not in onCreate; the null check inside registerReceiver makes
        // repeated resumes harmless.
        registerReceiver()

        // Empties the upload folder on every resume, so files placed there do not survive a return
        // to this screen.
        deleteFile()

        if (tabArray.size == 2) {
            alertError(this@DashboardActivity, this@DashboardActivity)
        } else {
            // A chat id left pending in ChatListActivity's static field routes the user to the
            // chat list first.
            if (ChatListActivity.intentChatID.isNotEmpty()) {
                // Open chatList page to open intentChatID chat room
                val intent = Intent(this, ChatListActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }

            // Recomputing the dot on resume reflects count changes made while other screens were
            // in front.
            val countAll = PushNotificationController.getCurrentBatchCount(applicationContext)

            accountDot.visibility = View.GONE

            if (countAll > 0) {
                accountDot.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Back goes to page 1 (the marketplace in initialisePaging order) when goMart is set,
     * otherwise to page 0 from any other page, and only exits from page 0; for example, from the
     * account page a first back shows home and a second one leaves.
     */
    override fun onBackPressed() {
        if (goMart) {
            goMart = false
            viewPager.currentItem = 1
        } else if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
        } else {
            loadAlready = null
            super.onBackPressed()
        }
    }

    /**
     * Shows a non-cancelable error dialog whose only button closes the dialog and finishes the
     * activity.
     */
    private fun alertError(mContext: Context, mActivity: Activity) {
        val mInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = mInflater.inflate(R.layout.v2_alert_error, mActivity.findViewById<ViewGroup>(R.id.custom))
        Calligrapher(mContext).setViewFont(layout)
        layout.setBackgroundColor(mContext.resources.getColor(R.color.transparentBlackColor))

        val yesButton = layout.findViewById<View>(R.id.yesButton) as Button

        val builder = AlertDialog.Builder(mContext)
        builder.setView(layout)
        builder.setCancelable(false)

        val alertDialog = builder.create()
        alertDialog.show()

        (alertDialog.window!!.decorView.background as InsetDrawable).alpha = 0
        alertDialog.window!!.setGravity(Gravity.CENTER)

        yesButton.setOnClickListener {
            alertDialog.cancel()
            finish()
        }
    }

    /**
     * Creates an app-named folder under external storage and an Upload subfolder inside it, then
     * deletes each entry; any failure, such as missing storage access, is swallowed so resume
     * continues.
     */
    private fun deleteFile() {
        try {
            val extr = Environment.getExternalStorageDirectory().toString()
            val dir = File(extr, resources.getString(R.string.app_name))
            dir.mkdir()

            val folder = File(dir, "Upload")
            folder.mkdir()

            if (folder.exists() && folder.isDirectory) {
                // list() returns null when the folder can't be read, and the safe call then skips
                // deletion; delete() removes a subdirectory only if it is empty.
                folder.list()?.forEach { File(folder, it).delete() }
            }
        } catch (ex: Exception) { }
    }

    /**
     * Clears and refills tabArray alongside the fragment list, so repeated calls do not add
     * duplicate tabs.
     */
    private fun initialisePaging() {
        tabArray.clear()

        val fragments = Vector<Fragment>()

        fragments.add(Fragment.instantiate(this@DashboardActivity, HomeFragment::class.java.name))
        tabArray.add(HomeFragment::class.java.name)

        fragments.add(Fragment.instantiate(this@DashboardActivity, MainMarketPlaceFragment::class.java.name))
        tabArray.add(MainMarketPlaceFragment::class.java.name)

        fragments.add(Fragment.instantiate(this@DashboardActivity, AccountFragment::class.java.name))
        tabArray.add(AccountFragment::class.java.name)

        // Pages are created through Fragment.instantiate and handed to the adapter as a list, so
        // index 0 is home, 1 the marketplace and 2 the account page.
        val adapter = ScreenSlidePagerAdapter(super.getSupportFragmentManager(), fragments)
        viewPager.adapter = adapter
    }

    /**
     * Shows the campaign dialog only while the current time is before a fixed cutoff; any
     * exception while building it is swallowed.
     */
    private fun openAlert() {
        try {
            val cal = Calendar.getInstance()

            // The current time is formatted as text and then parsed back with a UTC formatter, so
            // both values being compared come from the same parser.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val strCurrentDate = dateFormat.format(cal.time)

            val dateFormat1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            dateFormat1.timeZone = TimeZone.getTimeZone("UTC")

            var newDate: Date? = null
            var futureDate: Date? = null

            try {
                newDate = dateFormat1.parse(strCurrentDate)
                futureDate = dateFormat1.parse("2020-01-31 00:00:00")
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // A failed parse leaves a null date that maps to zero: if either parse fails, the
            // comparison below is false and no popup appears.
            val newDateMillis = newDate?.time ?: 0L
            val futureDateMillis = futureDate?.time ?: 0L

            // The campaign popup is shown only before the end date
            if (newDateMillis < futureDateMillis) {
                val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val layout = mInflater.inflate(R.layout.dialog_campaign, findViewById<ViewGroup>(R.id.custom))
                Calligrapher(this).setViewFont(layout)

                val alertCancel = layout.findViewById<View>(R.id.alertCancel) as ImageView
                val alertButton = layout.findViewById<View>(R.id.alertButton) as AppCompatButton

                val detailsTitle = layout.findViewById<View>(io.dhome.android.R.id.detailsTitle) as TextView

                val builder = AlertDialog.Builder(this@DashboardActivity)
                builder.setView(layout)
                builder.setCancelable(false)

                val alertDialog = builder.create()
                alertDialog.show()

                (alertDialog.window!!.decorView.background as InsetDrawable).alpha = 0

                // Dismissing with the close icon also clears the file and stores a random UUID,
                // which keeps onCreate from showing the popup again.
                alertCancel.setOnClickListener {
                    alertDialog.dismiss()

                    val sharedPref: SharedPreferences? = getSharedPreferences("ShopeeCampaignFile", Context.MODE_PRIVATE)
                    with(sharedPref!!.edit()) {
                        clear()
                        putString("alert_uuid", UUID.randomUUID().toString())
                        apply()
                    }
                }

                // The action button logs an event, marks the popup as seen the same way as the
                // close icon, then opens the web view.
                alertButton.setOnClickListener {
                    SetupActivity.logEvent(this@DashboardActivity, "Shopee24h_popup_button")

                    alertDialog.dismiss()

                    val sharedPref: SharedPreferences? = getSharedPreferences("ShopeeCampaignFile", Context.MODE_PRIVATE)
                    with(sharedPref!!.edit()) {
                        clear()
                        putString("alert_uuid", UUID.randomUUID().toString())
                        apply()
                    }

                    // WebViewActivity reads its URL and title from static fields, so both are set
                    // before startActivity.
                    val intent = Intent(this@DashboardActivity, WebViewActivity::class.java)
                    WebViewActivity.webViewURL = "https://shopeemy.onelink.me/356033421/PartnershipsKipleHome"
                    WebViewActivity.webViewTitle = resources.getString(R.string.app_name)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }

                detailsTitle.text = "Shopee24 Express Delivery now available on kipleLive Mart. Enjoy shopping with 3 steps.\n\nStep 1:  Browse items on Shopee24\n\nStep 2: Type in promo code KHSHOPEE24 at checkout\n\nStep 3: Receive your items within 24 hours!\n\n\n*Terms & Condition Applies"
            }
        } catch (ex: Exception) {}
    }

    /**
     * Shows the update prompt; update opens the store page and later just dismisses, and errors
     * building the dialog are swallowed.
     */
    private fun openAlertUpdate() {
        try {
            val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = mInflater.inflate(R.layout.v2_dialog_update, findViewById<ViewGroup>(R.id.custom))
            Calligrapher(this).setViewFont(layout)

            val updateButton = layout.findViewById<View>(R.id.updateButton) as AppCompatButton
            val laterButton = layout.findViewById<View>(R.id.laterButton) as AppCompatButton

            val builder = AlertDialog.Builder(this@DashboardActivity)
            builder.setView(layout)
            builder.setCancelable(false)

            val alertDialog = builder.create()
            alertDialog.show()

            (alertDialog.window!!.decorView.background as InsetDrawable).alpha = 0

            updateButton.setOnClickListener {
                alertDialog.dismiss()

                val appPackageName = packageName // getPackageName() from Context or Activity object
                try {
                    // The store-app link is tried first; if no app can handle it,
                    // ActivityNotFoundException falls back to the web store page.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
            }

            laterButton.setOnClickListener {
                alertDialog.dismiss()
            }

        } catch (ex: Exception) {}
    }

    /**
     * Starts the migration status request for the profile phone; its reply is handled in
     * onResponseAPI under the UMSStatus api name.
     */
    private fun checkStatus() {
        val userPhone = DHomeAccountController.profile.phone

        RetrofitListAPI.UMSStatusAPI(this, this, userPhone)
    }

    /**
     * Standard password-change dialog: cancel only dismisses, and the action button opens
     * UMSPasswordActivity with alreadyKipler set to false.
     */
    private fun openAlertUMS() {
        val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = mInflater.inflate(R.layout.dialog_ums, findViewById<ViewGroup>(R.id.custom))
        Calligrapher(this).setViewFont(layout)

        val alertButton = layout.findViewById<View>(R.id.alertButton) as AppCompatButton
        val cancelButton = layout.findViewById<View>(io.dhome.android.R.id.cancelButton) as AppCompatButton

        val detailsTitle = layout.findViewById<View>(io.dhome.android.R.id.detailsTitle) as TextView

        detailsTitle.text = Html.fromHtml("We have updated our system and security features for all of our <font color='#00A3EA'><b>kiple</b></font> products! <font color='#000000'><b>Change to a new password</b></font> and use it in all of our apps and services")

        val builder = AlertDialog.Builder(this@DashboardActivity)
        builder.setView(layout)
        builder.setCancelable(false)

        val alertDialog = builder.create()
        alertDialog.show()

        (alertDialog.window!!.decorView.background as InsetDrawable).alpha = 0

        cancelButton.setOnClickListener {
            alertDialog.dismiss()
        }

        alertButton.setOnClickListener {
            alertDialog.dismiss()

            // UMSPasswordActivity reads this static flag, so it must be set before the activity is
            // started.
            UMSPasswordActivity.alreadyKipler = false

            val intent = Intent(this@DashboardActivity, UMSPasswordActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Variant of openAlertUMS with no cancel button, so the only way out is the action, which
     * opens UMSPasswordActivity with alreadyKipler set to true.
     */
    private fun openAlertUMSKipler() {
        val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = mInflater.inflate(R.layout.dialog_ums_kipler, findViewById<ViewGroup>(R.id.custom))
        Calligrapher(this).setViewFont(layout)

        val alertButton = layout.findViewById<View>(R.id.alertButton) as AppCompatButton

        val detailsTitle = layout.findViewById<View>(io.dhome.android.R.id.detailsTitle) as TextView

        detailsTitle.text = Html.fromHtml("We have updated our system and security features for all of our kiple products! <font color='#000000'><b>Use the same password</b></font> and in all of our apps and services")

        val builder = AlertDialog.Builder(this@DashboardActivity)
        builder.setView(layout)
        builder.setCancelable(false)

        val alertDialog = builder.create()
        alertDialog.show()

        (alertDialog.window!!.decorView.background as InsetDrawable).alpha = 0

        alertButton.setOnClickListener {
            alertDialog.dismiss()

            UMSPasswordActivity.alreadyKipler = true

            val intent = Intent(this@DashboardActivity, UMSPasswordActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Handles both requests started in onCreate, telling them apart by api name; failed calls go
     * to the shared error handler, and any exception while reading or parsing a reply is
     * swallowed.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            try {
                val gson = GsonBuilder().create()
                val jsonData = response!!.body()!!.string()

                if (api == "UMSStatus") {
                    val retrofitPOJO = gson.fromJson(jsonData, RetrofitPOJO::class.java)

                    // No dialog appears unless kb_exist and should_migrate are both present and
                    // should_migrate is 001.
                    if (retrofitPOJO.kb_exist != null && retrofitPOJO.should_migrate != null) {
                        if (retrofitPOJO.should_migrate == "001") {
                            // If kb_exist is false, the standard dialog opens; if it is true,
                            // migration_status decides: 200 or 500 opens it, 100 shows nothing,
                            // and any other value checks mobile_verified.
                            if (!retrofitPOJO.kb_exist) {
                                openAlertUMS()
                            } else {
                                if (retrofitPOJO.migration_status == "200") {
                                    openAlertUMS()
                                } else if (retrofitPOJO.migration_status == "500") {
                                    openAlertUMS()
                                } else if (retrofitPOJO.migration_status == "100") {
                                    // No alert for status 100
                                } else {
                                    // Check kiple fone account status
                                    if (retrofitPOJO.data?.mobile_verified != null) {
                                        // For example, with kb_exist true, migration_status 300
                                        // and mobile_verified 1, openAlertUMSKipler runs;
                                        // mobile_verified 0 or absent opens the standard dialog.
                                        if (retrofitPOJO.data.mobile_verified == 1) {
                                            // Kiple fone user pop up msg
                                            openAlertUMSKipler()
                                        } else {
                                            // Normal mobile user pop up msg
                                            openAlertUMS()
                                        }
                                    } else {
                                        openAlertUMS()
                                    }
                                }
                            }
                        }
                    }
                }

                if (api == "ProfileList") {
                    val retrofitPOJO = gson.fromJson(jsonData, RetrofitPOJO::class.java)

                    // Each resource with a non-null kb_token is passed to ParkingUtil in list
                    // order; a missing resource list throws and ends in the catch, saving nothing.
                    for (i in retrofitPOJO!!.resource!!.indices) {
                        val resource = retrofitPOJO.resource!![i]
                        if (resource.kb_token != null) {
                            ParkingUtil.saveKBToken(this, resource.kb_token)
                        }
                    }
                }
            } catch (e: Exception) {

            }
        } else {
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    /**
     * The receiver only accepts the ACTION_INCOMING_CALL action.
     */
    private fun registerReceiver() {
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("ACTION_INCOMING_CALL")
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            // (androidx.core 1.3 has no ContextCompat.registerReceiver; the platform call takes the flag from API 33.)
            // Below API 33 the sender must hold this app's own signature permission instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(updateReceiver, intentFilter, "com.melvonix.dhome.permission.CALL_BROADCAST", null)
            }
        }
    }

    /**
     * Leaves updateReceiver set, so this activity instance never registers a second receiver even
     * after this call.
     */
    private fun unregisterReceiver() {
        val receiver = updateReceiver
        if (receiver != null)
            unregisterReceiver(receiver)
    }

    /**
     * Reacts only to broadcasts whose status extra is incoming_call and that carry a call_intent
     * extra; other status values are ignored, and any exception is swallowed.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                try {
                    when (intent.getStringExtra("status")) {
                        "incoming_call" -> {
                            if (intent.getStringExtra("call_intent") != null) {
                                // The whole broadcast intent, not just its extra, is stored in
                                // LaunchActivity's static slot, then moved to TwilioCallActivity's
                                // static field and cleared, so the call screen reads it from there
                                // when it starts.
                                LaunchActivity.RequestCode.call_intent = intent

                                if (LaunchActivity.RequestCode.call_intent != null) {
                                    TwilioCallActivity.twilio_intent_data = LaunchActivity.RequestCode.call_intent
                                    LaunchActivity.RequestCode.call_intent = null

                                    // CLEAR_TOP brings an existing call screen forward instead of
                                    // stacking a new one; the call is made on the activity, not
                                    // the receiver's context.
                                    val newIntent = Intent(context, TwilioCallActivity::class.java)
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    startActivity(newIntent)
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {}
            }
        }
    }
}
