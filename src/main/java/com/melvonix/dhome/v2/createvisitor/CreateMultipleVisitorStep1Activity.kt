/*
 * Runs the first screen of creating or editing a visitor pass. It collects a visitor type, a start
 * and end time, one-time or weekly repeat days, photo attachments and a visitor, then either opens
 * CreateVisitorDetailsActivity for a new visit or sends an update for an edited one. Values pass
 * between screens through companion and static fields on this class, CreateVisitorDetailsActivity,
 * CreateMultipleVisitorStep2Activity, ListBuildingActivity and CameraTextureActivity, and onResume
 * reads what the other screens left there. onCreate resets that shared state, draws recent
 * visitors from the local database and starts the network requests, whose replies arrive in
 * onResponseAPI. Gallery images are rotated, watermarked and saved before upload, while camera
 * captures are uploaded as the files the camera screen left.
 */
package com.melvonix.dhome.v2.createvisitor

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.edit.EditPhoneContactActivity
import com.melvonix.dhome.v2.listbuilding.ListBuildingActivity
import com.melvonix.dhome.v2.listvisitor.ListVisitorActivity
import com.melvonix.dhome.v2.retrofitv2.DataVisitor
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataVisitor
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.sqlite.DBRepeat
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.melvonix.dhome.v2.utils.camera.CameraTextureActivity
import com.melvonix.dhome.v2.utils.qr.QRScanActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.UUID
import kotlinx.android.synthetic.main.v2_activity_createmultiplevisitorstep1.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * First step of creating or editing a visit. Choices are passed to later screens through static
 * fields on CreateVisitorDetailsActivity, not through Intent extras.
 *
 * It sets the visit time window, shows the optional sections allowed by the flags, and lists
 * recent visitors for the selected unit. It handles the visitor type list, the details of an
 * existing visit, the update result and attachment uploads through one callback, branching on the
 * API name.
 */
