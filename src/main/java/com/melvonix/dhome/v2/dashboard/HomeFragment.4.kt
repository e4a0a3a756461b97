package com.melvonix.dhome.v2.dashboard

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.BaseFragment
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createbooking.CreateBookingActivity
import com.melvonix.dhome.v2.createqr.CreateQRHealthActivity
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import com.melvonix.dhome.v2.listassistance.ListAssistanceActivity
import com.melvonix.dhome.v2.listbill.ListBillActivity
import com.melvonix.dhome.v2.listform.ListFormActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitClient
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJOResidence
import com.google.gson.GsonBuilder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * State lives in the companion object, so every instance of this fragment shares it and it
 * outlives any single view.
 */
class HomeFragment : BaseFragment(), RetrofitCallAPI.CallBack {

    companion object {
        private var menuArray = ArrayList<String>()

        private var emergencyNumber: String? = null
        private var selectedResidenceName: String? = null
        private var selectedResidenceUUID: String? = null

        private var selectedUnitName: String? = null
        private var selectedUnitUUID: String? = null
        private var selectedUUID: String? = null

        private var user_fr_enabled = false
        private var visitor_fr_enabled = false
        private var defaultGuestRegister = false
        private var kipleResidenceEnabled = false
        private var kipleOfficeEnabled = false
        private var kipleBuildingEnabled = false
        private var kipleMallEnabled = false
        private var kipleSchoolEnabled = false

        private var kliveParking = false
        private var kparkParking = false
        private var access_card_control = false
        private var access_falco_user = false
        private var access_falco_visitor = false
        private var access_falco_booking = false
        private var klivehdfEnabled: Boolean? = null
        private var klivehealthcodeEnabled: Boolean? = null
        private var sql_accounting_enabled: Boolean? = null
        private var residenceMarketPlace: Boolean? = null
        private var visitor_onetime_enabled: Boolean? = null
        private var delivery_enabled = false
    }

    private var communityURL: String? = null

