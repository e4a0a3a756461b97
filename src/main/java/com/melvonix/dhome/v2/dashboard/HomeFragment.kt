/*
 * Drives the home dashboard for the selected unit through a chain of requests. onResume checks the
 * stored selection and asks for the residence. That reply sets the shared feature flags and menu
 * list and requests messages, bills and units, and later replies fill the menu grid, notice line,
 * announcement pager and visitor count. Every reply arrives in onResponseAPI and is dispatched by
 * its api name. Most state sits in the companion object, so it is shared across instances and read
 * by other screens, and the units reply ends with face setup checks, pending deeplinks or call
 * registration.
 */
package com.melvonix.dhome.v2.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvonix.android.dhome.data.BaseConfig
import com.melvonix.android.dhome.data.controller.MarketplaceShoppingCartDataController
import com.melvonix.android.framework.BaseFragment
import com.melvonix.android.framework.orchestra.installation.Installation
import com.melvonix.dhome.LaunchActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementActivity
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementDetailsActivity
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import com.melvonix.dhome.v2.listunit.ListUnitActivity
import com.melvonix.dhome.v2.listvisitor.ListVisitorActivity
import com.melvonix.dhome.v2.onboarding.WalkthroughActivity
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import java.util.Locale
import android.widget.LinearLayout
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.v2.createqr.CreateQRHealthActivity
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import org.json.JSONException
import androidx.viewpager.widget.ViewPager
import com.melvonix.dhome.ErrorActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementObject
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementViewPager
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.google.gson.GsonBuilder
import okhttp3.ResponseBody
import retrofit2.Response
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import com.melvonix.dhome.v2.createbooking.CreateBookingActivity
import com.melvonix.dhome.v2.listassistance.ListAssistanceActivity
import com.melvonix.dhome.v2.listbill.ListBillActivity
import com.melvonix.dhome.v2.listform.ListFormActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitClient
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJOResidence
import java.util.Date
import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import io.supercharge.shimmerlayout.ShimmerLayout
import java.util.Objects
import android.annotation.SuppressLint
import com.melvonix.dhome.TwilioCallActivity
import com.melvonix.dhome.v2.listmessage.ListMessageActivity
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.builder.Builders
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice

/**
 * Home dashboard that lays out up to eight menu shortcuts from menuArray and subscribes once per
 * process to push channels. It shows the home dialogs, routes pending notification and call
 * deeplinks, and handles Retrofit callbacks. Most state lives in the companion object, so every
 * instance of this fragment shares it and it outlives any single view.
 */
class HomeFragment : BaseFragment(), RetrofitCallAPI.CallBack {
    /**
     * Key under which refreshResidence stores selectedUUID in the Installation store; the value
     * saved is the membership id selectedUUID, not selectedUnitUUID.
     */
    private val MEMBERSHIP_UUID = "selectedUnit"

    /**
     * Running sum of the three visitor count replies. It is reset to 0 in the MessageList handler
     * just before the three queries go out, so each refresh counts from zero. Example: replies of
     * 2, 1 and 0 in any order leave 3.
     */
    private var visitorCount = 0
    /**
     * Set when the unread notification reply has a record with a positive total; the notice tap
     * handler checks it first, so it outranks the visitor and announcement targets.
     */
    private var parcelNotification = false
    /**
     * True once the summed visitor count is above zero; together with the word "visitor" in the
     * notice text it sends a notice tap to the visitor list.
     */
    private var visitorNotification = false
    private var announcementNotification = false
    /**
     * UUID of the announcement whose title was written into the notice; a notice tap opens that
     * announcement when none of the earlier rules match.
     */
    private var announcementNotice: String? = null
    /**
     * Community link from the last residence resource, defaulted to an empty string when the reply
     * has none; copied into WebViewActivity only when the Community tile is tapped.
     */
    private var communityURL: String? = null
    /**
     * Next free tile slot, 0 to 7, filled by refreshView; only enabled entries advance it, so a
     * disabled entry leaves no gap in the grid.
     */
    private var menuPosition = 0

    /**
     * Drives the dot on the Messages tile; set from whether the unread message reply returned any
     * resources.
     */
    private var newMessage = false
    /**
     * Drives the dot on the Bills tile; set from whether the unpaid bill reply returned any
     * resources.
     */
    private var newBill = false

    /**
     * Spinner opened by refreshResidence when selectedProgressRefresh is set, and closed by the
     * MessageList handler.
     */
    var progressDialog: PageProgressDialog? = null

    /**
     * Inflates the layout without attaching it to the container; listeners are wired in
     * onViewCreated and the content is filled by the reply handlers.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.v2_fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Applies the app font to the whole inflated tree before any listener is attached.
        Calligrapher(context).setFont(view)

        // Resetting both refresh flags means each new view shows the skeleton on its first load,
        // and no progress dialog opens until another screen sets selectedProgressRefresh again.
        firstTimeRefresh = false
        selectedProgressRefresh = false
        // Clears the face setup values shared with SettingUpActivity; the AllUnits handler fills
        // them again for the matching membership only.
        SettingUpActivity.settingUUID = null
        SettingUpActivity.settingStaffID = null
        SettingUpActivity.settingICNumber = null
        SettingUpActivity.settingProfileimage = null
        SettingUpActivity.settingFRID = null
        SettingUpActivity.settingMemberType = null

        // Tapping the residence header opens the unit list so the user can switch units; onResume
        // reloads the dashboard when the user comes back.
        view.findViewById<RelativeLayout>(R.id.residenceRelativeLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, ListUnitActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        // The call icon is only made visible when the residence enables emergency calls, which is
        // also the only case where emergencyNumber is assigned.
        view.findViewById<ImageView>(R.id.callImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val phoneNumber = emergencyNumber
                if (phoneNumber != null) {
                    SetupActivity.logEvent(context!!, "emergency_call")
                    // Spaces are stripped before building the tel: URI, so "12 34 56" dials
                    // "123456". ACTION_DIAL only fills in the dialer; the user still places the
                    // call.
                    val number1 = phoneNumber.replace(" ", "")
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    callIntent.setData(Uri.parse("tel:" + number1))
                    startActivity(callIntent)
                }
            }
        })

        view.findViewById<FrameLayout>(R.id.allAnnouncementTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, ListAnnouncementActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        // The notice line doubles as a link. Its target follows from which reply last wrote it,
        // checked in a fixed order: parcel notification, visitor count, the "Take a tour" default,
        // then a shown announcement.
        view.findViewById<TextView>(R.id.noticeTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (parcelNotification) {
                    val intent = Intent(context, ListNotificationActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                } else {
                    // The visitor branch reads the current text, so it only matches when the
                    // rendered visitor string contains "visitor" after lowercasing in the device
                    // locale.
                    if (requireView().findViewById<TextView>(R.id.noticeTextView).text.toString().lowercase(Locale.getDefault()).contains("visitor") && visitorNotification) {
                        val intent = Intent(context, ListVisitorActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    } else if (requireView().findViewById<TextView>(R.id.noticeTextView).text.toString().lowercase(Locale.getDefault()).contains("take a tour")) {
                        val intent = Intent(context, WalkthroughActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    } else if (announcementNotice != null) {
                        ListAnnouncementDetailsActivity.announcementUUID = announcementNotice
                        val intent = Intent(context, ListAnnouncementDetailsActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                }
            }
        })
    }

    /**
     * Each resume reloads the dashboard, then shows at most one dialog per kind for results that
     * other screens left in the companion flags.
     */
    override fun onResume() {
        super.onResume()
        refreshResidence()
        if (formVisitorComing) {
            // The flag is cleared before the dialog opens, so the same result is shown only once
            // even if the fragment resumes again.
            formVisitorComing = false
            if (formVisitorStatus) {
                openAlertVisitorForm(R.layout.v2_dialog_approve, formVisitorMessage)
            } else {
                openAlertVisitorForm(R.layout.v2_dialog_rejected, formVisitorMessage)
            }
        }
        if (formApplication) {
            formApplication = false
            if (formApplicationStatus) {
                openAlertApplicationForm(R.layout.v2_dialog_approve, formApplicationMessage, getString(R.string.its_success))
            } else {
                openAlertApplicationForm(R.layout.v2_dialog_rejected, formApplicationMessage, getString(R.string.rejected))
            }
        }

        if (formResidenceUnit) {
            formResidenceUnit = false
            if (formResidenceUnitStatus) {
                // Both outcomes use the same layout; only the title, the button text and the skip
                // button differ, and the skip button appears on rejection only.
                openAlertAddOffice(R.layout.v2_dialog_approve2, formResidenceUnitMessage, getString(R.string.its_success), getString(R.string.lets_start), false)
            } else {
                openAlertAddOffice(R.layout.v2_dialog_approve2, formResidenceUnitMessage, getString(R.string.rejected), getString(R.string.lets_try_again), true)
            }
        }
    }

