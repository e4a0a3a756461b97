package com.melvonix.dhome.v2.dashboard

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.BaseFragment
import com.melvonix.android.framework.orchestra.installation.Installation
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createqr.CreateQRHealthActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import org.json.JSONException

/**
 * Home dashboard that lays out up to eight menu shortcuts from menuArray and subscribes once per
 * process to push channels. Most state lives in the companion object, so every instance of this
 * fragment shares it.
 */
class HomeFragment : BaseFragment(), RetrofitCallAPI.CallBack {

    private var communityURL: String? = null
    private var menuPosition = 0
    private var newBill = false
    private var newMessage = false

    /**
     * Must run between view creation and view destruction: every requireView() throws
     * IllegalStateException outside that window. Safe to call repeatedly, because each call first
     * hides all slots and then rebuilds them from menuArray.
     */
    @Throws(JSONException::class)
    private fun refreshView() {
        // menuPosition counts only enabled entries, so the shown shortcuts fill slots
        // contiguously. For example, with menuArray ["Visits", "Messages"] and Visits disabled,
        // Messages lands in slot 0, not slot 1.
        menuPosition = 0

        // Make sure we are subscribed to the update channels (only once)
        if (push_subscription == false) {
            // The flag is set before the uuid check, so if no device uuid is stored yet, no
            // further attempt is made for the rest of the process. The flag lives in the companion
            // object, so recreating the fragment does not resubscribe either.
            push_subscription = true

            val preferences = Installation.sharedPreferences(requireContext())
            if (preferences.contains("uuid")) {
                val device_uuid = preferences.getString("uuid", null)
                // A stored but empty uuid is treated the same as a missing one.
                if (device_uuid != null && device_uuid.isNotEmpty()) {
                    SetupActivity.refreshUUID(requireContext())

                    // Both values must be non-null here, or the !! below throws
                    // NullPointerException. By then push_subscription is already true, so no later
                    // refresh tries again.
                    val activity_residence_uuid = HomeFragment.selectedResidenceUUID
                    val activity_unit_uuid = HomeFragment.selectedUnitUUID

                    // Subscribe to updates for the user profile, the residence and the unit
                    val subscription_user_profile_uuid =
                        DHomeAccountController.profile.uuid
                            .toString()
                    // Three separate channels: the user profile, the residence and the unit. Each
                    // call passes this fragment as the RetrofitCallAPI.CallBack.
                    RetrofitListAPI.subscribeChannelAPI(
                        requireContext(),
                        this,
                        device_uuid,
                        "user_profile",
                        subscription_user_profile_uuid,
                        false
                    )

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

        // Hide every icon, label and dot in all eight slots first, so slots filled by an earlier
        // refresh with more entries do not stay visible. The slot containers menu1..menu8
        // themselves are not hidden here.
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
        requireView().findViewById<LinearLayout>(R.id.menu_empty_page_view).visibility = View.GONE
        // The empty-page view depends only on menuArray being empty, not on how many entries end
        // up enabled.
        if (menuArray.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.menu_empty_page_view).visibility = View.VISIBLE
        }
        val menuArraySize = menuArray.size
        // Entries are matched by exact, case-sensitive names. A name not listed below still takes
        // a slot and makes its icon and label visible, but sets no image, text or click target for
        // it.
        for (localCounter in 0 until menuArraySize) {
            var isEnabled = true
            // Without the manage-visitor permission, Visits shows only if at least one of the
            // office, building, mall or school flags is true. For example, permission false,
            // office false and mall true gives enabled.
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
            // Bills is gated only when both the bill and the utility permissions are missing;
            // either one alone keeps it enabled. The same four flags then decide, as for Visits.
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

                // Positions 0–3 map to the first row (menu1–menu4 with the menu* views). Positions
                // 4–7 map to the second row (menu5–menu8 with the menu2* views). From the ninth
                // enabled entry on, all four views stay null, so the entry is not shown.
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

                // Dots start hidden and are turned on only for Messages (newMessage) and Bills
                // (newBill).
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
                        // The colour is reset to black before the grey check, because views are
                        // reused across refreshes. A slot greyed out earlier would otherwise stay
                        // grey.
                        menuTextView.setTextColor(resources.getColor(R.color.blackColor))
                    }
                    // With the "no_unit_uuid" placeholder, Messages and Forms are drawn grey, and
                    // their click handlers return without opening anything.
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

                // Incremented only for enabled entries, matching the reset at the top of this
                // method.
                menuPosition += 1

                // The listener looks up menuArray by index at click time, not at bind time. If
                // menuArray changes before the next refresh, the click follows whatever entry is
                // now at that index.
                val finalLocalCounter = localCounter
                if (menuView != null) {
                    menuView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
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
                            // If both parking flags are true, the later assignment wins and
                            // ListCarplateActivity opens. If neither is true, intent stays null
                            // and the click does nothing.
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
                                // WebViewActivity reads its URL and title from static fields, so
                                // they must be set before startActivity. communityURL is passed as
                                // is, including null.
                                WebViewActivity.webViewURL = communityURL
                                WebViewActivity.webViewTitle = "Community"
                            }
                            if (menuArray[finalLocalCounter] == "Health") {
                                // Without a unit, Health opens the parent QR screen instead of the
                                // unit-specific one.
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

                            // A null intent, for example from an unmatched name or Parking with no
                            // provider, makes the click a no-op.
                            if (intent != null) {
                                // If the target activity is already in the task, the activities
                                // above it are cleared instead of stacking a second copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                this@HomeFragment.startActivity(intent)
                                // overridePendingTransition applies to the transition just
                                // requested, so it has to follow startActivity.
                                requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            }
                        }
                    }
                    )
                }
            }
        }
    }

    /**
     * Shared by all HomeFragment instances. The values persist across fragment recreation but not
     * across process restart. The permission flags default to true and the kiple* flags to false
     * until something else assigns them.
     */
    companion object {
        var selectedUnitUUID: String? = null

        private var selectedResidenceUUID: String? = null
        private var permissionManageVisitor: Boolean = true
        private var permissionManageBill: Boolean = true
        private var permissionManageUtility: Boolean = true
        var menuArray: ArrayList<String> = ArrayList()
        /**
         * Guards the one-time channel subscription in refreshView.
         */
        private var push_subscription: Boolean = false
        private var kipleOfficeEnabled: Boolean = false
        private var kipleBuildingEnabled: Boolean = false
        private var kipleMallEnabled: Boolean = false
        private var kipleSchoolEnabled: Boolean = false
    }
}
