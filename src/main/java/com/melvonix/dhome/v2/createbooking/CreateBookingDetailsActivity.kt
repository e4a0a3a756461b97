/*
 * Shows one facility booking, either as a preview before it is submitted or as a saved booking
 * loaded from the server, with its QR pass, status, price, time and authorised person. Input comes
 * through the companion-object fields, which are set before the activity starts. When
 * bookingDetailsUUID is empty, onCreate draws the preview from those fields with a random QR UUID,
 * and skipButton calls submitBooking. When it is set, onCreate asks for the booking list filtered
 * to that UUID. Every server reply reaches onResponseAPI with an api tag: "CreateBooking" stores
 * the new UUID and triggers "BookingList", which fills the views and may trigger a QR refresh
 * whose reply starts an expiry countdown.
 */
package com.melvonix.dhome.v2.createbooking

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
import android.os.CountDownTimer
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
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.utils.AESUtil
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.jaeger.library.StatusBarUtil
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.android.synthetic.main.v2_activity_createbookingdetails.*

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Response

@Suppress("unused")
class CreateBookingDetailsActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {
    /**
     * Index into the calendar picker. addCalendar resets it to 0 each time the dialog opens, the
     * picker listener updates it, and the select handler reads it.
     */
    private var selectedID:Int = 0
    /**
     * Copy of bookingDetailsUUID. It goes into the booking query and the QR refresh call, and
     * becomes the QR content while a saved booking has no active code.
     */
    private var getDetailsUUID:String = ""
    /**
     * Content of the QR image and the last part of the shared link. It starts random in preview
     * mode and is replaced by the server's code once the booking is active.
     */
    private var getQRUUID:String = ""
    /**
     * Request code passed to requestPermissions for the two calendar permissions.
     */
    private val MY_PERMISSIONS_REQUEST: Int = 40
    /**
     * Set once a refresh reply yields a QR code. Later codes are then ignored, and the failure
     * toast only fires while it is still false.
     */
    private var genarateQR:Boolean = false
    /**
     * Kept so onDestroy can cancel the countdown. Otherwise onFinish could still run and touch
     * views after the activity is gone.
     */
    private var qrTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createbookingdetails)

        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)
        changeIconColor(this, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener { onBackPressed() }
        backTextView.setOnClickListener { onBackPressed() }
        // Stays hidden until a BookingList reply decides: visible for upcoming bookings, invisible
        // for past ones. Nothing in preview mode shows it again.
        cancelTextView.visibility = View.GONE
        SetupActivity.refreshUUID(this)
        nameValue.text = DHomeAccountController.profile.name
        unitValue.text = HomeFragment.selectedUnitName
        phoneValue.text = DHomeAccountController.profile.phone
        // With no saved booking, cancel marks bookingSubmited and closes without animation. With
        // one, it asks for confirmation before revoking that UUID.
        cancelTextView.setOnClickListener {
            if(bookingDetailsUUID.isNullOrEmpty())
            {
                bookingSubmited = true
                finish()
                overridePendingTransition(0,0)
            }else{
                alertSure(this, this, bookingDetailsUUID!!)
            }
        }
        val getSelectedResidence = HomeFragment.selectedResidenceName
        // A saved booking: the button texts switch to the e-pass and revoke forms, submitting is
        // hidden, and the share button starts deactivated until a QR code arrives.
        if(!bookingDetailsUUID.isNullOrEmpty()){
            shareButton.isActivated = false
            cancelTextView.text = getString(R.string.revoke)
            shareButton.text = getString(R.string.booking_send_e_pass)
            skipButton.visibility = View.GONE
            getDetailsUUID = bookingDetailsUUID.toString()
            SetupActivity.refreshUUID(this)
            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUuid = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()
            // Matches the one booking with this UUID for the current residence and profile in
            // three of the four cancelled/active combinations. Only is_cancelled=1 with
            // is_active=1 is left out.
            val query = "((((is_cancelled=0) AND (is_active=0)) OR ((is_cancelled=0) AND (is_active=1)) OR ((is_cancelled=1) AND (is_active=0))) AND (residence_uuid=$residenceUUID) AND (user_profile_uuid=$profileUUID) AND (uuid=$getDetailsUUID))"
            // The reply comes back to onResponseAPI tagged "BookingList", the same path used after
            // a fresh submission.
            RetrofitListAPI.bookingCurrentAPI(this, this,query,false,0,"BookingList")
        }else{
            // Preview mode: the random UUID is drawn as the QR and later sent with bookingAPI, so
            // the submitted booking carries the code shown here.
            getQRUUID = UUID.randomUUID().toString()
            // The overlay marks the pass as not yet usable, since nothing has been approved.
            inactiveFrameLayout.visibility = View.VISIBLE
            qrImageView.setImageBitmap(generateQR(getQRUUID, 500, 500))
            residenceLabel.text = getSelectedResidence
            roomValue.text = roomName
            priceValue.text = priceRoom
            statusValue.text = "Inactive"
            dateTimeValue.text = "$displayDate, $displayStart - $displayEnd"
            // Matches only when priceRoom holds exactly "Free", the same text BookingList writes
            // for zero-priced rooms.
            if(priceValue.text == "Free"){
                noteTextView.visibility = View.GONE
            }
            // Each entry overwrites the labels, so with several entries only the last one shows.
            // An empty array leaves the layout's defaults. getString throws JSONException if an
            // entry lacks one of the keys.
            for (i in 0 until authArray.length()) {
                val json = authArray.get(i)
                val values = JSONObject(json.toString())
                val authName = values.getString("name")
                val authIC = values.getString("ic_passort")
                val authMobile = values.getString("phone_number")
                authnameValue.text = authName
                authphoneValue.text = authMobile
            }
            // Preview mode hides the authorised-person rows unless the earlier screen marked them
            // as required.
            if(!authorisedRequired){
                authTableRow.visibility = View.GONE
                authMobileView.visibility = View.GONE
            }
        }
        // Acts only when the button is activated, which happens only in BookingList when a QR code
        // is present, and the overlay is hidden. Any other tap does nothing.
        shareButton.setOnClickListener(View.OnClickListener {
            if(shareButton.isActivated){
                if(inactiveFrameLayout.visibility != View.VISIBLE){
                    // The %1s and %2s are string conversions with a minimum width of one, so both
                    // values appear whole. The link ends with the current getQRUUID.
                    val link = String.format(
                        "%1s/#/booking/epass/%2s",
                        DHomeRestClient.BASE_WEB_URL,getQRUUID
                    )
                    val intent2 = Intent()
                    intent2.action = Intent.ACTION_SEND
                    intent2.type = "text/plain"
                    if(link.isNotEmpty()){
                        intent2.putExtra(Intent.EXTRA_TEXT,"Hi! You’ve been invited to "+getSelectedResidence+"'s room! Use this link to get the QR code to access it. \n\n"+link)
                        startActivity(Intent.createChooser(intent2, "Send via"))
                    }
                }
            }
        })
        // Submitting is only offered in preview mode, because the saved-booking path hides this
        // button.
        skipButton.setOnClickListener { submitBooking() }
        // Both calendar permissions must be granted. If either is missing, both are requested and
        // this click adds nothing. The class handles no permission result, so the user taps again
        // once they are granted.
        addCalendarButton.setOnClickListener {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_CALENDAR
                ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_CALENDAR
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // startTime must be in "yyyy-MM-dd HH:mm:ss" form, because addCalendar parses it
                // with changeTimeMilis, which throws when parsing fails.
                if(roomName.isNotEmpty() && startTime.isNotEmpty()){
                    addCalendar(roomName,startTime, endTime)
                }
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR
                    ),
                    MY_PERMISSIONS_REQUEST
                )
            }
        }
        val paint = Paint()
        paint.color = resources.getColor(R.color.colorPrimary)
        roomValue.paintFlags = paint.color
        // The underline marks the room name as a tappable link to its details.
        roomValue.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        // CreateBookingRoomDetailsActivity reads its input from static fields, so they are set
        // before the intent starts. selectedRoom holds the server's room UUID once BookingList has
        // run.
        roomValue.setOnClickListener {
            CreateBookingRoomDetailsActivity.room_view = true
            CreateBookingRoomDetailsActivity.room_uuid = selectedRoom
            val fIntent = Intent(
                this,
                CreateBookingRoomDetailsActivity::class.java
            )
            fIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(fIntent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }
    /**
     * Fade animation after the activity finishes, also used when revoke or a failed QR refresh
     * closes the screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
    /**
     * The timer is cancelled before super so that no tick or finish callback outlives the
     * activity.
     */
    override fun onDestroy() {
        qrTimer?.cancel()
        qrTimer = null
        super.onDestroy()
    }
    /**
     * Encodes text as a QR matrix of the given pixel size and renders it to a bitmap. On
     * WriterException it returns null, and setImageBitmap(null) then shows no image.
     */
    private fun generateQR(text: String?, width: Int, height: Int): Bitmap? {
        val writer = MultiFormatWriter()
        try {
            val matrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height)
            val encoder = BarcodeEncoder()
            return encoder.createBitmap(matrix)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }
    /**
     * Sends a new booking built from the companion fields. Its reply is handled under the
     * "CreateBooking" tag.
     */
    private fun submitBooking(){
        SetupActivity.logEvent(applicationContext, "facilities_booking_proceed")
        val array = JSONArray()
        // One placeholder guest per attendee, each with a fresh UUID. For example, attendeeRoom 3
        // gives Guest 0, Guest 1 and Guest 2.
        for (i in 0 until attendeeRoom) {
            val jsonObject = JSONObject()
            jsonObject.put("uuid",UUID.randomUUID().toString())
            jsonObject.put("name", "Guest $i")
            array.put(jsonObject)
        }
        var authName = ""
        var authIC = ""
        var authMobile = ""
        // The last authArray entry's values are the ones sent. An empty array sends three empty
        // strings.
        for (i in 0 until authArray.length()) {
            val json = authArray.get(i)
            val values = JSONObject(json.toString())
            authName = values.getString("name")
            authIC = values.getString("ic_passort")
            authMobile = values.getString("phone_number")
            SetupActivity.refreshUUID(this)
            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUuid = HomeFragment.selectedUnitUUID
            // Only a non-empty identity number is encrypted. An empty one is sent as it is.
            if(authIC.isNotEmpty()){
                // The residence UUID doubled gives the IV (16 chars), doubled again the key (32 chars)
                val key = residenceUUID+residenceUUID
                val keyFinal = key+key
                val bckey_16 = key.substring(0, 16)
                val bckey_32 = keyFinal.substring(0, 32)
                authIC = AESUtil.encrypt(authIC,bckey_16,bckey_32)
            }
        }
        // Set before the call so RetrofitListAPI shows server error messages for this request.
        RetrofitListAPI.showErrorMessage = true
        // getQRUUID is the preview's random UUID, so the code drawn on screen is the one stored
        // with the booking.
        RetrofitListAPI.bookingAPI(this, this,selectedFacility,startDate,startTime,endTime,selectedRoom,array,getQRUUID,authName,authIC,authMobile,true)
    }
    /**
     * Confirmation dialog for revoking; text is the booking UUID passed to the revoke calls.
     */
    private fun alertSure(
        context: Context,
        activity: Activity,
        text: String
    ) {
        val li = context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = li.inflate(
            R.layout.v2_alert_sure,
            activity.findViewById<View>(R.id.custom) as ViewGroup?
        )
        layout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))
        val yesButton = layout.findViewById<View>(R.id.yesButton) as Button
        val noButton = layout.findViewById<View>(R.id.noButton) as Button
        val builder = AlertDialog.Builder(context)
        builder.setView(layout)
        val dialog = builder.create()
        dialog.show()
        val window: Window? = dialog.window
        // Assumes the dialog window's default background is an InsetDrawable (a ClassCastException
        // otherwise). Making it fully transparent lets the layout's own translucent background
        // show instead of the default frame.
        val drawable: InsetDrawable = window!!.decorView.background as InsetDrawable
        drawable.alpha = 0
        window.setGravity(Gravity.CENTER)
        yesButton.setOnClickListener {
            dialog.cancel()
            // When access_card_control is on, the QR revoke request is also sent. Neither call
            // waits for the other, and a "BookingRevoked" reply closes the screen.
            if(HomeFragment.access_card_control){
                RetrofitListAPI.revokeBookingQRCodeAPI(context,this,text)
            }
            RetrofitListAPI.bookingRevokeAPI(context, this,text)
        }
        noButton.setOnClickListener {
            dialog.cancel()
        }
    }
    /**
     * Dispatches by api tag. The body can be read only once, so it is read into string up front
     * and shared by every branch. The !! on response and body throws if a success arrives without
     * a body.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if(success){
            val gson = GsonBuilder().create()
            val string = response!!.body()!!.string()
            if (api == "CreateBooking") {
                val pojo = gson.fromJson(string, RetrofitPOJO::class.java)
                val data = pojo.resource!!
                // With several resources, the last one's UUID is kept.
                for(i in data.indices){
                    bookingDetailsUUID = pojo.resource!![i].uuid!!
                }
                // Marked as submitted whether or not a UUID came back.
                bookingSubmited = true
                if(!bookingDetailsUUID.isNullOrEmpty()){
                    getDetailsUUID = bookingDetailsUUID.toString()
                    SetupActivity.refreshUUID(this)
                    val residenceUUID = HomeFragment.selectedResidenceUUID
                    val unitUuid = HomeFragment.selectedUnitUUID
                    val profileUUID = DHomeAccountController.profile.uuid.toString()
                    val query = "((((is_cancelled=0) AND (is_active=0)) OR ((is_cancelled=0) AND (is_active=1)) OR ((is_cancelled=1) AND (is_active=0))) AND (residence_uuid=$residenceUUID) AND (user_profile_uuid=$profileUUID) AND (uuid=$getDetailsUUID))"
                    // Reloads the new booking through the same BookingList path used when a saved
                    // booking is opened.
                    RetrofitListAPI.bookingCurrentAPI(this, this,query,false,0,"BookingList")
                    SetupActivity.logEvent(applicationContext, "facilities_booking_submit")
                    showToastMessage("Booking successfully submitted")
                }else{
                    // No UUID returned, so there is nothing to show and the screen closes without
                    // animation.
                    finish()
                    overridePendingTransition(0,0)
                }

            }
            if (api == "BookingList") {
                var qrCode:String? = ""
                var room_name:String? = ""
                var start_time:String? = ""
                var end_time:String? = ""
                var is_active:Boolean? = false
                var is_cancelled:Boolean? = false
                var auth_person_name:String? = ""
                var auth_person_ic:String? = ""
                var auth_contact_number:String? = ""
                var phone_number:String? = ""
                var user_name:String? = ""
                var getSelectedResidence:String? = ""
                val pojo = gson.fromJson(string, RetrofitPOJO::class.java)
                val data = pojo.resource!!
                // Each entry overwrites the companion fields selectedRoom, roomName, startTime and
                // endTime, so the calendar and room-detail actions use server values. With several
                // entries the last one decides the views. A null room UUID, name or time throws on
                // !!.
                for(i in data.indices){
                    selectedRoom = data[i].room_uuid!!
                    room_name = data[i].room_name
                    roomName = room_name!!
                    start_time = data[i].start_time
                    startTime = start_time!!
                    end_time = data[i].end_time
                    endTime = end_time!!
                    qrCode = data[i].qr_code
                    is_active = data[i].is_active
                    is_cancelled = data[i].is_cancelled
                    auth_person_name = data[i].auth_person_name
                    auth_person_ic = data[i].auth_person_ic
                    auth_contact_number = data[i].auth_contact_number
                    if(data[i].user_profiles_by_user_profile_uuid != null){
                        user_name = data[i].user_profiles_by_user_profile_uuid!!.name
                        phone_number = data[i].user_profiles_by_user_profile_uuid!!.phone

                        nameValue.text = user_name
                        unitValue.text = HomeFragment.selectedUnitName
                        phoneValue.text = phone_number
                    }
                    // QR choice: active with a code shows that code, active without a code falls
                    // back to the booking UUID, and inactive clears it whatever the server sent.
                    if(is_active!! && qrCode.isNullOrEmpty()){
                        qrCode = data[i].uuid
                    }
                    if(!is_active){
                        qrCode = null
                    }
                    // A missing room or a price of 0 gives "Free". For example, 25 gives
                    // "RM25.00", because the whole-number amount is followed by a fixed ".00".
                    val price_per_slot = data[i].rooms_by_room_uuid?.price_per_slot ?: 0L
                    val price: String
                    if(price_per_slot > 0L ){
                        price = "RM$price_per_slot.00"
                    }else{
                        price = "Free"
                    }
                    getSelectedResidence = HomeFragment.selectedResidenceName

                    // No usable code: the overlay stays up over a QR of the booking UUID. A
                    // booking that is cancelled and inactive shows "Rejected" instead of
                    // "Inactive".
                    if(qrCode == null){
                        inactiveFrameLayout.visibility = View.VISIBLE
                        qrImageView.setImageBitmap(generateQR(getDetailsUUID, 500, 500))
                        statusValue.text = "Inactive"
                        if(is_cancelled!!){
                            if(!is_active){
                                statusValue.text = "Rejected"
                                noteTextView.visibility = View.GONE

                            }
                        }
                    }else{
                        // An active code activates sharing and the calendar button, and is the
                        // value later put into the shared link.
                        getQRUUID = qrCode
                        qrImageView.setImageBitmap(generateQR(getQRUUID, 500, 500))
                        statusValue.text = "Active"
                        shareButton.isActivated = true
                        shareButton.setBackgroundResource(R.drawable.v2_button_background)
                        addCalendarButton.visibility = View.VISIBLE
                        // For an upcoming booking with access_falco_booking on, the QR is
                        // refreshed from the server using the slot times as UTC epoch
                        // milliseconds. The reply arrives tagged "FalcoRefreshQR". Otherwise the
                        // local code is shown with the overlay removed.
                        if(!bookingPast && HomeFragment.access_falco_booking){
                            try {
                                val formatter = SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss",
                                    Locale.US
                                )
                                formatter.timeZone = TimeZone.getTimeZone("UTC")
                                // A parse failure is caught here, so no refresh is sent and the
                                // local code stays on screen.
                                val date = formatter.parse(start_time)
                                val date2 = formatter.parse(end_time)
                                val milliseconds_startTime = date?.time
                                val milliseconds_endTime = date2?.time
                                RetrofitListAPI.bookingFalcoRefreshQR(this, this,getDetailsUUID,selectedRoom,milliseconds_startTime,milliseconds_endTime)
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }
                        }else{
                            inactiveFrameLayout.visibility = View.GONE
                        }
                    }
                    residenceLabel.text = getSelectedResidence
                    roomValue.text = room_name
                    priceValue.text = price
                    // Both times are read as UTC and shown in the device zone, for example
                    // 06:30:00 UTC becomes 02:30 PM on a UTC+8 device. The start also shows day,
                    // month name and year.
                    dateTimeValue.text = "${changeTime(start_time,"dd MMM yyyy, hh:mm aa")} - ${changeTime(end_time,"hh:mm aa")}"
                    if(priceValue.text == "Free"){
                        noteTextView.visibility = View.GONE
                    }
                    if (!bookingDetailsUUID.isNullOrEmpty()) {
                        cancelTextView.text = getString(R.string.revoke)
                        shareButton.text = getString(R.string.booking_send_e_pass)
                        skipButton.visibility = View.GONE
                        shareButton.visibility = View.VISIBLE
                    }
                    // The authorised-person rows are hidden first and shown again only when the
                    // booking has a name, so an earlier preview state cannot leave them visible.
                    authTableRow.visibility = View.GONE
                    authMobileView.visibility = View.GONE
                    if(!auth_person_name.isNullOrEmpty()){
                        authnameValue.text = auth_person_name
                        authphoneValue.text = auth_contact_number ?: ""
                        authTableRow.visibility = View.VISIBLE
                        authMobileView.visibility = View.VISIBLE
                    }
                }
                // Runs after the loop, even when the list was empty, and overrides what the loop
                // set. A past booking loses cancel, calendar, submit and share, and shows "Past".
                if(bookingPast){
                    cancelTextView.visibility = View.INVISIBLE
                    addCalendarButton.visibility = View.GONE
                    skipButton.visibility = View.GONE
                    shareButton.isActivated = false
                    shareButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                    statusValue.text = "Past"
                    noteTextView.visibility = View.GONE
                }else{
                    cancelTextView.visibility = View.VISIBLE
                }

            }
            // Closes the screen with the fade animation once the revoke is confirmed.
            if (api == "BookingRevoked") {
                onBackPressed()
            }
            if (api == "FalcoRefreshQR") {
                val pojoError = gson.fromJson(string, RetrofitDataPOJOStatus::class.java)
                // Continues only when BaseMarketplace.errorMessage returns true for the status
                // parsed from this body. The same string is then parsed again as a data array.
                val checkError = BaseMarketplace.errorMessage(this,pojoError)
                if (!checkError) {
                    return
                }
                val pojo = gson.fromJson(string, RetrofitPOJODataArray::class.java)
                val data = pojo.data!!
                for(i in data.indices){
                    val get_qr_code = pojo.data!![i].qrCode
                    val get_qr_expired_at = pojo.data!![i].qrExpiredAt
                    // Only the first non-null code is drawn. genarateQR then blocks later codes
                    // and the failure branch.
                    if((get_qr_code != null) && (!genarateQR)){
                        getQRUUID = get_qr_code
                        genarateQR = true
                        qrImageView.setImageBitmap(generateQR(getQRUUID, 500, 500))
                        // Without an expiry time, the code is shown with no countdown.
                        if(!get_qr_expired_at.isNullOrEmpty()){
                            val calendar = Calendar.getInstance()
                            val currentTime = calendar.timeInMillis
                            val newTime = changeTimeLong(get_qr_expired_at)
                            val deadline = newTime
                            // Counts down to the QR expiry and shows the inactive overlay when it runs out
                            qrTimer = object : CountDownTimer(deadline-currentTime, 1000) {
                                override fun onTick(millisUntilFinished: Long) {
                                    val diff = millisUntilFinished
                                    // Splits the remaining time into units. For example, 90061000
                                    // ms gives 1 day, 1 hour, 1 minute and 1 second, each padded
                                    // to two digits such as "01".
                                    val seconds = diff / 1000 % 60
                                    val minutes = diff / (60 * 1000) % 60
                                    val hours = diff / (60 * 60 * 1000) % 24
                                    val days = diff / (24 * 60 * 60 * 1000)
                                    var diffText: String = seconds.toLong().toString()
                                    if (diffText.length == 1) {
                                        diffText = "0$diffText"
                                    }
                                    var diffText2: String = minutes.toString()
                                    if (diffText2.length == 1) {
                                        diffText2 = "0$diffText2"
                                    }
                                    var diffText3: String = hours.toString()
                                    if (diffText3.length == 1) {
                                        diffText3 = "0$diffText3"
                                    }
                                    var diffText4: String = days.toString()
                                    if (diffText4.length == 1) {
                                        diffText4 = "0$diffText4"
                                    }
                                }
                                // On expiry, the overlay covers the QR again so the old code no
                                // longer looks usable.
                                override fun onFinish() {
                                    showToastMessage("QR expired")
                                    inactiveFrameLayout.visibility = View.VISIBLE
                                }
                            }.start()
                        }
                    }else if (!genarateQR){
                        BaseMarketplace.showToastMessage(this, "Failed to generate QR Pass")
                        onBackPressed()
                    }
                }
                // Reached after a successful error check. It hides the overlay whether or not a
                // countdown started.
                inactiveFrameLayout.visibility = View.GONE
            }
        }else {
            // A failed refresh keeps the overlay up. Every other failure goes to the shared error
            // handler.
            if (api == "FalcoRefreshQR") {
                inactiveFrameLayout.visibility = View.VISIBLE
                showToastMessage("QR failed")
            }else{
                RetrofitListAPI.onErrorResponseAPI(this,this,response)
            }
        }
    }

    /**
     * Lists the device calendars, lets the user pick one in a bottom dialog, then inserts the
     * booking as an event with a 15-minute alert reminder.
     */
    private fun addCalendar(name :String,start_time :String,end_time :String) {
        val cr = contentResolver
        val cursor: Cursor? =
            if (Integer.parseInt(Build.VERSION.SDK) >= 8) // API 8+ uses the com.android.calendar provider
                cr.query(
                    Uri.parse("content://com.android.calendar/calendars"),
                    arrayOf(
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
                    ), null, null, null
                ) else
                cr.query(
                    Uri.parse("content://calendar/calendars"), arrayOf(
                        "_id", "displayname"
                    ), null, null, null
                )
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Copies the cursor into parallel arrays sized to its row count, with column 0 as
                // the calendar id and column 1 as its display name, so picker index i maps to
                // calIds[i].
                val calNames = Array(cursor.count){""}
                val calIds = IntArray(cursor.count)
                for (i in calNames.indices) {
                    calIds[i] = cursor.getInt(0)
                    calNames[i] = cursor.getString(1)
                    cursor.moveToNext()
                }
                // Parsed as UTC once, before the dialog opens. A malformed start time throws here,
                // before anything is shown.
                val startMillis: Long = changeTimeMilis(start_time)
                if (calNames.isNotEmpty()) {
                    val inflater = LayoutInflater.from(this)
                    val view2: View = inflater.inflate(R.layout.v2_dialog_dropdown, null)
                    val dialog = Dialog(
                        this,
                        R.style.DialogTheme2
                    )
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(view2)
                    dialog.window?.setGravity(Gravity.BOTTOM)
                    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.show()
                    Calligrapher(this).setViewFont(view2)
                    val numberPicker = dialog.findViewById<View>(R.id.numberPicker) as NumberPicker
                    val selectView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
                    val cancelTextView = dialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView
                    cancelTextView.setOnClickListener{ dialog.dismiss() }
                    numberPicker.minValue = 0
                    // The range 0 to size-1 makes the picker value a direct index into calNames
                    // and calIds.
                    numberPicker.maxValue = calNames.size - 1
                    numberPicker.displayedValues = calNames
                    // Reset so that a dialog opened again starts from the first calendar, matching
                    // the picker's starting value.
                    selectedID = 0
                    numberPicker.setOnValueChangedListener { picker, oldVal, newVal -> selectedID = newVal }
                    selectView.setOnClickListener {
                        val values = ContentValues()
                        values.put(CalendarContract.Events.CALENDAR_ID, calIds[selectedID])
                        values.put(CalendarContract.Events.TITLE, "Booking ($name)")
                        values.put(CalendarContract.Events.DTSTART, startMillis)
                        values.put(CalendarContract.Events.HAS_ALARM, 1)
                        values.put(
                            CalendarContract.Events.EVENT_TIMEZONE,
                            TimeZone.getDefault().id
                        )
                        // An empty end time gives a zero-length event at the start time.
                        if (end_time.isNotEmpty()) {
                            values.put(CalendarContract.Events.DTEND, changeTimeMilis(end_time))
                        } else {
                            values.put(CalendarContract.Events.DTEND, startMillis)
                        }
                        val uri: Uri? =
                            if (Integer.parseInt(Build.VERSION.SDK) >= 8)
                                cr.insert(
                                    Uri.parse("content://com.android.calendar/events"),
                                    values
                                ) else cr.insert(Uri.parse("content://calendar/events"), values)
                        if (uri != null) {
                            showToastMessage("Added to calendar")
                            // The new event's id is the last path segment of the URI the provider
                            // returns. The reminder is attached to that id.
                            val eventID: Long = uri.lastPathSegment!!.toLong()
                            val reminderValues = ContentValues()
                            reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID)
                            reminderValues.put(
                                CalendarContract.Reminders.METHOD,
                                CalendarContract.Reminders.METHOD_ALERT
                            )
                            reminderValues.put(CalendarContract.Reminders.MINUTES, 15)
                            if (Integer.parseInt(Build.VERSION.SDK) >= 8)
                                cr.insert(
                                    Uri.parse("content://com.android.calendar/reminders"),
                                    reminderValues
                                ) else cr.insert(
                                Uri.parse("content://calendar/reminders"),
                                reminderValues
                            )
                        } else {
                            showToastMessage("Failed to add calendar")
                        }
                        dialog.dismiss()
                    }
                } else {
                    showToastMessage("Failed to add calendar")
                    return
                }
            }
        }
        // The select handler uses only the copied arrays, not the cursor, so the cursor can be
        // closed while the dialog is still open.
        cursor?.close()
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC into epoch milliseconds. A parse failure leaves
     * parsedDate null, and the !! then throws NullPointerException.
     */
    private fun changeTimeMilis(date :String):Long{
        val formatter = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.US
        )
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        var parsedDate:Date? = null
        try {
            parsedDate = formatter.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return parsedDate!!.time
    }

    /**
     * Same parsing as changeTimeMilis. Here it converts the QR expiry time for the countdown.
     */
    private fun changeTimeLong(date :String):Long{
        val formatter = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.US
        )
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        var parsedDate:Date? = null
        try {
            parsedDate = formatter.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return parsedDate!!.time
    }

    /**
     * Reads a UTC "yyyy-MM-dd HH:mm:ss" string and formats it again with the given pattern. If
     * parsing fails, format receives null and throws.
     */
    private fun changeTime(date :String, format :String):String{
        val formatter = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.US
        )
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        var parsedDate:Date? = null
        try {
            parsedDate = formatter.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // This formatter keeps the device's default zone, which is what turns the UTC input into
        // local time.
        val newFormatter = SimpleDateFormat(format, Locale.US)
        return newFormatter.format(parsedDate)
    }

    /**
     * Shared state that earlier booking screens set before starting this activity. It is static,
     * so it outlives each activity instance. Here bookingDetailsUUID picks the mode and is written
     * by the "CreateBooking" reply, while BookingList overwrites selectedRoom, roomName, startTime
     * and endTime.
     */
    companion object{
        /**
         * Read only in preview mode. When false, the authorised-person rows are hidden.
         */
        var authorisedRequired = false
        /**
         * Set to true here when a booking is submitted or the preview is closed. Nothing in this
         * class reads it.
         */
        var bookingSubmited = false
        /**
         * When true, a loaded booking is shown as "Past" with all actions removed, and no QR
         * refresh is requested.
         */
        var bookingPast = false
        /**
         * Null or empty means preview mode, otherwise it is the UUID of the saved booking to load.
         */
        var bookingDetailsUUID:String? = null
        var sharedRoom = false
        var slotHour = 0L
        var slotMin = 0L
        var selectedFacility = ""
        var selectedRoom = ""
        var roomName = ""
        var floorName = ""
        var priceRoom = ""
        var durationRoom = ""
        var startDate = ""
        var startTime = ""
        var endTime = ""
        var operation_start_array = ArrayList<Long>()
        var operation_end_array = ArrayList<Long>()
        var displayDate = ""
        var displayStart = ""
        var displayEnd = ""
        var selectedattendeeLimit = 1L
        var attendeeLimit = 1L
        /**
         * Number of placeholder guests submitBooking sends.
         */
        var attendeeRoom = 1L
        /**
         * Each entry must be a JSON object with name, ic_passort and phone_number keys. Both
         * onCreate and submitBooking use the last entry.
         */
        var authArray = JSONArray()
    }
}
