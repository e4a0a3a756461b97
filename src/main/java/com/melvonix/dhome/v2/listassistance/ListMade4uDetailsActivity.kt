/*
 * Shows the details of one booking and can copy a booking time into the device calendar. onCreate
 * reads the booking code from the companion field getMade4UID, which the caller sets before
 * starting this activity, and asks RetrofitListAPI for the details. The reply comes back through
 * onResponseAPI, which parses it into Made4UPOJO and adds one row per booking entry, with a QR
 * code of the profile link, the name and a tappable link that opens WebViewActivity. addCalendar
 * lists the device calendars in a bottom dialog and inserts an event plus a reminder into the
 * chosen one. The field selectedID is shared between the dialog's picker and its select button,
 * and changeTimeMilis and changeTime read timestamps as UTC.
 */
package com.melvonix.dhome.v2.listassistance

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.Made4UPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitClient
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import com.melvonix.dhome.v2.utils.webview.WebViewLinkActivity
import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.jaeger.library.StatusBarUtil
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import okhttp3.ResponseBody
import retrofit2.Response

class ListMade4uDetailsActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack{

    /**
     * Index into addCalendar's calIds array for the calendar picked in the dialog; the picker
     * listener writes it and the select button reads it.
     */
    private var selectedID = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listmade4udetails)
        val context = this
        val activity = this
        val customFont = Calligrapher(context)

        StatusBarUtil.setTransparent(activity)
        // On API 23 and up the light-status-bar flag makes the status bar icons draw dark over the
        // transparent bar set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        customFont.setFont(activity)

        //--------------------------top bar--------------------------//
        //icons
        val leftIcon = findViewById<ImageView>(R.id.leftIcon)
        changeIconColor(context, leftIcon, R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })
        //texts
        findViewById<TextView>(R.id.backTextView).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })
        val cancelTextView = findViewById<TextView>(R.id.cancelTextView)
        // This screen has no cancel action, so the shared top-bar cancel text is hidden.
        cancelTextView.visibility = View.GONE
        //--------------------------top bar ended--------------------------//

        RetrofitClient.made4u_api = true
        // A null or empty booking code closes the screen without sending any request.
        val booking_code = getMade4UID
        if(booking_code != null && booking_code.isNotEmpty()) {
            // The result is delivered to onResponseAPI; the details branch there runs only when
            // api equals "Made4UDetails".
            RetrofitListAPI.made4uDetailsAPI(context, this@ListMade4uDetailsActivity, booking_code, false)
        }else{
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so that the finishing activity leaves with a fade instead of the
        // default transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * On success, parses the body and rebuilds the detail rows. On failure, hands the response to
     * RetrofitListAPI.onErrorResponseAPI.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if(success){
            val builder = GsonBuilder().create()
            // The body stream is read once into a string. A success callback with a null response
            // or body throws here.
            val body = response!!.body()!!.string()
            if(api == "Made4UDetails"){
                val get = builder.fromJson(body, Made4UPOJO::class.java)
                val linearLayout = findViewById<LinearLayout>(R.id.detailsLinearLayout)
                // Clearing the list first keeps a repeated response from adding a second set of
                // rows.
                linearLayout.removeAllViews()
                for(i in get!!.booking.indices){
                    val name_st = get!!.booking[i].BookingMaidName.toString()
                    val url = get!!.booking[i].BookingProfileLink.toString()
                    val inflater = this@ListMade4uDetailsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val view = inflater.inflate(R.layout.v2_add_made4u_details, findViewById<ViewGroup>(R.id.custom))
                    val make4u_qr_image = view.findViewById<ImageView>(R.id.qrImageView)
                    val make4u_name = view.findViewById<TextView>(R.id.nameValue)
                    val make4u_link = view.findViewById<TextView>(R.id.linkValue)
                    // Each row's QR code encodes that entry's profile link at 500 by 500 pixels.
                    // If encoding fails, generateQR returns null and the image is left empty.
                    make4u_qr_image.setImageBitmap(generateQR(url, 500, 500))
                    make4u_name.text = name_st
                    make4u_link.text = url
                    Calligrapher(this@ListMade4uDetailsActivity).setFont(view)
                    linearLayout.addView(view)
                    WebViewLinkActivity.setLinkclickEvent(make4u_link, object : WebViewLinkActivity.HandleLinkClickInsideTextView {
                        override fun onLinkClicked(url: String) {
                            try {
                                // In Kotlin this string is a backslash followed by a newline.
                                // StringTokenizer treats each character as a separate delimiter,
                                // so the clicked text is split at every backslash and every line
                                // break.
                                val delimiter = "\\\n"
                                val tokens = StringTokenizer(url, delimiter)
                                val count = tokens.countTokens()
                                for (j in 0 until count) {
                                    val token = tokens.nextToken()
                                    if (token.contains("://")) {
                                        val intent = Intent(this@ListMade4uDetailsActivity, WebViewActivity::class.java)
                                        // The URL and title reach WebViewActivity through its
                                        // static fields, so they must be set before startActivity.
                                        WebViewActivity.webViewURL = token
                                        WebViewActivity.webViewTitle = "kipleLive x Made4U"
                                        startActivity(intent)
                                        this@ListMade4uDetailsActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                    }
                                }
                            } catch (e: Exception) {

                            }
                        }
                    })
                }
            }
        }else{
            RetrofitListAPI.onErrorResponseAPI(this@ListMade4uDetailsActivity, this@ListMade4uDetailsActivity, response)
        }
    }

    /**
     * Encodes code as a QR matrix and turns it into a bitmap. It returns null if zxing throws
     * WriterException.
     */
    private fun generateQR(code: String, width: Int, height: Int): Bitmap? {
        val multiFormatWriter = MultiFormatWriter()
        try {
            val bitMatrix = multiFormatWriter.encode(code, BarcodeFormat.QR_CODE, width, height)
            val barcodeEncoder = BarcodeEncoder()
            return barcodeEncoder.createBitmap(bitMatrix)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }

    private val MY_PERMISSIONS_REQUEST = 40
    /**
     * Reads the device calendars, shows them in a bottom NumberPicker dialog and, when the user
     * taps select, inserts an event titled with name. The event starts at start_time and ends at
     * end_time, or at start_time when end_time is null or empty. It also adds a reminder 15
     * minutes before the start.
     */
    private fun addCalendar(name: String, start_time: String, end_time: String?) {
        val projection: Array<String>
        val cr = contentResolver
        val idCol: Int
        val nameCol: Int
        val calIds: IntArray
        var calCursor: Cursor? = null
        // Build.VERSION.SDK is parsed as an API level. Level 8 and up query the
        // com.android.calendar authority with calendar_displayName; older levels use the calendar
        // authority with displayname. The column indices 0 and 1 follow the projection order.
        if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
            idCol = 0
            nameCol = 1
            projection = arrayOf("_id", "calendar_displayName")
            calCursor = cr.query(Uri.parse("content://com.android.calendar/calendars"), projection, null, null, null)
        } else {
            idCol = 0
            nameCol = 1
            projection = arrayOf("_id", "displayname")
            calCursor = cr.query(Uri.parse("content://calendar/calendars"), projection, null, null, null)
        }
        var names: Array<String?>
        if (calCursor != null && calCursor!!.moveToFirst()) {
            // names and calIds are parallel arrays that share an index, so the picker position
            // maps straight to a calendar id.
            names = arrayOfNulls<String>(calCursor!!.getCount())
            calIds = IntArray(calCursor!!.getCount())
            for (i in names.indices) {
                calIds[i] = calCursor!!.getInt(idCol)
                names[i] = calCursor!!.getString(nameCol)
                calCursor!!.moveToNext()
            }
            // The start time is parsed before the dialog opens. If parsing fails, the cursor is
            // closed and the exception is rethrown to the caller.
            val START = try { changeTimeMilis(start_time) } catch (e: Exception) { calCursor!!.close(); throw e }
            val npDialog: Dialog
            if(names.size==0) {
                showToastMessage("Failed to add calendar")
                return
            }else{
                val context = this
                val inflater = LayoutInflater.from(context)
                val viewPopupView = inflater.inflate(R.layout.v2_dialog_dropdown, null)
                npDialog = Dialog(context, R.style.DialogTheme2)
                npDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                npDialog.setContentView(viewPopupView)
                npDialog.getWindow()?.setGravity(Gravity.BOTTOM)
                npDialog.getWindow()?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                npDialog.show()
                Calligrapher(context).setViewFont(viewPopupView)

                val numberPicker = npDialog.findViewById<NumberPicker>(R.id.numberPicker)
                val selectView = npDialog.findViewById<View>(R.id.selectView)
                val cancelTextView = npDialog.findViewById<TextView>(R.id.cancelTextView)
                cancelTextView.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(p0: View?) {
                        npDialog.dismiss()
                    }
                })
                numberPicker.minValue = 0
                // With three calendars the picker runs from 0 to 2, and each position shows the
                // name at that index.
                numberPicker.maxValue = names.size - 1
                numberPicker.displayedValues = names
                // Reset on every opening, so confirming without moving the picker picks the first
                // calendar.
                selectedID = 0
                numberPicker.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
                    override fun onValueChange(numberPicker: NumberPicker, i: Int, i1: Int) {
                        selectedID = i1
                    }
                })
                selectView.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(p0: View?) {
                        val values = ContentValues()
                        values.put("calendar_id", calIds[selectedID])
                        // For name "Room 2" the title is "Booking Made4u (Room 2)".
                        values.put("title", "Booking Made4u" + " " + "(" + name + ")")
                        // Start and end are epoch milliseconds, read from UTC strings by
                        // changeTimeMilis.
                        values.put("dtstart", START)
                        values.put("hasAlarm", 1)
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                        if (end_time != null && end_time.isNotEmpty()) {
                            var END = changeTimeMilis(end_time)
                            values.put("dtend", END)
                        } else {
                            // With no end time, dtend is written as the start time.
                            values.put("dtend", START)
                        }
                        var uri: Uri? = null
                        // The event goes to the same authority family that the calendar list came
                        // from.
                        if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                           uri = cr.insert(Uri.parse("content://com.android.calendar/events"), values)
                        } else {
                            uri = cr.insert(Uri.parse("content://calendar/events"), values)
                        }
                        if(uri!=null) {
                            showToastMessage("Added to calendar")
                            // The new event id is the last path segment of the returned URI; for
                            // example, a URI ending in /events/42 gives 42.
                            val eventID = java.lang.Long.parseLong(uri.lastPathSegment!!)
                            val reminders = ContentValues()
                            reminders.put(CalendarContract.Reminders.EVENT_ID, eventID)
                            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                            // The reminder is an alert 15 minutes before the event start.
                            reminders.put(CalendarContract.Reminders.MINUTES, 15)
                            if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                                cr.insert(Uri.parse("content://com.android.calendar/reminders"), reminders)
                            } else {
                                cr.insert(Uri.parse("content://calendar/reminders"), reminders)
                            }
                        } else {
                            showToastMessage("Failed to add calendar")
                        }
                        npDialog.dismiss()
                    }
                })
            }
        }
        // The cursor is closed once the dialog is shown. The select handler reads only the calIds
        // array, not the cursor.
        if(calCursor!=null){
            calCursor!!.close()
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC into epoch milliseconds, so a midnight time gives a
     * multiple of 86400000. If parsing fails, date stays null and the !! throws
     * NullPointerException.
     */
    private fun changeTimeMilis(dateSt: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        try {
            date = sdf.parse(dateSt)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date!!.time
    }

    /**
     * Reads date as a UTC "yyyy-MM-dd HH:mm:ss" string and formats it with the pattern current.
     * Because the formatter has no time zone set, the output is in the JVM default zone; for
     * example, "HH:mm" gives the local hour and minute. If parsing fails, format receives null and
     * throws.
     */
    private fun changeTime(date: String, current: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        var scanTime: Date? = null
        try {
            scanTime = sdf.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val formatter = SimpleDateFormat(current, Locale.US)
        val output = formatter.format(scanTime)
        return output
    }

    companion object{
        /**
         * The booking code that onCreate reads. It is static, so it keeps its last value across
         * launches until a caller overwrites it.
         */
        var getMade4UID: String? = null
    }
}
