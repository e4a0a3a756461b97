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
import com.melvonix.dhome.v2.retrofitv2.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import java.util.Locale

class HomeFragment : BaseFragment(), RetrofitCallAPI.CallBack {
    private val MEMBERSHIP_UUID = "selectedUnit"

    private var visitorCount = 0
    private var parcelNotification = false
    private var visitorNotification = false
    private var announcementNotification = false
    private var announcementNotice: String? = null
    private var communityURL: String? = null
    private var menuPosition = 0

    private var newMessage = false
    private var newBill = false

    var progressDialog: PageProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.v2_fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Calligrapher(context).setFont(view)

        // Each new view starts with these flags and the face-setup fields reset, so values from a
        // finished or abandoned setup do not leak into the next one.
        firstTimeRefresh = false
        selectedProgressRefresh = false
        SettingUpActivity.settingUUID = null
        SettingUpActivity.settingStaffID = null
        SettingUpActivity.settingICNumber = null
        SettingUpActivity.settingProfileimage = null
        SettingUpActivity.settingFRID = null
        SettingUpActivity.settingMemberType = null

        view.findViewById<RelativeLayout>(R.id.residenceRelativeLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, ListUnitActivity::class.java)
                // With CLEAR_TOP, an existing ListUnitActivity in the task is brought forward and
                // the activities above it are closed, instead of stacking a copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        view.findViewById<ImageView>(R.id.callImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val phoneNumber = emergencyNumber
                if (phoneNumber != null) {
                    SetupActivity.logEvent(context!!, "emergency_call")
                    // Spaces are removed so a number stored as "03 1234 5678" is sent as
                    // "0312345678".
                    val number1 = phoneNumber.replace(" ", "")
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call. If no emergency number is set, the tap does nothing.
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

        view.findViewById<TextView>(R.id.noticeTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (parcelNotification) {
                    val intent = Intent(context, ListNotificationActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                } else {
                    // The route is picked by matching the text shown on screen, lowercased with
                    // the device locale. Changing or translating that text changes where a tap
                    // goes. A parcel notice always wins, then a visitor notice, then the tour,
                    // then an announcement. If none matches, the tap does nothing.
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
                        // The announcement is passed through a static field, not an intent extra,
                        // so it must be set before the activity starts.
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

    override fun onResume() {
        super.onResume()
        refreshResidence()
        // Each pending result is cleared before its dialog opens, so it shows once even if
        // onResume runs again.
        if (formVisitorComing) {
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
                openAlertApplicationForm(R.layout.v2_dialog_approve, formApplicationMessage, getString(R.string.rejected))
            }
        }

        if (formResidenceUnit) {
            formResidenceUnit = false
            if (formResidenceUnitStatus) {
                openAlertAddOffice(R.layout.v2_dialog_approve2, formResidenceUnitMessage, getString(R.string.its_success), getString(R.string.lets_start), false)
            } else {
                openAlertAddOffice(R.layout.v2_dialog_approve2, formResidenceUnitMessage, getString(R.string.rejected), getString(R.string.lets_try_again), true)
            }
        }
    }

    /**
     * Sends the user to one of three places: the residence request when a residence is known, a
     * one-time restart through LaunchActivity, or the unit picker in every other case.
     */
    private fun refreshResidence() {
        ListUnitActivity.selectionUnit = false
        // Cleared before refreshUUID so a residence from an earlier resume cannot reach the check
        // below; only a value set from here on does.
        selectedResidenceUUID = null
        SetupActivity.refreshUUID(context!!)
        //check if got the selected uuid this user stored
        if (selectedUUID != null && selectedUUID!!.isNotEmpty()) {
            // Saved under the "selectedUnit" key. The empty-string check above keeps a blank UUID
            // out of the installation store.
            Installation.current(context!!).put(context!!, MEMBERSHIP_UUID, selectedUUID.toString())
            //check if a residence uuid was saved
            if (selectedResidenceUUID != null && selectedResidenceUUID!!.isNotEmpty()) {
                // Set whenever a residence is found, so a later resume with no residence opens the
                // unit picker instead of restarting again.
                getrefreshApp = true
                //check if the device is refresh at first time use or not
                if (!firstTimeRefresh) {
                    showSkeleton(true)
                }
                // Both flags were set to false in onViewCreated, so a fresh view shows the
                // skeleton and no progress dialog unless other code changes them first.
                if (selectedProgressRefresh) {
                    progressDialog = PageProgressDialog.show(context)
                }
                RetrofitListAPI.showErrorMessage = true
                RetrofitListAPI.residenceAPI(context!!, this, selectedResidenceUUID)
                // Set as soon as the request is sent, before any response comes back.
                DashboardActivity.loadAlready = true
            } else {
                // This flag lives in the companion object, so it holds for the life of the
                // process, not of this fragment. Only the first residence-less refresh restarts
                // the app.
                if (!getrefreshApp) {
                    getrefreshApp = true
                    MarketplaceShoppingCartDataController.resetController()
                    val intent = Intent(context, LaunchActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    // Finishing closes the dashboard so LaunchActivity can rebuild the flow from
                    // scratch.
                    activity!!.finish()
                } else {
                    ListUnitActivity.selectionUnit = true
                    val intent = Intent(context, ListUnitActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        } else {
            ListUnitActivity.selectionUnit = true
            val intent = Intent(context, ListUnitActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Companion state is shared by every HomeFragment and outlives view and fragment recreation,
     * but it is lost when the process dies.
     */
    companion object {
        private var selectedUnitUUID: String? = null
        var selectedUUID: String? = null
        private var selectedUnitName: String? = null

        private var selectedBlockUUID: String? = null
        private var selectedBlockName: String? = null

        private var selectedFloorUUID: String? = null
        private var selectedFloorName: String? = null

        var selectedResidenceUUID: String? = null
        private var selectedResidenceName: String? = null

        private var getrefreshApp = false
        private var firstTimeRefresh = false
        private var selectedProgressRefresh = false

        private var push_subscription = false
        private var user_fr_enabled = false
        private var visitor_fr_enabled = false
        private var kipleResidenceEnabled = false
        private var kipleMallEnabled = false
        private var kipleOfficeEnabled = false
        private var kipleBuildingEnabled = false
        private var kipleSchoolEnabled = false
        private var access_falco_user = false
        private var access_falco_booking = false
        private var access_falco_visitor = false
        private var access_card_control = false
        var kliveParking = false
        var kparkParking = false

        private var formApplication = false
        private var formApplicationStatus = false
        private var formApplicationMessage: String? = null
        private var formResidenceUnit = false
        private var formResidenceUnitStatus = false
        private var formResidenceUnitMessage: String? = null
        private var formVisitorComing = false
        private var formVisitorStatus = false
        private var formVisitorMessage: String? = null

        private var TWILIO_IDENTITY: String = ""
        private val TWILIO_ACCESS_TOKEN_SERVER_URL = BaseConfig.PRODTWILIOURL() + "accessToken"
        private var TWILIO_PUSH_SID = BaseConfig.PRODTWILIOPUSHSID()
        private var TWILIO_ACCESS_TOKEN: String = ""
        private var TWILIO_REG_ACCESS_TOKEN: String? = null

        private var permissionManageVisitor = true
        private var permissionManageBill = true
        private var permissionManageUtility = true
        private var permissionManageBooking = true
        private var permissionManageHousehold = true
        private var defaultGuestRegister : Boolean = false
        var delivery_enabled = false

        var menuArray: ArrayList<String> = ArrayList()
        private var kliveParkLimit: Long? = 0
        private var klivehdfEnabled: Boolean? = false
        private var klivehealthcodeEnabled: Boolean? = false
        private var residenceMarketPlace: Boolean? = true
        private var sql_accounting_enabled: Boolean? = false
        private var visitor_onetime_enabled: Boolean? = false

        //dynamic emergency call
        var emergencyNumber: String? = null
    }
}
