/*
 * Shows a list of bookings in a RecyclerView, one row each with ID, amount, status badge, date and
 * hours, and lets the list be narrowed by status text. The adapter holds two list references:
 * data, which is bound and filtered, and originalData, which resetData puts back after filtering.
 * Each ViewHolder binds one booking and opens the details screen on tap. Its dots icon opens a
 * bottom dialog to view details, open a web chat page or add the booking to a device calendar.
 * Adding to the calendar needs read and write calendar permission, then a second dialog to pick a
 * calendar, then inserts an event and a reminder through the calendar content provider.
 */
package com.melvonix.dhome.v2.listassistance

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.webview.WebViewActivity

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * The context starts the details activity, and the activity is used for transitions and permission
 * requests. recyclerView is only used to invalidate the view when a filter returns nothing, so it
 * may be null.
 */
class ListMade4uAdapter(private val context: Context, private val activity: Activity, private var data: ArrayList<ListMade4uObject>, private var recyclerView: RecyclerView?) : RecyclerView.Adapter<ListMade4uAdapter.ViewHolder>(), Filterable {

    /**
     * Points at the unfiltered list. A filter run assigns a new list to data, so this reference
     * keeps the full list for resetData.
     */
    private var originalData: ArrayList<ListMade4uObject>
    /**
     * Created on the first getFilter call and reused after that.
     */
    private var dataFilter: Filter? = null

    init {
        // This is the same list object as data, not a copy, until the first filter result replaces
        // data.
        originalData = data
    }

    /**
     * Replaces both the bound list and the reset target with one list. This method does not notify
     * the adapter, so the caller must refresh the RecyclerView for new rows to appear.
     */
    fun updateModel(data: ArrayList<ListMade4uObject>) {
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListMade4uAdapter.ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        return ViewHolder(context, activity, LayoutInflater.from(parent.context)
                .inflate(R.layout.v2_adapter_listmade4u, parent, false))
    }

