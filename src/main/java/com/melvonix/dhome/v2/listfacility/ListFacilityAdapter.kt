/*
 * Shows a list of facility bookings in a RecyclerView, where each row is either a section header
 * or a booking card, and lets the user view, edit or revoke a booking or add it to the device
 * calendar. The adapter shows the list held in `data` and keeps a second reference in
 * `originalData`. Its Filter replaces `data` with the rows whose type text matches, and resetData
 * points `data` back at the reference. Each ViewHolder binds one row and opens a bottom-sheet
 * Dialog of actions chosen from the booking's type, cancelled flag and active flag. The booking
 * uuid reaches the next screen through that screen's companion fields, which are set before the
 * activity starts, and a revoke goes through a confirmation alert and RetrofitListAPI, whose
 * result comes back to the holder through onResponseAPI.
 */
package com.melvonix.dhome.v2.listfacility

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.createbooking.CreateBookingActivity
import com.melvonix.dhome.v2.createbooking.CreateBookingDetailsActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * The context and activity are handed to every ViewHolder, which uses them to inflate dialogs and
 * start screens; recyclerView may be null and is only touched when a filter returns no rows.
 */
class ListFacilityAdapter(private val context: Context, private val activity: Activity, private var data: ArrayList<ListFacilityObject>, private var recyclerView: RecyclerView?): RecyclerView.Adapter<ListFacilityAdapter.ViewHolder>(), Filterable {

    /**
     * Created on the first getFilter call and reused for every later call.
     */
    private var dataFilter: Filter? = null
    /**
     * Starts as the same list object the constructor received, so it is a reference that is not
     * copied. Filtering assigns a new list to `data` and leaves this field alone.
     */
    private var originalData: ArrayList<ListFacilityObject> = data

    /**
     * Both fields end up pointing at the new list. No notify call is made here, so the caller has
     * to notify the adapter before the RecyclerView redraws.
     */
    fun updateModel(data: ArrayList<ListFacilityObject>) {
        this.data = data
        this.originalData = this.data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.v2_adapter_listfacility, parent, false)
        // The adapter's own context and activity are passed, not parent.context, because the
        // holder's dialogs and navigation run on them.
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The whole list and the position are passed as well, because a header row looks at the
        // row after it and at the end of the list.
        holder.bindItems(data[position], data, position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as Filter
    }

    /**
     * Undoes any filtering by pointing `data` back at the reference list. Nothing is notified
     * here, so the caller must refresh the view.
     */
    fun resetData() {
        data = originalData
    }

