/*
 * Shows a visitor pass in one of two modes, chosen by visitorDetailsUUID in the companion object.
 * When that value is set, the activity loads an existing visitor from the server and offers
 * revoke, share and add-to-calendar. When it is empty, it previews a new pass built from companion
 * fields filled by earlier screens, then submits it, enrolling a face first if both a face file
 * and a bitmap exist. Every network result arrives in onResponseAPI, which branches on the api
 * name and chains follow-up calls: face, then CreateVisitor, then optionally AddAccessCard and
 * VisitorQR or an access-group QR refresh. The companion fields are shared mutable state that both
 * callers and responses overwrite.
 */
package com.melvonix.dhome.v2.createvisitor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listvisitor.ListVisitorActivity
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitClient
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataVisitor
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.retrofitv2.RetrofitResourceVisitor
import com.melvonix.dhome.v2.sqlite.DBRepeat
import com.melvonix.dhome.v2.utils.AESUtil
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.jaeger.library.StatusBarUtil
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.android.synthetic.main.v2_activity_createvisitordetails.*

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack, so every RetrofitListAPI call that passes this activity
 * reports back through onResponseAPI, tagged with an api name string.
 */
class CreateVisitorDetailsActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Latch for the access-group refresh response. Only the first response that carries a qrCode
     * while this is false draws the QR and starts the expiry timer. onCreate resets it for each
     * new screen.
     */
    private var genarateQR = false
    /**
     * Shown only on the face-enrolment path started by the skip button. It is dismissed in the
     * EnrollFace and UpdateFace branches of onResponseAPI, on success and on failure.
     */
    private var progressDialog: PageProgressDialog? = null
    /**
     * Index into calIds for the calendar chosen in the picker. addCalendar sets it from the
     * picker's start value and updates it on every scroll.
     */
    private var selectedID : Int = 0

    /**
     * Marks a share request made before any pass code exists. shareEPass sets it and clears it
     * only when it can actually share. The CreateVisitor and VisitorQR responses check it to open
     * the share sheet once the code arrives. Skip and failed calls clear it.
     */
    private var shareQRCode = false
    /**
     * Text encoded in the QR image and appended to the e-pass link. While it is empty, shareEPass
     * shares nothing. It holds the random local code after creation, or the server's code after a
     * details, VisitorQR or refresh response.
     */
    private var getQRcode : String = ""
    /**
     * Random UUID made in create mode. It is drawn as the preview QR and sent as qr_code in the
     * create body. Without access-card control, it becomes the shared pass code after a successful
     * create.
     */
    private var getVisitorCode : String = ""
    /**
     * Request code that onRequestPermissionsResult matches to resume the calendar insert after the
     * user answers the permission prompt.
     */
    private val MY_PERMISSIONS_REQUEST: Int = 40

    /**
     * IC or passport number encrypted by submitVisitor. It stays empty when none was entered, and
     * the face-update call also receives it.
     */
    private var encryptID: String = ""

    /**
     * Wires every button first, then fills the screen in one of two ways. In details mode it shows
     * the revoke and share controls and waits for the VisitorDetails response. In create mode it
     * renders the preview from the companion fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createvisitordetails)
        val activity = this@CreateVisitorDetailsActivity
        val context = activity

        StatusBarUtil.setTransparent(activity)
        // The light status bar flag exists only from API 23, so older devices keep the default
        // light icons over the transparent bar set just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(context).setFont(activity)

        // In any of these three HomeFragment modes, the name field is relabelled and the car plate
        // and IC row is hidden. This matches submitVisitor, which in those modes sends the
        // category as the name and the entered person as host fields.
        if(HomeFragment.Companion.defaultGuestRegister || HomeFragment.Companion.kipleBuildingEnabled || HomeFragment.Companion.kipleMallEnabled){
            visitorLabel.text = getString(R.string.visitor_name_label2)
            carplateNicpassport.visibility = View.GONE
        }

        genarateQR = false

        changeIconColor(context, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener {
            onBackPressed()
        }

        backTextView.setOnClickListener {
            onBackPressed()
        }

        // Cancel doubles as revoke. For an existing visitor it asks for confirmation and revokes.
        // Otherwise it sets the shared visitorSubmited flag and closes with no transition
        // animation.
        cancelTextView.setOnClickListener {
            if(visitorDetailsUUID?.length != null && visitorDetailsUUID!!.length > 0){
                alertSure(context, activity, visitorDetailsUUID!!)
            }else{
                visitorSubmited = true
                finish()
                overridePendingTransition( 0, 0)
            }
        }

        // Details mode: the inactive overlay is lifted, cancel becomes revoke, skip is hidden and
        // the visitor is fetched by UUID. Most fields stay blank until the VisitorDetails branch
        // of onResponseAPI fills them.
        if(visitorDetailsUUID?.length != null && visitorDetailsUUID!!.length > 0){
            inactiveFrameLayout.visibility = View.GONE
            cancelTextView.text = getString(R.string.revoke)
            shareButton.text = getString(R.string.send_e_pass)
            addCalendarButton.visibility = View.VISIBLE
            shareButton.visibility = View.VISIBLE
            skipButton.visibility = View.GONE

            getQRcode = visitorDetailsUUID!!

            // Clears rows left in the layout so that only the VisitorDetails response adds
            // attachment links.
            attachmentLinearLayout.removeAllViews()

            //call details
            RetrofitListAPI.visitorDetailsAPI(context, this, getQRcode, true)
        }else{
            // Create mode: a fresh UUID is the pass code, and the inactive overlay covers the
            // preview QR until a server response hides it.
            getVisitorCode = UUID.randomUUID().toString()
            inactiveFrameLayout.visibility = View.VISIBLE
            // generateQR returns null if encoding fails, which leaves the image view empty instead
            // of crashing.
            qrImageView.setImageBitmap(generateQR(getVisitorCode, 500, 500))
            Glide.with(this).load(visitorFaceBitmap).into(faceImageView)
            visitorValue.text = visitorName
            residenceLabel.text = selectedResidenceName
            visitortypeValue.text = category
            carValue.text = visitorCarPlate
            mobileValue.text = visitorMobile
            emailValue.text = visitorEmail
            icpassportValue.text = visitorICPassort
            remarkValue.text = visitorRemark
            // repeatType holds comma-separated day names or ONE_TIME. For example, "MONDAY,FRIDAY"
            // becomes "Mon, Fri". Commas are replaced first so that each following name gets a
            // space. A null repeatType throws here.
            repeatValue.text = repeatType!!.replace(",", ", ").replace("SUNDAY", "Sun").replace("MONDAY", "Mon").replace("TUESDAY", "Tue").replace("WEDNESDAY", "Wed").replace("THURSDAY", "Thu").replace("FRIDAY", "Fri").replace("SATURDAY", "Sat").replace("ONE_TIME", "One Time")

            // An anonymous pass shows the category in place of the name and blanks the contact
            // rows. This mirrors the body without personal fields that submitVisitor sends in the
            // same case.
            if(visitorAddVisitorAllow == null || !visitorAddVisitorAllow!! || visitorName == null || visitorName!!.length == 0){
                visitorValue.text = category
                carValue.text = ""
                mobileValue.text = ""
                emailValue.text = ""
                icpassportValue.text = ""
            }

            attachmentView.visibility = View.GONE
            attachmentLinearLayout.removeAllViews()
            // Adds one underlined row per attachment UUID, labelled Image_1.jpg, Image_2.jpg and
            // so on. Each row's listener receives its zero-based index.
            if(visitorAttachmentAllow != null && visitorAttachmentAllow!!){
                attachmentView.visibility = View.VISIBLE
                for (i in 0 until visitorattachmentUUID.size) {
                    val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val dialogView: View = inflater.inflate(R.layout.v2_visitor_attachment, null)

                    val editText: TextView = dialogView.findViewById(R.id.editText)
                    editText.text = "Image_" + (i + 1) + ".jpg"
                    editText.paintFlags = Paint.UNDERLINE_TEXT_FLAG
                    editText.setOnClickListener(OpenAttachmentListener(i, this))

                    Calligrapher(context).setFont(dialogView)
                    attachmentLinearLayout.addView(dialogView)
                }
            }

            // This formatter uses the device zone, while changeTimeString parses in UTC. The
            // difference below is unaffected because both ends are parsed in the same zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            try {
                val date1 = sdf.parse(startTime)
                dateTimeValue.text = changeTimeString(startTime!!, "dd MMM yyyy, hh:mm aa")

                val date2 = sdf.parse(endTime)
                // The length of the visit in milliseconds. The not-null assertions are safe only
                // because a failed parse throws ParseException before reaching them.
                val difference = date2!!.getTime() - date1!!.getTime()
                val daysInMilli = (1000 * 60 * 60 * 24).toLong()
                val hoursInMilli = (1000 * 60 * 60).toLong()
                val minutesInMilli = (1000 * 60).toLong()
                val secondsInMilli: Long = 1000

                // Each unit is the remainder within the next larger one. Only the largest nonzero
                // unit is shown. For example, 1 day 3 hours shows "1 d", and 90 minutes gives 0
                // days and 1 hour, so it shows "1 h". A zero or negative span leaves expiryValue
                // unchanged.
                val elapsedDays = difference / daysInMilli
                val elapsedHours = difference / hoursInMilli % 24
                val elapsedMinutes = difference / minutesInMilli % 60
                val elapsedSeconds = difference / secondsInMilli % 60

                if(elapsedDays > 0){
                    expiryValue.text = "${elapsedDays.toString()} d"
                }else if(elapsedHours > 0){
                    expiryValue.text = "${elapsedHours.toString()} h"
                }else if(elapsedMinutes > 0){
                    expiryValue.text = "${elapsedMinutes.toString()} m"
                }else if(elapsedSeconds > 0){
                    expiryValue.text = "${elapsedSeconds.toString()} s"
                }

                // Replaces the single start time set above with a start-to-end range on two lines,
                // both converted from UTC to the device zone.
                dateTimeValue.text = "${changeTimeString(startTime!!, "dd MMM yyyy, hh:mm aa")} -\n${changeTimeString(endTime!!, "dd MMM yyyy, hh:mm aa")}"
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        // In create mode, shareEPass runs while getQRcode is still empty, so it leaves shareQRCode
        // set. submitVisitor then creates the pass, and the CreateVisitor response opens the share
        // sheet and rebinds this button to share only.
        shareButton.setOnClickListener {
            shareEPass()
            if(visitorDetailsUUID?.length == null || visitorDetailsUUID!!.length == 0){
                submitVisitor()
            }
        }

        // Skip submits without sharing. If a face was captured, it is enrolled first, and
        // submitVisitor runs only after the EnrollFace or UpdateFace response returns a face id.
        skipButton.setOnClickListener {
            shareQRCode = false
            if(visitorFaceBitmap != null && visitorFaceFile != null){
                progressDialog = PageProgressDialog.show(this)
                submitFace()
            }else{
                submitVisitor()
            }
        }

        addCalendarButton.setOnClickListener {
            // Both calendar permissions are required. If either is missing, both are requested and
            // the insert continues in onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), MY_PERMISSIONS_REQUEST)
            }else{
                // Does nothing if the name or either time is missing, because addCalendar needs
                // all three.
                if(visitorName != null && startTime != null && endTime != null){
                    addCalendar(visitorName!!, startTime!!, endTime!!)
                }
            }
        }

        // Toggles the face card over the QR image. The button label always names the view the next
        // tap switches to.
        switchQRButton.setOnClickListener {
            if(faceCardView.visibility == View.INVISIBLE){
                faceCardView.visibility = View.VISIBLE
                switchQRButton.text = getString(R.string.switch_to_qr)
            }else{
                faceCardView.visibility = View.INVISIBLE
                switchQRButton.text = getString(R.string.switch_to_face_id)
            }
        }

        // Hidden by default. It shows here only in create mode with face recognition enabled and a
        // captured bitmap. Details mode makes the same decision in the VisitorDetails response,
        // based on the server's face URL.
        switchQRButton.visibility = View.GONE
        if(HomeFragment.visitor_fr_enabled && visitorFaceBitmap != null){
            switchQRButton.visibility = View.VISIBLE
            faceCardView.visibility = View.VISIBLE
            switchQRButton.text = getString(R.string.switch_to_qr)
        }
    }

    /**
     * Adds a fade to the normal back behaviour. onResponseAPI also uses this as its exit path
     * after revoke and after error toasts.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition (R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string as UTC and formats it with the given pattern in the
     * device zone. On a device at UTC+8, for example, a time of 10:00:00 displays as 06:00 PM.
     */
    private fun changeTimeString(dateInMilliseconds: String, dateFormat: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        try {
            date = sdf.parse(dateInMilliseconds)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return SimpleDateFormat(dateFormat, Locale.US).format(date)
    }

    /**
     * Converts a UTC timestamp string to epoch milliseconds for the VisitorQR calls. Null gives 0.
     * The string must match the pattern, otherwise the null date reaches the not-null assertion.
     */
    private fun changeMillis(dateInString: String?): Long{
        if (dateInString == null) {
            return 0
        }
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        try {
            date = sdf.parse(dateInString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date!!.time
    }

    /**
     * ZXing encodes the text into a width-by-height bit matrix, and BarcodeEncoder renders it as a
     * black-and-white bitmap. Returns null on WriterException. Every caller requests 500 by 500.
     */
    private fun generateQR(qrcode: String, width: Int, height: Int): Bitmap? {
        var bitmap: Bitmap? = null
        val multiFormatWriter = MultiFormatWriter()
        try {
            val bitMatrix = multiFormatWriter.encode(
                qrcode,
                BarcodeFormat.QR_CODE,
                width,
                height
            )
            val barcodeEncoder = BarcodeEncoder()
            bitmap = barcodeEncoder.createBitmap(bitMatrix)

        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Builds the create request from the companion fields, saves named visitors for reuse, and
     * sends the request. The result comes back to onResponseAPI as CreateVisitor.
     */
    private fun submitVisitor(){
        SetupActivity.logEvent(applicationContext, "visitor_submit")

        val context = this@CreateVisitorDetailsActivity

        SetupActivity.refreshUUID(context)

        val getUnitUUID = selectedResidenceUUID //selected residence uuid
        val currentUnitUUID = HomeFragment.selectedUnitUUID
        // The current profile UUID is sent as both created_by and user_profile_uuid.
        val getCurrentHomepage = DHomeAccountController.profile.uuid.toString()

        // The two key strings are the residence UUID repeated and cut to 16 and 32 characters. The
        // UUID therefore needs at least 8 characters, or substring throws.
        if(visitorICPassort != null && visitorICPassort!!.length > 0){
            val stringKey = getUnitUUID+getUnitUUID
            val emailKey = stringKey+stringKey
            encryptID = AESUtil.encrypt(visitorICPassort, stringKey.substring(0,16), emailKey.substring(0,32))
        }

        // Nulls become empty strings and are written back to the companion. JSONObject.put with a
        // null value removes the key, so this keeps each field present in the body.
        if(visitorName == null){
            visitorName = ""
        }
        if(visitorMobile == null){
            visitorMobile = ""
        }
        if(visitorCarPlate == null){
            visitorCarPlate = ""
        }
        if(visitorCompany == null){
            visitorCompany = ""
        }
        if(visitorEmail == null){
            visitorEmail = ""
        }
        if(visitorICPassort == null){
            visitorICPassort = ""
        }

        if(visitorFaceURL == null){
            visitorFaceURL = ""
        }

        if(visitorFaceID == null){
            visitorFaceID = ""
        }

        if(visitorRemark == null){
            visitorRemark = ""
        }

        // The attachment UUID list becomes a JSON array. It is sent only when attachments are
        // allowed, as a string rather than a nested array.
        val jsonArray = JSONArray(visitorattachmentUUID as Collection<*>?)
        val bodyObj = JSONObject()

        // The body takes one of three shapes. A named visitor in normal mode sends their own
        // details. A named visitor in the three HomeFragment modes sends the category as the name
        // and the person as host_name, host_mobile and host_email. An anonymous pass sends blanks.
        // Only named visitors are saved locally.
        if(visitorAddVisitorAllow != null && visitorAddVisitorAllow!! && visitorName != null && visitorName!!.length != 0){
            if(!HomeFragment.defaultGuestRegister && !HomeFragment.kipleBuildingEnabled && !HomeFragment.kipleMallEnabled){
                bodyObj.put("name", visitorName)
                bodyObj.put("repeat_type", repeatType)
                bodyObj.put("date", startTime)
                bodyObj.put("start_time", startTime)
                bodyObj.put("end_time", endTime)
                bodyObj.put("visit_type", "VISITOR")
                bodyObj.put("qr_code", getVisitorCode)
                bodyObj.put("checkpoint_times", "0")
                bodyObj.put("status", "VALID")
                bodyObj.put("visitor_type_uuid", typeUuid)
                bodyObj.put("created_by", getCurrentHomepage)
                bodyObj.put("residence_uuid", selectedResidenceUUID)
                bodyObj.put("type", "User")
                bodyObj.put("category", category)
                bodyObj.put("car_plate_number", visitorCarPlate)
                bodyObj.put("phone_number", visitorMobile)
                bodyObj.put("user_profile_uuid", getCurrentHomepage)
                bodyObj.put("end_repeat_pass_date", repeatEndDate)
                bodyObj.put("email", visitorEmail)
                bodyObj.put("ic_passport", encryptID)
                bodyObj.put("remarks", visitorRemark)
                // The no_unit_uuid sentinel goes through put with null, which removes unit_uuid,
                // so the request omits the field rather than sending a JSON null.
                if(currentUnitUUID == "no_unit_uuid") {
                    bodyObj.put("unit_uuid", null)
                }else{
                    bodyObj.put("unit_uuid", currentUnitUUID)
                }

                bodyObj.put("visitor_fr_id", visitorFaceID)
                bodyObj.put("visitor_url", visitorFaceURL)//visitor_url
            }else{
                bodyObj.put("name", category)
                bodyObj.put("repeat_type", repeatType)
                bodyObj.put("date", startTime)
                bodyObj.put("start_time", startTime)
                bodyObj.put("end_time", endTime)
                bodyObj.put("visit_type", "VISITOR")
                bodyObj.put("qr_code", getVisitorCode)
                bodyObj.put("checkpoint_times", "0")
                bodyObj.put("status", "VALID")
                bodyObj.put("visitor_type_uuid", typeUuid)
                bodyObj.put("created_by", getCurrentHomepage)
                bodyObj.put("residence_uuid", selectedResidenceUUID)
                bodyObj.put("type", "User")
                bodyObj.put("category", category)
                bodyObj.put("car_plate_number", "")
                bodyObj.put("phone_number", "")
                bodyObj.put("user_profile_uuid", getCurrentHomepage)
                bodyObj.put("end_repeat_pass_date", repeatEndDate)
                bodyObj.put("email", "")
                bodyObj.put("ic_passport", "")
                bodyObj.put("remarks", visitorRemark)
                if(currentUnitUUID == "no_unit_uuid") {
                    bodyObj.put("unit_uuid", null)
                }else{
                    bodyObj.put("unit_uuid", currentUnitUUID)
                }

                bodyObj.put("visitor_fr_id", visitorFaceID)
                bodyObj.put("visitor_url", visitorFaceURL)//visitor_url

                bodyObj.put("host_name", visitorName)
                bodyObj.put("host_mobile", visitorMobile)
                bodyObj.put("host_email", visitorEmail)
            }

            // Stores the visitor locally for reuse, replacing an earlier entry with the same key
            var repeatKey = visitorName + visitorMobile
            // When a face was enrolled, its URL replaces name plus mobile as the key. The same
            // face therefore overwrites one entry even if the typed details differ.
            if(visitorFaceURL != null && visitorFaceURL!!.length > 0){
                repeatKey = visitorFaceURL!!
            }

            val repeatObj = JSONObject()
            repeatObj.put("uuid", UUID.randomUUID().toString())
            repeatObj.put("name", visitorName)
            repeatObj.put("company", visitorCompany)
            repeatObj.put("phone_number", visitorMobile)
            repeatObj.put("email", visitorEmail)
            repeatObj.put("ic_passort", visitorICPassort)
            repeatObj.put("car_plate_number", visitorCarPlate)
            repeatObj.put("visitorUrl", visitorFaceURL)
            repeatObj.put("visitorFRID", visitorFaceID)

            // Cutoff two months before today, in yyyyMMdd form so that text order matches date
            // order. It is passed to deleteRecordWhere to prune old entries.
            val cal2 = Calendar.getInstance()
            cal2.add(Calendar.MONTH, -2)
            val dateFormat2 = SimpleDateFormat("yyyyMMdd", Locale.US)
            val oldDate = dateFormat2.format(cal2.time).toUpperCase()

            val cal = Calendar.getInstance()
            val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
            val currentDate = dateFormat.format(cal.time).toUpperCase()

            // Order matters. The entry with the same key is removed before the new one is
            // inserted, so it is replaced rather than duplicated. Old entries are pruned first,
            // and the new record is stamped with today and the current unit.
            val dbRepeat = DBRepeat(context)
            dbRepeat.deleteRecord(repeatKey)
            dbRepeat.deleteRecordWhere(oldDate)
            dbRepeat.insertRecord(repeatKey, repeatObj.toString(), currentDate, currentUnitUUID)
            dbRepeat.close()
        }else{
            bodyObj.put("name", category)
            bodyObj.put("repeat_type", repeatType)
            bodyObj.put("date", startTime)
            bodyObj.put("start_time", startTime)
            bodyObj.put("end_time", endTime)
            bodyObj.put("visit_type", "VISITOR")
            bodyObj.put("qr_code", getVisitorCode)
            bodyObj.put("checkpoint_times", "0")
            bodyObj.put("status", "VALID")
            bodyObj.put("visitor_type_uuid", typeUuid)
            bodyObj.put("created_by", getCurrentHomepage)
            bodyObj.put("residence_uuid", selectedResidenceUUID)
            bodyObj.put("type", "User")
            bodyObj.put("category", category)
            bodyObj.put("car_plate_number", "")
            bodyObj.put("phone_number", "")
            bodyObj.put("user_profile_uuid", getCurrentHomepage)
            bodyObj.put("end_repeat_pass_date", repeatEndDate)
            bodyObj.put("email", "")
            bodyObj.put("ic_passport", "")
            bodyObj.put("remarks", visitorRemark)
            if(currentUnitUUID == "no_unit_uuid"){
                bodyObj.put("unit_uuid", null)
            }else {
                bodyObj.put("unit_uuid", currentUnitUUID)
            }

            bodyObj.put("visitor_fr_id", visitorFaceID)
            bodyObj.put("visitor_url", visitorFaceURL)//visitor_url
        }

        // walkin_photo carries the array as its JSON text, not as a nested array.
        if(visitorAttachmentAllow != null && visitorAttachmentAllow!!){
            bodyObj.put("walkin_photo", jsonArray.toString())//walkin_photo
        }

        // createVisitor takes a Gson JsonObject, so the org.json body is serialised and parsed
        // again into that type.
        val gsonObject = JsonParser().parse(bodyObj.toString()).asJsonObject
        RetrofitListAPI.createVisitor(context, this, gsonObject, true)
    }

    /**
     * Confirmation dialog for revoking. Yes logs the event, closes the dialog, revokes the
     * access-card QR first when access-card control is on, then revokes the visitor. The
     * VisitorRevoked response flags the list for update and goes back. A failed RevokeQR is
     * ignored.
     */
    private fun alertSure(context: Context, activity: Activity, visitorUUID: String){
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.v2_alert_sure, null)
        dialogView.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))
        val buttonConfirm: Button = dialogView.findViewById(R.id.yesButton)
        val cancelConfirm: Button = dialogView.findViewById(R.id.noButton)
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setView(dialogView)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
        (alertDialog.window!!.decorView.background as InsetDrawable).alpha = 0
        alertDialog.window!!.setGravity(Gravity.CENTER)
        buttonConfirm.setOnClickListener {
            SetupActivity.logEvent(context, "visitor_revoke")
            alertDialog.cancel()
            if(HomeFragment.access_card_control){
                RetrofitListAPI.revokeVisitorQRCodeAPI(context, this, visitorUUID)
            }
            RetrofitListAPI.showErrorMessage = true
            RetrofitListAPI.visitorRevokeAPI(context, this, visitorUUID)
        }
        cancelConfirm.setOnClickListener(DismissDialogClickListener(alertDialog))
    }

    /**
     * Routes every response by api name. The body is read once at the top because
     * ResponseBody.string() consumes the stream. Success handling assumes a non-null body.
     * Failures go to the else branch, which handles some apis specially before the generic error
     * handler.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if(success){
            val gson = GsonBuilder().create()
            val myResponse = response!!.body()!!.string()

            if(api == "CreateVisitor"){
                val getResponse = gson.fromJson(myResponse, RetrofitPOJO::class.java)
                // If the server returns several resources, the last UUID wins. An empty list
                // leaves visitorDetailsUUID as it was.
                for (q in 0 until getResponse.resource!!.size) {
                    val getUUID = getResponse.resource!![q].uuid!!
                    visitorDetailsUUID = getUUID
                }

                visitorSubmited = true
                //showSuccessCreateVisitor
                if(visitorDetailsUUID?.length != null && visitorDetailsUUID!!.length > 0){
                    // Without access-card control, the pass code is the local getVisitorCode. With
                    // it, AddAccessCard runs first, and its success triggers VisitorQR, which
                    // supplies the server's code.
                    if(!HomeFragment.access_card_control){
                        getQRcode = getVisitorCode

                        cancelTextView.text = getString(R.string.revoke)
                        shareButton.text = getString(R.string.send_e_pass)
                        addCalendarButton.visibility = View.VISIBLE
                        shareButton.visibility = View.VISIBLE
                        skipButton.visibility = View.GONE

                        // Completes a share the user asked for before the visitor existed.
                        if(shareQRCode){
                            shareEPass()
                        }

                        // Rebinds share so later taps only share and never submit the visitor
                        // again.
                        shareButton.setOnClickListener {
                            shareEPass()
                        }

                        // For access-group visitors, the category matching typeUuid is looked up
                        // in the cached category list. If it has an access_group_id, the server is
                        // asked for a QR valid between the UTC start and end. The overlay stays
                        // until that response arrives. Otherwise the local code is drawn at once.
                        if(HomeFragment.access_falco_visitor) {
                            val getResponse = GsonBuilder().create()
                                .fromJson(ListVisitorActivity.allCategoryList, RetrofitDataVisitor::class.java)

                            for (u in 0 until getResponse.data!!.size) {
                                val getData = getResponse.data!![u]
                                val uuid = getData.uuid

                                if(typeUuid == uuid){
                                    val access_group_id : Long? = getData.access_group_id

                                    if(access_group_id != null && HomeFragment.access_falco_visitor){
                                        try{
                                            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                            sdf.timeZone = TimeZone.getTimeZone("UTC")

                                            var startTimeMillis : Long? = null
                                            if(startTime != null) {
                                                // Times are parsed as UTC, so a malformed time
                                                // raises ParseException, which is caught below and
                                                // skips the refresh call.
                                                startTimeMillis = sdf.parse(startTime)?.time
                                            }
                                            var endTimeMillis : Long? = null
                                            if(endTime != null){
                                                endTimeMillis = sdf.parse(endTime)?.time
                                            }
                                            RetrofitListAPI.visitorFalcoRefreshQR(this, this, visitorDetailsUUID!!, typeUuid!!, startTimeMillis, endTimeMillis, access_group_id)
                                        } catch (e: ParseException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }else{
                            qrImageView.setImageBitmap(generateQR(getQRcode, 500, 500))
                            inactiveFrameLayout.visibility = View.GONE
                        }
                    }else{
                        RetrofitListAPI.showErrorMessage = true
                        RetrofitListAPI.addAccessCard(this, this, visitorDetailsUUID!!, typeUuid!!, true)
                    }
                }else{
                    // A create response without a UUID just closes the screen.
                    finish()
                    overridePendingTransition( 0, 0)
                }
            }

            // Copies the server record into the shared companion fields, normalises nulls, and
            // redraws. Company, email and IC are not in this response, so they keep whatever the
            // companion already held, or become empty.
            if(api == "VisitorDetails") {
                val getResponse = gson.fromJson(myResponse, RetrofitResourceVisitor::class.java)

                for (q in 0 until getResponse.resource!!.size) {
                    val getData = getResponse.resource!![q]
                    try {
                        visitorDetailsUUID = getData.uuid
                        visitorName = getData.name
                        visitorMobile = getData.phone_number
                        visitorCarPlate = getData.car_plate_number
                        repeatType = getData.repeat_type
                        startTime = getData.start_time
                        endTime = getData.end_time
                        typeUuid = getData.visitor_type_uuid
                        category = getData.category
                        // A missing qr_code throws here. The outer catch then reports the record
                        // as unloadable.
                        getQRcode = getData.qr_code!!
                        visitorRemark = getData.remarks
                        selectedResidenceName = getData.residence_name
                        val qrExpire : String? = getData.qrcode_expired_at
                        val endRepeatPassDate: String? = getData.end_repeat_pass_date
                        val walkin_photo: String? = getData.walkin_photo
                        visitorFaceID = getData.visitor_fr_id
                        visitorFaceURL = getData.visitor_url

                        if (visitorName == null) {
                            // A missing name displays as "No name" rather than blank.
                            visitorName = "No name"
                        }
                        if (visitorMobile == null) {
                            visitorMobile = ""
                        }
                        if (visitorCarPlate == null) {
                            visitorCarPlate = ""
                        }
                        if (visitorCompany == null) {
                            visitorCompany = ""
                        }
                        if (visitorEmail == null) {
                            visitorEmail = ""
                        }
                        if (visitorICPassort == null) {
                            visitorICPassort = ""
                        }
                        if (visitorCarPlate == null) {
                            visitorCarPlate = ""
                        }
                        if (visitorFaceURL == null) {
                            visitorFaceURL = ""
                        }

                        if (visitorFaceID == null) {
                            visitorFaceID = ""
                        }

                        if (visitorRemark == null) {
                            visitorRemark = ""
                        }

                        qrImageView.setImageBitmap(generateQR(getQRcode, 500, 500))

                        switchQRButton.visibility = View.GONE
                        // The face card appears only when face recognition is enabled and the
                        // server has a face URL for this visitor.
                        if (HomeFragment.visitor_fr_enabled && visitorFaceURL != null && visitorFaceURL!!.length > 0) {
                            Glide.with(this).load(visitorFaceURL).into(faceImageView)
                            switchQRButton.visibility = View.VISIBLE
                            faceCardView.visibility = View.VISIBLE
                            switchQRButton.text = getString(R.string.switch_to_qr)
                        }

                        inactiveFrameLayout.visibility = View.GONE
                        // Under access-card control, a null qrcode_expired_at means no QR has been
                        // issued yet. The overlay stays up, and share and refresh request
                        // VisitorQR, with share also setting shareQRCode so the response opens the
                        // share sheet.
                        if (HomeFragment.access_card_control && qrExpire == null) {
                            refreshButton.visibility = View.VISIBLE
                            inactiveFrameLayout.visibility = View.VISIBLE

                            shareButton.setOnClickListener {
                                shareQRCode = true
                                RetrofitListAPI.showErrorMessage = true
                                RetrofitListAPI.visitorQR(this, this, visitorDetailsUUID!!, typeUuid!!, changeMillis(startTime!!), changeMillis(endTime!!), true)
                            }

                            refreshButton.setOnClickListener {
                                RetrofitListAPI.showErrorMessage = true
                                RetrofitListAPI.visitorQR(this, this, visitorDetailsUUID!!, typeUuid!!, changeMillis(startTime!!), changeMillis(endTime!!), true)
                            }
                        }

                        residenceLabel.text = selectedResidenceName
                        visitorValue.text = visitorName
                        visitortypeValue.text = category
                        carValue.text = visitorCarPlate
                        mobileValue.text = visitorMobile
                        repeatValue.text =
                            repeatType!!.replace(",", ", ").replace("SUNDAY", "Sun")
                                .replace("MONDAY", "Mon")
                                .replace("TUESDAY", "Tue").replace("WEDNESDAY", "Wed")
                                .replace("THURSDAY", "Thu")
                                .replace("FRIDAY", "Fri").replace("SATURDAY", "Sat")
                                .replace("ONE_TIME", "One Time")
                        remarkValue.text = visitorRemark

                        // Both lists are cleared before being rebuilt from walkin_photo, so
                        // reloading does not duplicate rows.
                        visitorattachmentUUID.clear()
                        visitorattachmentURL.clear()
                        attachmentView.visibility = View.GONE

                        val categoryResponse = GsonBuilder().create()
                            .fromJson(ListVisitorActivity.allCategoryList, RetrofitDataVisitor::class.java)

                        for (q in 0 until categoryResponse.data!!.size) {
                            val getData = categoryResponse.data!![q]
                            val uuid = getData.uuid
                            val hdfEnabled = getData.hdf_enabled
                            val hdfUUID = getData.application_form_uuid
                            val enabledAttachment = getData.attach_image_enabled

                            if (typeUuid == uuid) {
                                // A missing hdf_enabled counts as enabled. null?.compareTo(0) is
                                // null, and null != 0 is true, so visitorHDFAllow becomes true.
                                val hdfConvertEnabled = hdfEnabled?.compareTo(0) != 0
                                visitorHDFAllow = hdfConvertEnabled
                                visitorHDFUUID = hdfUUID
                            }

                            // Attachment rows appear only if the matching category allows images.
                            // Each walkin_photo entry supplies a UUID and a URL of the form
                            // BASE_URL/files/<uuid>.
                            if (typeUuid == uuid && enabledAttachment != null && enabledAttachment != 0) {
                                attachmentView.visibility = View.VISIBLE

                                // walkin_photo must be a JSON array string. Malformed text throws
                                // JSONException, which the outer catch turns into the failure
                                // toast.
                                if (walkin_photo != null && walkin_photo.isNotEmpty() && walkin_photo.length > 0) {
                                    val getDataArray = JSONArray(walkin_photo)
                                    for (i in 0 until getDataArray.length()) {
                                        visitorattachmentUUID.add(getDataArray.get(i).toString())
                                        visitorattachmentURL.add("${DHomeRestClient.BASE_URL}/files/${getDataArray.get(i)}")
                                    }
                                }

                                attachmentLinearLayout.removeAllViews()
                                for (i in 0 until visitorattachmentUUID.size) {
                                    val inflater: LayoutInflater =
                                        getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                                    val dialogView: View =
                                        inflater.inflate(R.layout.v2_visitor_attachment, null)

                                    val editText: TextView = dialogView.findViewById(R.id.editText)
                                    editText.text = "Image_" + (i + 1) + ".jpg"
                                    editText.paintFlags = Paint.UNDERLINE_TEXT_FLAG
                                    editText.setOnClickListener(
                                        OpenAttachmentResponseListener(
                                            i,
                                            categoryResponse,
                                            walkin_photo,
                                            this,
                                            getResponse
                                        )
                                    )

                                    Calligrapher(this@CreateVisitorDetailsActivity).setFont(
                                        dialogView
                                    )
                                    attachmentLinearLayout.addView(dialogView)
                                }
                            }

                            // Same access-group QR refresh as after create. The refresh response
                            // may replace the code just drawn from qr_code.
                            if (typeUuid == uuid) {
                                val access_group_id: Long? = getData.access_group_id

                                if (access_group_id != null && HomeFragment.access_falco_visitor) {
                                    try {
                                        val sdf =
                                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                        sdf.timeZone = TimeZone.getTimeZone("UTC")

                                        var startTimeMillis: Long? = null
                                        if (startTime != null) {
                                            startTimeMillis = sdf.parse(startTime!!)?.time
                                        }
                                        var endTimeMillis: Long? = null
                                        if (endTime != null) {
                                            endTimeMillis = sdf.parse(endTime!!)?.time
                                        }
                                        RetrofitListAPI.visitorFalcoRefreshQR(
                                            this,
                                            this,
                                            visitorDetailsUUID!!,
                                            typeUuid!!,
                                            startTimeMillis,
                                            endTimeMillis,
                                            access_group_id
                                        )
                                    } catch (e: ParseException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }

                        // Computes the same largest-unit duration as onCreate, and then may
                        // override it with an expiry status below.
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        try {
                            val date1 = sdf.parse(startTime)
                            dateTimeValue.text =
                                changeTimeString(startTime!!, "dd MMM yyyy, hh:mm aa")

                            val date2 = sdf.parse(endTime)
                            val difference = date2!!.getTime() - date1!!.getTime()
                            val daysInMilli = (1000 * 60 * 60 * 24).toLong()
                            val hoursInMilli = (1000 * 60 * 60).toLong()
                            val minutesInMilli = (1000 * 60).toLong()
                            val secondsInMilli: Long = 1000

                            val elapsedDays = difference / daysInMilli
                            val elapsedHours = difference / hoursInMilli % 24
                            val elapsedMinutes = difference / minutesInMilli % 60
                            val elapsedSeconds = difference / secondsInMilli % 60

                            if (elapsedDays > 0) {
                                expiryValue.text = "${elapsedDays.toString()} d"
                            } else if (elapsedHours > 0) {
                                expiryValue.text = "${elapsedHours.toString()} h"
                            } else if (elapsedMinutes > 0) {
                                expiryValue.text = "${elapsedMinutes.toString()} m"
                            } else if (elapsedSeconds > 0) {
                                expiryValue.text = "${elapsedSeconds.toString()} s"
                            }

                            // The current time is formatted as a UTC clock string and parsed back
                            // with the same device-zone formatter used for endTime. Both sides
                            // carry the same offset and compare like for like.
                            val calendar: Calendar = Calendar.getInstance()
                            val format =
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            format.setTimeZone(TimeZone.getTimeZone("UTC"))
                            val stringDate: String = format.format(calendar.getTime())

                            // Once the end time has passed, a one-time pass reads "Expired" and a
                            // repeating pass shows its end-repeat date.
                            if (date2.getTime() < sdf.parse(stringDate)!!.getTime()) {
                                if(getData.repeat_type != null && getData.repeat_type == "ONE_TIME"){
                                    expiryValue.text = "Expired"
                                }else{
                                    expiryValue.text = changeTimeString(endRepeatPassDate!!, "dd MMM yyyy")
                                }
                            }

                            // Any repeating pass shows its end-repeat date, whether or not it has
                            // expired. A null end-repeat date throws and is caught by the outer
                            // catch.
                            if(getData.repeat_type != null && getData.repeat_type != "ONE_TIME"){
                                expiryValue.text = changeTimeString(endRepeatPassDate!!, "dd MMM yyyy")
                            }

                            dateTimeValue.text =
                                "${changeTimeString(startTime!!, "dd MMM yyyy, hh:mm aa")} -\n${changeTimeString(
                                    endTime!!,
                                    "dd MMM yyyy, hh:mm aa"
                                )}"
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }

                    } catch (e: Exception) {
                        // a record that cannot be shown is reported to the user
                        e.printStackTrace()
                        showToastMessage("Failed to load visitor details")
                    }
                }
            }

            if(api == "FalcoRefreshQR"){
                // BaseMarketplace.errorMessage inspects the status object first. A false result
                // stops here, leaving the overlay as it is.
                if(!BaseMarketplace.errorMessage(
                        this@CreateVisitorDetailsActivity,
                        gson.fromJson(
                            myResponse,
                            RetrofitDataPOJOStatus::class.java
                        )
                    )){
                    return
                }
                val getResponse = gson.fromJson(myResponse, RetrofitPOJODataArray::class.java)
                for (q in 0 until getResponse.data!!.size) {
                    val getData = getResponse.data!![q]
                    val qrCode = getData.qrCode
                    val qrExpiredAt = getData.qrExpiredAt

                    // The first qrCode redraws the pass and lifts the overlay. If an expiry is
                    // given, a timer runs for the milliseconds left: an expiry 5 minutes ahead
                    // gives 300000, ticking every 1000 ms.
                    if (qrCode != null && !genarateQR) {
                        getQRcode = qrCode
                        genarateQR = true

                        qrImageView.setImageBitmap(generateQR(getQRcode, 500, 500))
                        inactiveFrameLayout.visibility = View.GONE

                        if(qrExpiredAt != null && qrExpiredAt.length > 0){
                            val calendar: Calendar = Calendar.getInstance()
                            val currentMillis = calendar.timeInMillis
                            // qrExpiredAt is parsed as UTC by changeTimeLong, so subtracting the
                            // current epoch time gives the remaining milliseconds regardless of
                            // device zone.
                            val millisInFuture = changeTimeLong(qrExpiredAt) - currentMillis
                            val countDownInterval: Long = 1000

                            val timer = QrExpiryTimer(millisInFuture, millisInFuture, countDownInterval, this, getResponse)
                            timer.start()
                        }
                    } else {
                        BaseMarketplace.showToastMessage(
                            this@CreateVisitorDetailsActivity,
                            "Failed to generate QR Pass"
                        )
                        onBackPressed()
                    }
                }
            }

            if(api == "VisitorRevoked"){
                ListVisitorActivity.visitorUpdate = true
                // The list screen is flagged to reload before leaving, so the revoked visitor
                // disappears there.
                onBackPressed()
            }

            if(api == "AddAccessCard"){
                RetrofitListAPI.showErrorMessage = true
                // A new access card triggers the VisitorQR request with UTC epoch bounds, which
                // supplies the server pass code.
                RetrofitListAPI.visitorQR(this, this, visitorDetailsUUID!!, typeUuid!!, changeMillis(startTime!!), changeMillis(endTime!!), true)
            }

            // Uses the server's code as the pass and switches the screen to its issued state, as
            // the CreateVisitor branch does. Sharing runs if it was requested earlier. A resource
            // without a code shows an error and leaves.
            if(api == "VisitorQR") {
                val getResponse = gson.fromJson(myResponse, RetrofitPOJO::class.java)
                for (q in 0 until getResponse.resource!!.size) {
                    val getData = getResponse.resource!![q]
                    if(getData.qr_code != null) {
                        getQRcode = getData.qr_code!!
                        qrImageView.setImageBitmap(generateQR(getQRcode, 500, 500))

                        inactiveFrameLayout.visibility = View.GONE
                        cancelTextView.text = getString(R.string.revoke)
                        shareButton.text = getString(R.string.send_e_pass)
                        addCalendarButton.visibility = View.VISIBLE
                        shareButton.visibility = View.VISIBLE
                        skipButton.visibility = View.GONE

                        if(shareQRCode){
                            shareEPass()
                        }

                        shareButton.setOnClickListener {
                            shareEPass()
                        }
                    }else{
                        showToastMessage(getString(R.string.error_qr_generate))
                        onBackPressed()
                    }
                }
            }

            // Face enrolment result. Code 200 with an id stores the photo URL and id, then submits
            // the visitor. A non-200 code with similar_user_id instead updates that existing face
            // with the full details, keeping the progress dialog open until UpdateFace. Any other
            // outcome toasts and leaves.
            if(api == "EnrollFace"){
                val getResponse = gson.fromJson(myResponse, RetrofitPOJO::class.java)
                if(getResponse.code != null){
                    if(getResponse.code == 200){
                        if(progressDialog != null && progressDialog!!.isShowing){
                            progressDialog!!.dismiss()
                        }

                        if(getResponse.data?.id != null){
                            visitorFaceURL = getResponse.photoUrl
                            visitorFaceID = getResponse.data!!.id.toString()
                            submitVisitor()
                        }else{
                            showToastMessage(getString(R.string.face_id_failed) + " : No ID")
                            onBackPressed()
                        }
                    }else{
                        if(getResponse.data?.similar_user_id != null) {
                            RetrofitListAPI.showErrorMessage = true
                            RetrofitClient.fr_upload = true
                            // Unlike submitFace, this sends the typed mobile, email, car plate,
                            // company and encrypted IC along with the face file.
                            RetrofitListAPI.microServiceUpdateFaceAPI(
                                this,
                                this,
                                getResponse.data!!.similar_user_id.toString(),
                                visitorName!!,
                                visitorMobile!!,
                                startTime!!,
                                endTime!!,
                                RetrofitClient.fr_server_uuid,
                                selectedResidenceUUID!!,
                                visitorEmail!!,
                                visitorFaceFile!!,
                                visitorCarPlate!!,
                                AuthUser.current().session.token,
                                visitorCompany!!,
                                encryptID
                            )
                        }else{
                            if(progressDialog != null && progressDialog!!.isShowing){
                                progressDialog!!.dismiss()
                            }

                            showToastMessage(getString(R.string.face_id_failed) + " : " + getResponse.code)
                            onBackPressed()
                        }
                    }
                }else{
                    if(progressDialog != null && progressDialog!!.isShowing){
                        progressDialog!!.dismiss()
                    }

                    showToastMessage(getString(R.string.face_id_failed) + " : No code")
                    onBackPressed()
                }
            }

            // Same handling as EnrollFace, but without the similar-user fallback. Any non-200 code
            // ends the flow.
            if(api == "UpdateFace"){
                val getResponse = gson.fromJson(myResponse, RetrofitPOJO::class.java)
                if(getResponse.code != null){
                    if(getResponse.code == 200){
                        if(progressDialog != null && progressDialog!!.isShowing){
                            progressDialog!!.dismiss()
                        }

                        if(getResponse.data?.id != null){
                            visitorFaceURL = getResponse.photoUrl
                            visitorFaceID = getResponse.data!!.id.toString()
                            submitVisitor()
                        }else{
                            showToastMessage(getString(R.string.face_id_failed) + " : No ID")
                            onBackPressed()
                        }
                    }else{
                        if(progressDialog != null && progressDialog!!.isShowing){
                            progressDialog!!.dismiss()
                        }

                        showToastMessage(getString(R.string.face_id_failed) + " : " + getResponse.code)
                        onBackPressed()
                    }
                }else{
                    if(progressDialog != null && progressDialog!!.isShowing){
                        progressDialog!!.dismiss()
                    }

                    showToastMessage(getString(R.string.face_id_failed) + " : No code")
                    onBackPressed()
                }
            }
        }else{
            // A failed access-card QR revoke is ignored, because the visitor revoke was already
            // sent independently.
            if(api == "RevokeQR") {
                return
            }

            // A failed access-group refresh keeps the overlay over the stale QR and skips the
            // generic error handler.
            if(api == "FalcoRefreshQR") {
                inactiveFrameLayout.visibility = View.VISIBLE
                showToastMessage("QR failed")
                return
            }

            // Every other failure goes through the shared error handler and drops any pending
            // share request.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
            shareQRCode = false

            // A failed VisitorQR exposes refresh, and both share and refresh retry the QR request,
            // with share also re-arming shareQRCode.
            if(api == "VisitorQR") {
                skipButton.visibility = View.GONE
                refreshButton.visibility = View.VISIBLE

                shareButton.setOnClickListener {
                    shareQRCode = true
                    RetrofitListAPI.showErrorMessage = true
                    RetrofitListAPI.visitorQR(this, this, visitorDetailsUUID!!, typeUuid!!, changeMillis(startTime!!), changeMillis(endTime!!), true)
                }

                refreshButton.setOnClickListener {
                    RetrofitListAPI.showErrorMessage = true
                    RetrofitListAPI.visitorQR(this, this, visitorDetailsUUID!!, typeUuid!!, changeMillis(startTime!!), changeMillis(endTime!!), true)
                }
            }

            // A failed AddAccessCard exposes refresh, and both buttons retry adding the card. Its
            // success then leads on to VisitorQR.
            if(api == "AddAccessCard") {
                skipButton.visibility = View.GONE
                refreshButton.visibility = View.VISIBLE

                refreshButton.setOnClickListener {
                    RetrofitListAPI.showErrorMessage = true
                    RetrofitListAPI.addAccessCard(this, this, visitorDetailsUUID!!, typeUuid!!, true)
                }

                shareButton.setOnClickListener {
                    shareQRCode = true
                    RetrofitListAPI.showErrorMessage = true
                    RetrofitListAPI.addAccessCard(this, this, visitorDetailsUUID!!, typeUuid!!, true)
                }
            }

            // A transport-level face failure dismisses the progress dialog but stays on the
            // screen, unlike the coded failures above.
            if(api == "EnrollFace" || api == "UpdateFace"){
                if(progressDialog != null && progressDialog!!.isShowing){
                    progressDialog!!.dismiss()
                }
                showToastMessage(getString(R.string.face_id_failed))
            }
        }
    }

    /**
     * Sets shareQRCode first, so if no code exists yet the flag remains for the response that
     * later delivers one. With a code, it clears the flag and opens a chooser with a text message
     * linking to the e-pass page for that code.
     */
    private fun shareEPass(){
        shareQRCode = true
        if (getQRcode.isNotEmpty() && getQRcode.length > 0 && shareQRCode) {
            SetupActivity.logEvent(applicationContext, "send_epass")
            shareQRCode = false
            val text = DHomeRestClient.BASE_EPASS_URL + "/" + getQRcode
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"

            if (text.isNotEmpty() && text.length > 0) {
                // The message mentions the HDF form only when the HomeFragment HDF flag and the
                // category's HDF setting are both on and a form UUID exists. The HomeFragment flag
                // must not be null here.
                if (HomeFragment.klivehdfEnabled!! && visitorHDFAllow != null && visitorHDFAllow!! && visitorHDFUUID != null) {
                    sharingIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        "Hi! You've registered as visitor at $selectedResidenceName. Please use this link to fill up HDF form and get the QR code to access the property. \n\n${text}"
                    )
                } else {
                    sharingIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        "Hi! You've registered as visitor at $selectedResidenceName. Use this link and you will get the QR code to access the property. \n\n${text}"
                    )
                }
                startActivity(Intent.createChooser(sharingIntent, "Send via"))
            }
        }

    }

    /**
     * Checks both permissions again instead of reading grantResults. The insert goes ahead only if
     * both are now granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST -> {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    if(visitorName != null && startTime != null){
                        addCalendar(visitorName!!, startTime!!, endTime!!)
                    }
                } else {
                    showToastMessage("Permission Denied")
                }
            }
        }
    }

    /**
     * Lists the device calendars and lets the user pick one in a bottom sheet. It then inserts an
     * event titled with the visitor's name, with UTC-based start and end millis, and adds a
     * reminder 15 minutes before the start.
     */
    private fun addCalendar(visitor: String, start_time: String, end_time: String){
        val calendarURL = "content://com.android.calendar/calendars"
        val calendar: Uri = Uri.parse(calendarURL)

        var callCursor: Cursor? = null
        // Build.VERSION.SDK is the API level as a string. The legacy provider path runs only below
        // level 8.
        if (Build.VERSION.SDK.toInt() >= 8) {
            callCursor = this@CreateVisitorDetailsActivity.contentResolver.query(calendar, arrayOf(
                CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME), null, null, null)
        } else {
            callCursor = this@CreateVisitorDetailsActivity.contentResolver.query(Uri.parse("content://calendar/calendars"), arrayOf(
                "_id", "displayname"), null, null, null)
        }

        // Ids and names are copied into arrays row by row, so the picker and click handler never
        // touch the cursor after it is closed at the end.
        if (callCursor != null && callCursor.moveToFirst()) {
            val calNames = arrayOfNulls<String>(callCursor.count)
            val calIds = IntArray(callCursor.count)
            for (i in calNames.indices) {
                calIds[i] = callCursor.getInt(0)
                calNames[i] = callCursor.getString(1)
                callCursor.moveToNext()
            }

            val timeInMillis = changeTimeMilis(start_time)
            if(calNames.isEmpty()){
                showToastMessage(getString(R.string.error_add_calendar))
                return
            }else{
                val dialog_dropdown = LayoutInflater.from(this@CreateVisitorDetailsActivity).inflate(R.layout.v2_dialog_dropdown, null)
                val dialog = Dialog(this@CreateVisitorDetailsActivity, R.style.DialogTheme2)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(dialog_dropdown)
                dialog.window!!.setGravity(Gravity.BOTTOM)
                dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.show()
                Calligrapher(this).setViewFont(dialog_dropdown)

                val numberPicker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
                val selectView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
                val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)
                cancelTextView.setOnClickListener(DismissDialogClickListener(dialog))

                // Picker positions 0 to n-1 index both calNames and calIds. Confirming without
                // scrolling uses position 0, the first calendar returned.
                numberPicker.minValue = 0
                numberPicker.maxValue = calNames.size-1
                numberPicker.displayedValues = calNames
                selectedID = numberPicker.value

                numberPicker.setOnValueChangedListener { picker, oldVal, newVal ->
                    selectedID = newVal
                }

                selectView.setOnClickListener {
                    val calendarEvent = ContentValues()
                    calendarEvent.put("calendar_id", calIds[selectedID])
                    calendarEvent.put("title", "Visitor ($visitor)")
                    calendarEvent.put("dtstart", timeInMillis)

                    val alarmSet = 1
                    calendarEvent.put("hasAlarm", alarmSet)

                    val timeZone = TimeZone.getDefault()
                    calendarEvent.put("eventTimezone", timeZone.id)

                    // An empty end time stores dtend as 0 instead of a parsed time.
                    if(end_time.isNotEmpty() && end_time.length > 0) {
                        calendarEvent.put("dtend", changeTimeMilis(end_time))
                    }else{
                        calendarEvent.put("dtend", 0)
                    }
                    var uri: Uri? = null
                    if (Build.VERSION.SDK.toInt() >= 8) {
                        uri = this@CreateVisitorDetailsActivity.contentResolver.insert(Uri.parse("content://com.android.calendar/events"), calendarEvent)
                    } else {
                        uri = this@CreateVisitorDetailsActivity.contentResolver.insert(Uri.parse("content://calendar/events"), calendarEvent)
                    }
                    if (uri != null) showToastMessage("Added to calendar") else showToastMessage(getString(R.string.error_add_calendar))

                    if (uri != null) {
                        // The provider returns the new event's URI, whose last path segment is its
                        // row id, which the reminder row needs.
                        val eventId : Long? = uri.lastPathSegment!!.toLong()

                        val values = ContentValues()
                        values.put(CalendarContract.Reminders.EVENT_ID, eventId)
                        // alarmSet is 1, which matches CalendarContract.Reminders.METHOD_ALERT, so
                        // the reminder is a standard alert.
                        values.put(CalendarContract.Reminders.METHOD, alarmSet)
                        values.put(CalendarContract.Reminders.MINUTES, 15)

                        if (Build.VERSION.SDK.toInt() >= 8) {
                            this@CreateVisitorDetailsActivity.contentResolver.insert(Uri.parse("content://com.android.calendar/reminders"), values)
                        } else {
                            this@CreateVisitorDetailsActivity.contentResolver.insert(Uri.parse("content://calendar/reminders"), values)
                        }
                    }
                    dialog.dismiss()
                }
            }
        }
        callCursor?.close()
    }

    /**
     * UTC timestamp string to epoch millis for the calendar event. The input must match the
     * pattern, or the not-null assertion fails.
     */
    private fun changeTimeMilis(dateInString: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        try {
            date = sdf.parse(dateInString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date!!.time
    }

    /**
     * Same conversion as changeTimeMilis, used to compute how long the access-group QR stays
     * valid.
     */
    private fun changeTimeLong(dateInString: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        try {
            date = sdf.parse(dateInString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date!!.time
    }

    /**
     * Enrols only the face with name, times, residence, file and session token, leaving contact
     * fields blank. fr_upload is set before the call, and the result returns as EnrollFace.
     */
    private fun submitFace(){
        RetrofitListAPI.showErrorMessage = true
        RetrofitClient.fr_upload = true
        RetrofitListAPI.microServiceFaceAPI(
            this,
            this,
            visitorName!!,
            "",
            startTime!!,
            endTime!!,
            RetrofitClient.fr_server_uuid,
            selectedResidenceUUID!!,
            "",
            visitorFaceFile!!,
            "",
            AuthUser.current().session.token,
            "",
            ""
        )
    }

    /**
     * Process-wide state shared with the screens that launch this activity. Fields keep their
     * values across launches until something overwrites them, and responses here write back into
     * them.
     */
    companion object {
        /**
         * A non-empty value selects details mode in onCreate. The CreateVisitor response also sets
         * it, which switches cancel to revoke.
         */
        var visitorDetailsUUID: String? = null
        var visitorFaceFile: File? = null
        var visitorFaceBitmap: Bitmap? = null
        /**
         * Set when the visitor is created, or when create mode is cancelled.
         */
        var visitorSubmited = false
        var visitorName: String? = ""
        var visitorCompany: String? = ""
        var visitorMobile: String? = ""
        var visitorEmail: String? = ""
        var visitorICPassort: String? = ""
        var visitorCarPlate: String? = ""
        var startTime: String? = ""
        var endTime: String? = ""
        var typeUuid: String? = ""
        var selectedResidenceUUID: String? = null
        var selectedResidenceName: String? = null
        var selectedResidenceType: String? = null
        var category: String? = ""
        var repeatType: String? = ""
        var repeatDate: String? = ""
        var repeatEndDate: String? = ""
        var visitorRemark: String? = ""

        var visitorHDFAllow: Boolean? = null
        var visitorHDFUUID: String? = ""
        /**
         * Attachment UUIDs whose positions match the Image_N rows and the listener indexes.
         * Cleared and refilled by the VisitorDetails response.
         */
        var visitorattachmentUUID = ArrayList<String>()
        var visitorattachmentURL = ArrayList<String>()
        var visitorAttachmentAllow: Boolean? = null
        /**
         * Null or false means an anonymous pass: the category replaces the name and personal
         * fields are sent blank.
         */
        var visitorAddVisitorAllow: Boolean? = null

        /**
         * Server face id set by the EnrollFace, UpdateFace or VisitorDetails response, and sent as
         * visitor_fr_id.
         */
        var visitorFaceID: String? = null
        /**
         * Face photo URL from the face or details responses. When non-empty, it becomes the local
         * reuse key in submitVisitor.
         */
        var visitorFaceURL: String? = null
    }
}