    override fun onBindViewHolder(holder: ListMade4uAdapter.ViewHolder, position: Int) {
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Returns one shared DataFilter per adapter, built lazily.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null)
            dataFilter = DataFilter()
        return dataFilter as Filter
    }

    /**
     * Only swaps the list reference. Without notifyDataSetChanged from the caller, the
     * RecyclerView keeps showing the filtered rows.
     */
    fun resetData() {
        data = originalData
    }

    private inner class DataFilter : Filter() {

        /**
         * Matches by substring on BookingStatus, ignoring case. For example, "conf" keeps
         * "Confirmed", and an empty constraint keeps every row. It reads data, not originalData,
         * so a second filter only searches what the first one left unless resetData is called in
         * between.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = Filter.FilterResults()
            val filteredValues = ArrayList<ListMade4uObject>()
            for (value in data) {
                if (value.BookingStatus.toString().toUpperCase()
                                .contains(constraint.toString().toUpperCase()))
                    filteredValues.add(value)
            }
            results.values = filteredValues
            results.count = filteredValues.count()
            return results
        }

        /**
         * Runs on the main thread with the result of performFiltering, then rebinds every row.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // With zero matches the list becomes empty; invalidate asks the RecyclerView to redraw
            // its area.
            if (results.count == 0) {
                if (recyclerView != null)
                    recyclerView!!.invalidate()
            }
            // Replaces the bound list with the filtered one; originalData is left untouched.
            data = results.values as ArrayList<ListMade4uObject>
            notifyDataSetChanged()
        }

    }

    /**
     * Carries its own context and activity because its click handlers start activities, show
     * dialogs and request permissions.
     */
    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Request code passed with the calendar permission request.
         */
        private val MY_PERMISSIONS_REQUEST = 40
        /**
         * Index into the picker's calendar list. It is set to 0 each time the picker opens, so an
         * earlier choice does not carry over.
         */
        private var selectedID: Int = 0

        /**
         * Parses a "yyyy-MM-dd HH:mm:ss" string and reformats it with the given pattern. For
         * example, a time part of 14:30:00 becomes "02:30 PM" under "hh:mm aa". A malformed input
         * throws ParseException to the caller, bindItems.
         */
        private fun changeTime(date: String, time: String): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val newdate = sdf.parse(date)
            val newsdf = SimpleDateFormat(time, Locale.US)
            return newsdf.format(newdate)
        }

        /**
         * Gives the booking start as epoch milliseconds in the device time zone. On a parse
         * failure the stack trace is printed, and then the !! throws NullPointerException.
         */
        private fun changeTimeMilis(date: String): Long {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val mDate: Date? = try {
                sdf.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
                null
            }
            return mDate!!.time
        }

        /**
         * Gives the booking end by adding add hours to the parsed start. For example, 09:00:00
         * plus 3 gives 12:00 on the same day, and the Calendar carries overflow past midnight into
         * the next day. If parsing fails, mSDF stays null and the !! throws.
         */
        private fun changetimetoMillis2(date: String, add: Int): Long {
            var mSDF: Date? = null
            val mSDF2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            try {
                mSDF = mSDF2.parse(date)
                val cal = Calendar.getInstance()
                cal.time = mSDF
                cal.add(Calendar.HOUR, add)
                mSDF = cal.time
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return mSDF!!.time
        }

        /**
         * Title-cases each run of letters and leaves other characters as they are. For example,
         * "CHECKED_in" becomes "Checked_In". The regex matches ASCII letters of either case
         * because of CASE_INSENSITIVE.
         */
        private fun capitalize(capString: String?): String {
            if (capString == null || capString.isEmpty()) {
                return ""
            }
            val capBuffer = StringBuffer()
            val capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(capString)
            while (capMatcher.find()) {
                // The replacement holds only letters, so appendReplacement sees no group
                // references or escapes.
                capMatcher.appendReplacement(capBuffer, capMatcher.group(1).toUpperCase() + capMatcher.group(2).toLowerCase())
            }

            return capMatcher.appendTail(capBuffer).toString()
        }

        fun changeIconColor(context: Context, btn: ImageView, mColor: Int) {
            btn.setColorFilter(context.resources.getColor(mColor), PorterDuff.Mode.SRC_ATOP)
        }

        /**
         * Fills one row. The row's click handlers capture this booking, so a rebound row always
         * acts on its current item.
         */
        fun bindItems(data: ListMade4uObject) {
            val calligrapher = Calligrapher(context)
            calligrapher.setFont(itemView)

            itemView.findViewById<TextView>(R.id.name).text = "ID : " + data.BookingID
            itemView.findViewById<TextView>(R.id.price).text = "RM" + data.BookingTotalRM
            itemView.findViewById<TextView>(R.id.state).text = capitalize(data.BookingStatus.toString())
            itemView.findViewById<TextView>(R.id.date).text = changeTime(data.BookingDate.toString() + " " + data.BookingTime, "dd MMM yyyy, hh:mm aa")
            itemView.findViewById<TextView>(R.id.duration).text = data.BookingMaidHour.toString() + " h"

            // Grey is the default badge. The checks below each overwrite it, so the last matching
            // one wins. For example, "cancelled refunded" ends up resolved, not unresolved.
            itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_grey)

            if (data.BookingStatus.toString().toLowerCase().contains("cancel")) {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_unresolved)
            }
            if (data.BookingStatus.toString().toLowerCase().contains("unclaim")) {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_unresolved)
            }
            if (data.BookingStatus.toString().toLowerCase().contains("confirm")) {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
            }
            if (data.BookingStatus.toString().toLowerCase().contains("complete")) {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
            }
            if (data.BookingStatus.toString().toLowerCase().contains("otw")) {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
            }
            if (data.BookingStatus.toString().toLowerCase().contains("started")) {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
            }
            if (data.BookingStatus.toString().toLowerCase().contains("checked")) {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
            }
            if (data.BookingStatus.toString().toLowerCase().contains("refunded")) {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
            }
            if (data.BookingStatus.toString().toLowerCase().contains("pending")) {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_pending)
            }

            /* --- ViewRelativeLayout --- */

            itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener {
                // The details screen receives the ID through this shared field, not an intent
                // extra, so it has to be set before startActivity.
                ListMade4uDetailsActivity.getMade4UID = data.BookingID.toString()
                val intent = Intent(context, ListMade4uDetailsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            /* --- DotsImageView --- */

            itemView.findViewById<ImageView>(R.id.dotsImageView).setOnClickListener {
                // Both times are worked out from the same date and time string; the end adds
                // BookingMaidHour hours. The !! throws if the booking has no hour count.
                val startTime = changeTimeMilis(data.BookingDate.toString() + " " + data.BookingTime)
                val endTime = changetimetoMillis2(data.BookingDate.toString() + " " + data.BookingTime, data.BookingMaidHour!!.toInt())
                optionList(context, activity, data.BookingID.toString(), startTime, endTime)
            }
        }

        /**
         * Shows a full-width bottom sheet-style dialog with four actions for one booking. Each
         * action except the calendar request closes the dialog before it acts.
         */
        private fun optionList(context: Context, activity: Activity, uuid: String, startTime: Long?, endTime: Long?) {
            val layout = LayoutInflater.from(context).inflate(R.layout.v2_dialog_made4u, null)
            val dialog = Dialog(context, R.style.DialogTheme2)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(layout)
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialog.window
                    ?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.show()

            val calligrapher = Calligrapher(context)
            calligrapher.setViewFont(layout)

            // findViewById on the dialog searches the content view set above.
            val viewTextView = dialog.findViewById<View>(R.id.viewTextView) as TextView
            val messageTextView = dialog.findViewById<View>(R.id.messageTextView) as TextView
            val addCalendarTextView = dialog.findViewById<View>(R.id.addCalendarTextView) as TextView
            val cancelTextView = dialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView

            cancelTextView.setOnClickListener { dialog.cancel() }

            viewTextView.setOnClickListener {
                dialog.cancel()
                ListMade4uDetailsActivity.getMade4UID = uuid
                val intent = Intent(context, ListMade4uDetailsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            messageTextView.setOnClickListener {
                dialog.cancel()
                val intent = Intent(context, WebViewActivity::class.java)
                // WebViewActivity reads its URL and title from these shared fields, so they are
                // set before the intent is started.
                WebViewActivity.webViewURL = "https://api.whatsapp.com/send?phone=60100000000&text="
                WebViewActivity.webViewTitle = "Made4U"
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            addCalendarTextView.setOnClickListener {
                // Both read and write calendar permissions are needed, because addCalendar queries
                // calendars and then inserts events.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    dialog.cancel()
                    // The dots handler always passes a start time; this check only guards the
                    // nullable parameter.
                    if (startTime != null) {
                        addCalendar(uuid, startTime, endTime)
                    }
                } else {
                    // Here the dialog stays open, and this handler does not add the event after
                    // asking; the user has to tap again once permission is granted.
                    ActivityCompat.requestPermissions(activity,
                            arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                            , MY_PERMISSIONS_REQUEST)
                }
            }
        }

        @SuppressLint("MissingPermission")
        private fun addCalendar(name: String, starttime: Long, endtime: Long?) {
            val cr = context.contentResolver
            val cursor: Cursor?
            // Platforms before API 8 expose the calendar provider under the legacy authority
            cursor = if (Integer.parseInt(Build.VERSION.SDK) >= 8)
                // Asks for only the id and display name columns, read below by index 0 and 1.
                cr.query(Uri.parse("content://com.android.calendar/calendars"), arrayOf("_id", "calendar_displayName"), null, null, null)
            else
                cr.query(Uri.parse("content://calendar/calendars"), arrayOf("_id", "displayname"), null, null, null)
            var calId: Int
            val calIds: IntArray
            if (cursor != null && cursor.moveToFirst()) {
                // Copies ids and names into parallel arrays, so picker index i maps to calIds[i]
                // after the cursor is closed.
                val names = arrayOfNulls<String>(cursor.count)
                calIds = IntArray(cursor.count)
                for (i in names.indices) {
                    calIds[i] = cursor.getInt(0)
                    names[i] = cursor.getString(1)
                    cursor.moveToNext()
                }
                if (names.isEmpty()) {
                    BaseMarketplace.showToastMessage(context, "Failed to add calendar")
                    return
                }
                val layout = LayoutInflater.from(context).inflate(R.layout.v2_dialog_dropdown, null)
                val dialog = Dialog(context, R.style.DialogTheme2)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(layout)
                dialog.window?.setGravity(Gravity.BOTTOM)
                dialog.window
                        ?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.WRAP_CONTENT)
                dialog.show()

                val calligrapher = Calligrapher(context)
                calligrapher.setViewFont(layout)

                val numberPicker = dialog.findViewById<View>(R.id.numberPicker) as NumberPicker
                val selectView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
                val cancelTextView = dialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView

                cancelTextView.setOnClickListener { dialog.dismiss() }

                numberPicker.minValue = 0
                // The picker range matches the array indices, so newVal can index calIds directly.
                // For example, three calendars give values 0 to 2.
                numberPicker.maxValue = names.size - 1
                numberPicker.displayedValues = names
                selectedID = 0
                numberPicker.setOnValueChangedListener { picker, oldVal, newVal -> selectedID = newVal }

                selectView.setOnClickListener {
                    calId = calIds[selectedID]
                    val values = ContentValues()
                    // dtstart and dtend are epoch milliseconds from the booking date, time and
                    // hours; eventTimezone is the device zone used when parsing them.
                    values.put("calendar_id", calId)
                    values.put("title", "Booking Made4U($name)")
                    values.put("dtstart", starttime)
                    values.put("hasAlarm", 1)
                    val mTimezone = TimeZone.getDefault()
                    values.put("eventTimezone", mTimezone.id)
                    values.put("dtend", endtime)
                    var eventUri: Uri? = null
                    if (Integer.parseInt(Build.VERSION.SDK) >= 8)
                        eventUri = cr.insert(Uri.parse("content://com.android.calendar/events"), values)
                    else
                        eventUri = cr.insert(Uri.parse("content://calendar/events"), values)
                    if (eventUri == null)
                        BaseMarketplace.showToastMessage(context, "Failed to add calendar")
                    if (eventUri != null) {
                        BaseMarketplace.showToastMessage(context, "Added to calendar")
                        // The provider returns the new event's URI with its row id as the last
                        // segment; the reminder is linked to the event through that id.
                        val id = eventUri.lastPathSegment!!.toLong()
                        val reminders = ContentValues()
                        reminders.put("event_id", id)
                        // Method 1 is the alert reminder method, firing 15 minutes before dtstart.
                        reminders.put("method", 1)
                        reminders.put("minutes", 15)
                        if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                            cr.insert(Uri.parse("content://com.android.calendar/reminders"), reminders)
                        } else {
                            cr.insert(Uri.parse("content://calendar/reminders"), reminders)
                        }
                    }
                    dialog.dismiss()
                }
            }
            // Runs right after the picker is shown, not after a choice. This is fine because the
            // click handler only uses the copied arrays.
            cursor?.close()
        }
    }

}