    private inner class DataFilter: Filter() {
        /**
         * Runs on the Filter's worker thread and scans the current `data`, which may already be
         * the result of an earlier filter. A row is kept when its type contains the constraint,
         * ignoring case, or when its type is empty. For example, the constraint "past" keeps
         * "PastBooking" rows and rows whose type is "", and an empty constraint keeps every row.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()
            val results = ArrayList<ListFacilityObject>()

            // Filter Logic
            for (i in data.indices) {
                // Every row, header rows included, needs a non-null type, because `!!` throws on
                // null.
                val type: String = data[i].type!!

                if (type.toUpperCase().contains(constraint.toString().toUpperCase()) || type.isEmpty()) {
                    results.add(data[i])
                }
            }
            filterResults.values = results
            filterResults.count = results.size
            return filterResults
        }

        /**
         * Runs on the main thread. Both branches swap in the new list and notify; an empty result
         * also invalidates the RecyclerView.
         */
        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            if (filterResults.count == 0) {
                recyclerView?.invalidate()
                data = filterResults.values as ArrayList<ListFacilityObject>
                notifyDataSetChanged()
            } else {
                data = filterResults.values as ArrayList<ListFacilityObject>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Also acts as the Retrofit callback, so the revoke calls started from this row report back to
     * this holder.
     */
    class ViewHolder(var context: Context, var activity: Activity, itemView: View): RecyclerView.ViewHolder(itemView), RetrofitCallAPI.CallBack {

        /**
         * Request code sent with the calendar permission request.
         */
        private val MY_PERMISSIONS_REQUEST = 40
        /**
         * Index into the calIds array built in addCalendar. The NumberPicker sets it and the
         * select button reads it.
         */
        private var selectedID: Int = 0

        /**
         * A row whose uuid is "header" is drawn as a section header, and any other row is drawn as
         * a booking card. Holders are recycled, so both branches set the visibility of the header
         * text, the card and the empty view.
         */
        fun bindItems(data: ListFacilityObject, array: ArrayList<ListFacilityObject>, position: Int) {

            // The custom font is applied to the whole row on every bind.
            Calligrapher(context).setFont(itemView)

            if (data.uuid == "header") {
                itemView.findViewById<TextView>(R.id.headerTextView).visibility = View.VISIBLE
                itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE

                itemView.findViewById<TextView>(R.id.headerTextView).text = data.room_name

                // Index of the row after this one.
                val i: Int = position + 1

                // The header text is hidden when the next row is also a header or when this header
                // is the last row, so a section with no bookings under it shows no title. For
                // example, in [header A, header B, booking], A is hidden and B is shown.
                if (i < array.size) {
                    if (array[i].uuid == "header") {
                        itemView.findViewById<TextView>(R.id.headerTextView).visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<TextView>(R.id.headerTextView).visibility = View.GONE
                }

                // Only a header in the last position decides the empty view. The flag becomes true
                // when any row in the list has a start_time, and a true flag hides the empty view.
                // A list made only of headers therefore shows the empty view.
                if (i == array.size) {
                    var empty = false
                    for (x in array.indices) {
                        if (array[x].start_time != null) {
                            empty = true
                        }
                    }

                    // Tab 1 and tab 2 each get their own empty message. On any other tab the text
                    // keeps whatever the layout set.
                    if (ListFacilityActivity.tabPosition == 1) {
                        itemView.findViewById<TextView>(R.id.emptyTextView).text = context.getString(R.string.empty_booking_current)
                    }

                    if (ListFacilityActivity.tabPosition == 2) {
                        itemView.findViewById<TextView>(R.id.emptyTextView).text = context.getString(R.string.empty_booking_upcoming)
                    }

                    itemView.findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.VISIBLE

                    if (empty) {
                        itemView.findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
                    }
                }
            } else {
                itemView.findViewById<TextView>(R.id.headerTextView).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE

                itemView.findViewById<TextView>(R.id.name).text = data.room_name
                itemView.findViewById<TextView>(R.id.price).text = data.price_per_slot
                // start_time must be non-null here. It is parsed as UTC and shown in the device
                // time zone.
                itemView.findViewById<TextView>(R.id.date).text = changeTime(data.start_time!!, "dd MMM yyyy, hh:mm aa")

                // The label is cleared first because a recycled holder still carries the last
                // row's text and background.
                itemView.findViewById<TextView>(R.id.state).text = ""
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(0)

                // The two flags give the label as follows: not cancelled and inactive shows
                // Inactive, not cancelled and active shows Active, and cancelled and inactive
                // shows Rejected. A cancelled booking that is still active keeps a blank label.
                // The `!!` on is_cancelled smart-casts it for the later checks.
                if (!data.is_cancelled!!) {
                    if (!data.is_active!!) {
                        itemView.findViewById<TextView>(R.id.state).text = "Inactive"
                        itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_unresolved)
                    }
                }

                if (!data.is_cancelled) {
                    if (data.is_active!!) {
                        itemView.findViewById<TextView>(R.id.state).text = "Active"
                        itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
                    }
                }

                if (data.is_cancelled) {
                    if (!data.is_active!!) {
                        itemView.findViewById<TextView>(R.id.state).text = "Rejected"
                        itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_unresolved)
                    }
                }

                // The type checks come after the flag checks, so they overwrite them. For example,
                // a cancelled, inactive "PastBooking" row shows "Past" rather than "Rejected".
                if (data.type == "Overtime") {
                    itemView.findViewById<TextView>(R.id.state).text = "Overtime"
                    itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_unresolved)
                }

                if (data.type == "PastBooking") {
                    itemView.findViewById<TextView>(R.id.state).text = "Past"
                    itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_expired)
                }

                if (data.type == "NoShowBooking") {
                    itemView.findViewById<TextView>(R.id.state).text = "No show"
                    itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_grey)
                }

                itemView.findViewById<TextView>(R.id.cetegory).text = data.category

                // Tapping the card opens the details screen. The past flag is worked out with the
                // same rule the dots menu uses.
                itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        var past = false;

                        // A booking counts as past when its type is Overtime, PastBooking or
                        // NoShowBooking, or when it is cancelled and inactive (the Rejected case).
                        if (data.type == "Overtime" || data.type == "PastBooking" || data.type == "NoShowBooking") {
                            past = true;
                        } else if (data.is_cancelled) {
                            if (!data.is_active!!) {
                                past = true;
                            }
                        }

                        // The details screen gets these values from static fields and not from
                        // Intent extras, so they must be set before startActivity.
                        CreateBookingDetailsActivity.bookingPast = past
                        CreateBookingDetailsActivity.bookingDetailsUUID = data.uuid

                        val i: Intent = Intent(context, CreateBookingDetailsActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(i)
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                })

