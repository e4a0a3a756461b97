package com.melvonix.dhome.v2.dashboard

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.melvonix.android.framework.BaseFragment
import com.melvonix.dhome.ErrorActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementObject
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementViewPager
import com.melvonix.dhome.v2.retrofitv2.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.google.gson.GsonBuilder
import okhttp3.ResponseBody
import retrofit2.Response
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class HomeFragment : BaseFragment(), RetrofitCallAPI.CallBack {

    /**
     * These values sit in the companion object, so they are shared by every instance in the
     * process and outlive fragment recreation.
     */
    companion object {
        var firstTimeRefresh: Boolean = false
        var kipleResidenceEnabled: Boolean = false
        var selectedBlockName: String? = null
        var selectedFloorName: String? = null
        var selectedProgressRefresh: Boolean = false
        var selectedResidenceUUID: String? = null
        var selectedUUID: String? = null
        var selectedUnitUUID: String? = null
        var user_fr_enabled: Boolean = false
        /**
         * This is set from carplate_per_unit on the matching entry. A null value becomes 0.
         */
        var kliveParkLimit: Long? = 0L
    }

    private var visitorNotification: Boolean = false
    private var newMessage: Boolean = false
    private var newBill: Boolean = false
    private var announcementNotice: String? = null
    private var announcementNotification: Boolean = false
    private var parcelNotification: Boolean = false
    private var visitorCount: Int = 0
    private var progressDialog: PageProgressDialog? = null

    // Handles API responses by name and updates the dashboard views and pending counts.
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
         if (success) {
            try {
                val gson = GsonBuilder().create()
                // The body is read once into a string here, because an OkHttp ResponseBody can be
                // consumed only once. Every branch below parses this same string.
                val getResponseString: String = response!!.body()!!.string()

                if (api == "Residences") {
                    refreshResidence(getResponseString)
                }
                if (api == "AllUnits") {
                    // These static setup fields are cleared first, so values from an earlier unit
                    // do not carry over when nothing matches or face setup is off.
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
                    val nonSchoolsListSize: Int = getResponse!!.data!!.nonSchools!!.size
                    for (i in 0 until nonSchoolsListSize) {
                        val getUUID = getResponse.data!!.nonSchools!![i].uuid
                        val getMembershipUUID = getResponse.data!!.nonSchools!![i].membership_uuid

                        // A non-school entry matches the selected UUID on either its own uuid or
                        // its membership_uuid. School entries below match only on parent_uuid. If
                        // both lists match, the school values are written last and win.
                        if (getUUID == selectedUUID || getMembershipUUID == selectedUUID) {
                            passMembership = true
                            val getFirstTime = getResponse.data!!.nonSchools!![i].first_login_at
                            if (getFirstTime == null) {
                                RetrofitListAPI.updateFirstTimeAPI(
                                    requireContext(),
                                    this,
                                    false
                                )
                            }

                            // A missing carplate_per_unit is stored as 0.
                            kliveParkLimit = getResponse.data!!.nonSchools!![i].carplate_per_unit ?: 0L

                            if (user_fr_enabled) {
                                val getStaffID = getResponse.data!!.nonSchools!![i].staff_id
                                val getICNumber = getResponse.data!!.nonSchools!![i].ic_number
                                val getProfileImage: String? = getResponse.data!!.nonSchools!![i].photo_url
                                val getFRID: String? = getResponse.data!!.nonSchools!![i].staff_fr_id
                                val getMemberType: String? = getResponse.data!!.nonSchools!![i].membership_type
                                val getFRProfileImage: String? = getResponse.data!!.nonSchools!![i].fr_photo_url
                                SettingUpActivity.settingMemberType = getMemberType

                                if (kipleResidenceEnabled) {
                                    if (getFRProfileImage != null) {
                                        SettingUpActivity.settingUUID = selectedUnitUUID
                                        // With this flag on and an FR photo present, random UUIDs
                                        // fill the staff, IC and FR IDs. That keeps the non-empty
                                        // check below true, so only the photo decides
                                        // completeness. If the photo is null, the fields keep the
                                        // nulls set above and the alert is shown.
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

                                // Every ".0" in the ID is removed, so "1234.0" becomes "1234".
                                // Note that "10.05" would also become "105".
                                if (SettingUpActivity.settingStaffID != null) {
                                    SettingUpActivity.settingStaffID = SettingUpActivity.settingStaffID!!.replace(".0", "")
                                }
                                if (SettingUpActivity.settingFRID != null) {
                                    SettingUpActivity.settingFRID = SettingUpActivity.settingFRID!!.replace(".0", "")
                                }

                                // A non-empty photo and FR ID mark setup as done. The "skip"
                                // record is written before it is read back below, so a complete
                                // profile never opens the setup screen.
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

                                // This condition reduces to "record is not skip". The setup screen
                                // opens for a missing, empty or different record.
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

                    // Schools carry no staff ID, so the non-kiple branch always stores a null
                    // staff ID for them.
                    val schoolsListSize: Int = getResponse.data!!.schools!!.size
                    for (i in 0 until schoolsListSize) {
                        val getUUID = getResponse.data!!.schools!![i].parent_uuid
                        if (getUUID == selectedUUID) {
                            passMembership = true
                            kliveParkLimit = getResponse.data!!.schools!![i].carplate_per_unit ?: 0L

                            if (user_fr_enabled) {
                                // Schools have no staff_id, so this is fixed at null.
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

                    // If no entry in either list matched the selected UUID, the user is sent to
                    // the error screen and this activity is closed.
                    if (passMembership) {
                        checkNotificationDeeplink()
                    } else {
                        ErrorActivity.startActivity(requireContext(), getString(R.string.message_no_membership))
                        requireActivity().finish()
                    }
                }
                if (api == "MessageList") {
                    // findViewById returns null when the id is not in the inflated layout. In that
                    // case the response is dropped.
                    if (requireView().findViewById<TextView>(R.id.residenceTextView) == null) {
                        return
                    }

                    val getResponse = gson.fromJson(getResponseString, RetrofitPOJO::class.java)
                    newMessage = false
                    if (getResponse!!.resource!!.isNotEmpty()) {
                        newMessage = true
                    }
                    refreshView()

                    // The flag lives in the companion object, so the skeleton is replaced once per
                    // process, not once per fragment instance.
                    if (!firstTimeRefresh) {
                        firstTimeRefresh = true
                        animateReplaceSkeleton(requireView().findViewById<FrameLayout>(R.id.frameLayout))
                    }

                    // The progress dialog is dismissed only after a refresh that set this flag,
                    // and the flag is cleared for the next refresh.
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
                    // "Take a tour" works as a placeholder. The announcement handler replaces the
                    // text only while it still contains this phrase, ignoring case. Visitor and
                    // parcel notices may overwrite it whenever their responses arrive.
                    noticeTextView.text = "Take a tour"

                    val noticeLinearLayout = requireView().findViewById<LinearLayout>(R.id.announcementLinearLayout)
                    // Announcements are requested only while their section is visible.
                    if (noticeLinearLayout.visibility == View.VISIBLE) {
                        // The filter matches the residence. Block and floor must be unset or equal
                        // to the selection. units_uuid must be null, empty, or contain the unit
                        // UUID anywhere as a substring.
                        val expressionAdvance = "((residence_uuid=$getResidenceUUID) AND ((block IS NULL) OR (block='$selectedBlockName')) AND ((floor IS NULL) OR (floor='$selectedFloorName')) AND ((units_uuid IS NULL) OR (units_uuid='') OR (units_uuid like '%$getUnitUUID%')))"
                        RetrofitListAPI.announcementListAPI(requireContext(), this, expressionAdvance, false, "3")
                    }

                    val cal = Calendar.getInstance()
                    // getDate holds today's 23:59:59 and getDateEnd holds today's 00:00:00, both
                    // in the device zone. They are then reformatted as UTC, so 23:59:59 at UTC+8
                    // becomes 15:59:59 UTC on the same day.
                    val dateCurrentStart = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time) + " 23:59:59"
                    val dateCurrentEnd = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time) + " 00:00:00"
                    var getDate = dateCurrentStart
                    var getDateEnd = dateCurrentEnd
                    val sdfSource = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    val sdfMalaysia = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    sdfMalaysia.timeZone = TimeZone.getTimeZone("UTC")

                    // If parsing fails, the local-time strings are passed on unchanged.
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

                    val getDay = cal.get(Calendar.DAY_OF_WEEK)
                    var days: String
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives
                    // 0..6. The else branch is never reached.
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

                    // The count is reset before the three requests are sent, so totals from an
                    // earlier refresh do not accumulate.
                    visitorCount = 0
                    visitorNotification = false
                    // Both UUIDs must be non-null. A null throws here and is swallowed by the
                    // outer catch, so no visitor requests are sent.
                    totalOvertime(getResidenceUUID!!, getUnitUUID!!, getDate, getDateEnd, days)
                    totalCheckin(getResidenceUUID, getUnitUUID, getDate, getDateEnd, days)
                    totalUpcoming(getResidenceUUID, getUnitUUID, getDate, getDateEnd, days)
                }
                if (api == "VisitorIN" || api == "VisitorOUT" || api == "VisitorOVER") {
                    // This marker UUID means no unit is selected, so visitor counts are ignored.
                    if (selectedUnitUUID == "no_unit_uuid") {
                        return
                    }

                    val getResponse = gson.fromJson(getResponseString, RetrofitPOJO::class.java)

                    // The three visitor responses arrive separately and each adds to the shared
                    // total. The notice shows the running sum, which is partial until all three
                    // have returned.
                    if (api == "VisitorIN" && getResponse.meta?.count != null) {
                        visitorCount += getResponse.meta.count.toInt()
                    }
                    if (api == "VisitorOUT" && getResponse.meta?.count != null) {
                        visitorCount += getResponse.meta.count.toInt()
                    }
                    if (api == "VisitorOVER" && getResponse.meta?.count != null) {
                        visitorCount += getResponse.meta.count.toInt()
                    }

                    // The visitor notice is set only when the total is positive. A zero count
                    // leaves any other text in place.
                    if (visitorCount > 0 && requireView().findViewById<TextView>(R.id.noticeTextView) != null) {
                        visitorNotification = true
                        requireView().findViewById<TextView>(R.id.noticeTextView).text = getString(R.string.you_have) + " " + visitorCount.toString() + " " + getString(R.string.visitor_today)
                    }
                }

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

                if (api == "AnnouncementList") {
                    if (requireView().findViewById<TextView>(R.id.residenceTextView) == null) {
                        return
                    }

                    val getResponse = gson.fromJson(getResponseString, RetrofitPOJO::class.java)
                    val listAnnouncementObject: MutableList<ListAnnouncementObject> = ArrayList()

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

                        if (requireView().findViewById<TextView>(R.id.noticeTextView) != null) {
                            val convertString = requireView().findViewById<TextView>(R.id.noticeTextView).text.toString().lowercase(Locale.getDefault())
                            // After the first match the text becomes that title. Later items then
                            // replace it only if their own title contains "take a tour".
                            if (convertString.contains("take a tour")) {
                                announcementNotification = true
                                announcementNotice = getUUID
                                requireView().findViewById<TextView>(R.id.noticeTextView).text = getTitle
                            }
                        }
                    }

                    // The empty view is hidden by default and shown again only when no
                    // announcements came back.
                    requireView().findViewById<LinearLayout>(R.id.announcement_empty_page_view).visibility = View.GONE
                    requireView().findViewById<FrameLayout>(R.id.allAnnouncementTextView).visibility = View.VISIBLE

                    if (listAnnouncementObject.size == 0) {
                        requireView().findViewById<LinearLayout>(R.id.announcement_empty_page_view).visibility = View.VISIBLE
                        requireView().findViewById<FrameLayout>(R.id.allAnnouncementTextView).visibility = View.GONE
                    }

                    // A new adapter is built on every response, so the pager always shows just
                    // this list.
                    requireView().findViewById<ViewPager>(R.id.viewPager).adapter = ListAnnouncementViewPager(
                        requireContext(),
                        requireActivity(),
                        listAnnouncementObject
                    )
                    requireView().findViewById<ViewPager>(R.id.viewPager).adapter!!.notifyDataSetChanged()

                    // The unread-notification request is chained after announcements. Its parcel
                    // message can therefore overwrite an announcement title.
                    parcelNotification = false
                    RetrofitListAPI.unreadNotificationListAPI(requireContext(), this, true)
                }

                if (api == "NotificationList") {
                    if (requireView().findViewById<TextView>(R.id.residenceTextView) == null) {
                        return
                    }

                    val getResponseStatus = gson.fromJson(getResponseString, RetrofitDataPOJOStatus::class.java)
                    // When this check returns false, the notification list is not read.
                    val validationSwitch: Boolean = BaseMarketplace.errorMessage(requireContext(), getResponseStatus)
                    if (!validationSwitch) {
                        return
                    }

                    val getResponse = gson.fromJson(getResponseString, RetrofitPOJODataArray::class.java)
                    val totalRecordListSize: Int = getResponse!!.data!!.size
                    for (i in 0 until totalRecordListSize) {
                        val getMessage: String? = getResponse.data!![i].message
                        val getTotalRecord: Long? = getResponse.data!![i].totalRecord

                        // Each record with a positive total overwrites the notice, so the last
                        // such record wins. Null or zero totals are skipped.
                        if (getTotalRecord != null && getTotalRecord > 0) {
                            parcelNotification = true
                            requireView().findViewById<TextView>(R.id.noticeTextView).text = getMessage
                        }
                    }
                }

            } catch (e: Exception) {
                 // Parsing and view errors are ignored for every API except Residences, which
                 // shows the exception message.
                 if (api == "Residences") {
                     showToastMessage(e.message!!)
                 }
            }
        } else {
            try {
                // Failures of SubscribeChannel and NotificationList are silent. Other failures go
                // to the shared error handler, and any exception it throws is ignored.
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

}