    // Reads the residence reply, sets the feature flags and menu entries,
    // then requests the unread messages, unpaid bills and units.
    private fun refreshResidence(getResponseString: String) {
        // Returns before any shared state is touched when the view is gone, so all statics keep
        // their previous values.
        if (view?.findViewById<TextView>(R.id.residenceTextView) == null) return

        // These face-enrolment fields on SettingUpActivity are shared, so they are cleared to stop
        // values from an earlier residence surviving a switch.
        SettingUpActivity.settingUUID = null
        SettingUpActivity.settingStaffID = null
        SettingUpActivity.settingICNumber = null
        SettingUpActivity.settingProfileimage = null
        SettingUpActivity.settingFRID = null
        SettingUpActivity.settingMemberType = null

        // Both lists are only appended to below. Clearing them first stops a repeated refresh from
        // duplicating entries.
        menuArray.clear()
        ListAssistanceActivity.assistanceList.clear()

        kipleResidenceEnabled = false
        kipleOfficeEnabled = false
        kipleBuildingEnabled = false
        kipleMallEnabled = false
        kipleSchoolEnabled = false

        visitor_fr_enabled = false
        user_fr_enabled = false

        kliveParking = false
        kparkParking = false

        view?.findViewById<LinearLayout>(R.id.announcementLinearLayout)?.visibility = View.GONE

        val jsonBuilder = GsonBuilder().create()
        val json_callback = jsonBuilder.fromJson(getResponseString, RetrofitPOJOResidence::class.java)

        // Each resource overwrites the same static flags, so with several resources the last one
        // decides them. menuArray is not cleared per resource, so entries from every resource pile
        // up. With an empty list no flags, banners or menu entries are set, but the message, bill
        // and unit requests after the loop still run.
        for (i in json_callback!!.getResource()!!.indices) {
            val residenceType = json_callback.getResource()[i].getType().toString()
            val emergency_number = json_callback.getResource()[i].getEmergency_number()
            val cover_photo = json_callback.getResource()[i].getCover_photo()
            DashboardActivity.selectedCoverPhoto = cover_photo

            // The type flags are reset per resource so only the current resource's type counts.
            // Matching is by substring, so one type string can raise several flags, e.g. "office
            // building" sets both office and building.
            kipleResidenceEnabled = false
            kipleOfficeEnabled = false
            kipleBuildingEnabled = false
            kipleMallEnabled = false
            kipleSchoolEnabled = false

            if (residenceType.lowercase(Locale.getDefault()).contains("residence"))     kipleResidenceEnabled = true
            if (residenceType.lowercase(Locale.getDefault()).contains("office"))        kipleOfficeEnabled    = true
            if (residenceType.lowercase(Locale.getDefault()).contains("building"))      kipleBuildingEnabled  = true
            if (residenceType.lowercase(Locale.getDefault()).contains("mall"))          kipleMallEnabled      = true
            // "public spaces" and "exhibition" reuse the mall flag, so they get the same layout as
            // malls.
            if (residenceType.lowercase(Locale.getDefault()).contains("public spaces")) kipleMallEnabled      = true
            if (residenceType.lowercase(Locale.getDefault()).contains("exhibition"))    kipleMallEnabled      = true
            if (residenceType.lowercase(Locale.getDefault()).contains("school"))        kipleSchoolEnabled    = true

            val emergency_call_feature_enabled = json_callback.getResource()[i].getEmergency_call_feature_enabled()
            val bill_feature_enabled = json_callback.getResource()[i].getBill_feature_enabled()
            val visitor_pass_feature_enabled = json_callback.getResource()[i].getVisitor_pass_feature_enabled()
            val announcement_feature_enabled = json_callback.getResource()[i].getAnnouncement_feature_enabled()
            val guidebook_feature_enabled = json_callback.getResource()[i].getGuidebook_feature_enabled()
            val directory_feature_enabled = json_callback.getResource()[i].getDirectory_feature_enabled()
            val assistance_feature_enabled = json_callback.getResource()[i].getAssistance_feature_enabled()
            val private_message_feature_enabled = json_callback.getResource()[i].getPrivate_message_feature_enabled()
            val facility_feature_enabled = json_callback.getResource()[i].getFacility_feature_enabled()
            val application_feature_enabled = json_callback.getResource()[i].getApplication_feature_enabled()
            val application_contractor_enabled = json_callback.getResource()[i].getApplication_contractor_enabled()
            val application_visitor_enabled = json_callback.getResource()[i].getApplication_visitor_enabled()
            val application_moving_enabled = json_callback.getResource()[i].getApplication_moving_enabled()
            val application_parking_spot_enabled = json_callback.getResource()[i].getApplication_parking_spot_enabled()
            var qrcode_enabled = json_callback.getResource()[i].getQrcode_enabled()
            var falco_user_enabled = json_callback.getResource()[i].getFalco_user_enabled()
            var falco_visitor_enabled = json_callback.getResource()[i].getFalco_visitor_enabled()
            var falco_booking_enabled = json_callback.getResource()[i].getFalco_booking_enabled()
            val residence_info_feature_enabled = json_callback.getResource()[i].getResidence_info_feature_enabled()

            val staff_directory_feature_enabled = json_callback.getResource()[i].getStaff_directory_feature_enabled()
            var lpr_enabled = json_callback.getResource()[i].getLpr_enabled()

            var parking_feature_enabled = json_callback.getResource()[i].getParking_feature_enabled()

            klivehdfEnabled = json_callback.getResource()[i].getHdf_enabled()
            klivehealthcodeEnabled = json_callback.getResource()[i].getHealth_code_enabled()
            var guestSite = json_callback.getResource()[i].is_guest_site()
            ListAssistanceActivity.made4uBoolean = json_callback.getResource()[i].getMade4u_enabled()
            ListAssistanceActivity.made4uURLString = json_callback.getResource()[i].getMade4u_url()
            AccountFragment.infoUUID = json_callback.getResource()[i].getResidence_info()

            val allianz_insurance_enabled = json_callback.getResource()[i].getAllianz_insurance_enabled()
            val atc_enabled = json_callback.getResource()[i].getAtc_enabled()
            val shc_enabled = json_callback.getResource()[i].getShc_enabled()

            val credit_card_enabled = json_callback.getResource()[i].getCredit_card_enabled()
            val online_banking_enabled = json_callback.getResource()[i].getOnline_banking_enabled()


            var community_enabled = json_callback.getResource()[i].getCommunity_enabled()
            communityURL = json_callback.getResource()[i].getCommunity_url()
            // Missing fields become false or "", so the `!!` and plain Boolean uses further down
            // cannot hit null for these values.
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

            // These `!!` cannot fail, because each value was defaulted to false just above.
            access_card_control = qrcode_enabled!!
            access_falco_user = falco_user_enabled!!
            access_falco_visitor = falco_visitor_enabled!!
            access_falco_booking = falco_booking_enabled!!

            kliveParking = parking_feature_enabled
            kparkParking = lpr_enabled

            CreateBookingActivity.booking_type_enabled = true

            ListBillActivity.creditCardEnable = credit_card_enabled!!
            ListBillActivity.onlineBankingEnable = online_banking_enabled!!
            ListAssistanceActivity.allianzInsurance = allianz_insurance_enabled
            ListAssistanceActivity.allianzTravelCare = atc_enabled
            ListAssistanceActivity.allianzSmartHome = shc_enabled


            // This mirrors creditCardEnable, which was assigned a few lines above.
            AccountFragment.cardManageEnable = ListBillActivity.creditCardEnable
            AccountFragment.infoEnable = residence_info_feature_enabled
            AccountFragment.guideEnable = guidebook_feature_enabled
            AccountFragment.directoryEnable = directory_feature_enabled
            AccountFragment.lprEnable = lpr_enabled
            AccountFragment.staff_directoryEnable = staff_directory_feature_enabled

            defaultGuestRegister = guestSite

            // lprEnable was just set from a non-null value, so this check always passes. The net
            // result is lprEnable = lpr_enabled OR parking_feature_enabled.
            if (AccountFragment.lprEnable != null)
                if (!AccountFragment.lprEnable!!)
                    AccountFragment.lprEnable = parking_feature_enabled

            // The face flags are only raised here. A false or missing fr_enabled leaves
            // user_fr_enabled at its reset value or at an earlier resource's value.
            // visitor_fr_enabled always ends up false.
            if(json_callback.getResource()[i].getFr_enabled() != null && json_callback.getResource()[i].getFr_enabled()!!) {
                user_fr_enabled = json_callback.getResource()[i].getFr_enabled()!!
                visitor_fr_enabled = false
            }

            // These two are reset for every resource and become true only on an explicit true from
            // the server.
            sql_accounting_enabled = false
            visitor_onetime_enabled = false

            if(json_callback.getResource()[i].getSql_accounting_enabled() != null && json_callback.getResource()[i].getSql_accounting_enabled()!!)
                sql_accounting_enabled = true
            if(json_callback.getResource()[i].getVisitor_onetime_enabled() != null && json_callback.getResource()[i].getVisitor_onetime_enabled()!!)
                visitor_onetime_enabled = true

            ListFormActivity.applicationList = json_callback.getResource()[i].getApplication_forms_by_residence_uuid()
            val assistanceApp = json_callback.getResource()[i].getResidence_assistance_apps()
            for (k in assistanceApp!!.indices) {
                val app_uuid = assistanceApp[k].getAssistance_app_uuid()
                // Null and empty app UUIDs are skipped, so assistanceList holds only non-empty
                // ids.
                if (app_uuid != null && app_uuid.isNotEmpty())
                    ListAssistanceActivity.assistanceList.add(app_uuid)
            }

            val fr_server_types = json_callback.getResource()[i].getFr_server_types_by_residence_frs()

            // Only the last non-null UUID in the list stays in RetrofitClient.
            if (fr_server_types != null)
                for (l in fr_server_types.indices) {
                    val fr_server_uuid = fr_server_types[l]
                    if (fr_server_uuid.getUuid() != null)
                        RetrofitClient.fr_server_uuid = fr_server_uuid.getUuid()
                }

            val fr_groups = json_callback.getResource()[i].getFr_groups_by_residence_uuid()
            val userFRArray = ArrayList<Int>()
            val visitorFRArray = ArrayList<Int>()

            // Group type 1 holds user face groups, type 2 visitor face groups
            if (fr_groups != null)
                for (m in fr_groups.indices) {
                    val fr_group_uuid = fr_groups[m]
                    val fr_group_id = fr_group_uuid.getFr_group_id()
                    val fr_group_type = fr_group_uuid.getType()

                    // Groups with any type other than 1 or 2, or with a null id, are dropped.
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

            // Stored as List.toString(). For example, ids 3 and 7 become "[3, 7]" and no ids
            // becomes "[]".
            RetrofitClient.fr_group_id_visitor = visitorFRArray.toString()

            // This runs once per resource and once more after the loop.
            SetupActivity.refreshUUID(requireContext())

            CreateQRHealthActivity.residenceQuarantineDays = json_callback.getResource()[i].getQuarantine_days()
            CreateQRHealthActivity.residenceNormalTemp = json_callback.getResource()[i].getNormal_temperature()

            view?.findViewById<TextView>(R.id.residenceTextView)?.text = selectedUnitName + ", " + selectedResidenceName

            view?.findViewById<ImageView>(R.id.bgHome)?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.bgOffice)?.visibility = View.INVISIBLE

            // Any non-residence type shows the residence name alone under the welcome text and
            // uses the office background. A plain residence keeps "unit, residence" and the home
            // background.
            if (kipleOfficeEnabled || kipleBuildingEnabled || kipleMallEnabled || kipleSchoolEnabled) {
                view?.findViewById<TextView>(R.id.welcomeTextView)?.text = getString(R.string.welcome_to)
                view?.findViewById<TextView>(R.id.residenceTextView)?.text = selectedResidenceName.toString()

                view?.findViewById<ImageView>(R.id.bgHome)?.visibility = View.INVISIBLE
                view?.findViewById<ImageView>(R.id.bgOffice)?.visibility = View.VISIBLE
            }

            val profileName = DHomeAccountController.profile.name
            view?.findViewById<TextView>(R.id.nameTextView2)?.text = "$profileName?"

            view?.findViewById<ImageView>(R.id.nextImageView)?.let { changeIconColor(requireContext(), it, R.color.whiteColor) }
            // The call button is hidden by default. emergencyNumber is updated only when the
            // feature is on; otherwise it keeps its earlier value.
            view?.findViewById<ImageView>(R.id.callImageView)?.visibility = View.INVISIBLE

            if (emergency_call_feature_enabled == true) {
                view?.findViewById<ImageView>(R.id.callImageView)?.visibility = View.VISIBLE
                emergencyNumber = emergency_number
            }

            if (visitor_pass_feature_enabled == true) menuArray.add("Visits")
            if (private_message_feature_enabled == true) menuArray.add("Messages")
            if (kliveParking || kparkParking)
                // "no_unit_uuid" means no unit is selected. Unit-scoped entries (Parking, Bills,
                // Bookings) are then left out, and the unit clause is dropped from the filters
                // below.
                if (selectedUnitUUID != "no_unit_uuid")
                    menuArray.add("Parking")


            // Reset per resource so forms from an earlier resource don't carry over. The string is
            // a list of flag names, each ending in a comma. For example, contractor and moving on
            // gives "application_contractor_enabled,application_moving_enabled," and a count of 2.
            ListFormActivity.application_enabled = ""
            ListFormActivity.application_enabled_count = 0

            val application_form_five_enabled   = json_callback.getResource()[i].getApplication_form_five_enabled()
            val application_form_six_enabled    = json_callback.getResource()[i].getApplication_form_six_enabled()
            val application_form_seven_enabled  = json_callback.getResource()[i].getApplication_form_seven_enabled()
            val application_form_eight_enabled  = json_callback.getResource()[i].getApplication_form_eight_enabled()
            val application_form_nine_enabled   = json_callback.getResource()[i].getApplication_form_nine_enabled()
            val application_form_ten_enabled    = json_callback.getResource()[i].getApplication_form_ten_enabled()

            // With the master flag off, the string stays "", the count stays 0 and no Forms entry
            // is added. With it on, Forms appears only if at least one sub-form is enabled.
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


            // Falco visitor or booking access alone does not add the Access entry.
            if (access_card_control || access_falco_user) menuArray.add("Access")

            if (community_enabled) menuArray.add("Community")

            // This `!!` holds because klivehealthcodeEnabled was defaulted to false above.
            if (klivehealthcodeEnabled!!) menuArray.add("Health")


            if (announcement_feature_enabled == true) {
                view?.findViewById<LinearLayout>(R.id.announcementLinearLayout)?.visibility = View.VISIBLE
            }
            residenceMarketPlace = json_callback.getResource()[i].getMarketplace_enabled()
            // When the field is missing, delivery_enabled keeps the value from an earlier resource
            // or refresh.
            if(json_callback.getResource()[i].getDelivery_enabled() != null)
            delivery_enabled = json_callback.getResource()[i].getDelivery_enabled()!!

            // The banner starts hidden for each resource and is shown only by one of the two
            // branches below.
            view?.findViewById<FrameLayout>(R.id.bannerHome)?.visibility = View.GONE

            // Without the health declaration banner, marketplace sites show the movement-control
            // banner until 2020-08-01
            if (!klivehdfEnabled!!)
                // Comparing with `== true` treats a null marketplace flag as off.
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
                        // A failed parse becomes 0. A missing current time therefore shows the
                        // banner, and a missing expiry keeps it hidden.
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



            // This runs after the marketplace branch, so when both apply the health declaration
            // banner and its click handler replace the movement-control ones.
            if (klivehdfEnabled!!) {
                view?.findViewById<FrameLayout>(R.id.bannerHome)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.image)?.setImageResource(R.drawable.bg_banner_home)
                view?.findViewById<FrameLayout>(R.id.bannerHome)?.setOnClickListener {
                    val intent = Intent(context, ListFormActivity::class.java)
                    // CLEAR_TOP reuses a ListFormActivity already on the back stack and finishes
                    // the activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        }

        // This runs even when the resource list is empty.
        SetupActivity.refreshUUID(requireContext())

        val creatorUUID = DHomeAccountController.profile.uuid.toString()

        // The unit clause is removed later by exact text match. If you change its wording here,
        // change the replace call too. Example with unit U, residence R and creator C:
        // "((is_seen_landlord=0) AND (unit_uuid=U) AND (residence_uuid=R) AND (creator_uuid=C))".
        // Without a unit it becomes "((is_seen_landlord=0) AND (residence_uuid=R) AND
        // (creator_uuid=C))".
        var message_filter_string = ("((is_seen_landlord=0)" +
                " AND (unit_uuid=" + selectedUnitUUID + ")" +
                " AND (residence_uuid=" + selectedResidenceUUID + ")" +
                " AND (creator_uuid=" + creatorUUID + "))")
        if (selectedUnitUUID == "no_unit_uuid")
            message_filter_string = message_filter_string.replace(" AND (unit_uuid=" + selectedUnitUUID + ")", "")

        RetrofitListAPI.messageListAPI(requireContext(), this, message_filter_string, false)

        // Matches bills that are not deleted, unseen by the landlord and not PAID.
        var bill_filter_string = ("((deleted_at is null) AND (is_seen_landlord=0)" +
                " AND (unit_uuid=" + selectedUnitUUID + ")" +
                " AND (residence_uuid=" + selectedResidenceUUID + ")" +
                " AND (status!=PAID))")
        if (selectedUnitUUID == "no_unit_uuid")
            // Like the message filter, this only works while the replaced text matches the clause
            // built above character for character.
            bill_filter_string = bill_filter_string.replace(" AND (unit_uuid=" + selectedUnitUUID + ")", "")
        RetrofitListAPI.billListAPI(requireContext(), this, bill_filter_string, false)

        RetrofitListAPI.allUnitAPI(requireContext(), this, selectedUUID)

    }

}