                // Picks one of three menus. A past booking gets the view-only menu. A non-past
                // cancelled booking, which must still be active, gets the full menu, as does an
                // active one. A booking that is neither cancelled nor active gets the menu without
                // the calendar action. For example, an active "Overtime" row counts as past and
                // gets only the view-only menu. uuid and room_name must be non-null for every
                // menu.
                itemView.findViewById<ImageView>(R.id.dotsImageView).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        var past = false;

                        if (data.type == "Overtime" || data.type == "PastBooking" || data.type == "NoShowBooking") {
                            past = true;
                        } else if (data.is_cancelled) {
                            if (!data.is_active!!) {
                                past = true;
                            }
                        }

                        if (past) {
                            optionListRevokeOnly(context, activity, data.uuid!!, data.room_name!!, data.start_time, data.end_time, data.qr_code)
                        } else {
                            if (data.is_cancelled) {
                                optionList(context, activity, data.uuid!!, data.room_name!!, data.start_time, data.end_time, data.qr_code)
                            } else if (!data.is_active!!) {
                                optionListEdit(context, activity, data.uuid!!, data.room_name!!, data.start_time, data.end_time, data.qr_code)
                            } else {
                                optionList(context, activity, data.uuid!!, data.room_name!!, data.start_time, data.end_time, data.qr_code)
                            }
                        }
                    }
                })
            }
        }

        /**
         * Parses a server timestamp in the form "yyyy-MM-dd HH:mm:ss" as UTC and formats it with
         * the given pattern. Because df2 sets no time zone, the output is in the device's default
         * zone. A parse error is printed and not rethrown.
         */
        fun changeTime(date: String, conversion: String): String {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            var strDate: Date? = null
            try {
                strDate = simpleDateFormat.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            // Locale.US keeps month names and the AM/PM marker in English whatever the device
            // language.
            val df2: DateFormat = SimpleDateFormat(conversion, Locale.US)
            val outputText: String = df2.format(strDate)

            return outputText
        }

        /**
         * Bottom sheet with view, edit, add-to-calendar, revoke and cancel actions. Every action
         * except a calendar tap that lacks a QR code or permission closes the sheet first.
         */
        private fun optionList(context: Context, activity: Activity, uuid: String, name: String, start_time: String?, end_time: String?, qr: String?) {

            val view: View = LayoutInflater.from(context).inflate(R.layout.v2_dialog_facilities, null)

            val dialog = Dialog(context, R.style.DialogTheme2)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(view)
            // Bottom gravity and full width make the dialog sit as a sheet along the bottom of the
            // screen.
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()

            Calligrapher(context).setViewFont(view)

            val viewTextView: TextView = dialog.findViewById(R.id.viewTextView)
            val editTextView: TextView = dialog.findViewById(io.dhome.android.R.id.editTextView)
            val addCalendarTextView: TextView = dialog.findViewById(R.id.addCalendarTextView)
            val revokeTextView: TextView = dialog.findViewById(R.id.revokeTextView)
            val cancelTextView: TextView = dialog.findViewById(io.dhome.android.R.id.cancelTextView)

            cancelTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                }
            })

            viewTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                    // This menu is only opened for bookings that are not past, so the details
                    // screen is told they are current.
                    CreateBookingDetailsActivity.bookingPast = false
                    CreateBookingDetailsActivity.bookingDetailsUUID = uuid

                    var i: Intent = Intent(context, CreateBookingDetailsActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context?.startActivity(i)
                    activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            })

            editTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                    // The edit screen reads the uuid of the booking to edit from this static
                    // field.
                    CreateBookingActivity.editBookingUUID = uuid

                    var i: Intent = Intent(context, CreateBookingActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context?.startActivity(i)
                    activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            })

            revokeTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                    // Nothing is revoked until the user confirms in alertSure.
                    alertSure(context, activity, uuid)
                }
            })

            addCalendarTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Only a booking with a non-empty QR code can be added to the calendar; any
                    // other booking only gets a toast.
                    if (qr == null || qr.length <= 0) {
                        BaseMarketplace.showToastMessage(context, "Inactive booking")
                    } else {
                        // Both permissions are needed because addCalendar queries the calendars
                        // and also inserts an event and a reminder. Without them the permissions
                        // are requested, the sheet stays open, and the user has to tap again once
                        // they are granted.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                        ) {
                            dialog.cancel()
                            // With no start time the sheet closes and nothing is added.
                            if (start_time != null) {
                                addCalendar(name, start_time, end_time)
                            }
                        } else {
                            ActivityCompat.requestPermissions(activity, arrayOf<String>(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR), MY_PERMISSIONS_REQUEST)
                        }
                    }
                }
            })
        }

        /**
         * Same sheet and actions as optionList but without the calendar entry. It opens for
         * bookings that are neither cancelled nor active.
         */
        private fun optionListEdit(context: Context, activity: Activity, uuid: String, name: String, start_time: String?, end_time: String?, qr: String?) {

            val view: View = LayoutInflater.from(context).inflate(R.layout.v2_dialog_facilities_edit, null)

            val dialog = Dialog(context, R.style.DialogTheme2)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(view)
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()

            Calligrapher(context).setViewFont(view)

            val viewTextView: TextView = dialog.findViewById(R.id.viewTextView)
            val editTextView: TextView = dialog.findViewById(io.dhome.android.R.id.editTextView)
            val revokeTextView: TextView = dialog.findViewById(R.id.revokeTextView)
            val cancelTextView: TextView = dialog.findViewById(io.dhome.android.R.id.cancelTextView)

            cancelTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                }
            })

            viewTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                    CreateBookingDetailsActivity.bookingPast = false
                    CreateBookingDetailsActivity.bookingDetailsUUID = uuid

                    var i: Intent = Intent(context, CreateBookingDetailsActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context?.startActivity(i)
                    activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            })

            editTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                    CreateBookingActivity.editBookingUUID = uuid

                    var i: Intent = Intent(context, CreateBookingActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context?.startActivity(i)
                    activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            })

            revokeTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                    alertSure(context, activity, uuid)
                }
            })
        }

        /**
         * Offers only view and cancel. The view action marks the booking as past for the details
         * screen.
         */
        private fun optionListRevokeOnly(context: Context, activity: Activity, uuid: String, name: String, start_time: String?, end_time: String?, qr: String?) {

            val view: View = LayoutInflater.from(context).inflate(R.layout.v2_dialog_facilities_revoke, null)

            val dialog = Dialog(context, R.style.DialogTheme2)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(view)
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()

            Calligrapher(context).setViewFont(view)

            val viewTextView: TextView = dialog.findViewById(R.id.viewTextView)
            val cancelTextView: TextView = dialog.findViewById(io.dhome.android.R.id.cancelTextView)

            cancelTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                }
            })

            viewTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                    CreateBookingDetailsActivity.bookingPast = true
                    CreateBookingDetailsActivity.bookingDetailsUUID = uuid

                    var i: Intent = Intent(context, CreateBookingDetailsActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context?.startActivity(i)
                    activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            })
        }

        /**
         * Confirmation alert for a revoke. The "yes" button starts the revoke calls and the "no"
         * button only closes the alert.
         */
        private fun alertSure(context: Context, activity: Activity, uuid: String) {

            val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout: View = layoutInflater.inflate(R.layout.v2_alert_sure, activity.findViewById<ViewGroup>(R.id.custom))
            // The layout supplies its own translucent backdrop.
            layout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

            val yesButton: Button = layout.findViewById(R.id.yesButton)
            val noButton: Button = layout.findViewById(R.id.noButton)

            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            val dialog: AlertDialog

            // Build Alert
            builder.setView(layout)
            dialog = builder.create()
            // The dialog is shown first so that its window and decor background exist before they
            // are changed below.
            dialog.show()

            val decorView = dialog.window!!.decorView
            // The cast requires the dialog theme's window background to be an InsetDrawable.
            // Setting alpha to 0 hides it, so only the layout's backdrop shows.
            val background : InsetDrawable = decorView.background as InsetDrawable
            background.alpha = 0
            dialog.window!!.setGravity(Gravity.CENTER)

            yesButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()

                    // The QR code is revoked only when access card control is on, while the
                    // booking revoke is always sent. Each call reports to this holder through
                    // onResponseAPI under its own api tag.
                    if (HomeFragment.access_card_control) {
                        RetrofitListAPI.revokeBookingQRCodeAPI(context, this@ViewHolder, uuid)
                    }

                    RetrofitListAPI.bookingRevokeAPI(context, this@ViewHolder, uuid)
                }
            })

            noButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                }
            })
        }

        /**
         * Converts a UTC "yyyy-MM-dd HH:mm:ss" string to epoch milliseconds. A string that fails
         * to parse leaves strDate null, and `!!` then throws.
         */
        private fun changeTimeMilis(date: String): Long {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

            var strDate: Date? = null
            try {
                strDate = simpleDateFormat.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return strDate!!.time
        }

        /**
         * Lists the device calendars, lets the user pick one in a NumberPicker sheet, then inserts
         * an event for the booking along with a 15-minute alert reminder.
         */
        private fun addCalendar(name: String, start_time: String, end_time: String?) {

            val cr: ContentResolver = context.contentResolver
            var calendars: Uri

            // Build.VERSION.SDK is the API level as a string. Level 8 and above use the
            // com.android.calendar authority and older levels use the calendar authority; the
            // event and reminder inserts follow the same split.
            if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                calendars = Uri.parse("content://com.android.calendar/calendars")
            } else {
                calendars = Uri.parse("content://calendar/calendars")
            }

            // The two providers name the calendar display-name column differently, so the
            // projection changes with the authority.
            val cursor: Cursor? = if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                cr.query(calendars, arrayOf("_id", "calendar_displayName"), null, null, null)
            } else {
                cr.query(calendars, arrayOf("_id", "displayname"), null, null, null)
            }

            // When the query returns no cursor or no rows, nothing is shown and no toast appears;
            // the cursor is still closed at the end.
            if (cursor != null && cursor.moveToFirst()) {

                var calIds: IntArray
                // Both arrays are sized to the row count and filled in step, one row per index,
                // from columns 0 (id) and 1 (name).
                val calNames = arrayOfNulls<String>(cursor.count)
                calIds = IntArray(cursor.count)

                for (i in calNames.indices) {
                    calIds[i] = cursor.getInt(0)
                    calNames[i] = cursor.getString(1)
                    cursor.moveToNext()
                }

                // Converted once, before the picker opens, so every select reuses the same start
                // value.
                val startMillis: Long = changeTimeMilis(start_time)

                if (calNames.isEmpty()) {
                    BaseMarketplace.showToastMessage(context, "Failed to add calendar")
                } else {

                    var dialog1: Dialog
                    val view1: View = LayoutInflater.from(context).inflate(R.layout.v2_dialog_dropdown, null)

                    dialog1 = Dialog(context, R.style.DialogTheme2)
                    dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog1.setContentView(view1)
                    dialog1.window?.setGravity(Gravity.BOTTOM)
                    dialog1.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    dialog1.show()

                    Calligrapher(context).setViewFont(view1)

                    val numberPicker: NumberPicker = dialog1.findViewById(R.id.numberPicker)
                    val selectView: View = dialog1.findViewById(io.dhome.android.R.id.selectView)
                    val cancelTextView: TextView = dialog1.findViewById(io.dhome.android.R.id.cancelTextView)

                    cancelTextView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog1.dismiss()
                        }
                    })

                    // Picker values run from 0 to count-1 and are labelled with the calendar
                    // names, so a value is also an index into calIds. For example, three calendars
                    // give values 0 to 2.
                    numberPicker.minValue = 0
                    numberPicker.maxValue = calNames.size - 1
                    numberPicker.displayedValues = calNames
                    // Seeding from the picker's current value means a tap on select without
                    // scrolling uses the first calendar.
                    selectedID = numberPicker.value

                    numberPicker.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
                        override fun onValueChange(numberPicker: NumberPicker?, oldValue: Int, newValue: Int) {
                            selectedID = newValue
                        }
                    })

                    selectView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val values = ContentValues()
                            // HAS_ALARM is set to 1 because a reminder is attached after the
                            // insert. DTSTART is an absolute instant, since it comes from the UTC
                            // parse.
                            values.put(CalendarContract.Events.CALENDAR_ID, calIds[selectedID])
                            values.put(CalendarContract.Events.TITLE, "Booking (" + name + ")")
                            values.put(CalendarContract.Events.DTSTART, startMillis)
                            values.put(CalendarContract.Events.HAS_ALARM, 1)
                            val tz: TimeZone = TimeZone.getDefault()
                            values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.id)

                            // With no end time, DTEND is written as the start time.
                            if (end_time != null && end_time.length > 0) {
                                values.put(CalendarContract.Events.DTEND, changeTimeMilis(end_time))
                            } else {
                                values.put(CalendarContract.Events.DTEND, startMillis)
                            }

                            // A null Uri means the provider did not insert the event. In that case
                            // a failure toast is shown and no reminder is added.
                            val event: Uri?
                            if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                                event = cr.insert(Uri.parse("content://com.android.calendar/events"), values)
                            } else {
                                event = cr.insert(Uri.parse("content://calendar/events"), values)
                            }

                            if (event == null) {
                                BaseMarketplace.showToastMessage(context, "Failed to add calendar")
                            } else {
                                BaseMarketplace.showToastMessage(context, "Added to calendar")
                            }

                            if (event != null) {
                                // The new event's id is the last path segment of the returned Uri.
                                // The reminder is linked to it as an alert that fires 15 minutes
                                // before the start.
                                val eventID: Long = event.lastPathSegment!!.toLong()

                                val values2 = ContentValues()

                                values2.put(CalendarContract.Reminders.EVENT_ID, eventID)
                                values2.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                                values2.put(CalendarContract.Reminders.MINUTES, 15)

                                if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                                    cr.insert(Uri.parse("content://com.android.calendar/reminders"), values2)
                                } else {
                                    cr.insert(Uri.parse("content://calendar/reminders"), values2)
                                }
                            }
                            // The picker closes after every attempt, whether or not it succeeded.
                            dialog1.dismiss()
                        }
                    })
                }
            }
            // Runs on every path, including an empty query, so the cursor is always released.
            cursor?.close()
        }

        /**
         * On success the body is read. For "BookingRevoked", ListFacilityActivity.bookingUpdate is
         * set and the activity is backed out of; "RevokeQR" needs no further step here. Failures
         * of either call go to the shared error handler.
         */
        override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
            if (success) {
                val gson: Gson = GsonBuilder().create()
                // A successful response must have a non-null body. string() consumes that body, so
                // it can be read only once.
                val jsonString: String = response!!.body()!!.string()

                if (api == "BookingRevoked") {
                    ListFacilityActivity.bookingUpdate = true
                    activity?.onBackPressed()
                }

                if (api == "RevokeQR") {

                }
            } else {
                RetrofitListAPI.onErrorResponseAPI(context, activity, response)
            }
        }
    }
}