class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener,
    RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    /**
     * State shared with other screens. editVisitPass and editUUID choose edit mode and the visit
     * to load. editEndTimeOnly tells onResult to write the picked time into the end fields only.
     * recentUUID is compared in addRecentList to highlight a row. marketplaceVisitPass makes
     * onCreate set marketplaceVisitor, and refreshVisitor clears marketplaceVisitor after copying
     * the delivery contact once.
     */
    companion object {
        var editVisitPass = false
        var editEndTimeOnly = false
        /**
         * Must be non-null whenever editVisitPass is true, because refreshEditVisitPass and the
         * update call in the Next handler both dereference it with !!.
         */
        var editUUID: String? =null
        /**
         * An empty string means no recent row is selected. refreshVisitor draws the visitor card
         * only while this is empty, and clearRegister and the card's delete button set it back to
         * empty.
         */
        var recentUUID: String = ""
        var marketplaceVisitor: Boolean = false
        var marketplaceVisitPass: Boolean = false
    }

    /**
     * Request code that onRequestPermissionsResult matches. When the camera permission is granted,
     * the QR scan screen opens.
     */
    private val MY_PERMISSIONS_REQUEST = 40
    private var access_group_id: Long? = null
    /**
     * Stay limits copied from the chosen visitor type. leaveBefore is a clock time string that
     * typeSelected appends to a date, must_leave_before_day adds days, and leaveIn and
     * must_leave_in_min add hours and minutes. A non-null leaveBefore or any positive count sets
     * canChange to false.
     */
    private var leaveIn: Int? = null
    private var leaveBefore: String? = null
    private var must_leave_in_min: Int? = null
    private var must_leave_before_day: Int? = null
    /**
     * Raw JSON strings read from DBRepeat for the current unit, one per recent visitor.
     * addRecentList parses each one and reads nine keys from it.
     */
    private var listRecentArray: ArrayList<String> = arrayListOf()
    private var description: String? = null
    /**
     * Parallel lists in which index k of attachmentUUID and index k of attachmentURL describe the
     * same file. Every add and remove must change both at the same index, because
     * refreshAttachment reads them by a shared index.
     */
    internal var attachmentUUID: ArrayList<String> = arrayListOf()
    internal var attachmentURL: ArrayList<String> = arrayListOf()
    /**
     * Set to true by the VisitorDetails reply when the checkpoint count is odd, and not set back
     * anywhere. It hides the optional sections in refreshSelectedTime, lifts the start-before-now
     * check on update, and turns the start picker into an end-only picker.
     */
    private var checked_in_visitor: Boolean = false
    /**
     * After onClick, exactly one of onetimeBoolean and repeatBoolean is true. The weekday flags
     * keep their values while one-time is chosen, but refreshRepeat ignores them in that case.
     */
    private var onetimeBoolean: Boolean = true
    private var repeatBoolean: Boolean = false
    private var mondayBoolean: Boolean = false
    private var tuesdayBoolean: Boolean = false
    private var wednesdayBoolean: Boolean = false
    private var thursdayBoolean: Boolean = false
    private var fridayBoolean: Boolean = false
    private var saturdayBoolean: Boolean = false
    private var sundayBoolean: Boolean = false
    /**
     * Comma-separated repeat value: either ONE_TIME, or weekday names in Sunday-to-Saturday order
     * such as MONDAY,FRIDAY. It is empty when repeat is chosen with no allowed day selected, and
     * the Next check treats that as missing.
     */
    private var selecetedRepeatType: String = ""
    /**
     * These flags are nullable, so a plain if won't compile; checks need a form such as == true.
     * When null or false, every weekday may be chosen and none are blocked. The allow list is
     * consulted only when this is true.
     */
    private var is_allow_days: Boolean? = false
    private var list_allow_days: String? = null
    /**
     * Empty arrays rather than null, so reads before they are filled see length zero.
     * Rebuilt by refreshRepeat; it holds day indexes with 0 meaning Sunday and 6 meaning Saturday.
     */
    private var calendarBlockDayArray: JSONArray = JSONArray()
    /**
     * Passed to every CalendarDialog.openCalendar call together with calendarBlockDayArray. No
     * code in this class adds to it, so the dialog always receives it empty.
     */
    private var calendarOffDayArray: JSONArray = JSONArray()
    /**
     * Visitor type UUID of an edited visit. refreshType uses it once and sets it back to null,
     * applying that type's settings without the user picking from the list.
     */
    private var editSelectedType: String? = null
    /**
     * Per-type feature flags. The type handlers set each one to true when the server value is null
     * or non-zero. refreshSelectedTime reads them to decide whether the attachment, visitor,
     * repeat and description sections are shown.
     */
    private var attach_image_enabled: Boolean? = false
    private var add_visitor_allowed: Boolean? = false
    private var repeat_visit_enabled: Boolean? = false
    private var description_enabled: Boolean? = false
    /**
     * False when the chosen type fixes how long the visitor stays. onResult then leaves the end
     * time that typeSelected worked out, and a checked-in visitor on an edit cannot open the time
     * picker at all.
     */
    private var canChange: Boolean = true
    /**
     * Tells onResult whether the calendar was opened for the repeat end date (true) or for the
     * visit time (false). Each opener sets it just before showing the dialog.
     */
    private var repeatCalendar:Boolean = false

    private var selectedRepeatDate: String? = null
    /**
     * selectedStartTime, selectedEndTime and selectedRepeatDate hold UTC strings in the yyyy-MM-dd
     * HH:mm:ss form that is sent to the server. selectedTime is the start instant in milliseconds,
     * which typeSelected adds the stay limits to.
     */
    private var selectedStartTime: String? = null
    private var selectedEndTime: String? = null
    private var selectedTime: Long? = null

    private var startVisitDate: String?=null
    /**
     * startVisitDate and endVisitDate are local display strings in the dd MMM yyyy, hh:mm aa
     * pattern. Both must be non-empty for refreshSelectedTime to treat the time as chosen.
     */
    private var endVisitDate: String?=null
    /**
     * UTC time captured in initRegister, in the same pattern as startTime, so that the Next
     * handler can compare the two digit by digit.
     */
    private var nowDate: String? = null

    /**
     * Index into the type list chosen in the NumberPicker. refreshType resets it to 0 each time
     * the picker opens, matching the picker's first row.
     */
    private var selectedPosition: Int = 0
    /** Raw JSON of the visitor type list */
    private var typeListString: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createmultiplevisitorstep1)

        StatusBarUtil.setTransparent(this)
        // The light status bar flag, available from API 23, makes the status bar icons dark so
        // they stay visible on the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        // The building selection is cleared first, so that onResume does not mistake a choice left
        // by an earlier ListBuildingActivity run for a new one and reset the form.
        ListBuildingActivity.selectedBuildingUUID = null
        ListBuildingActivity.selectedBuildingName = null
        ListBuildingActivity.selectedBuildingType = null
        ListBuildingActivity.selectedBuildingBlockArray = null

        SetupActivity.refreshUUID(this)

        val selectedResidenceUUID = HomeFragment.selectedResidenceUUID
        val selectedUnitUUID = HomeFragment.selectedUnitUUID

        // The residence chosen on the home screen is the default target of the visit. onResume
        // replaces it when ListBuildingActivity returns a building.
        CreateVisitorDetailsActivity.selectedResidenceUUID = selectedResidenceUUID
        CreateVisitorDetailsActivity.selectedResidenceName = HomeFragment.selectedResidenceName
        CreateVisitorDetailsActivity.selectedResidenceType = "residence"

        visitBuildingView.visibility = View.GONE
        visitNormalView.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE

        // Either of these two HomeFragment flags relabels the visitor fields with the host
        // strings.
        if (HomeFragment.kipleBuildingEnabled || HomeFragment.kipleMallEnabled){
            visitorLabel.text = getString(R.string.host)
            addVisitorLabel.text = getString(R.string.add_host)
            recentdescLabel.text = getString(R.string.recent_host)
        }

        // In this mode the building view replaces the normal form and Next stays hidden. onResume
        // shows both again once a building is picked.
        if (HomeFragment.defaultGuestRegister){
            visitBuildingView.visibility = View.VISIBLE
            visitNormalView.visibility = View.GONE
            nextButton.visibility = View.GONE
            visitorLabel.text = getString(R.string.host)
            addVisitorLabel.text = getString(R.string.add_host)
            recentdescLabel.text = getString(R.string.recent_host)
        }

        // marketplaceVisitPass is not reset here, so every onCreate sets marketplaceVisitor again.
        // refreshVisitor clears it after one copy.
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

        // The Next handler later compares this title text with the new_visit string to choose
        // between the create path and the update path, so the title must stay in step with
        // editVisitPass.
        if (editVisitPass){
            titleTextView.text = "Edit visit"
        }
        else{
            titleTextView.text = getString(R.string.new_visit)
        }

        // refreshType returns without showing anything until the VisitorCategory reply has filled
        // typeListString.
        categoryFrameLayout.setOnClickListener {
            refreshType()
        }

        buildingFrameLayout.setOnClickListener {

            // Opens the building list. Its choice comes back through ListBuildingActivity statics,
            // which onResume reads.
            val intent = Intent(this, ListBuildingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }


        startFrameLayout.setOnClickListener {
            // A checked-in visitor on a type with a fixed stay cannot change the time, so only a
            // toast is shown.
            if (checked_in_visitor && editVisitPass && !canChange){
                showToastMessage(getString(R.string.error_type_edit_time))
            }
            else{

                repeatCalendar = false

                // The dialog is seeded with today at 00:00:00 unless an edit supplies
                // selectedTime. Milliseconds are left as they are.
                val cal: Calendar = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)

                editEndTimeOnly = false
                // For a checked-in visitor only the end may change. editEndTimeOnly makes onResult
                // write calStart into the end fields, and the dialog opens on the visit's start
                // when one is known.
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



        // Opens the calendar in DATE mode with canChange false, for the repeat end date.
        // repeatCalendar sends the result to the repeat fields in onResult.
        endrepeatFrameLayout.setOnClickListener {
            repeatCalendar = true

            val cal: Calendar = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)

            editEndTimeOnly = false

            CalendarDialog.openCalendar(this, this, this, CalendarDialog.DATE, false, calendarBlockDayArray, calendarOffDayArray, cal.timeInMillis, 0L, cal.timeInMillis, 0)
        }

        nextButton.setOnClickListener {
            // The title tells a new visit apart from an edited one
            if (titleTextView.text.toString() == getString(R.string.new_visit)){
                // Every label is reset to black first, so only the checks that fail below turn
                // their label red.
                startLabel.setTextColor(resources.getColor(R.color.blackColor))
                categoryLabel.setTextColor(resources.getColor(R.color.blackColor))
                dayLabel.setTextColor(resources.getColor(R.color.blackColor))
                endrepeatLabel.setTextColor(resources.getColor(R.color.blackColor))
                visitorLabel.setTextColor(resources.getColor(R.color.blackColor))

                CreateVisitorDetailsActivity.visitorRemark = remarkValue.text.toString()

                var nextState: Boolean = true

                // clearRegister sets startTime, endTime and category to empty strings, so these !!
                // dereferences see non-null values once onCreate has run.
                if (CreateVisitorDetailsActivity.startTime!!.isEmpty()){
                    startLabel.setTextColor(resources.getColor(R.color.redColor))
                    nextState = false
                }

                // An empty end time also turns the start label red, because start and end are
                // shown in one field.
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

                // Any repeat type other than ONE_TIME needs a repeat end date.
                if (!selecetedRepeatType.contains("ONE_TIME")) {
                    if (selectedRepeatDate.isNullOrEmpty()){
                        endrepeatLabel.setTextColor(resources.getColor(R.color.redColor))
                        nextState = false
                    }
                }

                // Dates are compared as numbers made of their digits behind a leading "1"
                val nowFullDate = "1${nowDate!!.replace("-","").replace(":","").replace(" ","")}".toLong()
                // yyyy-MM-dd HH:mm:ss loses its dashes, colons and space and becomes 1 followed by
                // 14 digits, which fits in a Long. Because the digits run from year down to
                // second, numeric order matches time order. An empty startTime becomes just 1,
                // which is below nowFullDate, so a missing start also fails the past-start check.
                val startFullDate = "1${CreateVisitorDetailsActivity.startTime!!.replace("-","").replace(":","").replace(" ","")}".toLong()
                val endFullDate = "1${CreateVisitorDetailsActivity.endTime!!.replace("-","").replace(":","").replace(" ","")}".toLong()

                // The start must not be earlier than the moment initRegister captured in nowDate.
                if (startFullDate < nowFullDate){
                    nextState = false
                }
                if (endFullDate < startFullDate) {
                    nextState = false
                }

                // When the type requires attachments, at least one uploaded attachment is needed.
                // A null flag skips this check.
                if (attach_image_enabled != null){
                    if (attach_image_enabled!! && attachmentUUID.size == 0){
                        nextState = false
                    }
                }

                if (nextState){

                    if (add_visitor_allowed != null) {
                        // When the type allows adding a visitor and LPR is enabled, a car plate is
                        // required. The red label and toast end the handler before any navigation.
                        if (add_visitor_allowed!! && CreateMultipleVisitorStep2Activity.visitor_lpr_enabled != null && CreateMultipleVisitorStep2Activity.visitor_lpr_enabled!!) {
                            if (CreateVisitorDetailsActivity.visitorCarPlate.isNullOrEmpty()) {
                                visitorLabel.setTextColor(resources.getColor(R.color.redColor))
                                showToastMessage(getString(R.string.car_plate_error))
                                return@setOnClickListener
                            }
                        }
                    }
                    // Whenever the type allows adding visitors, a visitor name is required.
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

                    // With no repeat end date, the visit's end time is sent as repeatEndDate, so a
                    // one-time visit's repeat range ends when the visit ends.
                    if (CreateVisitorDetailsActivity.repeatEndDate.isNullOrEmpty()){
                        CreateVisitorDetailsActivity.repeatEndDate = CreateVisitorDetailsActivity.endTime
                    }

                    CreateVisitorDetailsActivity.visitorDetailsUUID = null

                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing details screen to the front and
                    // finishes the activities above it, instead of stacking another instance.
                    val intent = Intent(this, CreateVisitorDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                else{


                    // Toasts follow the order of the checks: a past start first, then an end
                    // before the start, then a missing attachment, and otherwise a generic
                    // blank-field message. The car plate and name messages are separate because
                    // they run only once all other checks pass.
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

                // Edit path. It runs the same checks, except that the visitor label is neither
                // reset nor checked for a name, and a checked-in visitor may keep a start in the
                // past.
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

                // A checked-in visit has already started, so its start is allowed to be before
                // now.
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

                    // The attachment UUIDs are sent as one JSON array string, for example
                    // ["a","b"], or [] when there are none.
                    val vUUID = JSONArray(attachmentUUID).toString()

                    if (CreateVisitorDetailsActivity.visitorRemark == null){
                        CreateVisitorDetailsActivity.visitorRemark = ""
                    }

                    // Sends the update. The reply reaches onResponseAPI as VisitorUpdate, which
                    // flags the visitor list for refresh and closes this screen. typeUuid,
                    // category and repeatType must be non-null here; clearRegister and the type
                    // handlers set them.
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

            // Opens step 2 to add a visitor. The result comes back through the addVisitor static
            // fields, which refreshVisitor reads on resume.
            val intent = Intent(this, CreateMultipleVisitorStep2Activity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }


        // All repeat buttons share onClick, which changes the flags and then redraws everything
        // through refreshRepeat.
        onetimeSelect.setOnClickListener(this)
        repeatSelect.setOnClickListener(this)
        sundaySelect.setOnClickListener(this)
        mondaySelect.setOnClickListener(this)
        tuesdaySelect.setOnClickListener(this)
        wednesdaySelect.setOnClickListener(this)
        thursdaySelect.setOnClickListener(this)
        fridaySelect.setOnClickListener(this)
        saturdaySelect.setOnClickListener(this)

        // Order matters. clearRegister empties the shared visitor and time fields before the
        // recent list is read and drawn. initRegister captures nowDate and requests the type list,
        // refreshRepeat draws the day buttons, refreshEditVisitPass requests an edited visit, and
        // refreshAttachment draws the upload row. Replies to both requests arrive later, in any
        // order, in onResponseAPI.
        clearRegister()
        getRecentList()
        addRecentList()
        initRegister()
        refreshRepeat()
        refreshEditVisitPass()
        refreshAttachment()
    }

    /**
     * The camera permission is read again instead of being taken from grantResults, so a
     * permission granted earlier also leads to the QR scan screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                showToastMessage("Permission Denied")
            } else {
                val intent = Intent(this, QRScanActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
    }

    /**
     * Runs when the screen first appears and on every return from the screens opened here, so it
     * picks up the results those screens left in static fields.
     */
    override fun onResume() {
        super.onResume()
        // The details screen sets this after a submit. This screen then flags the visitor list for
        // refresh and closes itself, so the user returns past it.
        if (CreateVisitorDetailsActivity.visitorSubmited) { //going back to previous activity
            CreateVisitorDetailsActivity.visitorSubmited = false
            ListVisitorActivity.visitorUpdate = true
            onBackPressed()
        } else {
            // refreshVisitor applies a visitor coming from step 2 or from the marketplace, and
            // cameraResult uploads any photos the camera screen left.
            refreshVisitor()
            cameraResult()

            /*Handling Building list*/
            if (ListBuildingActivity.selectedBuildingUUID != null && ListBuildingActivity.selectedBuildingUUID!!.length > 0) {
                CreateVisitorDetailsActivity.selectedResidenceUUID = ListBuildingActivity.selectedBuildingUUID
                CreateVisitorDetailsActivity.selectedResidenceName = ListBuildingActivity.selectedBuildingName
                CreateVisitorDetailsActivity.selectedResidenceType= ListBuildingActivity.selectedBuildingType
                ListBuildingActivity.selectedBuildingUUID = null
                ListBuildingActivity.selectedBuildingName = null
                ListBuildingActivity.selectedBuildingType = null
                findViewById<TextView>(R.id.buildingValue).text = CreateVisitorDetailsActivity.selectedResidenceName

                clearRegister()
                getRecentList()
                addRecentList()
                initRegister()
                refreshRepeat()
                refreshEditVisitPass()
                refreshAttachment()
                if (HomeFragment.kipleBuildingEnabled || HomeFragment.kipleMallEnabled) {
                    findViewById<TextView>(R.id.visitorLabel).text = getString(R.string.host)
                    findViewById<TextView>(R.id.addVisitorLabel).text = getString(R.string.add_host)
                    findViewById<TextView>(R.id.recentdescLabel).text = getString(R.string.recent_host)
                }
                // Here the normal view is shown as well, unlike onCreate, which hides it under
                // defaultGuestRegister.
                if (HomeFragment.defaultGuestRegister){
                    findViewById<RelativeLayout>(R.id.visitBuildingView).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.visitNormalView).visibility = View.VISIBLE
                    findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.visitorLabel).text = getString(R.string.host)
                    findViewById<TextView>(R.id.addVisitorLabel).text = getString(R.string.add_host)
                    findViewById<TextView>(R.id.recentdescLabel).text = getString(R.string.recent_host)
                }

                //reset category
                findViewById<TextView>(R.id.categoryValue).text = ""
                // The type is cleared so that the Next check asks for it again after the building
                // changes. initRegister above has already requested a fresh type list.
                CreateVisitorDetailsActivity.typeUuid = ""
                CreateVisitorDetailsActivity.category = ""
                findViewById<TextView>(R.id.categoryLabel).setTextColor(resources.getColor(R.color.blackColor))

                //reset date
                findViewById<RelativeLayout>(R.id.dateRelativeLayout).visibility = View.GONE
            }
        }
    }

    /**
     * Sources are applied in order: the marketplace delivery contact first, then a visitor
     * returned from step 2, which overrides it if both are present. The visitor card is then drawn
     * from the CreateVisitorDetailsActivity fields.
     */
    private fun refreshVisitor(){

        if(marketplaceVisitor){
            marketplaceVisitor = false
            // Phone and email default to empty strings. The name is dereferenced with !!, so
            // ProductDetailsActivity must have set it.
            if(ProductDetailsActivity.epassDeliveryPhone == null){
                ProductDetailsActivity.epassDeliveryPhone = ""
            }
            if(ProductDetailsActivity.epassDeliveryEmail == null){
                ProductDetailsActivity.epassDeliveryEmail = ""
            }
            CreateVisitorDetailsActivity.visitorName = ProductDetailsActivity.epassDeliveryName!!
            CreateVisitorDetailsActivity.visitorCompany = ""
            CreateVisitorDetailsActivity.visitorMobile = ProductDetailsActivity.epassDeliveryPhone
            CreateVisitorDetailsActivity.visitorEmail = ProductDetailsActivity.epassDeliveryEmail
            CreateVisitorDetailsActivity.visitorICPassort = ProductDetailsActivity.epassDeliveryICPassport
            CreateVisitorDetailsActivity.visitorCarPlate = ProductDetailsActivity.epassDeliveryCarplate
            CreateVisitorDetailsActivity.visitorFaceBitmap = null
            CreateVisitorDetailsActivity.visitorFaceFile = null
            CreateVisitorDetailsActivity.visitorFaceURL = null
            CreateVisitorDetailsActivity.visitorFaceID = null

        }

        // A non-null addVisitorName means step 2 returned a visitor. Company, mobile, email,
        // IC/passport and car plate are then dereferenced with !! as well. The step 2 fields are
        // cleared afterwards, so the same result is not applied again on the next resume.
        if(CreateMultipleVisitorStep2Activity.addVisitorName!=null){
            CreateVisitorDetailsActivity.visitorName = CreateMultipleVisitorStep2Activity.addVisitorName!!
            CreateVisitorDetailsActivity.visitorCompany = CreateMultipleVisitorStep2Activity.addVisitorCompany!!
            CreateVisitorDetailsActivity.visitorMobile = CreateMultipleVisitorStep2Activity.addVisitorMobile!!
            CreateVisitorDetailsActivity.visitorEmail = CreateMultipleVisitorStep2Activity.addVisitorEmail!!
            CreateVisitorDetailsActivity.visitorICPassort = CreateMultipleVisitorStep2Activity.addVisitorICPassport!!
            CreateVisitorDetailsActivity.visitorCarPlate = CreateMultipleVisitorStep2Activity.addVisitorCarPlate!!
            CreateVisitorDetailsActivity.visitorFaceBitmap = CreateMultipleVisitorStep2Activity.visitorBitmap
            CreateVisitorDetailsActivity.visitorFaceFile = CreateMultipleVisitorStep2Activity.visitorFile
            CreateVisitorDetailsActivity.visitorFaceURL = CreateMultipleVisitorStep2Activity.visitorUrl
            CreateVisitorDetailsActivity.visitorFaceID = CreateMultipleVisitorStep2Activity.visitorFRID
            CreateMultipleVisitorStep2Activity.addVisitorName = null
            CreateMultipleVisitorStep2Activity.addVisitorCompany = null
            CreateMultipleVisitorStep2Activity.addVisitorMobile = null
            CreateMultipleVisitorStep2Activity.addVisitorEmail = null
            CreateMultipleVisitorStep2Activity.addVisitorICPassport = null
            CreateMultipleVisitorStep2Activity.addVisitorCarPlate = null
            CreateMultipleVisitorStep2Activity.visitorBitmap = null
            CreateMultipleVisitorStep2Activity.visitorFile = null
            CreateMultipleVisitorStep2Activity.visitorUrl = null
            CreateMultipleVisitorStep2Activity.visitorFRID = null
        }


        if(CreateVisitorDetailsActivity.visitorName!=null){
            if(CreateVisitorDetailsActivity.visitorName!!.isNotEmpty()){
                // The card replaces the recent list and the add button only while no recent row is
                // selected. While recentUUID is non-empty the card is not drawn.
                if(recentUUID == ""){
                    findViewById<RelativeLayout>(R.id.recentRelativeLayout).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.addVisitorFramelayout).visibility = View.GONE
                    findViewById<CardView>(R.id.visitorProfile).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.coverText).text = getInitialName(CreateVisitorDetailsActivity.visitorName)
                    findViewById<TextView>(R.id.nameVisitor).text = CreateVisitorDetailsActivity.visitorName
                    findViewById<TextView>(R.id.mobileVisitor).text = CreateVisitorDetailsActivity.visitorMobile
                    findViewById<CardView>(R.id.faceCardView).visibility = View.GONE
                    if(CreateVisitorDetailsActivity.visitorFaceBitmap!=null){
                        findViewById<CardView>(R.id.faceCardView).visibility = View.VISIBLE
                        Glide.with(this)
                            .load(CreateVisitorDetailsActivity.visitorFaceBitmap)
                            .into(findViewById<ImageView>(R.id.faceImage))
                    }

                    // Tapping the card copies the visitor back into step 2's static fields, so
                    // that screen opens filled in for editing.
                    findViewById<RelativeLayout>(R.id.visitorRelativeLayout).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {
                            CreateMultipleVisitorStep2Activity.addVisitorName = CreateVisitorDetailsActivity.visitorName
                            CreateMultipleVisitorStep2Activity.addVisitorCompany = CreateVisitorDetailsActivity.visitorCompany
                            CreateMultipleVisitorStep2Activity.addVisitorMobile = CreateVisitorDetailsActivity.visitorMobile
                            CreateMultipleVisitorStep2Activity.addVisitorEmail = CreateVisitorDetailsActivity.visitorEmail
                            CreateMultipleVisitorStep2Activity.addVisitorICPassport = CreateVisitorDetailsActivity.visitorICPassort
                            CreateMultipleVisitorStep2Activity.addVisitorCarPlate = CreateVisitorDetailsActivity.visitorCarPlate
                            CreateMultipleVisitorStep2Activity.visitorBitmap = CreateVisitorDetailsActivity.visitorFaceBitmap
                            CreateMultipleVisitorStep2Activity.visitorFile = CreateVisitorDetailsActivity.visitorFaceFile
                            CreateMultipleVisitorStep2Activity.visitorUrl = CreateVisitorDetailsActivity.visitorFaceURL
                            CreateMultipleVisitorStep2Activity.visitorFRID = CreateVisitorDetailsActivity.visitorFaceID
                            val intent = Intent(this@CreateMultipleVisitorStep1Activity, CreateMultipleVisitorStep2Activity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            this@CreateMultipleVisitorStep1Activity.startActivity(intent)
                            this@CreateMultipleVisitorStep1Activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }
                    })
                    // Delete empties the visitor on both screens, shows the recent list again and
                    // redraws it with no row highlighted.
                    findViewById<ImageView>(R.id.deleteVisitor).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {
                            findViewById<RelativeLayout>(R.id.recentRelativeLayout).visibility = View.VISIBLE
                            findViewById<FrameLayout>(R.id.addVisitorFramelayout).visibility = View.VISIBLE
                            findViewById<CardView>(R.id.visitorProfile).visibility = View.GONE
                            findViewById<TextView>(R.id.nameVisitor).text = ""
                            findViewById<TextView>(R.id.mobileVisitor).text = ""
                            CreateVisitorDetailsActivity.visitorName = ""
                            CreateVisitorDetailsActivity.visitorCompany = ""
                            CreateVisitorDetailsActivity.visitorMobile = ""
                            CreateVisitorDetailsActivity.visitorEmail = ""
                            CreateVisitorDetailsActivity.visitorICPassort = ""
                            CreateVisitorDetailsActivity.visitorCarPlate = ""
                            CreateVisitorDetailsActivity.visitorFaceBitmap = null
                            CreateVisitorDetailsActivity.visitorFaceFile = null
                            CreateVisitorDetailsActivity.visitorFaceURL = null
                            CreateVisitorDetailsActivity.visitorFaceID = null

                            CreateMultipleVisitorStep2Activity.addVisitorName = null
                            CreateMultipleVisitorStep2Activity.addVisitorCompany = null
                            CreateMultipleVisitorStep2Activity.addVisitorMobile = null
                            CreateMultipleVisitorStep2Activity.addVisitorEmail = null
                            CreateMultipleVisitorStep2Activity.addVisitorICPassport = null
                            CreateMultipleVisitorStep2Activity.addVisitorCarPlate = null
                            CreateMultipleVisitorStep2Activity.visitorBitmap = null
                            CreateMultipleVisitorStep2Activity.visitorFile = null
                            CreateMultipleVisitorStep2Activity.visitorUrl = null
                            CreateMultipleVisitorStep2Activity.visitorFRID = null
                            recentUUID = ""
                            addRecentList()
                        }
                    })
                }
            }
        }
    }

    /**
     * Every exit, including the ones after an update or a submit, uses the same fade animation
     * pair.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Resets every value this flow shares through statics with step 2 and the details screen, so a
     * new visit never inherits fields from an earlier one. Times, category, type and repeat are
     * set to empty strings rather than null, which the !! checks in the Next handler rely on.
     */
    private fun clearRegister(){
        CreateVisitorDetailsActivity.visitorSubmited = false
        CreateVisitorDetailsActivity.visitorName = ""
        CreateVisitorDetailsActivity.visitorCompany = ""
        CreateVisitorDetailsActivity.visitorMobile = ""
        CreateVisitorDetailsActivity.visitorEmail = ""
        CreateVisitorDetailsActivity.visitorICPassort = ""
        CreateVisitorDetailsActivity.visitorCarPlate = ""
        CreateVisitorDetailsActivity.visitorFaceBitmap = null
        CreateVisitorDetailsActivity.visitorFaceFile = null
        CreateVisitorDetailsActivity.visitorFaceURL = null
        CreateVisitorDetailsActivity.visitorFaceID = null

        CreateMultipleVisitorStep2Activity.addVisitorName = null
        CreateMultipleVisitorStep2Activity.addVisitorCompany = null
        CreateMultipleVisitorStep2Activity.addVisitorMobile = null
        CreateMultipleVisitorStep2Activity.addVisitorEmail = null
        CreateMultipleVisitorStep2Activity.addVisitorICPassport = null
        CreateMultipleVisitorStep2Activity.addVisitorCarPlate = null
        CreateMultipleVisitorStep2Activity.visitorBitmap = null
        CreateMultipleVisitorStep2Activity.visitorFile = null
        CreateMultipleVisitorStep2Activity.visitorUrl = null
        CreateMultipleVisitorStep2Activity.visitorFRID = null

        CreateVisitorDetailsActivity.startTime = ""
        CreateVisitorDetailsActivity.endTime = ""
        CreateVisitorDetailsActivity.category = ""
        CreateVisitorDetailsActivity.repeatType = ""
        CreateVisitorDetailsActivity.typeUuid = ""
        CreateVisitorDetailsActivity.repeatDate = ""
        CreateVisitorDetailsActivity.visitorDetailsUUID = ""
        recentUUID = ""
    }

    private fun initRegister(){
        val ts = Calendar.getInstance()
        // nowDate uses the same pattern and the UTC zone, like the start and end strings, so the
        // digit comparisons in the Next handler line up.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        nowDate = format.format(ts.time)
        //Request the list of visitor categories.
        RetrofitListAPI.visitorCategoryList(this, this)

        SetupActivity.logEvent(applicationContext, "visitor_listing_add")
    }

    /**
     * Views are matched by identity against findViewById results. Day buttons toggle, and one-time
     * and repeat exclude each other. refreshRepeat then drops any day the type does not allow and
     * rebuilds selecetedRepeatType.
     */
    override fun onClick(p0: View?) {
        if(p0 == findViewById<FrameLayout>(R.id.onetimeSelect)){
            onetimeBoolean = true
            repeatBoolean = false
        }else if(p0 == findViewById<FrameLayout>(R.id.repeatSelect)){
            onetimeBoolean = false
            repeatBoolean = true
        }else if(p0 == findViewById<TextView>(R.id.sundaySelect)){
            sundayBoolean = !sundayBoolean
        }else if(p0 == findViewById<TextView>(R.id.mondaySelect)){
            mondayBoolean = !mondayBoolean
        }else if(p0 == findViewById<TextView>(R.id.tuesdaySelect)){
            tuesdayBoolean = !tuesdayBoolean
        }else if(p0 == findViewById<TextView>(R.id.wednesdaySelect)){
            wednesdayBoolean = !wednesdayBoolean
        }else if(p0 == findViewById<TextView>(R.id.thursdaySelect)){
            thursdayBoolean = !thursdayBoolean
        }else if(p0 == findViewById<TextView>(R.id.fridaySelect)){
            fridayBoolean = !fridayBoolean
        }else if(p0 == findViewById<TextView>(R.id.saturdaySelect)){
            saturdayBoolean = !saturdayBoolean
        }
        refreshRepeat()
    }

    /**
     * Repaints every repeat button from the boolean flags: all white first, then disallowed days
     * grey, then chosen items highlighted. It also rebuilds calendarBlockDayArray and
     * selecetedRepeatType. It begins with refreshSelectedTime, so section visibility follows the
     * current time and type.
     */
    private fun refreshRepeat() {
        refreshSelectedTime()

        findViewById<TextView>(R.id.dayLabel).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<FrameLayout>(R.id.onetimeSelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.onetimeTextView).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<FrameLayout>(R.id.repeatSelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.repeatTextView).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.sundaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.sundaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.mondaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.mondaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.tuesdaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.tuesdaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.wednesdaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.wednesdaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.thursdaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.thursdaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.fridaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.fridaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.saturdaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.saturdaySelect).setTextColor(resources.getColor(R.color.blackColor))

        // The block array is rebuilt from scratch on each call, so blocked days from a previous
        // type do not stay.
        this.calendarBlockDayArray = JSONArray()
        // This local shadows the field. The field is written only in the one-time branch and at
        // the end of the repeat branch.
        var selecetedRepeatType = "ONE_TIME"

        // Grey out weekdays that are not allowed and block them in the calendar (0 = Sunday)
        if (is_allow_days != null) {
            if (is_allow_days as Boolean) {
                if (list_allow_days != null) {
                    // An empty allow list blocks nothing, even when is_allow_days is true.
                    // Matching uses contains on the raw string. For example, "monday,friday" greys
                    // Sunday, Tuesday, Wednesday, Thursday and Saturday and puts 0, 2, 3, 4 and 6
                    // into the block array.
                    if (list_allow_days!!.length > 0) {
                        if (!list_allow_days!!.contains("sunday")) {
                            findViewById<TextView>(R.id.sundaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.sundaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(0)
                        }
                        if (!list_allow_days!!.contains("monday")) {
                            findViewById<TextView>(R.id.mondaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.mondaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(1)
                        }
                        if (!list_allow_days!!.contains("tuesday")) {
                            findViewById<TextView>(R.id.tuesdaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.tuesdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(2)
                        }
                        if (!list_allow_days!!.contains("wednesday")) {
                            findViewById<TextView>(R.id.wednesdaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.wednesdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(3)
                        }
                        if (!list_allow_days!!.contains("thursday")) {
                            findViewById<TextView>(R.id.thursdaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.thursdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(4)
                        }
                        if (!list_allow_days!!.contains("friday")) {
                            findViewById<TextView>(R.id.fridaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.fridaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(5)
                        }
                        if (!list_allow_days!!.contains("saturday")) {
                            findViewById<TextView>(R.id.saturdaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.saturdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(6)
                        }
                    }
                }
            }
        }


        // One-time hides the day row. The day flags keep their values, so switching back to repeat
        // restores the earlier selection.
        if (onetimeBoolean) {
            findViewById<FrameLayout>(R.id.onetimeSelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
            findViewById<TextView>(R.id.onetimeTextView).setTextColor(resources.getColor(R.color.whiteColor))
            findViewById<RelativeLayout>(R.id.selectDayRelativeLayout).visibility = View.GONE
            this.selecetedRepeatType = "ONE_TIME"
        }
        else {
            // Repeat starts from an empty string and appends each allowed, selected day with a
            // trailing comma, in Sunday-to-Saturday order.
            if (repeatBoolean) {
                findViewById<FrameLayout>(R.id.repeatSelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                findViewById<TextView>(R.id.repeatTextView).setTextColor(resources.getColor(R.color.whiteColor))
                findViewById<RelativeLayout>(R.id.selectDayRelativeLayout).visibility = View.VISIBLE
                selecetedRepeatType = ""
            }
            // A selected day that the type does not allow is unselected here, so the flag and the
            // button agree after a type change.
            if (sundayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("sunday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.sundaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.sundaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "SUNDAY,"
                }
                else {
                    sundayBoolean = false
                }
            }
            if (mondayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("monday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.mondaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.mondaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "MONDAY,"
                }
                else {
                    mondayBoolean = false
                }
            }
            if (tuesdayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("tuesday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.tuesdaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.tuesdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "TUESDAY,"
                }
                else {
                    tuesdayBoolean = false
                }
            }
            if (wednesdayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("wednesday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.wednesdaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.wednesdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "WEDNESDAY,"
                }
                else {
                    wednesdayBoolean = false
                }
            }
            if (thursdayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("thursday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.thursdaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.thursdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "THURSDAY,"
                }
                else {
                    thursdayBoolean = false
                }
            }
            if (fridayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("friday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.fridaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.fridaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "FRIDAY,"
                }
                else {
                    fridayBoolean = false
                }
            }
            if (saturdayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("saturday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.saturdaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.saturdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "SATURDAY,"
                }
                else {
                    saturdayBoolean = false
                }
            }
            // Drop the trailing comma
            if (selecetedRepeatType.length > 0 && selecetedRepeatType.contains(",")) {
                selecetedRepeatType = selecetedRepeatType.substring(0, selecetedRepeatType.length - 1)
            }

            this.selecetedRepeatType = selecetedRepeatType
        }
    }

    // Shows the visitor type picker and applies the chosen type's settings to the form
    private fun refreshType() {
        // typeListString is null until the VisitorCategory reply arrives, so tapping the type
        // field before then does nothing.
        if (typeListString == null) return
        if (typeListString!!.isEmpty()) return

        selectedPosition = 0
        // The reply is parsed again on every call, and its data array is dereferenced with !!, so
        // the stored JSON must contain one.
        val data = GsonBuilder().create().fromJson(typeListString!!, RetrofitDataVisitor::class.java)
        val values: Array<String?> = Array(data.data!!.size) {
            data.data[it].name
        }

        // An empty type list shows a toast instead of opening a picker with maxValue -1.
        if (values.isEmpty()) {
            showToastMessage(getString(R.string.no_type_available))
            return
        }

        val view: View = LayoutInflater.from(this).inflate(R.layout.v2_dialog_dropdown, null)
        val dialog = Dialog(this, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()

        Calligrapher(this).setViewFont(view)

        val numberPicker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
        val selectView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
        val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)
        cancelTextView.setOnClickListener { dialog.dismiss() }

        numberPicker.minValue = 0
        numberPicker.maxValue = values.size - 1
        numberPicker.displayedValues = values
        // The listener records the position as the user scrolls. Without scrolling,
        // selectedPosition stays 0, which is the first row.
        numberPicker.setOnValueChangedListener { picker, oldVal, newVal -> selectedPosition = newVal }

        selectView.setOnClickListener {

            // On select, the type's limits and flags replace the current ones, the time fields are
            // cleared, and if a start instant already exists typeSelected recomputes the end from
            // it.
            val uuid = data.data[selectedPosition].uuid
            val name = data.data[selectedPosition].name
            val hdf_enabled = data.data[selectedPosition].hdf_enabled
            val hdf_uuid = data.data[selectedPosition].application_form_uuid

            // leaveIn & min and leaveby & day
            leaveBefore = data.data[selectedPosition].must_leave_before
            leaveIn = data.data[selectedPosition].must_leave_in
            must_leave_in_min = data.data[selectedPosition].must_leave_in_min
            must_leave_before_day = data.data[selectedPosition].must_leave_before_day

            // Photo
            val photo_enabled = data.data[selectedPosition].attach_image_enabled
            // A null value counts as enabled, any non-zero value counts as enabled, and only 0
            // disables. The same rule applies to every flag below.
            attach_image_enabled = photo_enabled == null || photo_enabled != 0

            val add_visitor = data.data[selectedPosition].add_visitor_allowed
            add_visitor_allowed = add_visitor == null || add_visitor != 0

            // LPR
            CreateMultipleVisitorStep2Activity.visitor_lpr_enabled = data.data[selectedPosition].is_lpr_enabled ==
                    null || data.data[selectedPosition].is_lpr_enabled != 0

            // repeat visit
            val repeat_visit = data.data[selectedPosition].repeat_visit_enabled
            repeat_visit_enabled = repeat_visit == null || repeat_visit != 0

            // Description Enable / Disable
            val desc = data.data[selectedPosition].description_enabled
            description_enabled = desc == null || desc != 0

            // Description
            description = data.data[selectedPosition].description

            // Date & Allow day
            is_allow_days = data.data[selectedPosition].is_allow_days == null || data.data[selectedPosition].is_allow_days != 0
            list_allow_days = data.data[selectedPosition].allow_days

            // access group id
            access_group_id = data.data[selectedPosition].access_group_id

            val category: TextView = findViewById(R.id.categoryValue)
            category.text = name

            // uuid and name are dereferenced with !!, so every type entry must carry both.
            CreateVisitorDetailsActivity.typeUuid = uuid!!
            CreateVisitorDetailsActivity.category = name!!

            // HDF use follows the same null-or-non-zero rule. The form UUID is stored next to it
            // on CreateVisitorDetailsActivity.
            CreateVisitorDetailsActivity.visitorHDFAllow = hdf_enabled == null || hdf_enabled != 0
            CreateVisitorDetailsActivity.visitorHDFUUID = hdf_uuid

            // Date
            selectedStartTime = null
            // startTime is emptied, so Next asks for a start again after a type change.
            // selectedTime is kept and seeds typeSelected below.
            CreateVisitorDetailsActivity.startTime = ""

            startVisitDate = ""

            selectedEndTime = null
            CreateVisitorDetailsActivity.endTime = ""

            endVisitDate = ""

            if (selectedTime != null && selectedTime!! > 0) {
                typeSelected(leaveBefore, must_leave_before_day, leaveIn, must_leave_in_min, selectedTime!!)
            }

            dialog.dismiss()

            val categoryLabel: TextView = findViewById(R.id.categoryLabel)
            categoryLabel.setTextColor(resources.getColor(R.color.blackColor))

            val dateRelativeLayout: RelativeLayout = findViewById(R.id.dateRelativeLayout)
            dateRelativeLayout.visibility = View.VISIBLE

            // refreshRepeat runs after the new allow list is in place, so days the new type
            // disallows are unselected.
            refreshRepeat()

            canChange = true

            // canChange is worked out again from the raw limits, without needing a start. A
            // leaveBefore of any value locks the time, while the counts lock it only when above
            // zero.
            if (leaveBefore != null) {
                canChange = false
            }
            if (must_leave_before_day != null && must_leave_before_day!! > 0) {
                canChange = false
            }
            if (leaveIn != null && leaveIn!! > 0) {
                canChange = false
            }
            if (must_leave_in_min != null && must_leave_in_min!! > 0) {
                canChange = false
            }
        }

        // Edit path. Once the VisitorDetails reply sets editSelectedType, the type with that UUID
        // is applied without user input. The UUID is cleared first, so later taps show the picker
        // normally. The dialog opened above is dismissed only when a match is found. If the
        // VisitorDetails reply arrives before the type list, refreshType returned early, and the
        // UUID waits until the type field is next tapped.
        if (editSelectedType != null) {

            val typeUuid = editSelectedType
            editSelectedType = null

            for (i in data.data.indices) {
                if (typeUuid == data.data[i].uuid) {

                    val uuid = data.data[i].uuid
                    val name = data.data[i].name
                    val hdf_enabled = data.data[i].hdf_enabled
                    val hdf_uuid = data.data[i].application_form_uuid

                    // leaveIn & min and leaveby & day
                    leaveBefore = data.data[i].must_leave_before
                    leaveIn = data.data[i].must_leave_in
                    must_leave_in_min = data.data[i].must_leave_in_min
                    must_leave_before_day = data.data[i].must_leave_before_day

                    // Photo
                    val photo_enabled = data.data[i].attach_image_enabled
                    attach_image_enabled = photo_enabled == null || photo_enabled != 0

                    val add_visitor = data.data[i].add_visitor_allowed
                    add_visitor_allowed = add_visitor == null || add_visitor != 0

                    // LPR
                    CreateMultipleVisitorStep2Activity.visitor_lpr_enabled = data.data[i].is_lpr_enabled ==
                            null || data.data[i].is_lpr_enabled != 0

                    // repeat visit
                    val repeat_visit = data.data[i].repeat_visit_enabled
                    repeat_visit_enabled = repeat_visit == null || repeat_visit != 0

                    // Description Enable / Disable
                    val desc = data.data[i].description_enabled
                    description_enabled = desc == null || desc != 0

                    // Description
                    description = data.data[i].description

                    // Date & Allow day
                    is_allow_days = data.data[i].is_allow_days == null || data.data[i].is_allow_days != 0
                    list_allow_days = data.data[i].allow_days

                    // access group id
                    access_group_id = data.data[i].access_group_id

                    // Here canChange is set before typeSelected, which recomputes it from the same
                    // limits when a start exists.
                    canChange = true

                    if (leaveBefore != null) {
                        canChange = false
                    }
                    if (must_leave_before_day != null && must_leave_before_day!! > 0) {
                        canChange = false
                    }
                    if (leaveIn != null && leaveIn!! > 0) {
                        canChange = false
                    }
                    if (must_leave_in_min != null && must_leave_in_min!! > 0) {
                        canChange = false
                    }
                    
                    val selectedCategory: TextView = findViewById(R.id.categoryValue)
                    selectedCategory.text = name

                    CreateVisitorDetailsActivity.typeUuid = uuid!!
                    CreateVisitorDetailsActivity.category = name!!

                    CreateVisitorDetailsActivity.visitorHDFAllow = hdf_enabled == null || hdf_enabled != 0
                    CreateVisitorDetailsActivity.visitorHDFUUID = hdf_uuid

                    // Date
                    selectedStartTime = null
                    // The times are cleared here because refreshType runs before the
                    // VisitorDetails handler parses start_time and end_time, which then fill them
                    // again.
                    CreateVisitorDetailsActivity.startTime = ""

                    startVisitDate = ""

                    selectedEndTime = null
                    CreateVisitorDetailsActivity.endTime = ""

                    endVisitDate = ""
                    if (selectedTime != null && selectedTime!! > 0) {
                        typeSelected(leaveBefore, must_leave_before_day, leaveIn, must_leave_in_min, selectedTime!!)
                    }


                    dialog.dismiss()

                    val categoryLabel: TextView = findViewById(R.id.categoryLabel)
                    categoryLabel.setTextColor(resources.getColor(R.color.blackColor))

                    val dateRelativeLayout: RelativeLayout = findViewById(R.id.dateRelativeLayout)
                    dateRelativeLayout.visibility = View.VISIBLE

                    refreshRepeat()
                }
            }
        }
    }

    /**
     * Derives the end time from the start instant and the type's stay limits, and stores it in
     * endVisitDate, selectedEndTime and CreateVisitorDetailsActivity.endTime. leaveBefore wins
     * when present: the end is the start's date, plus must_leave_before_day days, at the
     * leaveBefore clock time. Otherwise days, hours and minutes are added to the start. canChange
     * ends false whenever a limit was applied.
     */
    private fun typeSelected(
        leaveBefore: String?,
        must_leave_before_day: Int?,
        leaveIn: Int?,
        must_leave_in_min: Int?,
        selectedTime: Long
    ) {
        // canChange starts true on each call and turns false only when a limit is applied, so a
        // type without limits unlocks the end again.
        canChange = true;

        if (leaveBefore != null) {
            val leaveBeforeCal = Calendar.getInstance()
            leaveBeforeCal.timeInMillis = selectedTime

            var sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
            val currentTime = sdf.format(leaveBeforeCal.time)
            val currentTimeInt = ("1"+currentTime.replace(":", "")).toLong()

            if (must_leave_before_day != null && must_leave_before_day > 0) {
                // Days are added before the date is formatted, so the end falls on the start date
                // plus that many days.
                leaveBeforeCal.add(Calendar.DATE, must_leave_before_day!!);
            }

            sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val currentDate = sdf.format(leaveBeforeCal.time)

            // Example: a start at 14:00 with must_leave_before_day 1 and leaveBefore 18:00:00
            // gives 18:00:00 local time on the next day, which is converted to UTC below.
            // leaveBefore must be in HH:mm:ss form for the parse to succeed.
            selectedEndTime = currentDate+" "+leaveBefore


            sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            try {
                // The joined string is parsed in the device zone. On a parse failure,
                // selectedEndTime keeps the unparsed local string, endTime is left unchanged and
                // canChange stays true.
                val d1 = sdf.parse(selectedEndTime)
                val formatDate = SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US)
                endVisitDate = formatDate.format(d1.time);

                // The formatter switches to UTC only after parsing, so the input is read as local
                // time and the output is written as UTC.
                sdf.timeZone = TimeZone.getTimeZone("UTC");
                selectedEndTime = sdf.format(d1.time)
                CreateVisitorDetailsActivity.endTime = selectedEndTime!!;

                canChange = false;
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        } else {
            // Example: a start at 09:30 local time with leaveIn 2 and must_leave_in_min 30 gives
            // 12:00. Calendar.add carries overflow, so 90 minutes becomes one hour and thirty
            // minutes.
            val leaveInCal = Calendar.getInstance()
            leaveInCal.timeInMillis = selectedTime;

            if (must_leave_before_day != null && must_leave_before_day > 0) {
                leaveInCal.add(Calendar.DATE, must_leave_before_day!!);
                canChange = false;
            }

            if (leaveIn != null && leaveIn > 0) {
                leaveInCal.add(Calendar.HOUR_OF_DAY, leaveIn!!);
                canChange = false;
            }

            if (must_leave_in_min != null && must_leave_in_min > 0) {
                leaveInCal.add(Calendar.MINUTE, must_leave_in_min!!);
                canChange = false;
            }

            // With no positive limit, canChange stays true and selectedEndTime keeps whatever
            // onResult set from the picker's end.
            if (!canChange) {
                // set the end time from the adjusted calendar
                var formatDate = SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US)
                endVisitDate = formatDate.format(leaveInCal.time);

                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC");
                selectedEndTime = sdf.format(leaveInCal.time);
            }
            if (selectedEndTime != null) {
                CreateVisitorDetailsActivity.endTime = selectedEndTime!!;
            }
        }

        // An end that equals the start, or is still null, is cleared, so refreshSelectedTime hides
        // the time and Next reports it as missing.
        if ((selectedEndTime == selectedStartTime) || (selectedEndTime == null)) {
            CreateVisitorDetailsActivity.endTime = "";
            endVisitDate = "";
        }

        refreshSelectedTime();
    }

    /**
     * The time counts as chosen only when both display strings are non-empty. The range is then
     * shown and the optional sections follow the type flags. Otherwise the time text is cleared
     * and the visitor, repeat and attachment sections are hidden.
     */
    private fun refreshSelectedTime() {
        if (startVisitDate != null && startVisitDate!!.length > 0 && endVisitDate != null && endVisitDate!!.length > 0) {
            val labelTextView: TextView = findViewById(R.id.startLabel) as TextView
            labelTextView.setTextColor(resources.getColor(R.color.blackColor))

            val editTextView: TextView = findViewById(R.id.startValue) as TextView
            // Shown as the start, a dash, and then the end on a new line.
            editTextView.setText(startVisitDate + " -\n"+endVisitDate)

            var relativeLayout:RelativeLayout = findViewById(R.id.visitorRelativeLayout) as RelativeLayout
            relativeLayout.visibility = View.VISIBLE

            // Every optional section is hidden first and then shown again one by one below, so a
            // flag that was turned off by a type change takes effect.
            var attachmentView:LinearLayout = findViewById(R.id.attachmentView) as LinearLayout
            attachmentView.visibility = View.GONE

            var editVisitorRelativeLayout:RelativeLayout = findViewById(R.id.editVisitorRelativeLayout) as RelativeLayout
            editVisitorRelativeLayout.visibility = View.GONE

            var repeatRelativeLayout:RelativeLayout = findViewById(R.id.repeatRelativeLayout) as RelativeLayout
            repeatRelativeLayout.visibility = View.GONE

            var descView:TextView = findViewById(R.id.descView) as TextView
            descView.visibility = View.GONE

            // A checked-in visitor gets none of the optional sections back; all four stay hidden.
            if (!checked_in_visitor) {
                if (attach_image_enabled != null && attach_image_enabled!!) {
                    attachmentView = findViewById(R.id.attachmentView) as LinearLayout
                    attachmentView.visibility = View.VISIBLE
                }

                if (add_visitor_allowed != null && add_visitor_allowed!!) {
                    editVisitorRelativeLayout = findViewById(R.id.editVisitorRelativeLayout) as RelativeLayout
                    editVisitorRelativeLayout.visibility = View.VISIBLE
                }

                if (repeat_visit_enabled != null && repeat_visit_enabled!!) {
                    repeatRelativeLayout = findViewById(R.id.repeatRelativeLayout) as RelativeLayout
                    repeatRelativeLayout.visibility = View.VISIBLE
                }

                if (description_enabled != null && description_enabled!!) {
                    descView = findViewById(R.id.descView) as TextView
                    descView.visibility = View.VISIBLE
                    // A null or empty description leaves whatever text the view already had.
                    if (description != null && description!!.length > 0) {
                        descView.setText(description)
                    }
                }

                // visitor_onetime_enabled overrides the type and keeps repeat and description
                // hidden. It is dereferenced with !!, so HomeFragment must have set it.
                if (HomeFragment.visitor_onetime_enabled!!) {
                    repeatRelativeLayout = findViewById(R.id.repeatRelativeLayout) as RelativeLayout
                    repeatRelativeLayout.visibility = View.GONE

                    descView = findViewById(R.id.descView) as TextView
                    descView.visibility = View.GONE
                }
            }
        } else {
            val editTextView: TextView = findViewById(R.id.startValue) as TextView
            editTextView.setText("")

            var repeatRelativeLayout: RelativeLayout =
                findViewById(R.id.repeatRelativeLayout) as RelativeLayout
            repeatRelativeLayout.visibility = View.GONE

            var relativeLayout: RelativeLayout = findViewById(R.id.visitorRelativeLayout) as RelativeLayout
            relativeLayout.visibility = View.GONE

            var attachmentView:LinearLayout = findViewById(R.id.attachmentView) as LinearLayout
            attachmentView.visibility = View.GONE
        }
    }

    /**
     * Reads the recent visitors for the home screen's selected unit from DBRepeat into
     * listRecentArray. The recent section is shown only when at least one exists. The cursor and
     * the database are closed before any views are touched.
     */
    private fun getRecentList() {
        SetupActivity.refreshUUID(this)
        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID

        val dbRepeat = DBRepeat(this)
        listRecentArray.clear()
        val recordSet: Cursor = dbRepeat.getAllRecord(unitUUID)
        if (recordSet.count > 0) {
            recordSet.moveToFirst()
            if (recordSet.moveToFirst()) {
                do {
                    val recentDetail =
                        recordSet.getString(recordSet.getColumnIndex("value"))
                    listRecentArray.add(recentDetail)
                } while (recordSet.moveToNext())
            }
        }
        recordSet.close()
        dbRepeat.close()

        var recentRelativeLayout:RelativeLayout = findViewById(R.id.recentRelativeLayout) as RelativeLayout
        recentRelativeLayout.visibility = View.GONE

        if (listRecentArray.size > 0) {
            recentRelativeLayout = findViewById(R.id.recentRelativeLayout) as RelativeLayout
            recentRelativeLayout.visibility = View.VISIBLE

            var layout: LinearLayout = findViewById(R.id.empty_page_view) as LinearLayout
            layout.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the recent row from listRecentArray after removeAllViews, so it can be called again
     * after a selection or a deletion to move the highlight. Each entry must be a JSON object
     * holding every key read below, because JSONObject.getString throws when a key is missing.
     */
    fun addRecentList() {
        val rLayout: LinearLayout = findViewById(R.id.recentLinearLayout) as LinearLayout
        rLayout.removeAllViews()

        for (i in 0 until listRecentArray.size) {
            val oneRecent = listRecentArray[i]

            val inflater =
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val viewLayout = inflater.inflate(
                R.layout.v2_view_recent_visitor,
                findViewById(R.id.recentLinearLayout), false
            )

            val viewLinearLayout:LinearLayout = viewLayout.findViewById(io.dhome.android.R.id.viewLinearLayout)

            val coverTextView:TextView = viewLayout.findViewById(R.id.coverTextView)
            val nameTextView:TextView = viewLayout.findViewById(io.dhome.android.R.id.nameTextView)
            val faceContainer: CardView =
                viewLayout.findViewById(io.dhome.android.R.id.faceCardView) as CardView
            val faceImageView: ImageView =
                viewLayout.findViewById(io.dhome.android.R.id.faceCoverImageView) as ImageView

            val selectedView: View = viewLayout.findViewById(io.dhome.android.R.id.selectedView) as View
            val selectedIcon: ImageView = viewLayout.findViewById(R.id.selectedIcon) as ImageView

            val singleRecent = JSONObject(oneRecent)
            val uuid = singleRecent.getString("uuid")
            val name = singleRecent.getString("name")
            val company = singleRecent.getString("company")
            val phoneNumber = singleRecent.getString("phone_number")
            val email = singleRecent.getString("email")
            val ic_passport = singleRecent.getString("ic_passort")
            val carPlate = singleRecent.getString("car_plate_number")
            val imageUrl = singleRecent.getString("visitorUrl")
            val frID = singleRecent.getString("visitorFRID")

            coverTextView.text = getInitialName(name)
            nameTextView.text = name

            // Only the row whose uuid equals recentUUID shows the selected marker; every other row
            // has it invisible.
            val isSelected = (recentUUID == uuid);
            selectedView.visibility = View.INVISIBLE
            selectedIcon.visibility = View.INVISIBLE
            if (isSelected) {
                selectedView.visibility = View.VISIBLE
                selectedIcon.visibility = View.VISIBLE
            }

            faceContainer.visibility = View.INVISIBLE
            // The face thumbnail appears only when HomeFragment.visitor_fr_enabled is set and the
            // stored URL is non-empty.
            if (HomeFragment.visitor_fr_enabled && imageUrl != null && imageUrl!!.length > 0) {
                faceContainer.visibility = View.VISIBLE
                Glide.with(this).load(imageUrl)
                    .into(faceImageView);
            }

            findViewById<LinearLayout>(R.id.recentLinearLayout).addView(viewLayout)

            // Each row's listener is built with that row's own parsed values and this activity.
            viewLinearLayout.setOnClickListener(
                RecentVisitorClickListener(
                    uuid,
                    name,
                    company,
                    phoneNumber,
                    email,
                    ic_passport,
                    carPlate,
                    imageUrl,
                    frID,
                    this
                )
            )
        }
    }

    /**
     * Builds up to two uppercase initials. A null or empty name gives an empty string and one
     * character gives that character. Otherwise the result is the first two letters, or, when the
     * name has spaces, the first letter of the first word plus the first letter of the last word.
     * Examples: "anna" gives "AN", and "Anna Maria Lee" gives "AL".
     */
    private fun getInitialName(name: String?): String {
        var initialName = ""
        if (name == null || name.length == 0) {
            return initialName
        }
        initialName = name.substring(0, 1).uppercase(Locale.getDefault())
        try {
            // substring(0, 2) throws on a one-character name, and the catch returns the single
            // initial already computed.
            initialName = name.substring(0, 2).uppercase(Locale.getDefault())
        } catch (err: Exception) {
            return initialName
        }
        try {
            if (name.contains(" ")) {
                val parser = StringTokenizer(name, " ")
                var firstName = ""
                firstName = parser.nextToken()
                val remNames = parser.countTokens()
                for (m in 0 until remNames) {
                    var lcName = parser.nextToken()
                    initialName =
                        firstName.substring(0,1).uppercase(Locale.getDefault()) + lcName.substring(0,1).uppercase(Locale.getDefault())
                }
            }
        } catch (err: Exception) {

        }
        return initialName
    }

    /**
     * Runs on the VisitorCategory reply. It reapplies the type already held in
     * CreateVisitorDetailsActivity.typeUuid, which is empty after clearRegister so usually nothing
     * matches. It then replays the repeat selection from repeatType through simulated clicks.
     */
    private fun refreshRecent() {
        val gson = GsonBuilder().create()
        val retrofitDataVisitor: RetrofitDataVisitor? = gson.fromJson(typeListString, RetrofitDataVisitor::class.java)
        for (i in 0 until retrofitDataVisitor?.data!!.size) {
            val uuid = retrofitDataVisitor?.data!![i].uuid
            val name = retrofitDataVisitor?.data!![i].name
            // On a match, only the stay limits, the access group and the name are reapplied, not
            // the feature flags, and the end is recomputed when a start instant exists.
            if (uuid == CreateVisitorDetailsActivity.typeUuid) {
                leaveBefore = retrofitDataVisitor?.data!![i].must_leave_before
                leaveIn = retrofitDataVisitor?.data!![i].must_leave_in
                must_leave_in_min = retrofitDataVisitor?.data!![i].must_leave_in_min
                must_leave_before_day = retrofitDataVisitor?.data!![i].must_leave_before_day
                access_group_id = retrofitDataVisitor?.data!![i].access_group_id
                findViewById<TextView>(R.id.categoryValue).text = name!!
                CreateVisitorDetailsActivity.typeUuid = uuid
                CreateVisitorDetailsActivity.category = name
                if (selectedTime != null)
                    if (selectedTime!! > 0L)
                        typeSelected(leaveBefore, must_leave_before_day, leaveIn, must_leave_in_min, selectedTime!!)
                findViewById<TextView>(R.id.categoryLabel).setTextColor(resources.getColor(R.color.blackColor))
            }
        }

        // Restore the repeat selection: one-time, or repeating on the days named in the repeat type
        if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("one") || CreateVisitorDetailsActivity.repeatType!!.isEmpty()) {
            findViewById<FrameLayout>(R.id.onetimeSelect).performClick()
        } else {
            findViewById<FrameLayout>(R.id.repeatSelect).performClick()
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("sun")) {
                findViewById<TextView>(R.id.sundaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("mon")) {
                findViewById<TextView>(R.id.mondaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("tue")) {
                findViewById<TextView>(R.id.tuesdaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("wed")) {
                findViewById<TextView>(R.id.wednesdaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("thu")) {
                findViewById<TextView>(R.id.thursdaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("fri")) {
                findViewById<TextView>(R.id.fridaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("sat")) {
                findViewById<TextView>(R.id.saturdaySelect).performClick()
            }
        }

    }

    /**
     * In edit mode, requests the visit's details for editUUID; the reply is handled under
     * VisitorDetails in onResponseAPI. Outside edit mode it does nothing.
     */
    private fun refreshEditVisitPass() = if (editVisitPass) {
        findViewById<TextView>(R.id.titleTextView).text = "Edit visit"

        RetrofitListAPI.visitorDetailsAPI(
            this,
            this,
            editUUID!!,
            true
        )
    } else {
    }

    /**
     * One callback handles all four requests made here, chosen by the api string: VisitorCategory,
     * VisitorDetails, VisitorUpdate and UploadFile. On success the body is read once into res,
     * with both response and body dereferenced with !!. A failure of any request goes to
     * RetrofitListAPI.onErrorResponseAPI.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            val res = response!!.body()!!.string()
            if (api == "VisitorCategory") {
                val status =
                    gson.fromJson(res, RetrofitDataPOJOStatus::class.java)
                // When BaseMarketplace.errorMessage returns false, the list is not stored and
                // nothing more in this branch runs.
                if (!BaseMarketplace.errorMessage(this, status)) {
                    return
                }

                // The raw JSON is kept rather than the parsed objects, and refreshType and
                // refreshRecent parse it again each time they run.
                typeListString = res
                // refreshRecent runs before the single-type check. If there is only one type, the
                // block below then overrides the type settings it restored.
                refreshRecent()
                val typeList =
                    GsonBuilder().create().fromJson(typeListString, RetrofitDataVisitor::class.java)

                // Type
                val typeSize: Int = typeList.data!!.size
                val type = arrayOfNulls<String>(typeSize)
                for (u: Int in 0 until typeSize) {
                    type[u] = typeList.data!!.get(u).name
                }

                // A single visitor type is selected automatically
                if (type.size == 1) {
                    selectedPosition = 0
                    val visitorType: DataVisitor = typeList.data!!.get(selectedPosition)
                    val uuid = visitorType.uuid
                    val name = visitorType.name
                    leaveBefore = visitorType.must_leave_before
                    leaveIn = visitorType.must_leave_in
                    must_leave_in_min = visitorType.must_leave_in_min
                    must_leave_before_day = visitorType.must_leave_before_day
                    // Flags missing from the response count as enabled
                    attach_image_enabled = visitorType.attach_image_enabled != 0
                    add_visitor_allowed = visitorType.add_visitor_allowed != 0
                    CreateMultipleVisitorStep2Activity.visitor_lpr_enabled = visitorType.is_lpr_enabled != 0
                    repeat_visit_enabled = visitorType.repeat_visit_enabled != 0
                    description_enabled = visitorType.description_enabled != 0
                    description = visitorType.description
                    is_allow_days = visitorType.is_allow_days != 0
                    list_allow_days = visitorType.allow_days
                    access_group_id = visitorType.access_group_id

                    findViewById<TextView>(R.id.categoryValue).text = name
                    CreateVisitorDetailsActivity.typeUuid = uuid!!
                    CreateVisitorDetailsActivity.category = name!!

                    selectedStartTime = null
                    CreateVisitorDetailsActivity.startTime = ""
                    startVisitDate = ""
                    selectedEndTime = null
                    CreateVisitorDetailsActivity.endTime = ""
                    endVisitDate = ""

                    if (selectedTime != null && selectedTime!! > 0L) {
                        typeSelected(
                            leaveBefore,
                            must_leave_before_day,
                            leaveIn,
                            must_leave_in_min,
                            selectedTime!!
                        )
                    }

                    findViewById<TextView>(R.id.categoryLabel).setTextColor(
                        resources.getColor(
                            R.color.blackColor
                        )
                    )
                    findViewById<RelativeLayout>(R.id.dateRelativeLayout).visibility = View.VISIBLE
                    refreshRepeat()

                    // The visit time is fixed once the type limits how long the visitor may stay
                    canChange = true
                    if (leaveBefore != null) {
                        canChange = false
                    }
                    if (must_leave_before_day != null && must_leave_before_day!! > 0) {
                        canChange = false
                    }
                    if (leaveIn != null && leaveIn!! > 0) {
                        canChange = false
                    }
                    if (must_leave_in_min != null && must_leave_in_min!! > 0) {
                        canChange = false
                    }
                }
            }

            // Loads the edited visit's type, times, repeat, remark and attachments, and marks it
            // as checked in when the checkpoint count is odd.
            if (api == "VisitorDetails") {
                val json =
                    gson.fromJson(res, RetrofitPOJO::class.java)

                // Attachments are cleared before the loop and refilled from walkin_photo, so a
                // repeated reply does not duplicate them.
                attachmentUUID.clear()
                attachmentURL.clear()
                // The loop runs once per resource entry, and with several entries the last entry's
                // values win.
                for (key: Int in 0 until json.resource!!.size) {

                    val visitor_type_uuid = json.resource!!.get(key).visitor_type_uuid
                    val start_time = json.resource!!.get(key).start_time
                    val end_time = json.resource!!.get(key).end_time

                    // CATEGORY
                    val checkpoint_times = json.resource!!.get(key).checkpoint_times

                    // REPEAT
                    val repeat_type = json.resource!!.get(key).repeat_type
                    val end_repeat_pass_date = json.resource!!.get(key).end_repeat_pass_date

                    // PHOTO
                    val walkin_photo = json.resource!!.get(key).walkin_photo
                    var remark = json.resource!!.get(key).remarks
                    if (remark == null) {
                        remark = ""
                    }

                    // The remark box shows the server remark, or an empty string when it is null.
                    // Next copies it back into visitorRemark.
                    findViewById<EditText>(R.id.remarkValue).setText(remark)

                    // The type UUID is stored for refreshType below, which finds the type and
                    // applies it without the picker.
                    editSelectedType = visitor_type_uuid

                    if (walkin_photo != null) {
                        if (walkin_photo.toString().isNotEmpty()) {
                            // walkin_photo must be a JSON array of file UUIDs. Each UUID becomes a
                            // URL made of DHomeRestClient.BASE_URL plus /files/ plus the UUID.
                            val array = JSONArray(walkin_photo)
                            val len: Int = array.length()
                            for (i in 0 until len) {
                                attachmentUUID.add(array.get(i).toString())
                                attachmentURL.add(
                                    DHomeRestClient.BASE_URL + "/files/" + array.get(i).toString()
                                )
                            }
                            refreshAttachment()
                        }
                    }

                    findViewById<TextView>(R.id.titleTextView).text = "Edit visit"

                    // refreshType clears the start and end, so the visit's times are parsed and
                    // restored only after it has run.
                    refreshType()
                    if (start_time != null) {
                        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        // Server times are read as GMT and displayed in device local time.
                        // selectedTime keeps the instant for typeSelected.
                        time.timeZone = TimeZone.getTimeZone("GMT")
                        val display = SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US)
                        try {
                            val date: Date = time.parse(start_time!!)!!
                            selectedTime = date.time
                            startVisitDate =
                                display.format(date.time)
                            // The raw server strings are kept as selectedStartTime and
                            // selectedEndTime, since they are already in the send format.
                            selectedStartTime = start_time
                            CreateVisitorDetailsActivity.startTime = selectedStartTime!!

                            if (end_time != null) {
                                val endDate: Date = time.parse(end_time)!!
                                endVisitDate =
                                    display.format(endDate.time)
                                selectedEndTime = end_time
                                CreateVisitorDetailsActivity.endTime = selectedEndTime!!
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }

                    // The repeat end date is displayed without its time and stored in repeatDate.
                    // selectedRepeatDate also satisfies the Next check for a repeat visit.
                    if (end_repeat_pass_date != null) {
                        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        time.timeZone = TimeZone.getTimeZone("GMT")
                        val display = SimpleDateFormat("dd MMM yyyy", Locale.US)
                        try {
                            val date: Date = time.parse(end_repeat_pass_date)!!
                            findViewById<TextView>(R.id.endrepeatValue).text =
                                display.format(date.time)
                            selectedRepeatDate = end_repeat_pass_date
                            CreateVisitorDetailsActivity.repeatDate = selectedRepeatDate!!

                            findViewById<TextView>(R.id.endrepeatLabel).setTextColor(
                                resources.getColor(
                                    R.color.blackColor
                                )
                            )
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }

                    // REPEAT CHECK AVAILABLE DAY
                    if (repeat_type!!.lowercase(Locale.getDefault()).contains("sunday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        sundayBoolean = true
                    }

                    if (repeat_type.lowercase(Locale.getDefault()).contains("monday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        mondayBoolean = true
                    }

                    if (repeat_type.lowercase(Locale.getDefault()).contains("tuesday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        tuesdayBoolean = true
                    }
                    if (repeat_type.lowercase(Locale.getDefault()).contains("wednesday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        wednesdayBoolean = true
                    }
                    if (repeat_type.lowercase(Locale.getDefault()).contains("thursday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        thursdayBoolean = true
                    }
                    if (repeat_type.lowercase(Locale.getDefault()).contains("friday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        fridayBoolean = true
                    }
                    if (repeat_type.lowercase(Locale.getDefault()).contains("saturday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        saturdayBoolean = true
                    }
                    if (repeat_type.lowercase(Locale.getDefault()).contains("one")) {
                        onetimeBoolean = true
                        repeatBoolean = false
                    }
                    // Redraws from these flags against the allow list currently in place.
                    refreshRepeat()

                    // An odd number of checkpoint passes means the visitor is checked in
                    val visitStatus = if (checkpoint_times!! % 2 == 0) "incoming" else "checkin"
                    // For a checked-in visitor, type, repeat and visitor editing are hidden, and
                    // checked_in_visitor changes how the time picker and the Next checks behave.
                    // checkpoint_times is dereferenced with !!.
                    when (visitStatus) {
                        "checkin" -> {
                            findViewById<View>(R.id.categoryLabel).visibility =
                                View.GONE
                            findViewById<View>(R.id.categoryCardView).visibility =
                                View.GONE

                            findViewById<RelativeLayout>(R.id.editRepeatRelativeLayout).visibility =
                                View.GONE

                            findViewById<RelativeLayout>(R.id.editVisitorRelativeLayout).visibility =
                                View.GONE

                            checked_in_visitor = true
                        }
                    }
                }
            }

            // A successful update flags the visitor list for refresh, shows a toast and closes
            // this screen.
            if (api == "VisitorUpdate") {
                ListVisitorActivity.visitorUpdate = true
                showToastMessage(getString(R.string.visit_details_updated))
                onBackPressed()
            }

            // ----------- Uploaded attachment -------------
            if (api == "UploadFile") {
                // Each upload reply adds its uuid and url to the parallel lists, and both are
                // dereferenced with !!. Attachments are therefore added as replies arrive.
                val data = gson.fromJson(res, RetrofitPOJO::class.java)
                val uuid = data.uuid
                val imageUrl = data.url


                attachmentUUID.add(uuid!!)
                attachmentURL.add(imageUrl!!)

                refreshAttachment()
            }
        } else {
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    /**
     * Result from the calendar dialog. For the repeat end date only calStart is used. For the
     * visit time, the start is written, and the end from calEnd is written only when canChange is
     * true. In end-only mode calStart becomes the end. typeSelected then re-derives the end from
     * the stay limits.
     */
    override fun onResult(calStart: Calendar?, calEnd: Calendar?) {
        if (repeatCalendar) {
            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
            val tvEndDate = findViewById<View>(R.id.endrepeatValue) as TextView
            // The repeat end is stored as the UTC yyyy-MM-dd HH:mm:ss form of calStart, whatever
            // its time part is.
            tvEndDate.text = dateFormat.format(calStart!!.time)
            val dateSend = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            dateSend.timeZone = TimeZone.getTimeZone("UTC")
            selectedRepeatDate = dateSend.format(calStart.time)
            CreateVisitorDetailsActivity.repeatDate = selectedRepeatDate!!
            val tvRepeatDate = findViewById<View>(R.id.endrepeatLabel) as TextView
            tvRepeatDate.setTextColor(resources.getColor(R.color.blackColor))
        } else {
            val dateFormat = SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US)
            val dateSend = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            dateSend.timeZone = TimeZone.getTimeZone("UTC")
            // End-only mode is set from the start field for a checked-in visitor. When canChange
            // is false nothing is written here, and typeSelected below recomputes the end from
            // selectedTime.
            if (editEndTimeOnly) {
                if (canChange && calStart != null) {
                    endVisitDate = dateFormat.format(calStart.time)
                }
                if (canChange && calStart != null) {
                    selectedEndTime = dateSend.format(calStart.time)
                }
                if (canChange && calStart != null) {
                    CreateVisitorDetailsActivity.endTime = selectedEndTime!!
                }
            } else {
                // calStart is required here (!!). calEnd may be null, which leaves the previous
                // end in place.
                startVisitDate = dateFormat.format(calStart!!.time)
                if (canChange && calEnd != null) {
                    endVisitDate = dateFormat.format(calEnd.time)
                }
                selectedStartTime = dateSend.format(calStart.time)
                CreateVisitorDetailsActivity.startTime = selectedStartTime!!
                if (canChange && calEnd != null) {
                    selectedEndTime = dateSend.format(calEnd.time)
                }
                if (canChange && calEnd != null) {
                    CreateVisitorDetailsActivity.endTime = selectedEndTime!!
                }
                // selectedTime changes only when the start changes. In end-only mode it must
                // already hold the visit's start from VisitorDetails, because the next line
                // dereferences it with !!.
                selectedTime = calStart.timeInMillis
            }
            typeSelected(leaveBefore,must_leave_before_day,leaveIn,must_leave_in_min,selectedTime!!)
        }
    }

    /**
     * Rebuilds the attachment row from the parallel lists: one thumbnail per entry with delete and
     * preview, then an upload tile while there are at most four attachments. Every change to the
     * lists is followed by a call to this method.
     */
    internal fun refreshAttachment() {

        findViewById<LinearLayout>(R.id.addPhotoLinearLayout).removeAllViews()

        var show = false

        for (k in 0 until attachmentUUID.size) {
            show = true
            val tempUUID = attachmentUUID[k]
            val tempURL = attachmentURL[k]

            val attachmentItem = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v2_add_attachment, findViewById(R.id.addPhotoLinearLayout), false)
            val uploadImageView = attachmentItem.findViewById<ImageView>(R.id.uploadImageView)
            val uploadDelete = attachmentItem.findViewById<ImageView>(R.id.uploadDelete)
            val playImageView = attachmentItem.findViewById<ImageView>(io.dhome.android.R.id.playImageView)

            // Thumbnails load from the URL with Glide, and the play icon stays hidden because only
            // images are attached.
            Glide.with(this).load(tempURL).into(uploadImageView)
            playImageView.visibility = View.GONE

            findViewById<LinearLayout>(R.id.addPhotoLinearLayout).addView(attachmentItem)
            Calligrapher(this).setViewFont(attachmentItem)

            // Removes this attachment from the lists and rebuilds the row
            uploadDelete.setOnClickListener {
                // The index is looked up again at tap time instead of reusing k, because earlier
                // deletions shift positions. Both lists lose the same index.
                val index = attachmentUUID.indexOf(tempUUID)
                if (index >= 0) {
                    attachmentUUID.removeAt(index)
                    attachmentURL.removeAt(index)
                }
                refreshAttachment()
            }

            // Shows the attachment image in a dialog
            uploadImageView.setOnClickListener {
                val previewDialog = Dialog(this, R.style.DialogTheme2)
                val previewImageView = ImageView(this)
                Glide.with(this).load(tempURL).into(previewImageView)
                previewDialog.setContentView(previewImageView)
                previewDialog.show()
            }
        }

        // Example: with 4 attachments the tile is shown and the gallery limit in optionList
        // becomes 5 - 4 = 1. With 5 attachments no tile is drawn.
        if (attachmentUUID.size <= 4) {
            addUploadButton()
        }
    }

    /**
     * Appends the upload tile after the thumbnails. Tapping it opens the camera or gallery choice
     * in optionList.
     */
    private fun addUploadButton() {
        val uploadItem = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v2_add_upload, findViewById(R.id.addPhotoLinearLayout), false)
        val uploadButtonFrameLayout = uploadItem.findViewById<FrameLayout>(R.id.uploadButtonFrameLayout)

        findViewById<LinearLayout>(R.id.addPhotoLinearLayout).addView(uploadItem)

        Calligrapher(this).setViewFont(uploadItem)
        uploadButtonFrameLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                optionList(this@CreateMultipleVisitorStep1Activity, this@CreateMultipleVisitorStep1Activity)
            }
        })
    }


    /**
     * Bottom dialog offering camera, gallery and cancel. The camera option clears
     * CameraTextureActivity's shared result arrays before opening it, so cameraResult on resume
     * sees only new captures. The gallery option opens ImagePicker, whose result arrives in
     * onActivityResult.
     */
    private fun optionList(ctx : Context, mActivity : Activity) {

        val inflater = LayoutInflater.from(ctx)
        val dialogView = inflater.inflate(R.layout.v2_dialog_upload_photo, null)
        val dialog = Dialog(ctx, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()

        Calligrapher(ctx).setViewFont(dialogView)

        val cameraTextView = dialog.findViewById<View>(R.id.cameraTextView) as TextView
        val galleryTextView = dialog.findViewById<View>(R.id.galleryTextView) as TextView

        val cancelTextView = dialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView

        cancelTextView.setOnClickListener { dialog.cancel() }

        cameraTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog.cancel()

                CameraTextureActivity.cameraFileArray.clear()
                CameraTextureActivity.cameraBitmapArray.clear()

                CameraTextureActivity.cameraFace = false
                CameraTextureActivity.cameraFront = false
                CameraTextureActivity.cameraWaterMark = true

                val intent = Intent(this@CreateMultipleVisitorStep1Activity, CameraTextureActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        galleryTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog.cancel()

                // The gallery limit is whatever remains of five attachments; for example, 2
                // attachments give a limit of 3.
                val selectedSize = 5 - attachmentUUID.size

                ImagePicker.create(this@CreateMultipleVisitorStep1Activity)
                        .folderMode(true)
                        .toolbarFolderTitle("Folder") // folder selection title
                        .toolbarImageTitle("Tap to select") // image selection title
                        .toolbarArrowColor(resources.getColor(R.color.whiteColor)) // Toolbar 'up' arrow color
                        .multi() // multi mode
                        .limit(selectedSize) // max images can be selected
                        .showCamera(false) // show camera or not
                        .imageDirectory("Camera") // captured image directory name
                        .theme(R.style.ImagePickerTheme)
                        .enableLog(false) // disabling log
                        .includeVideo(false)
                        .start() // start image picker activity
            }
        })
    }

    /**
     * Uploads each file path the camera screen left in cameraFileArray, each with a new random
     * UUID, then clears both arrays so the same captures are not uploaded again on the next
     * resume. cameraBitmapArray is read at the same index, so it must be at least as long. These
     * files go up without setupImage.
     */
    private fun cameraResult() {
        if (CameraTextureActivity.cameraFileArray != null && CameraTextureActivity.cameraFileArray.size > 0) {
            val imageCount = CameraTextureActivity.cameraFileArray.size
            for (a in 0 until imageCount) {
                val imgFile = File(CameraTextureActivity.cameraFileArray[a])
                val attachmentUUID = UUID.randomUUID().toString()
                val myBitmap = CameraTextureActivity.cameraBitmapArray[a]
                uploadMedia(imgFile, attachmentUUID, "Image")
            }
            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
        }
    }

    private fun uploadMedia(imgFile: File, imgUUID : String?, uploadType: String) {
        val requestFile: RequestBody = RequestBody.create(MediaType.parse("image/*"), imgFile)
        val fileBody: MultipartBody.Part = MultipartBody.Part.createFormData("file", imgFile.name, requestFile)

        RetrofitListAPI.visitoruploadFileAPI(this, this, imgUUID!!, fileBody,  true)
    }

    /**
     * Handles only ImagePicker results. Each picked image is decoded, rotated and watermarked in
     * setupImage, saved as a new JPEG by savePhoto, and uploaded. Images that fail to decode or to
     * save are skipped without a message. Every result is also passed on to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {

            val imageList = ImagePicker.getImages(data)

            for (i in imageList.indices) {
                val tempPath = imageList[i].path
                val imgFile = File(tempPath)
                val attachmentUUID = UUID.randomUUID().toString()
                // The file is decoded at full size, and a null bitmap skips that image.
                val myBitmap = BitmapFactory.decodeFile(imageList!![i].path)

                if (myBitmap != null) {
                    val photoPath = imgFile.absolutePath
                    // setupImage reads Exif from the original path, and savePhoto writes the
                    // processed bitmap to a new file, which is the one uploaded.
                    val selectedBitmap = savePhoto(setupImage(myBitmap, photoPath))
                    if (selectedBitmap.isNotEmpty()) {
                        uploadMedia(File(selectedBitmap), attachmentUUID, "Image")
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Copies the bitmap, rotates the copy by the Exif orientation of the original file, and
     * returns the watermarked result. Any Exif error leaves the copy unrotated.
     */
    private fun setupImage(src : Bitmap, photoPath : String) : Bitmap {

        // Create another bitmap that will hold the results of the filter.
        var diskBitmap:Bitmap = Bitmap.createBitmap(src.width, src.height, src.config)

        // Add Canvas to put original image file
        val filterCanvas = Canvas(diskBitmap)
        filterCanvas.drawBitmap(src, 0f, 0f, null)

        try {
            val exif = ExifInterface(photoPath)
            // The orientation falls back to 1, the normal orientation, when the tag is missing.
            val orientation = exif.getAttributeInt("Orientation", 1)
            val rotation = exifToDegrees(orientation)

            val matrix = Matrix()
            // For a normal orientation the rotation is 0, so the matrix stays identity and the
            // image is not turned.
            if (orientation != 0) {
                matrix.preRotate(rotation.toFloat())
            }

            // A rotation of 90 or 270 swaps width and height in the new bitmap, and the filter
            // flag smooths the resampling.
            diskBitmap = Bitmap.createBitmap(diskBitmap, 0, 0, diskBitmap.width, diskBitmap.height, matrix, true)

        } catch (ex: Exception) {
            // Nothing to do
        }

        return addWaterMark(diskBitmap)
    }

    /**
     * Draws src onto a new bitmap of the same size and config, then centres the watermark2
     * drawable scaled to three quarters of its size at alpha 100 out of 255. If that throws, the
     * watermark drawable is drawn at its own size instead.
     */
    private fun addWaterMark(src : Bitmap):Bitmap{

        val w = src.width
        val h = src.height

        val result = Bitmap.createBitmap(w, h, src.config)

        val canvas = Canvas(result)
        canvas.drawBitmap(src, 0f, 0f, null)

        try {
            val wmc2:Bitmap= BitmapFactory.decodeResource(resources,R.drawable.watermark2)
            // Uses integer halves and quarters; for example, a logo 200 pixels wide becomes 100 +
            // 50 = 150 pixels.
            val newWidth2 = wmc2.width/2+wmc2.width/4
            val newHeight2 = wmc2.height/2+wmc2.height/4
            val resizedLogo2 = Bitmap.createScaledBitmap(wmc2, newWidth2, newHeight2, false)
            val paint1 = Paint()
            paint1.alpha = 100//0-255
            // Centring uses integer halves, so a logo larger than the photo gets negative offsets
            // and is clipped on both sides.
            canvas.drawBitmap(resizedLogo2, (w/2 - newWidth2/2).toFloat(), (h/2 - newHeight2/2).toFloat(), paint1)

        } catch (ex: Exception) {
            val wmc2:Bitmap= BitmapFactory.decodeResource(resources,R.drawable.watermark)
            val newWidth2 = wmc2.width
            val newHeight2 = wmc2.height
            val resizedLogo2 = Bitmap.createScaledBitmap(wmc2, newWidth2, newHeight2, false)
            val paint1 = Paint()
            paint1.alpha = 100//0-255
            canvas.drawBitmap(resizedLogo2, (w/2 - newWidth2/2).toFloat(), (h/2 - newHeight2/2).toFloat(), paint1)

        }
        return result

    }

    // Saves the bitmap as a JPEG under <external storage>/<app name>/Upload and returns its path
    fun savePhoto(bitmap: Bitmap): String {
        // On success returns the new file's path. Any Exception closes the stream and returns an
        // empty string, which onActivityResult treats as nothing to upload. Other Throwables close
        // the stream and are thrown again.
        var os: FileOutputStream? = null
        var imageFile : File? = null
        try {
            val extStorageDirectory = Environment.getExternalStorageDirectory().toString()
            var folder = File(extStorageDirectory, resources.getString(R.string.app_name))
            // The mkdir results are ignored. An existing folder is fine, and a folder that could
            // not be made surfaces as an exception when the stream opens.
            folder.mkdir()
            folder = File(folder, "Upload")
            folder.mkdir()
            imageFile = File(folder, UUID.randomUUID().toString() + ".jpg")
            os = FileOutputStream(imageFile)
            val baos = ByteArrayOutputStream()
            // The JPEG is built in memory at quality 100 and written in one call. The stream is
            // closed here and again in the return block, and closing an already closed
            // FileOutputStream has no effect.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            os.write(baos.toByteArray())
            os.close()
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                os?.close()
            } catch (closeError: IOException) {
                closeError.printStackTrace()
            }
            return ""
        } catch (e: Throwable) {
            // Still release the stream before passing errors on
            try {
                os?.close()
                assert(imageFile != null)
                imageFile!!
            } catch (closeError: IOException) {
                closeError.printStackTrace()
            }
            throw e
        }
        return try {
            os?.close()
            assert(imageFile != null)
            imageFile!!.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Convert Exif orientation to degrees.
     */
    private fun exifToDegrees(exifOrientation: Int): Int {
        // Only the three pure rotation tags give an angle. Normal, undefined and the flip or
        // transpose tags all give 0, so mirrored images are left unchanged.
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                270
            }
            else -> {
                0
            }
        }
    }
}
