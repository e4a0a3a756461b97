package com.melvonix.dhome.v2.createvisitor

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.edit.EditPhoneContactActivity
import com.melvonix.dhome.v2.listbuilding.ListBuildingActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.jaeger.library.StatusBarUtil
import java.util.Calendar
import kotlinx.android.synthetic.main.v2_activity_createmultiplevisitorstep1.*
import org.json.JSONArray

/**
 * First step of creating or editing a visit. Choices are passed to later screens through static
 * fields on CreateVisitorDetailsActivity, not through Intent extras.
 */
class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener, RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    /**
     * Static flags set by whichever screen opens this one, so they persist across instances until
     * something resets them.
     */
    companion object{
        var editVisitPass: Boolean = false
        var editUUID: String? = null
        var marketplaceVisitPass: Boolean = false
        var marketplaceVisitor: Boolean = false
    }

    private var checked_in_visitor: Boolean = false

    var nowDate: String? = null

    var repeatCalendar: Boolean = false
    var selecetedRepeatType: String = ""
    var selectedRepeatDate: String? = null
    var selectedTime: Long? = null

    var calendarBlockDayArray: JSONArray? = null
    var calendarOffDayArray: JSONArray? = null

    var attach_image_enabled: Boolean? = null
    var add_visitor_allowed: Boolean? = null

    var canChange: Boolean = false

    var attachmentUUID = arrayListOf<String>()
    var attachmentURL = arrayListOf<String?>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createmultiplevisitorstep1)

        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        // Clears any building chosen on an earlier visit, so the building picker starts empty.
        ListBuildingActivity.selectedBuildingUUID = null
        ListBuildingActivity.selectedBuildingName = null
        ListBuildingActivity.selectedBuildingType = null
        ListBuildingActivity.selectedBuildingBlockArray = null

        SetupActivity.refreshUUID(this)

        val selectedResidenceUUID = HomeFragment.selectedResidenceUUID
        val selectedUnitUUID = HomeFragment.selectedUnitUUID

        // Seeds the details screen with the residence picked on HomeFragment; the type is always
        // "residence" here.
        CreateVisitorDetailsActivity.selectedResidenceUUID = selectedResidenceUUID
        CreateVisitorDetailsActivity.selectedResidenceName = HomeFragment.selectedResidenceName
        CreateVisitorDetailsActivity.selectedResidenceType = "residence"

        visitBuildingView.visibility = View.GONE
        visitNormalView.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE

        if (HomeFragment.kipleBuildingEnabled || HomeFragment.kipleMallEnabled){
            visitorLabel.text = getString(R.string.host)
            addVisitorLabel.text = getString(R.string.add_host)
            recentdescLabel.text = getString(R.string.recent_host)
        }

        // Runs after the host-label block, so guest registration shows the building picker and
        // hides Next whatever the other flags say.
        if (HomeFragment.defaultGuestRegister){
            visitBuildingView.visibility = View.VISIBLE
            visitNormalView.visibility = View.GONE
            nextButton.visibility = View.GONE
            visitorLabel.text = getString(R.string.host)
            addVisitorLabel.text = getString(R.string.add_host)
            recentdescLabel.text = getString(R.string.recent_host)
        }

        // marketplaceVisitor is only ever set true here, never cleared.
        if (marketplaceVisitPass){
            marketplaceVisitor = true
        }

        EditPhoneContactActivity.contactName = null
        EditPhoneContactActivity.contactNumber = null

        changeIconColor(this, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener {
            onBackPressed()
        }

        backTextView.setOnClickListener {
            onBackPressed()
        }

        if (editVisitPass){
            titleTextView.text = "Edit visit"
        }
        else{
            titleTextView.text = getString(R.string.new_visit)
        }

        categoryFrameLayout.setOnClickListener {
            refreshType()
        }

        buildingFrameLayout.setOnClickListener {

            val intent = Intent(this, ListBuildingActivity::class.java)
            // CLEAR_TOP reuses an existing ListBuildingActivity in the task, finishing anything
            // above it, instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }


        startFrameLayout.setOnClickListener {
            // A checked-in visitor's time is locked during an edit unless canChange is true.
            if (checked_in_visitor && editVisitPass && !canChange){
                showToastMessage(getString(R.string.error_type_edit_time))
            }
            else{

                repeatCalendar = false

                // Zeroes the hour, minute and second fields of the current time; milliseconds are
                // kept.
                val cal: Calendar = Calendar.getInstance()
                cal.set(Calendar.HOUR, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)

                editEndTimeOnly = false
                // For a checked-in visitor being edited, only the end time may change. The dialog
                // opens at the stored time when one is known.
                if (checked_in_visitor && editVisitPass){
                    editEndTimeOnly = true
                    if (selectedTime != null){
                        CalendarDialog.openCalendar(this, this, this, CalendarDialog.NORMAL, canChange, calendarBlockDayArray, calendarOffDayArray, selectedTime!!, 0L, selectedTime!!, 0)
                    }
                    else{
                        CalendarDialog.openCalendar(this, this, this, CalendarDialog.NORMAL, canChange, calendarBlockDayArray, calendarOffDayArray, cal.timeInMillis, 0L, cal.timeInMillis, 0)
                    }
                }
                else{
                    CalendarDialog.openCalendar(this, this, this, CalendarDialog.NORMAL, canChange, calendarBlockDayArray, calendarOffDayArray, cal.timeInMillis, 0L, cal.timeInMillis, 0)
                }
            }
        }



        // The repeat end picker is date-only and always passes false for the change flag.
        endrepeatFrameLayout.setOnClickListener {
            repeatCalendar = true

            val cal: Calendar = Calendar.getInstance()
            cal.set(Calendar.HOUR, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)

            editEndTimeOnly = false

            CalendarDialog.openCalendar(this, this, this, CalendarDialog.DATE, false, calendarBlockDayArray, calendarOffDayArray, cal.timeInMillis, 0L, cal.timeInMillis, 0)
        }

        nextButton.setOnClickListener {
            // The title tells a new visit apart from an edited one
            if (titleTextView.text.toString() == getString(R.string.new_visit)){
                startLabel.setTextColor(resources.getColor(R.color.blackColor))
                categoryLabel.setTextColor(resources.getColor(R.color.blackColor))
                dayLabel.setTextColor(resources.getColor(R.color.blackColor))
                endrepeatLabel.setTextColor(resources.getColor(R.color.blackColor))
                visitorLabel.setTextColor(resources.getColor(R.color.blackColor))

                CreateVisitorDetailsActivity.visitorRemark = remarkValue.text.toString()

                var nextState: Boolean = true

                // startTime, endTime and category must be non-null by now, or these !! calls
                // throw. Empty values mark the field red but validation continues, so every
                // missing field is highlighted at once.
                if (CreateVisitorDetailsActivity.startTime!!.isEmpty()){
                    startLabel.setTextColor(resources.getColor(R.color.redColor))
                    nextState = false
                }

                if (CreateVisitorDetailsActivity.endTime!!.isEmpty()){
                    startLabel.setTextColor(resources.getColor(R.color.redColor))
                    nextState = false
                }

                if (CreateVisitorDetailsActivity.category!!.isEmpty()){
                    categoryLabel.setTextColor(resources.getColor(R.color.redColor))
                    nextState = false
                }

                if (selecetedRepeatType.isEmpty()){
                    dayLabel.setTextColor(resources.getColor(R.color.redColor))
                    nextState = false
                }

                // Any repeat type whose text lacks "ONE_TIME" also needs an end date.
                if (!selecetedRepeatType.contains("ONE_TIME")) {
                    if (selectedRepeatDate.isNullOrEmpty()){
                        endrepeatLabel.setTextColor(resources.getColor(R.color.redColor))
                        nextState = false
                    }
                }

                // Dates are compared as numbers made of their digits behind a leading "1"
                val nowFullDate = "1${nowDate!!.replace("-","").replace(":","").replace(" ","")}".toLong()
                val startFullDate = "1${CreateVisitorDetailsActivity.startTime!!.replace("-","").replace(":","").replace(" ","")}".toLong()
                val endFullDate = "1${CreateVisitorDetailsActivity.endTime!!.replace("-","").replace(":","").replace(" ","")}".toLong()

                // A start earlier than the current time blocks a new visit.
                if (startFullDate < nowFullDate){
                    nextState = false
                }
                if (endFullDate < startFullDate) {
                    nextState = false
                }

                // A null flag means attachments were never configured, so no attachment is
                // required.
                if (attach_image_enabled != null){
                    if (attach_image_enabled!! && attachmentUUID.size == 0){
                        nextState = false
                    }
                }

                // These visitor checks only run after the date and field checks pass, and each
                // returns with its own message.
                if (nextState){

                    if (add_visitor_allowed != null) {
                        // A car plate is required only when adding visitors is allowed and the
                        // Step 2 plate-recognition flag is true. A null on either side skips the
                        // check.
                        if (add_visitor_allowed!! && CreateMultipleVisitorStep2Activity.visitor_lpr_enabled != null && CreateMultipleVisitorStep2Activity.visitor_lpr_enabled!!) {
                            if (CreateVisitorDetailsActivity.visitorCarPlate.isNullOrEmpty()) {
                                visitorLabel.setTextColor(resources.getColor(R.color.redColor))
                                showToastMessage(getString(R.string.car_plate_error))
                                return@setOnClickListener
                            }
                        }
                    }
                    if (add_visitor_allowed != null) {
                        if (add_visitor_allowed!!) {
                            if (CreateVisitorDetailsActivity.visitorName.isNullOrEmpty()) {
                                visitorLabel.setTextColor(resources.getColor(R.color.redColor))
                                showToastMessage(getString(R.string.visitor_error))
                                return@setOnClickListener
                            }
                        }
                    }

                    CreateVisitorDetailsActivity.visitorattachmentUUID = attachmentUUID
                    CreateVisitorDetailsActivity.visitorattachmentURL = attachmentURL

                    CreateVisitorDetailsActivity.visitorAddVisitorAllow = add_visitor_allowed
                    CreateVisitorDetailsActivity.visitorAttachmentAllow = attach_image_enabled


                    CreateVisitorDetailsActivity.repeatType = selecetedRepeatType
                    CreateVisitorDetailsActivity.repeatEndDate = selectedRepeatDate

                    // With no end date chosen, the visit's own end time becomes the repeat end.
                    if (CreateVisitorDetailsActivity.repeatEndDate.isNullOrEmpty()){
                        CreateVisitorDetailsActivity.repeatEndDate = CreateVisitorDetailsActivity.endTime
                    }

                    // Clearing this makes the details screen treat the visit as new.
                    CreateVisitorDetailsActivity.visitorDetailsUUID = null

                    val intent = Intent(this, CreateVisitorDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                else{


                    // Only one toast is shown, in this order: start in the past, end before start,
                    // missing attachment, then a generic blank-field message.
                    if (startFullDate < nowFullDate){
                        showToastMessage(getString(R.string.error_type))
                    }
                    else if (endFullDate < startFullDate) {
                        showToastMessage(getString(R.string.error_type_time))
                    }
                    else{
                        if (attach_image_enabled != null){
                            if (attach_image_enabled!! && attachmentUUID.size == 0){
                                showToastMessage(getString(R.string.error_attachment))
                                return@setOnClickListener
                            }
                        }

                        showToastMessage(getString(R.string.error_blank))
                    }

                }
            }
            else{

                startLabel.setTextColor(resources.getColor(R.color.blackColor))
                categoryLabel.setTextColor(resources.getColor(R.color.blackColor))
                dayLabel.setTextColor(resources.getColor(R.color.blackColor))
                endrepeatLabel.setTextColor(resources.getColor(R.color.blackColor))

                CreateVisitorDetailsActivity.visitorRemark = remarkValue.text.toString()

                var nextState: Boolean = true

                if (CreateVisitorDetailsActivity.startTime!!.isEmpty()){
                    startLabel.setTextColor(resources.getColor(R.color.redColor))
                    nextState = false
                }

                if (CreateVisitorDetailsActivity.endTime!!.isEmpty()){
                    startLabel.setTextColor(resources.getColor(R.color.redColor))
                    nextState = false
                }

                if (CreateVisitorDetailsActivity.category!!.isEmpty()){
                    categoryLabel.setTextColor(resources.getColor(R.color.redColor))
                    nextState = false
                }

                if (selecetedRepeatType.isEmpty()){
                    dayLabel.setTextColor(resources.getColor(R.color.redColor))
                    nextState = false
                }

                if (!selecetedRepeatType.contains("ONE_TIME")) {
                    if (selectedRepeatDate.isNullOrEmpty()){
                        endrepeatLabel.setTextColor(resources.getColor(R.color.redColor))
                        nextState = false
                    }
                }

                val nowFullDate = "1${nowDate!!.replace("-","").replace(":","").replace(" ","")}".toLong()
                val startFullDate = "1${CreateVisitorDetailsActivity.startTime!!.replace("-","").replace(":","").replace(" ","")}".toLong()
                val endFullDate = "1${CreateVisitorDetailsActivity.endTime!!.replace("-","").replace(":","").replace(" ","")}".toLong()

                // A checked-in visitor's start may already be past, so the past-start rule applies
                // only to visitors not yet checked in.
                if (!checked_in_visitor) {
                    if (startFullDate < nowFullDate) {
                        nextState = false
                    }
                }
                if (endFullDate < startFullDate){
                    nextState = false
                }

                if (attach_image_enabled != null){
                    if (attach_image_enabled!! && attachmentUUID.size == 0){
                        nextState = false
                    }
                }

                if (nextState){

                    // Unlike a new visit, an edit does not require a visitor name, only the car
                    // plate under the same conditions.
                    if (add_visitor_allowed != null) {
                        if (add_visitor_allowed!! && CreateMultipleVisitorStep2Activity.visitor_lpr_enabled != null && CreateMultipleVisitorStep2Activity.visitor_lpr_enabled!!) {
                            if (CreateVisitorDetailsActivity.visitorCarPlate.isNullOrEmpty()) {
                                showToastMessage(getString(R.string.car_plate_error))
                                return@setOnClickListener
                            }
                        }
                    }

                    CreateVisitorDetailsActivity.repeatType = selecetedRepeatType
                    CreateVisitorDetailsActivity.repeatEndDate = selectedRepeatDate
                    if (CreateVisitorDetailsActivity.repeatEndDate.isNullOrEmpty()){
                        CreateVisitorDetailsActivity.repeatEndDate = CreateVisitorDetailsActivity.endTime
                    }

                    // Attachment UUIDs are sent as one JSON array string, e.g. two ids give
                    // ["a","b"] and none give [].
                    val vUUID = JSONArray(attachmentUUID).toString()

                    if (CreateVisitorDetailsActivity.visitorRemark == null){
                        CreateVisitorDetailsActivity.visitorRemark = ""
                    }

                    // editUUID, typeUuid and the times must be set before editing, or these !!
                    // calls throw. The reply arrives through the RetrofitCallAPI.CallBack methods
                    // on this activity.
                    RetrofitListAPI.visitorDetailsUpdateAPI(this, this, editUUID!!, CreateVisitorDetailsActivity.startTime!!, CreateVisitorDetailsActivity.endTime!!, CreateVisitorDetailsActivity.typeUuid!!, CreateVisitorDetailsActivity.category!!, CreateVisitorDetailsActivity.repeatType!!, CreateVisitorDetailsActivity.repeatEndDate!!, vUUID, CreateVisitorDetailsActivity.visitorRemark!!, attach_image_enabled, add_visitor_allowed)
                }
                else{

                    if (!checked_in_visitor && (startFullDate < nowFullDate)){
                        showToastMessage(getString(R.string.error_type))
                    }
                    else if (endFullDate < startFullDate){
                        showToastMessage(getString(R.string.error_type_time))
                    }
                    else{
                        if (attach_image_enabled != null){
                            if (attach_image_enabled!! && attachmentUUID.size == 0){
                                showToastMessage(getString(R.string.error_attachment))
                                return@setOnClickListener
                            }
                        }

                        showToastMessage(getString(R.string.error_blank))
                    }

                }
            }
        }


        addVisitorFramelayout.setOnClickListener {

            val intent = Intent(this, CreateMultipleVisitorStep2Activity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }


        onetimeSelect.setOnClickListener(this)
        repeatSelect.setOnClickListener(this)
        sundaySelect.setOnClickListener(this)
        mondaySelect.setOnClickListener(this)
        tuesdaySelect.setOnClickListener(this)
        wednesdaySelect.setOnClickListener(this)
        thursdaySelect.setOnClickListener(this)
        fridaySelect.setOnClickListener(this)
        saturdaySelect.setOnClickListener(this)

        clearRegister()
        getRecentList()
        addRecentList()
        initRegister()
        refreshRepeat()
        refreshEditVisitPass()
        refreshAttachment()
    }

}