    /**
     * Decides from the stored selection whether to load the dashboard, restart the app or ask the
     * user to pick a unit. Example: with a selectedUUID but no residence, the first call in the
     * process restarts through LaunchActivity; any later call opens the unit list in selection
     * mode.
     */
    private fun refreshResidence() {
        ListUnitActivity.selectionUnit = false
        // Clearing the residence first means the residence check below only passes if
        // SetupActivity.refreshUUID sets it again.
        selectedResidenceUUID = null
        SetupActivity.refreshUUID(context!!)
        //check if got the selected uuid this user stored
        if (selectedUUID != null && selectedUUID!!.isNotEmpty()) {
            // Persists the membership selection under the "selectedUnit" key before anything is
            // requested.
            Installation.current(context!!).put(context!!, MEMBERSHIP_UUID, selectedUUID.toString())
            //check if a residence uuid was saved
            if (selectedResidenceUUID != null && selectedResidenceUUID!!.isNotEmpty()) {
                // Marks that a residence load has started in this process; the else branch below
                // uses the same flag to restart through LaunchActivity only once.
                getrefreshApp = true
                //check if the device is refresh at first time use or not
                if (!firstTimeRefresh) {
                    // The skeleton covers the content until the first MessageList reply sets
                    // firstTimeRefresh and fades it out.
                    showSkeleton(true)
                }
                if (selectedProgressRefresh) {
                    progressDialog = PageProgressDialog.show(context)
                }
                // Lets RetrofitListAPI show its own error messages for this request; the reply
                // comes back through onResponseAPI under the Residences name.
                RetrofitListAPI.showErrorMessage = true
                RetrofitListAPI.residenceAPI(context!!, this, selectedResidenceUUID)
                DashboardActivity.loadAlready = true
            } else {
                if (!getrefreshApp) {
                    getrefreshApp = true
                    // The marketplace cart is reset before the app restarts through
                    // LaunchActivity, and the host activity is finished so the dashboard is not
                    // left behind it.
                    MarketplaceShoppingCartDataController.resetController()
                    val intent = Intent(context, LaunchActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    activity!!.finish()
                } else {
                    // selectionUnit tells the unit list it must get a choice from the user rather
                    // than just show the list.
                    ListUnitActivity.selectionUnit = true
                    val intent = Intent(context, ListUnitActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        } else {
            // With no stored membership at all, the user always goes to unit selection.
            ListUnitActivity.selectionUnit = true
            val intent = Intent(context, ListUnitActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }



    /**
     * Rebuilds the eight menu tiles from menuArray and the dot flags, and subscribes this device
     * to push channels once per process. It runs after the message reply and again after the bill
     * reply, and each pass replaces the tile click listeners.
     */
    @Throws(JSONException::class)
    private fun refreshView() {
        // Tile slots are reassigned from the first one on every pass.
        menuPosition = 0

        // Make sure we are subscribed to the update channels (only once)
        if (push_subscription == false) {
            // The flag is set before the device uuid is checked, so a missing uuid also ends the
            // attempt for the rest of the process.
            push_subscription = true

            // The device uuid comes from the Installation shared preferences; a null or empty
            // value skips all three subscriptions.
            val preferences = Installation.sharedPreferences(requireContext())
            if (preferences.contains("uuid")) {
                val device_uuid = preferences.getString("uuid", null)
                if (device_uuid != null && device_uuid.isNotEmpty()) {
                    // Refreshes the selected residence and unit values before they are read for
                    // the channel ids.
                    SetupActivity.refreshUUID(requireContext())

                    val activity_residence_uuid = HomeFragment.selectedResidenceUUID
                    val activity_unit_uuid = HomeFragment.selectedUnitUUID

                    // Subscribe to updates for the user profile, the residence and the unit
                    val subscription_user_profile_uuid =
                        DHomeAccountController.profile.uuid
                            .toString()
                    // Three subscriptions follow, for the user profile, the residence and the
                    // unit. onResponseAPI drops failed SubscribeChannel replies without a message.
                    RetrofitListAPI.subscribeChannelAPI(
                        requireContext(),
                        this,
                        device_uuid,
                        "user_profile",
                        subscription_user_profile_uuid,
                        false
                    )

                    // A null residence or unit id throws at the !! below; the exception ends the
                    // current reply handler through its catch, and push_subscription stays true.
                    RetrofitListAPI.subscribeChannelAPI(
                        requireContext(),
                        this@HomeFragment,
                        device_uuid,
                        "residences",
                        activity_residence_uuid!!,
                        false
                    )

                    RetrofitListAPI.subscribeChannelAPI(
                        requireContext(),
                        this@HomeFragment,
                        device_uuid,
                        "residence_unit",
                        activity_unit_uuid!!,
                        false
                    )
                }
            }
        }

        // Every tile image, label and dot starts hidden so entries removed since the last pass
        // disappear; enabled entries are shown again in the loop.
        requireView().findViewById<ImageView>(R.id.menuImageView1).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.menuImageView2).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.menuImageView3).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.menuImageView4).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.menu2ImageView1).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.menu2ImageView2).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.menu2ImageView3).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.menu2ImageView4).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.menuTextView1).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.menuTextView2).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.menuTextView3).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.menuTextView4).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.menu2TextView1).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.menu2TextView2).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.menu2TextView3).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.menu2TextView4).visibility = View.GONE
        requireView().findViewById<View>(R.id.menuDot1).visibility = View.GONE
        requireView().findViewById<View>(R.id.menuDot2).visibility = View.GONE
        requireView().findViewById<View>(R.id.menuDot3).visibility = View.GONE
        requireView().findViewById<View>(R.id.menuDot4).visibility = View.GONE
        requireView().findViewById<View>(R.id.menu2Dot1).visibility = View.GONE
        requireView().findViewById<View>(R.id.menu2Dot2).visibility = View.GONE
        requireView().findViewById<View>(R.id.menu2Dot3).visibility = View.GONE
        requireView().findViewById<View>(R.id.menu2Dot4).visibility = View.GONE
        // The empty-state view appears only when the residence enabled no menu entries at all.
        requireView().findViewById<LinearLayout>(R.id.menu_empty_page_view).visibility = View.GONE
        if (menuArray.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.menu_empty_page_view).visibility = View.VISIBLE
        }
        val menuArraySize = menuArray.size
        // Entries are read in the order refreshResidence appended them, so that order fixes the
        // tile order.
        for (localCounter in 0 until menuArraySize) {
            var isEnabled = true
            // Without the manage-visitor permission, Visits stays only for office, building, mall
            // or school sites and is hidden for a residence-only site. With the default permission
            // values of true this check never applies.
            if (menuArray[localCounter] == "Visits" && !permissionManageVisitor) {
                isEnabled = kipleOfficeEnabled
                if (kipleBuildingEnabled) {
                    isEnabled = true
                }
                if (kipleMallEnabled) {
                    isEnabled = true
                }
                if (kipleSchoolEnabled) {
                    isEnabled = true
                }
            }
            // Bills is gated only when both the bill and utility permissions are false, and then
            // follows the same site-type rule as Visits.
            if (menuArray[localCounter] == "Bills" && !permissionManageBill && !permissionManageUtility) {
                isEnabled = kipleOfficeEnabled
                if (kipleBuildingEnabled) {
                    isEnabled = true
                }
                if (kipleMallEnabled) {
                    isEnabled = true
                }
                if (kipleSchoolEnabled) {
                    isEnabled = true
                }
            }

            if (isEnabled) {
                var menuView: FrameLayout? = null
                var menuImageView: ImageView? = null
                var menuTextView: TextView? = null
                var menuDot: View? = null

                // Slots 0 to 3 fill the first row and 4 to 7 the second. Example: Visits,
                // Messages, Bills with Visits disabled puts Messages in menu1 and Bills in menu2.
                // A ninth enabled entry matches no slot, so its views stay null and nothing is
                // drawn for it.
                when (menuPosition) {
                    0 -> {
                        menuView = requireView().findViewById(R.id.menu1)
                        menuImageView = requireView().findViewById(R.id.menuImageView1)
                        menuTextView = requireView().findViewById(R.id.menuTextView1)
                        menuDot = requireView().findViewById(R.id.menuDot1)
                    }
                    1 -> {
                        menuView = requireView().findViewById(R.id.menu2)
                        menuImageView = requireView().findViewById(R.id.menuImageView2)
                        menuTextView = requireView().findViewById(R.id.menuTextView2)
                        menuDot = requireView().findViewById(R.id.menuDot2)
                    }
                    2 -> {
                        menuView = requireView().findViewById(R.id.menu3)
                        menuImageView = requireView().findViewById(R.id.menuImageView3)
                        menuTextView = requireView().findViewById(R.id.menuTextView3)
                        menuDot = requireView().findViewById(R.id.menuDot3)
                    }
                    3 -> {
                        menuView = requireView().findViewById(R.id.menu4)
                        menuImageView = requireView().findViewById(R.id.menuImageView4)
                        menuTextView = requireView().findViewById(R.id.menuTextView4)
                        menuDot = requireView().findViewById(R.id.menuDot4)
                    }
                    4 -> {
                        menuView = requireView().findViewById(R.id.menu5)
                        menuImageView = requireView().findViewById(R.id.menu2ImageView1)
                        menuTextView = requireView().findViewById(R.id.menu2TextView1)
                        menuDot = requireView().findViewById(R.id.menu2Dot1)
                    }
                    5 -> {
                        menuView = requireView().findViewById(R.id.menu6)
                        menuImageView = requireView().findViewById(R.id.menu2ImageView2)
                        menuTextView = requireView().findViewById(R.id.menu2TextView2)
                        menuDot = requireView().findViewById(R.id.menu2Dot2)
                    }
                    6 -> {
                        menuView = requireView().findViewById(R.id.menu7)
                        menuImageView = requireView().findViewById(R.id.menu2ImageView3)
                        menuTextView = requireView().findViewById(R.id.menu2TextView3)
                        menuDot = requireView().findViewById(R.id.menu2Dot3)
                    }
                    7 -> {
                        menuView = requireView().findViewById(R.id.menu8)
                        menuImageView = requireView().findViewById(R.id.menu2ImageView4)
                        menuTextView = requireView().findViewById(R.id.menu2TextView4)
                        menuDot = requireView().findViewById(R.id.menu2Dot4)
                    }
                }

                if (menuImageView != null) {
                    menuImageView.visibility = View.VISIBLE
                }
                if (menuTextView != null) {
                    menuTextView.visibility = View.VISIBLE
                }

                // Dots start hidden here and are turned on below only for Messages and Bills.
                if (menuDot != null) {
                    menuDot.visibility = View.GONE
                }

                if (menuArray[localCounter] == "Visits") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_visitors)
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.visits)
                    }
                }
                if (menuArray[localCounter] == "Messages") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_message)
                    }
                    if (menuTextView != null) {
                        // The colour is reset to black before the grey check, since the same text
                        // view may have been greyed on an earlier pass for another entry or unit.
                        menuTextView.setTextColor(resources.getColor(R.color.blackColor))
                    }
                    // Without a unit the Messages tile is greyed out; its click handler also
                    // returns without opening anything.
                    if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                        if (menuImageView != null) {
                            menuImageView.setImageResource(R.drawable.v2_ic_home_message_grey)
                        }
                        if (menuTextView != null) {
                            menuTextView.setTextColor(resources.getColor(R.color.darkgreyColor))
                        }
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.messages)
                    }

                    if (newMessage) {
                        if (menuDot != null) {
                            menuDot.visibility = View.VISIBLE
                        }
                    }
                }
                if (menuArray[localCounter] == "Forms") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_form)
                    }
                    if (menuTextView != null) {
                        menuTextView.setTextColor(resources.getColor(R.color.blackColor))
                    }
                    // Forms follows the same grey rule as Messages when there is no unit, and its
                    // tap is likewise ignored.
                    if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                        if (menuImageView != null) {
                            menuImageView.setImageResource(R.drawable.v2_ic_home_form_grey)
                        }
                        if (menuTextView != null) {
                            menuTextView.setTextColor(resources.getColor(R.color.darkgreyColor))
                        }
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.forms)
                    }
                }
                if (menuArray[localCounter] == "Bills") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_bill)
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.bills)
                    }

                    if (newBill) {
                        if (menuDot != null) {
                            menuDot.visibility = View.VISIBLE
                        }
                    }
                }
                if (menuArray[localCounter] == "Bookings") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_facility)
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.bookings)
                    }
                }
                if (menuArray[localCounter] == "Parcels") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_parcel)
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.parcels)
                    }
                }
                if (menuArray[localCounter] == "Partners") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_assistance)
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.partners)
                    }
                }
                if (menuArray[localCounter] == "Access") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_access)
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.access)
                    }
                }
                if (menuArray[localCounter] == "Community") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_community)
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.community)
                    }
                }
                if (menuArray[localCounter] == "Health") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_health_code)
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.health)
                    }
                }
                if (menuArray[localCounter] == "Parking") {
                    if (menuImageView != null) {
                        menuImageView.setImageResource(R.drawable.v2_ic_home_parking)
                    }
                    if (menuTextView != null) {
                        menuTextView.text = getString(R.string.parking)
                    }
                }

                // The slot advances only for entries that passed the enable checks.
                menuPosition += 1

                // The index is captured per tile and menuArray is read again at tap time, so the
                // listener opens whatever entry sits at that position when tapped.
                val finalLocalCounter = localCounter
                if (menuView != null) {
                    menuView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Each label check runs in turn and the last match sets the intent; if
                            // nothing matched the intent stays null and the tap does nothing.
                            var intent: Intent? = null

                            if (menuArray[finalLocalCounter] == "Visits") {
                                intent = Intent(
                                    requireContext(),
                                    com.melvonix.dhome.v2.listvisitor.ListVisitorActivity::class.java
                                )
                            }
                            if (menuArray[finalLocalCounter] == "Messages") {
                                intent = Intent(
                                    requireContext(),
                                    com.melvonix.dhome.v2.listmessage.ListMessageActivity::class.java
                                )

                                // The return comes after the intent is built, so without a unit
                                // the tap is simply ignored.
                                if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                                    return
                                }
                            }
                            if (menuArray[finalLocalCounter] == "Forms") {
                                intent = Intent(
                                    requireContext(),
                                    com.melvonix.dhome.v2.listform.ListFormActivity::class.java
                                )

                                if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                                    return
                                }
                            }
                            if (menuArray[finalLocalCounter] == "Bills") {
                                intent = Intent(
                                    requireContext(),
                                    com.melvonix.dhome.v2.listbill.ListBillActivity::class.java
                                )
                            }
                            if (menuArray[finalLocalCounter] == "Bookings") {
                                intent = Intent(
                                    requireContext(),
                                    com.melvonix.dhome.v2.listfacility.ListFacilityActivity::class.java
                                )
                            }
                            if (menuArray[finalLocalCounter] == "Parcels") {
                                intent = Intent(
                                    requireContext(),
                                    com.melvonix.dhome.v2.listparcel.ListParcelActivity::class.java
                                )
                            }
                            if (menuArray[finalLocalCounter] == "Partners") {
                                intent = Intent(
                                    requireContext(),
                                    com.melvonix.dhome.v2.listassistance.ListAssistanceActivity::class.java
                                )
                            }
                            if (menuArray[finalLocalCounter] == "Access") {
                                intent = Intent(
                                    requireContext(),
                                    com.melvonix.dhome.v2.createqr.CreateQRHomeActivity::class.java
                                )
                            }
                            // If both parking flags are set, the klive check runs second and its
                            // carplate list wins; if neither is set the tap opens nothing.
                            if (menuArray[finalLocalCounter] == "Parking") {
                                if (kparkParking) {
                                    intent = Intent(
                                        requireContext(),
                                        com.melvonix.dhome.v2.parking.kpark.lpr.ParkingActivity::class.java
                                    )
                                }
                                if (kliveParking) {
                                    intent = Intent(
                                        requireContext(),
                                        com.melvonix.dhome.v2.parking.klive.ListCarplateActivity::class.java
                                    )
                                }
                            }
                            if (menuArray[finalLocalCounter] == "Community") {
                                SetupActivity.logEvent(requireContext(), "home_community")
                                intent = Intent(
                                    requireContext(),
                                    com.melvonix.dhome.v2.utils.webview.WebViewActivity::class.java
                                )
                                // WebViewActivity takes its URL and title from static fields, so
                                // they are set just before the activity starts.
                                WebViewActivity.webViewURL = communityURL
                                WebViewActivity.webViewTitle = "Community"
                            }
                            // Without a unit the parent health screen opens instead of the unit
                            // one.
                            if (menuArray[finalLocalCounter] == "Health") {
                                if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                                    intent = Intent(
                                        requireContext(),
                                        com.melvonix.dhome.v2.createqr.CreateQRHealthParentActivity::class.java
                                    )
                                } else {
                                    intent = Intent(
                                        requireContext(),
                                        CreateQRHealthActivity::class.java
                                    )
                                }
                            }

                            // CLEAR_TOP brings an existing instance of the target forward instead
                            // of stacking a new one above it.
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                this@HomeFragment.startActivity(intent)
                                requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            }
                        }
                    }
                    )
                }
            }
        }
    }




    // Handles API responses by name and updates the dashboard views and pending counts.
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
         // Successful replies are parsed and handled by api name; any exception is caught below,
         // and only a Residences failure reaches the user.
         if (success) {
            try {
                val gson = GsonBuilder().create()
                // The body can only be read once, so it is read into a string here and each
                // handler parses that string with Gson.
                val getResponseString: String = response!!.body()!!.string()

                if (api == "Residences") {
                    // Routes to the string overload of refreshResidence, which sets the flags and
                    // issues the message, bill and unit requests.
                    refreshResidence(getResponseString)
                }
                if (api == "AllUnits") {
                    // Face setup values and the incomplete banner are reset so they reflect only
                    // the membership matched below.
                    SettingUpActivity.settingUUID = null
                    SettingUpActivity.settingStaffID = null
                    SettingUpActivity.settingICNumber = null
                    SettingUpActivity.settingProfileimage = null
                    SettingUpActivity.settingFRID = null
                    SettingUpActivity.settingMemberType = null
                    val alertInComplete: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.alertIncomplete)
                    alertInComplete.visibility = View.GONE
                    var passMembership = false

                    val getResponse = gson.fromJson(getResponseString, RetrofitPOJO::class.java)
                    // Non-school memberships match when either uuid or membership_uuid equals
                    // selectedUUID. A null data or list throws and ends the handler through the
                    // catch.
                    val nonSchoolsListSize: Int = getResponse!!.data!!.nonSchools!!.size
                    for (i in 0 until nonSchoolsListSize) {
                        val getUUID = getResponse.data!!.nonSchools!![i].uuid
                        val getMembershipUUID = getResponse.data!!.nonSchools!![i].membership_uuid

                        if (getUUID == selectedUUID || getMembershipUUID == selectedUUID) {
                            passMembership = true
                            val getFirstTime = getResponse.data!!.nonSchools!![i].first_login_at
                            // A null first_login_at marks the membership's first login, and
                            // updateFirstTimeAPI is called for it.
                            if (getFirstTime == null) {
                                RetrofitListAPI.updateFirstTimeAPI(
                                    requireContext(),
                                    this,
                                    false
                                )
                            }

                            // A missing carplate_per_unit becomes 0.
                            kliveParkLimit = getResponse.data!!.nonSchools!![i].carplate_per_unit ?: 0L

                            // Face setup only runs when the residence reply set user_fr_enabled.
                            if (user_fr_enabled) {
                                val getStaffID = getResponse.data!!.nonSchools!![i].staff_id
                                val getICNumber = getResponse.data!!.nonSchools!![i].ic_number
                                val getProfileImage: String? = getResponse.data!!.nonSchools!![i].photo_url
                                val getFRID: String? = getResponse.data!!.nonSchools!![i].staff_fr_id
                                val getMemberType: String? = getResponse.data!!.nonSchools!![i].membership_type
                                val getFRProfileImage: String? = getResponse.data!!.nonSchools!![i].fr_photo_url
                                SettingUpActivity.settingMemberType = getMemberType

                                // For residence sites only an existing face photo counts: staff
                                // id, IC number and face id are filled with random UUIDs, so the
                                // completeness check below passes. Other site types take the
                                // values from the membership as sent.
                                if (kipleResidenceEnabled) {
                                    if (getFRProfileImage != null) {
                                        SettingUpActivity.settingUUID = selectedUnitUUID
                                        SettingUpActivity.settingStaffID = UUID.randomUUID().toString()
                                        SettingUpActivity.settingICNumber = UUID.randomUUID().toString()
                                        SettingUpActivity.settingProfileimage = getFRProfileImage
                                        SettingUpActivity.settingFRID = UUID.randomUUID().toString()
                                    }
                                } else {
                                    SettingUpActivity.settingUUID = selectedUnitUUID
                                    SettingUpActivity.settingStaffID = getStaffID
                                    SettingUpActivity.settingICNumber = getICNumber
                                    SettingUpActivity.settingProfileimage = getProfileImage
                                    SettingUpActivity.settingFRID = getFRID
                                }

                                // Every ".0" in the text is removed, so an id sent as "1234.0"
                                // becomes "1234".
                                if (SettingUpActivity.settingStaffID != null) {
                                    SettingUpActivity.settingStaffID = SettingUpActivity.settingStaffID!!.replace(".0", "")
                                }
                                if (SettingUpActivity.settingFRID != null) {
                                    SettingUpActivity.settingFRID = SettingUpActivity.settingFRID!!.replace(".0", "")
                                }

                                // A profile with both a photo and a face id stores "skip" under
                                // profileFRPhoto and hides the banner; otherwise the banner is
                                // shown.
                                if (SettingUpActivity.settingProfileimage != null && SettingUpActivity.settingProfileimage!!.isNotEmpty() &&
                                    SettingUpActivity.settingFRID != null && SettingUpActivity.settingFRID!!.isNotEmpty()
                                ) {
                                    val dbOthers = DBOthers(context)
                                    dbOthers.deleteRecord("profileFRPhoto")
                                    dbOthers.insertRecord("profileFRPhoto", "skip")
                                    dbOthers.close()
                                    val alertInComplete: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.alertIncomplete)
                                    alertInComplete.visibility = View.GONE
                                } else {
                                    requireView().findViewById<RelativeLayout>(R.id.alertIncomplete).visibility = View.VISIBLE
                                }

                                // The stored marker is read back; anything other than "skip",
                                // including no record, opens SettingUpActivity with its skip
                                // button. Once "skip" has been stored it stays, so a later
                                // incomplete profile only shows the banner.
                                val dbOthers = DBOthers(context)
                                val getInstantString: String? = dbOthers.getRecord("profileFRPhoto")
                                dbOthers.close()

                                if (getInstantString == null || getInstantString.isEmpty() || getInstantString != "skip") {
                                    SettingUpActivity.skipButton = true
                                    val intent = Intent(context, SettingUpActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    activity?.startActivity(intent)
                                    activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                }

                                // The banner's link opens the reminder dialog, which leads to the
                                // same face setup screen.
                                requireView().findViewById<TextView>(R.id.viewReminder).setOnClickListener {
                                    openAlertReminder()
                                }
                            }
                        }
                    }

                    // School memberships match on parent_uuid only and carry no staff id, so in
                    // the non-residence branch settingStaffID ends up null.
                    val schoolsListSize: Int = getResponse.data!!.schools!!.size
                    for (i in 0 until schoolsListSize) {
                        val getUUID = getResponse.data!!.schools!![i].parent_uuid
                        if (getUUID == selectedUUID) {
                            passMembership = true
                            kliveParkLimit = getResponse.data!!.schools!![i].carplate_per_unit ?: 0L

                            if (user_fr_enabled) {
                                val getStaffID: String? = null
                                val getICNumber = getResponse.data!!.schools!![i].parent_ic
                                val getProfileImage: String? = getResponse.data!!.schools!![i].photo_url
                                val getFRID: String? = getResponse.data!!.schools!![i].parent_fr_id
                                val getMemberType: String? = getResponse.data!!.schools!![i].membership_type
                                val getFRProfileImage: String? = getResponse.data!!.schools!![i].fr_photo_url
                                SettingUpActivity.settingMemberType = getMemberType

                                if (kipleResidenceEnabled) {
                                    if (getFRProfileImage != null) {
                                        SettingUpActivity.settingUUID = selectedUnitUUID
                                        SettingUpActivity.settingStaffID = UUID.randomUUID().toString()
                                        SettingUpActivity.settingICNumber = UUID.randomUUID().toString()
                                        SettingUpActivity.settingProfileimage = getFRProfileImage
                                        SettingUpActivity.settingFRID = UUID.randomUUID().toString()
                                    }
                                } else {
                                    SettingUpActivity.settingUUID = selectedUnitUUID
                                    SettingUpActivity.settingStaffID = getStaffID
                                    SettingUpActivity.settingICNumber = getICNumber
                                    SettingUpActivity.settingProfileimage = getProfileImage
                                    SettingUpActivity.settingFRID = getFRID
                                }

                                if (SettingUpActivity.settingStaffID != null) {
                                    SettingUpActivity.settingStaffID = SettingUpActivity.settingStaffID!!.replace(".0", "")
                                }
                                if (SettingUpActivity.settingFRID != null) {
                                    SettingUpActivity.settingFRID = SettingUpActivity.settingFRID!!.replace(".0", "")
                                }

                                if (SettingUpActivity.settingProfileimage != null && SettingUpActivity.settingProfileimage!!.isNotEmpty() &&
                                    SettingUpActivity.settingFRID != null && SettingUpActivity.settingFRID!!.isNotEmpty()
                                ) {
                                    val dbOthers = DBOthers(context)
                                    dbOthers.deleteRecord("profileFRPhoto")
                                    dbOthers.insertRecord("profileFRPhoto", "skip")
                                    dbOthers.close()
                                    val alertInComplete: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.alertIncomplete)
                                    alertInComplete.visibility = View.GONE
                                } else {
                                    requireView().findViewById<RelativeLayout>(R.id.alertIncomplete).visibility = View.VISIBLE
                                }

                                val dbOthers = DBOthers(context)
                                val getInstantString: String? = dbOthers.getRecord("profileFRPhoto")
                                dbOthers.close()

                                if (getInstantString == null || getInstantString.isEmpty() || getInstantString != "skip") {
                                    SettingUpActivity.skipButton = true
                                    val intent = Intent(context, SettingUpActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    activity?.startActivity(intent)
                                    activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                }

                                requireView().findViewById<TextView>(R.id.viewReminder).setOnClickListener {
                                    openAlertReminder()
                                }
                            }
                        }
                    }

                    // A match in either list continues to deeplinks and call setup; no match shows
                    // the error screen and closes the host activity.
                    if (passMembership) {
                        checkNotificationDeeplink()
                    } else {
                        ErrorActivity.startActivity(requireContext(), getString(R.string.message_no_membership))
                        requireActivity().finish()
                    }
                }
                // Returns early when the residence header cannot be found in the current view,
                // before any view work.
                if (api == "MessageList") {
                    if (requireView().findViewById<TextView>(R.id.residenceTextView) == null) {
                        return
                    }

                    val getResponse = gson.fromJson(getResponseString, RetrofitPOJO::class.java)
                    newMessage = false
                    // Any returned resource turns on the Messages dot; an empty list turns it off.
                    if (getResponse!!.resource!!.isNotEmpty()) {
                        newMessage = true
                    }
                    // The grid is redrawn with the new dot state.
                    refreshView()

                    // Only the first MessageList reply for this view fades the skeleton out; later
                    // ones leave the content as it is.
                    if (!firstTimeRefresh) {
                        firstTimeRefresh = true
                        animateReplaceSkeleton(requireView().findViewById<FrameLayout>(R.id.frameLayout))
                    }

                    // A spinner started by refreshResidence is closed once, and the flag is
                    // cleared so the next load does not open another.
                    if (selectedProgressRefresh) {
                        selectedProgressRefresh = false
                        if (progressDialog != null) {
                            if (progressDialog!!.isShowing) {
                                progressDialog!!.dismiss()
                            }
                        }
                    }

                    SetupActivity.refreshUUID(requireContext())
                    val getResidenceUUID: String? = selectedResidenceUUID
                    val getUnitUUID: String? = selectedUnitUUID

                    val noticeTextView = requireView().findViewById<TextView>(R.id.noticeTextView)
                    // The default notice; later replies may replace it, and the notice tap handler
                    // matches this text to open the walkthrough.
                    noticeTextView.text = "Take a tour"

                    val noticeLinearLayout = requireView().findViewById<LinearLayout>(R.id.announcementLinearLayout)
                    // Announcements are requested only when refreshResidence showed the section.
                    // The filter keeps this residence's announcements whose block, floor and unit
                    // list are empty or match the selection, with the unit uuid matched by LIKE.
                    if (noticeLinearLayout.visibility == View.VISIBLE) {
                        val expressionAdvance = "((residence_uuid=$getResidenceUUID) AND ((block IS NULL) OR (block='$selectedBlockName')) AND ((floor IS NULL) OR (floor='$selectedFloorName')) AND ((units_uuid IS NULL) OR (units_uuid='') OR (units_uuid like '%$getUnitUUID%')))"
                        RetrofitListAPI.announcementListAPI(requireContext(), this, expressionAdvance, false, "3")
                    }

                    val cal = Calendar.getInstance()
                    // Despite the names, getDate is the end of today and getDateEnd the start of
                    // today, both local, so the queries below match passes whose span overlaps
                    // today.
                    val dateCurrentStart = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time) + " 23:59:59"
                    val dateCurrentEnd = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time) + " 00:00:00"
                    var getDate = dateCurrentStart
                    var getDateEnd = dateCurrentEnd
                    // Both strings are parsed in the device zone and written in UTC. Example at
                    // UTC+8: D 23:59:59 becomes D 15:59:59, and D 00:00:00 becomes 16:00:00 on the
                    // day before D. If parsing fails the local strings are sent unchanged.
                    val sdfSource = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    val sdfMalaysia = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    sdfMalaysia.timeZone = TimeZone.getTimeZone("UTC")

                    try {
                        val date = sdfSource.parse(dateCurrentStart)
                        getDate = sdfMalaysia.format(date!!.time)

                        try {
                            val dateend = sdfSource.parse(dateCurrentEnd)
                            getDateEnd = sdfMalaysia.format(dateend!!.time)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one
                    // indexes the names. Example: Wednesday is 4, giving 3 and "WED", which the
                    // recurring filters match with LIKE.
                    val getDay = cal.get(Calendar.DAY_OF_WEEK)
                    var days: String
                    when (getDay - 1) {
                        0 -> days = "SUN"
                        1 -> days = "MON"
                        2 -> days = "TUE"
                        3 -> days = "WED"
                        4 -> days = "THU"
                        5 -> days = "FRI"
                        6 -> days = "SAT"
                        else -> days = "MON"
                    }

                    // The count and flag are reset before the three queries go out, since each
                    // reply adds to the count.
                    visitorCount = 0
                    visitorNotification = false
                    // Null residence or unit ids throw here, so none of the visitor queries are
                    // sent.
                    totalOvertime(getResidenceUUID!!, getUnitUUID!!, getDate, getDateEnd, days)
                    totalCheckin(getResidenceUUID, getUnitUUID, getDate, getDateEnd, days)
                    totalUpcoming(getResidenceUUID, getUnitUUID, getDate, getDateEnd, days)
                }
                if (api == "VisitorIN" || api == "VisitorOUT" || api == "VisitorOVER") {
                    // Without a unit the counts are ignored and the notice keeps its current text.
                    if (selectedUnitUUID == "no_unit_uuid") {
                        return
                    }

                    val getResponse = gson.fromJson(getResponseString, RetrofitPOJO::class.java)

                    // Each reply adds its meta count, and a reply without a count adds nothing.
                    // Replies can arrive in any order, and the notice is rewritten with the
                    // running total after each one.
                    if (api == "VisitorIN" && getResponse.meta?.count != null) {
                        visitorCount += getResponse.meta.count.toInt()
                    }
                    if (api == "VisitorOUT" && getResponse.meta?.count != null) {
                        visitorCount += getResponse.meta.count.toInt()
                    }
                    if (api == "VisitorOVER" && getResponse.meta?.count != null) {
                        visitorCount += getResponse.meta.count.toInt()
                    }

                    // Example: counts of 2 and then 1 show the notice with 2 after the first reply
                    // and 3 after the second.
                    if (visitorCount > 0 && requireView().findViewById<TextView>(R.id.noticeTextView) != null) {
                        visitorNotification = true
                        requireView().findViewById<TextView>(R.id.noticeTextView).text = getString(R.string.you_have) + " " + visitorCount.toString() + " " + getString(R.string.visitor_today)
                    }
                }

                // Same pattern as MessageList for the Bills dot, followed by a redraw of the grid.
                if (api == "BillList") {
                    if (requireView().findViewById<TextView>(R.id.residenceTextView) == null) {
                        return
                    }

                    val getResponse = gson.fromJson(getResponseString, RetrofitPOJO::class.java)
                    newBill = false
                    if (getResponse!!.resource!!.isNotEmpty()) {
                        newBill = true
                    }
                    refreshView()
                }

                // Builds the announcement pager and may put the first announcement title into the
                // notice, then asks for unread notifications.
                if (api == "AnnouncementList") {
                    if (requireView().findViewById<TextView>(R.id.residenceTextView) == null) {
                        return
                    }

                    val getResponse = gson.fromJson(getResponseString, RetrofitPOJO::class.java)
                    val listAnnouncementObject: ArrayList<ListAnnouncementObject> = ArrayList()

                    // Each resource becomes a pager item carrying its five attachment fields.
                    val resourceListSize: Int = getResponse!!.resource!!.size
                    for (i in 0 until resourceListSize) {
                        val getUUID = getResponse.resource!!.get(i).uuid
                        val getTitle = getResponse.resource!!.get(i).title
                        val getContent = getResponse.resource!!.get(i).content
                        val getFilesByAttachment1 = getResponse.resource!!.get(i).files_by_attachment1
                        val getFilesByAttachment2 = getResponse.resource!!.get(i).files_by_attachment2
                        val getFilesByAttachment3 = getResponse.resource!!.get(i).files_by_attachment3
                        val getFilesByAttachment4 = getResponse.resource!!.get(i).files_by_attachment4
                        val getFilesByAttachment5 = getResponse.resource!!.get(i).files_by_attachment5
                        listAnnouncementObject.add(
                            ListAnnouncementObject(
                                getUUID,
                                getTitle,
                                getContent,
                                getFilesByAttachment1,
                                getFilesByAttachment2,
                                getFilesByAttachment3,
                                getFilesByAttachment4,
                                getFilesByAttachment5
                            )
                        )

                        // Only the first announcement normally reaches the notice: once its title
                        // replaces "Take a tour" the check fails for later ones, unless a title
                        // itself contains that phrase. Visitor text written earlier also blocks
                        // it.
                        if (requireView().findViewById<TextView>(R.id.noticeTextView) != null) {
                            val convertString = requireView().findViewById<TextView>(R.id.noticeTextView).text.toString().lowercase(Locale.getDefault())
                            if (convertString.contains("take a tour")) {
                                announcementNotification = true
                                announcementNotice = getUUID
                                requireView().findViewById<TextView>(R.id.noticeTextView).text = getTitle
                            }
                        }
                    }

                    // With no announcements the empty view shows and the link to the full list
                    // hides.
                    requireView().findViewById<LinearLayout>(R.id.announcement_empty_page_view).visibility = View.GONE
                    requireView().findViewById<FrameLayout>(R.id.allAnnouncementTextView).visibility = View.VISIBLE

                    if (listAnnouncementObject.size == 0) {
                        requireView().findViewById<LinearLayout>(R.id.announcement_empty_page_view).visibility = View.VISIBLE
                        requireView().findViewById<FrameLayout>(R.id.allAnnouncementTextView).visibility = View.GONE
                    }

                    // A new adapter is set on each reply, replacing the previous list.
                    requireView().findViewById<ViewPager>(R.id.viewPager).adapter = ListAnnouncementViewPager(
                        requireContext(),
                        requireActivity(),
                        listAnnouncementObject
                    )
                    requireView().findViewById<ViewPager>(R.id.viewPager).adapter!!.notifyDataSetChanged()

                    // Parcel state is cleared before unread notifications are requested; in this
                    // class that request is only issued here, so it depends on the announcement
                    // section being shown.
                    parcelNotification = false
                    RetrofitListAPI.unreadNotificationListAPI(requireContext(), this, true)
                }

                if (api == "NotificationList") {
                    if (requireView().findViewById<TextView>(R.id.residenceTextView) == null) {
                        return
                    }

                    // The reply is first read as a status object; when
                    // BaseMarketplace.errorMessage returns false the handler stops there.
                    val getResponseStatus = gson.fromJson(getResponseString, RetrofitDataPOJOStatus::class.java)
                    val validationSwitch: Boolean = BaseMarketplace.errorMessage(requireContext(), getResponseStatus)
                    if (!validationSwitch) {
                        return
                    }

                    val getResponse = gson.fromJson(getResponseString, RetrofitPOJODataArray::class.java)
                    val totalRecordListSize: Int = getResponse!!.data!!.size
                    for (i in 0 until totalRecordListSize) {
                        val getMessage: String? = getResponse.data!![i].message
                        val getTotalRecord: Long? = getResponse.data!![i].totalRecord

                        // Every record with a positive total sets the flag and writes its message,
                        // so the last such record decides the notice text.
                        if (getTotalRecord != null && getTotalRecord > 0) {
                            parcelNotification = true
                            requireView().findViewById<TextView>(R.id.noticeTextView).text = getMessage
                        }
                    }
                }

            } catch (e: Exception) {
                 // Only a Residences failure is reported, using the exception's message; failures
                 // while handling other replies are dropped.
                 if (api == "Residences") {
                     showToast(e.message)
                 }
            }
        } else {
            // Failed subscription and notification replies are dropped silently; other failures go
            // to RetrofitListAPI.onErrorResponseAPI, and exceptions there are swallowed.
            try {
                if (api == "SubscribeChannel") {
                    return
                }
                if (api == "NotificationList") {
                    return
                }
                RetrofitListAPI.onErrorResponseAPI(requireContext(), requireActivity(), response)
            } catch (e: Exception) {
            }
        }
    }




    // Reads the residence reply, sets the feature flags and menu entries,
    // then requests the unread messages, unpaid bills and units.
    private fun refreshResidence(getResponseString: String) {
        // Returns early when the residence header is gone, so nothing is reset for a view that no
        // longer exists.
        if (view?.findViewById<TextView>(R.id.residenceTextView) == null) return

        // Face setup values, the menu list and the partner list are cleared so that only this
        // reply's data remains.
        SettingUpActivity.settingUUID = null
        SettingUpActivity.settingStaffID = null
        SettingUpActivity.settingICNumber = null
        SettingUpActivity.settingProfileimage = null
        SettingUpActivity.settingFRID = null
        SettingUpActivity.settingMemberType = null

        menuArray.clear()
        ListAssistanceActivity.assistanceList.clear()

        // Site type, face and parking flags start false and are set only from this reply.
        kipleResidenceEnabled = false
        kipleOfficeEnabled = false
        kipleBuildingEnabled = false
        kipleMallEnabled = false
        kipleSchoolEnabled = false

        visitor_fr_enabled = false
        user_fr_enabled = false

        kliveParking = false
        kparkParking = false

        // The announcement section stays hidden unless a resource enables it.
        view?.findViewById<LinearLayout>(R.id.announcementLinearLayout)?.visibility = View.GONE

        val jsonBuilder = GsonBuilder().create()
        val json_callback = jsonBuilder.fromJson(getResponseString, RetrofitPOJOResidence::class.java)

        // Each resource writes the same shared fields, so with several resources the last one
        // decides the flags and text, while menu entries from each are appended in turn.
        for (i in json_callback!!.resource!!.indices) {
            val residenceType = json_callback.resource[i].type.toString()
            val emergency_number = json_callback.resource[i].emergency_number
            val cover_photo = json_callback.resource[i].cover_photo
            DashboardActivity.selectedCoverPhoto = cover_photo

            // Site types are reset per resource, so only the last resource's type counts.
            kipleResidenceEnabled = false
            kipleOfficeEnabled = false
            kipleBuildingEnabled = false
            kipleMallEnabled = false
            kipleSchoolEnabled = false

            // Types are matched by substring on the lowercased text, and several can be true at
            // once. Example: "Office Building" sets both office and building; "public spaces" and
            // "exhibition" count as mall.
            if (residenceType.lowercase(Locale.getDefault()).contains("residence"))     kipleResidenceEnabled = true
            if (residenceType.lowercase(Locale.getDefault()).contains("office"))        kipleOfficeEnabled    = true
            if (residenceType.lowercase(Locale.getDefault()).contains("building"))      kipleBuildingEnabled  = true
            if (residenceType.lowercase(Locale.getDefault()).contains("mall"))          kipleMallEnabled      = true
            if (residenceType.lowercase(Locale.getDefault()).contains("public spaces")) kipleMallEnabled      = true
            if (residenceType.lowercase(Locale.getDefault()).contains("exhibition"))    kipleMallEnabled      = true
            if (residenceType.lowercase(Locale.getDefault()).contains("school"))        kipleSchoolEnabled    = true

            val emergency_call_feature_enabled = json_callback.resource[i].emergency_call_feature_enabled
            val bill_feature_enabled = json_callback.resource[i].bill_feature_enabled
            val visitor_pass_feature_enabled = json_callback.resource[i].visitor_pass_feature_enabled
            val announcement_feature_enabled = json_callback.resource[i].announcement_feature_enabled
            val guidebook_feature_enabled = json_callback.resource[i].guidebook_feature_enabled
            val directory_feature_enabled = json_callback.resource[i].directory_feature_enabled
            val assistance_feature_enabled = json_callback.resource[i].assistance_feature_enabled
            val private_message_feature_enabled = json_callback.resource[i].private_message_feature_enabled
            val facility_feature_enabled = json_callback.resource[i].facility_feature_enabled
            val application_feature_enabled = json_callback.resource[i].application_feature_enabled
            val application_contractor_enabled = json_callback.resource[i].application_contractor_enabled
            val application_visitor_enabled = json_callback.resource[i].application_visitor_enabled
            val application_moving_enabled = json_callback.resource[i].application_moving_enabled
            val application_parking_spot_enabled = json_callback.resource[i].application_parking_spot_enabled
            var qrcode_enabled = json_callback.resource[i].qrcode_enabled
            var falco_user_enabled = json_callback.resource[i].falco_user_enabled
            var falco_visitor_enabled = json_callback.resource[i].falco_visitor_enabled
            var falco_booking_enabled = json_callback.resource[i].falco_booking_enabled
            val residence_info_feature_enabled = json_callback.resource[i].residence_info_feature_enabled

            val staff_directory_feature_enabled = json_callback.resource[i].staff_directory_feature_enabled
            var lpr_enabled = json_callback.resource[i].lpr_enabled

            var parking_feature_enabled = json_callback.resource[i].parking_feature_enabled

            // These two flags come straight from the reply and may be null until they are
            // defaulted below.
            klivehdfEnabled = json_callback.resource[i].hdf_enabled
            klivehealthcodeEnabled = json_callback.resource[i].health_code_enabled
            var guestSite = json_callback.resource[i].is_guest_site
            ListAssistanceActivity.made4uBoolean = json_callback.resource[i].made4u_enabled
            ListAssistanceActivity.made4uURLString = json_callback.resource[i].made4u_url
            AccountFragment.infoUUID = json_callback.resource[i].residence_info

            val allianz_insurance_enabled = json_callback.resource[i].allianz_insurance_enabled
            val atc_enabled = json_callback.resource[i].atc_enabled
            val shc_enabled = json_callback.resource[i].shc_enabled

            val credit_card_enabled = json_callback.resource[i].credit_card_enabled
            val online_banking_enabled = json_callback.resource[i].online_banking_enabled


            var community_enabled = json_callback.resource[i].community_enabled
            communityURL = json_callback.resource[i].community_url
            // Missing flags become false and a missing community URL becomes empty before any of
            // them is used.
            if (community_enabled == null)  community_enabled = false
            if (communityURL == null)       communityURL = ""
            if (residenceMarketPlace == null)  residenceMarketPlace = false

            if (lpr_enabled == null) lpr_enabled = false
            if (parking_feature_enabled == null) parking_feature_enabled = false
            if (ListAssistanceActivity.made4uBoolean == null) ListAssistanceActivity.made4uBoolean = false
            if (klivehdfEnabled == null) klivehdfEnabled = false
            if (klivehealthcodeEnabled == null) klivehealthcodeEnabled = false
            if (guestSite == null) guestSite = false

            if (qrcode_enabled == null) qrcode_enabled = false
            if (falco_user_enabled == null) falco_user_enabled = false
            if (falco_visitor_enabled == null) falco_visitor_enabled = false
            if (falco_booking_enabled == null) falco_booking_enabled = false

            // The QR and falco flags become the shared access flags; the Access tile depends on
            // the QR and falco user ones.
            access_card_control = qrcode_enabled!!
            access_falco_user = falco_user_enabled!!
            access_falco_visitor = falco_visitor_enabled!!
            access_falco_booking = falco_booking_enabled!!

            // parking_feature_enabled maps to kliveParking and lpr_enabled to kparkParking; the
            // Parking tile uses them to choose its screen.
            kliveParking = parking_feature_enabled
            kparkParking = lpr_enabled

            CreateBookingActivity.booking_type_enabled = true

            // A null credit_card_enabled or online_banking_enabled throws here; the catch in
            // onResponseAPI shows the exception message as a toast.
            ListBillActivity.creditCardEnable = credit_card_enabled!!
            ListBillActivity.onlineBankingEnable = online_banking_enabled!!
            ListAssistanceActivity.allianzInsurance = allianz_insurance_enabled
            ListAssistanceActivity.allianzTravelCare = atc_enabled
            ListAssistanceActivity.allianzSmartHome = shc_enabled


            AccountFragment.cardManageEnable = ListBillActivity.creditCardEnable
            AccountFragment.infoEnable = residence_info_feature_enabled
            AccountFragment.guideEnable = guidebook_feature_enabled
            AccountFragment.directoryEnable = directory_feature_enabled
            AccountFragment.lprEnable = lpr_enabled
            AccountFragment.staff_directoryEnable = staff_directory_feature_enabled

            defaultGuestRegister = guestSite

            // When lpr is off, the account screen's lpr flag takes the parking feature value, so
            // either kind of parking turns it on.
            if (AccountFragment.lprEnable != null)
                if (!AccountFragment.lprEnable!!)
                    AccountFragment.lprEnable = parking_feature_enabled

            // user_fr_enabled only changes when fr_enabled is true; false or null leaves the reset
            // value of false.
            if(json_callback.resource[i].fr_enabled != null && json_callback.resource[i].fr_enabled!!) {
                user_fr_enabled = json_callback.resource[i].fr_enabled!!
                visitor_fr_enabled = false
            }

            // Both flags are cleared per resource and set only when the reply sends true.
            sql_accounting_enabled = false
            visitor_onetime_enabled = false

            if(json_callback.resource[i].sql_accounting_enabled != null && json_callback.resource[i].sql_accounting_enabled!!)
                sql_accounting_enabled = true
            if(json_callback.resource[i].visitor_onetime_enabled != null && json_callback.resource[i].visitor_onetime_enabled!!)
                visitor_onetime_enabled = true

            ListFormActivity.applicationList = json_callback.resource[i].application_forms_by_residence_uuid
            val assistanceApp = json_callback.resource[i].residence_assistance_apps
            // A null residence_assistance_apps list throws; blank app uuids are skipped.
            for (k in assistanceApp!!.indices) {
                val app_uuid = assistanceApp[k].assistance_app_uuid
                if (app_uuid != null && app_uuid.isNotEmpty())
                    ListAssistanceActivity.assistanceList.add(app_uuid)
            }

            val fr_server_types = json_callback.resource[i].fr_server_types_by_residence_frs

            // When several server types carry a uuid, the last one is kept on RetrofitClient.
            if (fr_server_types != null)
                for (l in fr_server_types.indices) {
                    val fr_server_uuid = fr_server_types[l]
                    if (fr_server_uuid.uuid != null)
                        RetrofitClient.fr_server_uuid = fr_server_uuid.uuid
                }

            val fr_groups = json_callback.resource[i].fr_groups_by_residence_uuid
            val userFRArray = ArrayList<Int>()
            val visitorFRArray = ArrayList<Int>()

            // Group type 1 holds user face groups, type 2 visitor face groups
            if (fr_groups != null)
                for (m in fr_groups.indices) {
                    val fr_group_uuid = fr_groups[m]
                    val fr_group_id = fr_group_uuid.fr_group_id
                    val fr_group_type = fr_group_uuid.type

                    if (fr_group_type != null) {
                        if (fr_group_type == 1) {
                            if (fr_group_id != null)
                                userFRArray.add(fr_group_id)
                        }

                        if (fr_group_type == 2) {
                            if (fr_group_id != null)
                                visitorFRArray.add(fr_group_id)
                        }
                    }
                }

            // Only the visitor group ids are passed on, in the list's text form. Example: ids 3
            // and 7 become "[3, 7]".
            RetrofitClient.fr_group_id_visitor = visitorFRArray.toString()

            SetupActivity.refreshUUID(requireContext())

            CreateQRHealthActivity.residenceQuarantineDays = json_callback.resource[i].quarantine_days
            CreateQRHealthActivity.residenceNormalTemp = json_callback.resource[i].normal_temperature

            // The header shows unit and residence names; for non-residence sites it is replaced
            // below by the residence name alone.
            view?.findViewById<TextView>(R.id.residenceTextView)?.text = selectedUnitName + ", " + selectedResidenceName

            // bgHome shows for residence sites; any office-like type swaps it for bgOffice.
            view?.findViewById<ImageView>(R.id.bgHome)?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.bgOffice)?.visibility = View.INVISIBLE

            if (kipleOfficeEnabled || kipleBuildingEnabled || kipleMallEnabled || kipleSchoolEnabled) {
                view?.findViewById<TextView>(R.id.welcomeTextView)?.text = getString(R.string.welcome_to)
                view?.findViewById<TextView>(R.id.residenceTextView)?.text = selectedResidenceName.toString()

                view?.findViewById<ImageView>(R.id.bgHome)?.visibility = View.INVISIBLE
                view?.findViewById<ImageView>(R.id.bgOffice)?.visibility = View.VISIBLE
            }

            val profileName = DHomeAccountController.profile.name
            view?.findViewById<TextView>(R.id.nameTextView2)?.text = "$profileName?"

            view?.findViewById<ImageView>(R.id.nextImageView)?.let { changeIconColor(requireContext(), it, R.color.whiteColor) }
            // The call icon is hidden unless the resource enables emergency calls; emergencyNumber
            // keeps its earlier value otherwise, but a hidden icon cannot be tapped.
            view?.findViewById<ImageView>(R.id.callImageView)?.visibility = View.INVISIBLE

            if (emergency_call_feature_enabled == true) {
                view?.findViewById<ImageView>(R.id.callImageView)?.visibility = View.VISIBLE
                emergencyNumber = emergency_number
            }

            // Entries are appended in the order Visits, Messages, Parking, Forms, Bills, Bookings,
            // Partners, Access, Community, Health, which becomes the tile order. Parking, Bills
            // and Bookings need a real unit.
            if (visitor_pass_feature_enabled == true) menuArray.add("Visits")
            if (private_message_feature_enabled == true) menuArray.add("Messages")
            if (kliveParking || kparkParking)
                if (selectedUnitUUID != "no_unit_uuid")
                    menuArray.add("Parking")


            // The form list is rebuilt as a comma-terminated string with a count. Example:
            // contractor and moving enabled give
            // "application_contractor_enabled,application_moving_enabled," and a count of 2, which
            // adds Forms. With the form feature off the string stays empty and Forms is not added.
            ListFormActivity.application_enabled = ""
            ListFormActivity.application_enabled_count = 0

            val application_form_five_enabled   = json_callback.resource[i].application_form_five_enabled
            val application_form_six_enabled    = json_callback.resource[i].application_form_six_enabled
            val application_form_seven_enabled  = json_callback.resource[i].application_form_seven_enabled
            val application_form_eight_enabled  = json_callback.resource[i].application_form_eight_enabled
            val application_form_nine_enabled   = json_callback.resource[i].application_form_nine_enabled
            val application_form_ten_enabled    = json_callback.resource[i].application_form_ten_enabled

            if (application_feature_enabled == true) {
                if (application_contractor_enabled == true)       ListFormActivity.application_enabled = ListFormActivity.application_enabled + "application_contractor_enabled,"
                if (application_visitor_enabled == true)          ListFormActivity.application_enabled = ListFormActivity.application_enabled + "application_visitor_enabled,"
                if (application_moving_enabled == true)           ListFormActivity.application_enabled = ListFormActivity.application_enabled + "application_moving_enabled,"
                if (application_parking_spot_enabled == true)     ListFormActivity.application_enabled = ListFormActivity.application_enabled + "application_parking_spot_enabled,"

                if (application_form_five_enabled == true)        ListFormActivity.application_enabled = ListFormActivity.application_enabled + "application_form_five_enabled,"
                if (application_form_six_enabled == true)         ListFormActivity.application_enabled = ListFormActivity.application_enabled + "application_form_six_enabled,"
                if (application_form_seven_enabled == true)       ListFormActivity.application_enabled = ListFormActivity.application_enabled + "application_form_seven_enabled,"
                if (application_form_eight_enabled == true)       ListFormActivity.application_enabled = ListFormActivity.application_enabled + "application_form_eight_enabled,"
                if (application_form_nine_enabled == true)        ListFormActivity.application_enabled = ListFormActivity.application_enabled + "application_form_nine_enabled,"
                if (application_form_ten_enabled == true)         ListFormActivity.application_enabled = ListFormActivity.application_enabled + "application_form_ten_enabled,"

                if (application_contractor_enabled == true)       ListFormActivity.application_enabled_count = ListFormActivity.application_enabled_count!! + 1
                if (application_visitor_enabled == true)          ListFormActivity.application_enabled_count = ListFormActivity.application_enabled_count!! + 1
                if (application_moving_enabled == true)           ListFormActivity.application_enabled_count = ListFormActivity.application_enabled_count!! + 1
                if (application_parking_spot_enabled == true)     ListFormActivity.application_enabled_count = ListFormActivity.application_enabled_count!! + 1

                if (application_form_five_enabled == true)        ListFormActivity.application_enabled_count = ListFormActivity.application_enabled_count!! + 1
                if (application_form_six_enabled == true)         ListFormActivity.application_enabled_count = ListFormActivity.application_enabled_count!! + 1
                if (application_form_seven_enabled == true)       ListFormActivity.application_enabled_count = ListFormActivity.application_enabled_count!! + 1
                if (application_form_eight_enabled == true)       ListFormActivity.application_enabled_count = ListFormActivity.application_enabled_count!! + 1
                if (application_form_nine_enabled == true)        ListFormActivity.application_enabled_count = ListFormActivity.application_enabled_count!! + 1
                if (application_form_ten_enabled == true)         ListFormActivity.application_enabled_count = ListFormActivity.application_enabled_count!! + 1

                if (ListFormActivity.application_enabled!!.isNotEmpty())    menuArray.add("Forms")
            }

            if (bill_feature_enabled == true)
                if (selectedUnitUUID != "no_unit_uuid")  menuArray.add("Bills")

            if (facility_feature_enabled == true)
                if (selectedUnitUUID != "no_unit_uuid")  menuArray.add("Bookings")
            if (assistance_feature_enabled == true)
                menuArray.add("Partners")


            // Access appears for QR card control or falco user access; the visitor and booking
            // access flags do not add it.
            if (access_card_control || access_falco_user) menuArray.add("Access")

            if (community_enabled) menuArray.add("Community")

            // klivehealthcodeEnabled was defaulted to false above, so the !! here sees a value.
            if (klivehealthcodeEnabled!!) menuArray.add("Health")


            if (announcement_feature_enabled == true) {
                view?.findViewById<LinearLayout>(R.id.announcementLinearLayout)?.visibility = View.VISIBLE
            }
            // residenceMarketPlace is stored as sent and can be null; only an explicit true shows
            // the campaign banner below. delivery_enabled changes only when the reply carries a
            // value.
            residenceMarketPlace = json_callback.resource[i].marketplace_enabled
            if(json_callback.resource[i].delivery_enabled != null)
            delivery_enabled = json_callback.resource[i].delivery_enabled!!

            // The banner is hidden by default; at most one of the two cases below shows it.
            view?.findViewById<FrameLayout>(R.id.bannerHome)?.visibility = View.GONE

            // Without the health declaration banner, marketplace sites show the movement-control
            // banner until 2020-08-01
            if (!klivehdfEnabled!!)
                // Local wall-clock digits are read back as UTC and compared with a fixed UTC
                // cutoff. A failed parse leaves 0, so a failed current time shows the banner and a
                // failed cutoff hides it.
                if (residenceMarketPlace == true) {
                    try {
                        val calendar = Calendar.getInstance()
                        val tz = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        tz.format(calendar.time)

                        val date_format = "yyyy-MM-dd HH:mm:ss"
                        val sdf = SimpleDateFormat(date_format, Locale.US)
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                        var date_cur: Date? = null
                        var date_exp: Date? = null

                        try {
                            date_cur = sdf.parse(tz.format(calendar.time))
                            date_exp = sdf.parse("2020-08-01 00:00:00")
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }

                        var getCurrentTime_long: Long? = date_cur?.time
                        var getExpTime_long: Long? = date_exp?.time
                        if (getCurrentTime_long == null) getCurrentTime_long = 0
                        if (getExpTime_long == null) getExpTime_long = 0

                        if (getCurrentTime_long < getExpTime_long)
                            try {
                                view?.findViewById<FrameLayout>(R.id.bannerHome)?.visibility = View.VISIBLE
                                view?.findViewById<ImageView>(R.id.image)?.setImageResource(R.drawable.bg_banner_mco)
                                try {
                                    view?.findViewById<FrameLayout>(R.id.bannerHome)?.setOnClickListener {
                                        openAlertMCO()
                                    }
                                } catch (error: Exception) {}
                            } catch (e: Exception) { }


                    } catch (error: Exception) { }
                }



            // The health declaration banner takes priority and opens the form list when tapped.
            if (klivehdfEnabled!!) {
                view?.findViewById<FrameLayout>(R.id.bannerHome)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.image)?.setImageResource(R.drawable.bg_banner_home)
                view?.findViewById<FrameLayout>(R.id.bannerHome)?.setOnClickListener {
                    val intent = Intent(context, ListFormActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        }

        // Refreshes the selection before the filters below read it.
        SetupActivity.refreshUUID(requireContext())

        val creatorUUID = DHomeAccountController.profile.uuid.toString()

        // Example without a unit: the " AND (unit_uuid=no_unit_uuid)" clause is cut, leaving
        // "((is_seen_landlord=0) AND (residence_uuid=R) AND (creator_uuid=C))".
        var message_filter_string = ("((is_seen_landlord=0)" +
                " AND (unit_uuid=" + selectedUnitUUID + ")" +
                " AND (residence_uuid=" + selectedResidenceUUID + ")" +
                " AND (creator_uuid=" + creatorUUID + "))")
        if (selectedUnitUUID == "no_unit_uuid")
            message_filter_string = message_filter_string.replace(" AND (unit_uuid=" + selectedUnitUUID + ")", "")

        // Requests unseen messages this user created for the residence and, when there is one, the
        // unit.
        RetrofitListAPI.messageListAPI(requireContext(), this, message_filter_string, false)

        // Requests unpaid, undeleted, unseen bills for the residence and unit; the unit clause is
        // removed the same way when there is no unit.
        var bill_filter_string = ("((deleted_at is null) AND (is_seen_landlord=0)" +
                " AND (unit_uuid=" + selectedUnitUUID + ")" +
                " AND (residence_uuid=" + selectedResidenceUUID + ")" +
                " AND (status!=PAID))")
        if (selectedUnitUUID == "no_unit_uuid")
            bill_filter_string = bill_filter_string.replace(" AND (unit_uuid=" + selectedUnitUUID + ")", "")
        RetrofitListAPI.billListAPI(requireContext(), this, bill_filter_string, false)

        // The unit list is requested last; its reply checks membership, runs face setup and
        // handles pending deeplinks.
        RetrofitListAPI.allUnitAPI(requireContext(), this, selectedUUID)

    }


    /**
     * Showing removes any earlier skeleton before inflating a new one, so repeated calls do not
     * stack copies, and brings it in front of the content. Hiding only stops and hides the
     * shimmer.
     */
    private fun showSkeleton(show: Boolean){
        if(show){
            val skeletonScreenLayout = requireView().findViewById<LinearLayout>(R.id.skeletonLayout)
            skeletonScreenLayout?.removeAllViews()
            val inflater = getContext()!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val v: ViewGroup = inflater.inflate(R.layout.v2_skeleton_home, null) as ViewGroup
            requireView().findViewById<LinearLayout>(R.id.skeletonLayout)?.addView(v)
            requireView().findViewById<ShimmerLayout>(R.id.shimmerSkeleton)?.visibility = View.VISIBLE
            requireView().findViewById<ShimmerLayout>(R.id.shimmerSkeleton)?.startShimmerAnimation()
            requireView().findViewById<LinearLayout>(R.id.skeletonLayout)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.skeletonLayout)?.bringToFront()
        }else{
            requireView().findViewById<ShimmerLayout>(R.id.shimmerSkeleton)?.stopShimmerAnimation()
            requireView().findViewById<ShimmerLayout>(R.id.shimmerSkeleton)?.visibility = View.GONE
        }
    }

    /**
     * Fades the real content in and the skeleton out over the same duration; the shimmer stops
     * only after the skeleton fade ends.
     */
    private fun animateReplaceSkeleton(resultView: View){
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f
        resultView.animate().alpha(1f).setDuration(DashboardActivity.fadeTime).start()
        requireView().findViewById<LinearLayout>(R.id.skeletonLayout)?.animate()?.alpha(0f)?.setDuration(DashboardActivity.fadeTime)?.withEndAction {  showSkeleton(false) }?.start()
    }

    /**
     * Counts visitors checked in whose pass has already ended, reported as VisitorOVER. One-time
     * passes match when end_time is before now; recurring ones when end_repeat_pass_date is before
     * now and the repeat days include today. Passes from the user, a guard, or an admin for this
     * user all count.
     */
    private fun totalOvertime(
        userResidenceID: String,
        userUnitID: String,
        getDate: String,
        getDateEnd: String,
        days: String
    ) {
        // The current local time becomes a UTC string for comparison with pass times. Example at
        // UTC+8: 10:30:00 local becomes 02:30:00. On a parse failure the local string is used.
        var now = Calendar.getInstance()
        var formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var currentDate = formatter.format(now.getTime())

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        try {
            val curDate: Date = simpleDateFormat.parse(currentDate)
            currentDate = sdf.format(curDate.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val userUUID = DHomeAccountController.profile.uuid.toString()

        var stringBuilder = StringBuilder()
        // visitor one-time
        stringBuilder.append("(")
        stringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
        stringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
        stringBuilder.append(" AND (status=VALID)")
        stringBuilder.append(" AND (")
        stringBuilder.append("(")
        // created by self
        stringBuilder.append("(created_by=").append(userUUID).append(")")
        stringBuilder.append(" AND (type=User)")
        stringBuilder.append(") OR ")
        // created by guard
        stringBuilder.append("(type=Guard)")
        stringBuilder.append(" OR ")
        // created by building admin
        stringBuilder.append("(")
        stringBuilder.append("(type=Admin)")
        stringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
        stringBuilder.append(")")
        stringBuilder.append(")")
        stringBuilder.append(" AND (start_time<=").append(getDate).append(")")
        stringBuilder.append(" AND (end_time>=").append(getDateEnd).append(")")
        stringBuilder.append(" AND (end_time<").append(currentDate).append(")")
        stringBuilder.append(" AND (latest_scan_type=IN)")
        stringBuilder.append(" AND (repeat_type=ONE_TIME))")

        var visitorOneTime = stringBuilder.toString()

        // without a unit, match visitors created by the user instead
        if(userUnitID.equals("no_unit_uuid")) {
            // Example for user U: " AND (unit_uuid=no_unit_uuid)" becomes " AND (created_by=U)".
            visitorOneTime = visitorOneTime.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        // visitor recurring
        val rpStringBuilder = StringBuilder()
        rpStringBuilder.append("(")
        rpStringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
        rpStringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
        rpStringBuilder.append(" AND (status=VALID)")
        rpStringBuilder.append(" AND (")
        rpStringBuilder.append("(")
        // created by self
        rpStringBuilder.append("(created_by=").append(userUUID).append(")")
        rpStringBuilder.append(" AND (type=User)")
        rpStringBuilder.append(") OR ")
        // created by guard
        rpStringBuilder.append("(type=Guard)")
        rpStringBuilder.append(" OR ")
        // created by building admin
        rpStringBuilder.append("(")
        rpStringBuilder.append("(type=Admin)")
        rpStringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
        rpStringBuilder.append(")")
        rpStringBuilder.append(")")
        rpStringBuilder.append(" AND (latest_scan_type=IN)")
        rpStringBuilder.append(" AND (start_time<=").append(getDate).append(")")
        rpStringBuilder.append(" AND (end_repeat_pass_date>=").append(getDateEnd).append(")")
        rpStringBuilder.append(" AND (end_repeat_pass_date<").append(currentDate).append(")")
        // repeat_type is matched by LIKE on the day name, so "WED" matches any repeat_type text
        // that contains it.
        rpStringBuilder.append(" AND (repeat_type LIKE %" + days + "%")
        rpStringBuilder.append("))")

        var visitorRecurring = rpStringBuilder.toString()

        if(userUnitID.equals("no_unit_uuid")) {
            visitorRecurring = visitorRecurring.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        // The two parts are joined with OR, so one count covers both pass kinds.
        val visitorQuery = "(" + visitorOneTime + " OR " + visitorRecurring + ")"
        RetrofitListAPI.visitorTotalAPI(getContext()!!, this, visitorQuery, false, "VisitorOVER", 0)
    }

    /**
     * Counts visitors still inside, reported as VisitorIN. One-time passes match when open-ended
     * and started by the end of today, or covering today and ending at or after now; recurring
     * passes when they cover today, end at or after now and repeat today.
     */
    private fun totalCheckin(
        userResidenceID: String,
        userUnitID: String,
        getDate: String,
        getDateEnd: String,
        days: String
    ) {
        var now = Calendar.getInstance()
        var formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var currentDate = formatter.format(now.getTime())

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        try {
            val curDate: Date = simpleDateFormat.parse(currentDate)
            currentDate = sdf.format(curDate.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val userUUID = DHomeAccountController.profile.uuid.toString()

        var stringBuilder = java.lang.StringBuilder()
        // visitor one-time
        stringBuilder.append("(")
        stringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
        stringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
        stringBuilder.append(" AND (status=VALID)")
        stringBuilder.append(" AND (")
        stringBuilder.append("(")
        // created by self
        stringBuilder.append("(created_by=").append(userUUID).append(")")
        stringBuilder.append(" AND (type=User)")
        stringBuilder.append(") OR ")
        // created by guard
        stringBuilder.append("(type=Guard)")
        stringBuilder.append(" OR ")
        // created by building admin
        stringBuilder.append("(")
        stringBuilder.append("(type=Admin)")
        stringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
        stringBuilder.append(")")
        stringBuilder.append(")")
        stringBuilder.append(" AND (")
        // An open-ended pass only needs to have started by the end of today.
        stringBuilder.append("((end_time is null) AND (start_time<=").append(getDate).append("))")
        stringBuilder.append(" OR ")
        stringBuilder.append("((start_time<=").append(getDate).append(")")
        stringBuilder.append(" AND (end_time>=").append(getDateEnd).append(")")
        stringBuilder.append(" AND (end_time>=").append(currentDate).append(")")
        stringBuilder.append(")")
        stringBuilder.append(") AND (latest_scan_type=IN)")
        stringBuilder.append(" AND (repeat_type=ONE_TIME))")

        var visitorOneTime = stringBuilder.toString()

        // without a unit, match visitors created by the user instead
        if(userUnitID.equals("no_unit_uuid")) {
            visitorOneTime = visitorOneTime.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        // visitor recurring
        val rpStringBuilder = StringBuilder()
        rpStringBuilder.append("(")
        rpStringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
        rpStringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
        rpStringBuilder.append(" AND (status=VALID)")
        rpStringBuilder.append(" AND (")
        rpStringBuilder.append("(")
        // created by self
        rpStringBuilder.append("(created_by=").append(userUUID).append(")")
        rpStringBuilder.append(" AND (type=User)")
        rpStringBuilder.append(") OR ")
        // created by guard
        rpStringBuilder.append("(type=Guard)")
        rpStringBuilder.append(" OR ")
        // created by building admin
        rpStringBuilder.append("(")
        rpStringBuilder.append("(type=Admin)")
        rpStringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
        rpStringBuilder.append(")")
        rpStringBuilder.append(")")
        rpStringBuilder.append(" AND (latest_scan_type=IN)")
        rpStringBuilder.append(" AND (start_time<=").append(getDate).append(")")
        rpStringBuilder.append(" AND (end_repeat_pass_date>=").append(getDateEnd).append(")")
        rpStringBuilder.append(" AND (end_repeat_pass_date>=").append(currentDate).append(")")
        rpStringBuilder.append("  AND (repeat_type LIKE %" + days + "%")
        rpStringBuilder.append("))")

        var visitorRecurring = rpStringBuilder.toString()

        if(userUnitID.equals("no_unit_uuid")) {
            visitorRecurring = visitorRecurring.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        val visitorQuery = "(" + visitorOneTime + " OR " + visitorRecurring + ")"
        RetrofitListAPI.visitorTotalAPI(getContext()!!, this, visitorQuery, false, "VisitorIN", 0)
    }

    /**
     * Counts expected visitors who are not inside, reported as VisitorOUT: last scanned out or
     * never scanned, covering today and not yet expired, with recurring passes limited to today's
     * repeat day.
     */
    private fun totalUpcoming(
        userResidenceID: String,
        userUnitID: String,
        getDate: String,
        getDateEnd: String,
        days: String
    ) {
        var now = Calendar.getInstance()
        var formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var currentDate = formatter.format(now.getTime())

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        try {
            val curDate: Date = simpleDateFormat.parse(currentDate)
            currentDate = sdf.format(curDate.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val userUUID = DHomeAccountController.profile.uuid.toString()

        // visitor qr
        var stringBuilder = java.lang.StringBuilder()
        // visitor one-time
        stringBuilder.append("(")
            stringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
            stringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
            stringBuilder.append(" AND (status=VALID)")
            stringBuilder.append(" AND (")
                stringBuilder.append("(")
                    // created by self
                    stringBuilder.append("(created_by=").append(userUUID).append(")")
                    stringBuilder.append(" AND (type=User)")
                stringBuilder.append(") OR ")
                // created by guard
                stringBuilder.append("(type=Guard)")
            stringBuilder.append(" OR ")
            // created by building admin
            stringBuilder.append("(")
                stringBuilder.append("(type=Admin)")
                stringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
            stringBuilder.append(")")
            stringBuilder.append(")")
            stringBuilder.append(" AND (")
                stringBuilder.append("((end_time is null) AND (start_time<=").append(getDate).append("))")
                stringBuilder.append(" OR ")
                stringBuilder.append("((start_time<=").append(getDate).append(")")
                stringBuilder.append(" AND (end_time>=").append(getDateEnd).append(")")
                stringBuilder.append(")")
            stringBuilder.append(")")
            // Out or never scanned; checkpoint_times=0 further limits one-time passes.
            stringBuilder.append(" AND ((latest_scan_type=OUT) OR (latest_scan_type is null))")
            stringBuilder.append(" AND (checkpoint_times=0)")
            // A null end_time counts as not expired.
            stringBuilder.append(" AND ((end_time is null) OR (end_time>=").append(currentDate).append("))")
            stringBuilder.append(" AND (repeat_type=ONE_TIME)")
        stringBuilder.append(")")

        var visitorOneTime = stringBuilder.toString()

        // without a unit, match visitors created by the user instead
        if(userUnitID.equals("no_unit_uuid")) {
            visitorOneTime = visitorOneTime.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        // visitor recurring
        val rpStringBuilder = StringBuilder()
        rpStringBuilder.append("(")
            rpStringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
            rpStringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
            rpStringBuilder.append(" AND (status=VALID)")
            rpStringBuilder.append(" AND (")
            rpStringBuilder.append("(")
                // created by self
                rpStringBuilder.append("(created_by=").append(userUUID).append(")")
                rpStringBuilder.append(" AND (type=User)")
            rpStringBuilder.append(") OR ")
            // created by guard
            rpStringBuilder.append("(type=Guard)")
            rpStringBuilder.append(" OR ")
            // created by building admin
            rpStringBuilder.append("(")
            rpStringBuilder.append("(type=Admin)")
            rpStringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
            rpStringBuilder.append(")")
            rpStringBuilder.append(")")
            rpStringBuilder.append(" AND ((latest_scan_type=OUT) OR (latest_scan_type is null))")
            rpStringBuilder.append(" AND (start_time<=").append(getDate).append(")")
            rpStringBuilder.append(" AND (end_repeat_pass_date>=").append(getDateEnd).append(")")
            rpStringBuilder.append(" AND ((end_repeat_pass_date is null) OR (end_repeat_pass_date>=").append(currentDate).append("))")
            rpStringBuilder.append(" AND (repeat_type LIKE %" + days + "%")
        rpStringBuilder.append("))")

        var visitorRecurring = rpStringBuilder.toString()

        if(userUnitID.equals("no_unit_uuid")) {
            visitorRecurring = visitorRecurring.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        val visitorQuery = "(" + visitorOneTime + " OR " + visitorRecurring + ")"

        // All three counts end in the same handler, which sums them into visitorCount.
        RetrofitListAPI.visitorTotalAPI(getContext()!!, this, visitorQuery, false, "VisitorOUT", 0)

    }

    /**
     * Shows the campaign dialog from the banner; back and outside taps do not close it. Its button
     * sets DashboardActivity.goMart and sends a back press to the host activity, while the cancel
     * icon only closes it.
     */
    private fun openAlertMCO() {
        SetupActivity.logEvent(getContext()!!,"COVID_home_popup_button_marketplace")

        val inflater = getContext()!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_campaign_mco,activity!!.findViewById<ViewGroup>(R.id.custom))
        Calligrapher(getContext()).setViewFont(layout)

        val alertCancel: ImageView = layout.findViewById(R.id.alertCancel)
        val alertButton: AppCompatButton = layout.findViewById(R.id.alertButton)

        var alertDialogBuilder = AlertDialog.Builder(getContext()!!)
        alertDialogBuilder.setView(layout)
        alertDialogBuilder.setCancelable(false)

        var alertDialog = alertDialogBuilder.create()
        // The window exists only after show, so its background is changed afterwards; the cast
        // expects an InsetDrawable, and alpha 0 leaves only the inflated layout visible.
        alertDialog.show()
        (Objects.requireNonNull<Window>(alertDialog.window).decorView.background as InsetDrawable).alpha = 0

        alertCancel.setOnClickListener {
            alertDialog.dismiss()
        }

        alertButton.setOnClickListener {
            alertDialog.dismiss()
            DashboardActivity.goMart = true
            activity!!.onBackPressed()
        }
    }



    // Alert Reminder for Biometric/FaceID
    @SuppressLint("InflateParams")
    private fun openAlertReminder(){
        // The dialog is cancelable, so back or an outside tap closes it without starting setup.
        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_reminder, activity!!.findViewById(R.id.custom))

        Calligrapher(context).setViewFont(view)

        val alertButton: AppCompatButton = view.findViewById(R.id.alertButton)

        val alertDialogBuilder = AlertDialog.Builder(context!!)
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setCancelable(true)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()

        val decorView = Objects.requireNonNull<Window>(alertDialog.window).decorView
        val dialogBackground = decorView.background as InsetDrawable
        dialogBackground.alpha = 0

        alertButton.setOnClickListener{
            alertDialog.dismiss()

            val SETTING_UP = Intent(context, SettingUpActivity::class.java)
            // skipButton is a static flag read by SettingUpActivity, so it is set before the
            // start.
            SettingUpActivity.skipButton = true
            SETTING_UP.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(SETTING_UP)
            activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    //Alert dialog form Visitor Management
    @SuppressLint("InflateParams")
    private fun openAlertVisitorForm(viewLayout: Int, message: String?) {
        // A null message falls back to a fixed phrase; the caller's layout selects approve or
        // rejected styling.
        var detailsMessage = message
        if (detailsMessage == null) {
            detailsMessage = "Your visitor"
        }
        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(viewLayout, activity!!.findViewById(R.id.custom))

        Calligrapher(context).setViewFont(view)
        val detailsTitle: TextView = view.findViewById(io.dhome.android.R.id.detailsTitle)
        val alertButton: AppCompatButton = view.findViewById(R.id.alertButton)

        detailsTitle.text = detailsMessage

        val alertDialogBuilder = AlertDialog.Builder(context!!)
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setCancelable(true)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()

        val decorView = Objects.requireNonNull<Window>(alertDialog.window).decorView
        val dialogBackground = decorView.background as InsetDrawable
        dialogBackground.alpha = 0

        alertButton.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
    }

    //Alert dialog form Application Form
    @SuppressLint("InflateParams")
    private fun openAlertApplicationForm(viewLayout: Int, message: String?, messageTitle: String?) {
        var detailsMessage = message
        if (detailsMessage == null) {
            detailsMessage = "Your form application"
        }
        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(viewLayout, activity!!.findViewById(R.id.custom))

        Calligrapher(context).setViewFont(view)
        val alertTitle: TextView = view.findViewById(R.id.alertTitle)
        val detailsTitle: TextView = view.findViewById(io.dhome.android.R.id.detailsTitle)
        val alertButton: AppCompatButton = view.findViewById(R.id.alertButton)

        alertTitle.text = messageTitle
        detailsTitle.text = detailsMessage

        val alertDialogBuilder = AlertDialog.Builder(context!!)
        alertDialogBuilder.setView(view)
        // Unlike the visitor dialog, this one only closes through its button.
        alertDialogBuilder.setCancelable(false)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()

        val decorView = Objects.requireNonNull<Window>(alertDialog.window).decorView
        val dialogBackground = decorView.background as InsetDrawable
        dialogBackground.alpha = 0

        alertButton.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
    }

    //Alert dialog form Add Office
    @SuppressLint("InflateParams")
    private fun openAlertAddOffice(viewLayout: Int, message: String?, messageTitle: String?, buttonTitle: String?, btnSkip: Boolean?) {
        var detailsMessage = message
        if (detailsMessage == null) {
            detailsMessage = "Your request approval"
        }
        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(viewLayout, activity!!.findViewById(R.id.custom))

        Calligrapher(context).setViewFont(view)
        val alertTitle: TextView = view.findViewById(R.id.alertTitle)
        val detailsTitle: TextView = view.findViewById(io.dhome.android.R.id.detailsTitle)
        val alertButton: AppCompatButton = view.findViewById(R.id.alertButton)
        val skipButton: AppCompatButton = view.findViewById(io.dhome.android.R.id.skipButton)

        // btnSkip must not be null; true shows the skip button, which closes the dialog just as
        // the main button does.
        if (btnSkip!!) {
            skipButton.visibility = View.VISIBLE
        }

        alertTitle.text = messageTitle
        detailsTitle.text = detailsMessage
        alertButton.text = buttonTitle

        val alertDialogBuilder = AlertDialog.Builder(context!!)
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setCancelable(false)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()

        val decorView = Objects.requireNonNull<Window>(alertDialog.window).decorView
        val dialogBackground = decorView.background as InsetDrawable
        dialogBackground.alpha = 0

        alertButton.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
        skipButton.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
    }

    // check if notification intent available
    private fun checkNotificationDeeplink() {
        // The pending notification type left on LaunchActivity.RequestCode picks the screen; a
        // null or unknown type opens nothing.
        var nextIntent : Intent? = null
        when (LaunchActivity.RequestCode.notification_intent) {
            "drlocker" -> {
                nextIntent = Intent(context, ListNotificationActivity::class.java)
            }
            "bill","bills" -> {
                nextIntent = Intent(context, ListBillActivity::class.java)
            }
            "form","applications","application" -> {
                nextIntent = Intent(context, ListFormActivity::class.java)
            }
            "visitor" -> {
                nextIntent = Intent(context, ListVisitorActivity::class.java)
            }
            "announcement" -> {
                nextIntent = Intent(context, ListAnnouncementActivity::class.java)
            }
            "privateMessage" -> {
                nextIntent = Intent(context, ListMessageActivity::class.java)
            }
            "comment" -> {
                nextIntent = Intent(context, ListMessageActivity::class.java)
            }
            "residence_unit","residence_units" -> {
                nextIntent = Intent(context, ListUnitActivity::class.java)
            }
        }

        if (nextIntent != null) {

            // The raw notification fields go along as extras for the target screen.
            nextIntent.putExtra("intent", LaunchActivity.RequestCode.notification_intent)
            nextIntent.putExtra("approved", LaunchActivity.RequestCode.notification_approved)
            nextIntent.putExtra("message", LaunchActivity.RequestCode.notification_message)
            nextIntent.putExtra("deeplink_body", LaunchActivity.RequestCode.notification_body)

            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(nextIntent)
            activity?.overridePendingTransition(0,0)

            // reset deeplink name after triggered
            LaunchActivity.RequestCode.notification_intent = null
            // All four fields are cleared after launch, so the deeplink fires once even though
            // this runs after every matched units reply.
            LaunchActivity.RequestCode.notification_approved = null
            LaunchActivity.RequestCode.notification_message = null
            LaunchActivity.RequestCode.notification_body = null

        } else {

            // A pending call takes precedence over call registration; its data moves to
            // TwilioCallActivity's static field and is cleared here before the start.
            if (LaunchActivity.RequestCode.call_intent != null) {

                TwilioCallActivity.twilio_intent_data = LaunchActivity.RequestCode.call_intent
                LaunchActivity.RequestCode.call_intent = null
                val TWILIO_INTENT = Intent(context, TwilioCallActivity::class.java)
                TWILIO_INTENT.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity?.startActivity(TWILIO_INTENT)
                activity?.overridePendingTransition(0,0)

            }
            else if (TWILIO_REG_ACCESS_TOKEN.isNullOrEmpty()) {
                // retrieve access token from server
                retrieveAccessToken()
            }
        }
    }

    /**
     * Fetches a Twilio access token with Ion, passing the profile uuid as identity and the push
     * SID. On success the token is stored and registration starts; on failure a toast appears and
     * TWILIO_REG_ACCESS_TOKEN stays empty, so a later units reply tries again.
     */
    private fun retrieveAccessToken() {
        // get identity retrieve from account information
        TWILIO_IDENTITY = DHomeAccountController.profile.uuid.toString()

        // call server to get twilio access token
        val url = "$TWILIO_ACCESS_TOKEN_SERVER_URL?identity=$TWILIO_IDENTITY&push_sid=$TWILIO_PUSH_SID"
        (Ion.with(this).load(url) as Builders.Any.B).asString().setCallback { ex, result ->
            if (ex == null) {
                // if call server successful
                TWILIO_ACCESS_TOKEN = result
                // Registration needs the new access token, so it starts only from this success
                // branch.
                registerForCallInvites()
            } else {
                showToastMessage("Error register call service. Unable to receive calls")
            }
        }
    }

    // RetroFit Response

    fun showError(message: String?) {
        // Picks a toast by substring: a socket timeout gives the timeout text, "HTTP 401" gives no
        // toast, any other message a server error, and null an unknown error.
        if (message != null) {
            if (message.contains("SocketTimeoutException")) {
                showToastMessage("Time out exception")
            } else if (message.contains("HTTP 401")) {
                if (sharedPreferences!!.getBoolean("firebase_available", false)) {
                }

            } else {
                if (sharedPreferences!!.getBoolean("firebase_available", false)) {
                }

                showToastMessage("Server error. Please try again later")
            }
        } else {
            if (sharedPreferences!!.getBoolean("firebase_available", false)) {
            }

            showToastMessage("Unknown error. Please try again later")
        }
    }

    /**
     * Shows the message as given, or a generic text when it is null; the Residences failure path
     * uses it.
     */
    fun showToast(message: String?) {
        if (message != null) {
            showToastMessage(message)
        } else {
            showToastMessage("Unknown error. Please try again later")
        }
    }


    /**
     * Gets the FCM token first, then registers it with Twilio Voice. Only a success listener is
     * attached, so a token failure leaves TWILIO_REG_ACCESS_TOKEN empty and a later units reply
     * tries again.
     */
    private fun registerForCallInvites() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(OnSuccessListener { instanceIdResult ->
                val fcmToken = instanceIdResult.token
                // registrationListener always returns an object, so the !! here does not throw.
                Voice.register(HomeFragment.TWILIO_ACCESS_TOKEN, Voice.RegistrationChannel.FCM, fcmToken, registrationListener()!!)
            })
    }

    /**
     * On success the registered token is kept, which stops further attempts in
     * checkNotificationDeeplink; on error it is cleared and a toast is shown, so the next check
     * retries.
     */
    private fun registrationListener(): RegistrationListener? {
        return object : RegistrationListener {
            override fun onRegistered(accessToken: String, fcmToken: String) {
                HomeFragment.TWILIO_REG_ACCESS_TOKEN = accessToken
            }

            override fun onError(error: RegistrationException, accessToken: String, fcmToken: String) {
                HomeFragment.TWILIO_REG_ACCESS_TOKEN = null
                val message = String.format(
                    Locale.US,
                    "Registration Error: %d, %s",
                    error.errorCode,
                    error.message
                )
                showToastMessage("Error register call service. Unable to receive calls")
            }
        }
    }

    /**
     * Shared state read and written by this fragment and other screens; it lasts for the process,
     * not for a single view.
     */
    companion object {
        /**
         * Unit id of the selection, or the literal "no_unit_uuid" when the membership has no unit;
         * menu greying, filters and visitor queries all test for that value.
         */
        var selectedUnitUUID: String? = null
        /**
         * Membership id saved by refreshResidence and matched against uuid, membership_uuid or
         * parent_uuid in the units reply.
         */
        var selectedUUID: String? = null
        var selectedUnitName: String? = null

        var selectedBlockUUID: String? = null
        /**
         * Block and floor names are matched in the announcement filter; a null announcement block
         * or floor matches any selection.
         */
        var selectedBlockName: String? = null

        var selectedFloorUUID: String? = null
        var selectedFloorName: String? = null

        /**
         * Cleared at the start of refreshResidence and expected to be set again by
         * SetupActivity.refreshUUID.
         */
        var selectedResidenceUUID: String? = null
        var selectedResidenceName: String? = null

        /**
         * Set once a residence load or restart has happened in this process; chooses between
         * restarting through LaunchActivity and opening unit selection.
         */
        var getrefreshApp = false
        /**
         * Cleared by onViewCreated and set by the first MessageList reply for the view; while
         * false, refreshResidence shows the skeleton.
         */
        var firstTimeRefresh = false
        /**
         * Set elsewhere to ask for a spinner on the next load; cleared by onViewCreated and by the
         * MessageList handler.
         */
        var selectedProgressRefresh = false

        /**
         * Makes the push channel subscription in refreshView happen at most once per process.
         */
        var push_subscription = false
        /**
         * Set from fr_enabled by refreshResidence; gates the face setup checks in the units reply.
         */
        var user_fr_enabled = false
        var visitor_fr_enabled = false
        /**
         * Site type flags from the residence type text; more than one can be true, and they gate
         * Visits and Bills, the header text and the background.
         */
        var kipleResidenceEnabled = false
        var kipleMallEnabled = false
        var kipleOfficeEnabled = false
        var kipleBuildingEnabled = false
        var kipleSchoolEnabled = false
        var access_falco_user = false
        var access_falco_booking = false
        var access_falco_visitor = false
        var access_card_control = false
        var kliveParking = false
        var kparkParking = false

        /**
         * Results handed over by other screens: each trio is a pending flag, an approved flag and
         * a message, consumed once by onResume.
         */
        var formApplication = false
        var formApplicationStatus = false
        var formApplicationMessage: String? = null
        var formResidenceUnit = false
        var formResidenceUnitStatus = false
        var formResidenceUnitMessage: String? = null
        var formVisitorComing = false
        var formVisitorStatus = false
        var formVisitorMessage: String? = null

        var TWILIO_IDENTITY: String = ""
        /**
         * Built once, when the companion is first initialised, by appending "accessToken" to the
         * production Twilio base URL.
         */
        val TWILIO_ACCESS_TOKEN_SERVER_URL = BaseConfig.PRODTWILIOURL() + "accessToken"
        /**
         * Sent as push_sid when requesting the access token.
         */
        var TWILIO_PUSH_SID = BaseConfig.PRODTWILIOPUSHSID()
        /**
         * Filled by retrieveAccessToken and passed to Voice.register.
         */
        var TWILIO_ACCESS_TOKEN: String = ""
        /**
         * Set when Voice registration succeeds and cleared on failure; null or empty makes
         * checkNotificationDeeplink fetch a new token.
         */
        var TWILIO_REG_ACCESS_TOKEN: String? = null
        private var TWILIO_ACCESS_KEY_SID = "YOUR_TWILIO_API_KEY_SID"
        private var TWILIO_ACCESS_KEY_SECRET = "YOUR_TWILIO_API_KEY_SECRET"

        // variable used for reboot phone to restart voip if exception happens
        var REBOOT_PHONE = false

        // Response from Server
        var multi_property = false

        /**
         * These default to true, so the Visits and Bills gating in refreshView applies only after
         * another screen sets them to false.
         */
        var permissionManageVisitor = true
        var permissionManageBill = true
        var permissionManageUtility = true
        var permissionManageBooking = true
        var permissionManageHousehold = true
        /**
         * Copy of is_guest_site, false when the reply has none.
         */
        var defaultGuestRegister : Boolean = false
        /**
         * Only updated when the reply carries a value, so otherwise it keeps the previous value.
         */
        var delivery_enabled = false

        /**
         * Ordered tile labels built by refreshResidence and read by refreshView and by tile taps;
         * labels are compared as exact strings.
         */
        var menuArray: ArrayList<String> = ArrayList()
        /**
         * Carplates allowed per unit for the matched membership, 0 when the reply has none.
         */
        var kliveParkLimit: Long? = 0
        /**
         * Nullable because they are copied from the reply as sent; refreshResidence replaces null
         * with false before use.
         */
        var klivehdfEnabled: Boolean? = false
        var klivehealthcodeEnabled: Boolean? = false
        /**
         * Starts true and is overwritten by each residence resource, possibly with null.
         */
        var residenceMarketPlace: Boolean? = true
        var sql_accounting_enabled: Boolean? = false
        var visitor_onetime_enabled: Boolean? = false

        //dynamic emergency call
        var emergencyNumber: String? = null
    }
}
