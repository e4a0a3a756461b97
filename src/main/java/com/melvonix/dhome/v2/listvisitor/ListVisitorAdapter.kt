/*
 * Shows a visitor list in a RecyclerView, where rows whose uuid is "header" act as section titles
 * and all other rows are visitor cards. From each card the user can view, edit or revoke the
 * visitor, or add the visit to the device calendar. The adapter shows the list held in data and
 * keeps a second reference in originalData. DataFilter swaps data for the rows that match a
 * checkpoint, and resetData points data back at originalData. Each ViewHolder binds one row,
 * builds the option and calendar dialogs, and is the Retrofit callback for the revoke calls it
 * starts. The next screen gets its input from companion fields, which are set just before
 * startActivity.
 */
package com.melvonix.dhome.v2.listvisitor

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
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
import android.view.WindowManager
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.NumberPicker
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.SetupActivity.Companion.refreshUUID
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity.Companion.epassDeliveryCarplate
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity.Companion.epassDeliveryEmail
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity.Companion.epassDeliveryICPassport
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity.Companion.epassDeliveryName
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity.Companion.epassDeliveryPhone
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity.Companion.editUUID
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity.Companion.editVisitPass
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity.Companion.marketplaceVisitPass
import com.melvonix.dhome.v2.createvisitor.CreateVisitorDetailsActivity
import com.melvonix.dhome.v2.createvisitor.CreateVisitorDetailsActivity.Companion.visitorDetailsUUID
import com.melvonix.dhome.v2.createvisitor.CreateVisitorDetailsActivity.Companion.visitorICPassort
import com.melvonix.dhome.v2.dashboard.HomeFragment.Companion.access_card_control
import com.melvonix.dhome.v2.dashboard.HomeFragment.Companion.selectedResidenceUUID
import com.melvonix.dhome.v2.dashboard.HomeFragment.Companion.selectedUnitUUID
import com.melvonix.dhome.v2.dashboard.HomeFragment.Companion.visitor_fr_enabled
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.AESUtil
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone

import kotlinx.android.synthetic.main.v2_adapter_listvisitor.view.*

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Adapter whose rows come from data. The nullable recyclerView is only used to invalidate the list
 * when a filter matches nothing.
 */
class ListVisitorAdapter(private var context: Context, private var activity: Activity, private var data:ArrayList<ListVisitorObject>, private var recyclerView: RecyclerView?): RecyclerView.Adapter<ListVisitorAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as the same list object as data. publishResults gives data a new list and leaves this
     * one alone, so resetData can bring back the unfiltered rows.
     */
    private var originalData: ArrayList<ListVisitorObject> = data

    /**
     * Created on the first getFilter call and reused after that.
     */
    private var dataFilter: DataFilter? =null

    /**
     * Binds one row. It also receives the responses to the revoke requests it sends, because it
     * passes itself as the callback.
     */
    class ViewHolder(context: Context, activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView), RetrofitCallAPI.CallBack {

        var context = context
        var activity = activity
        /**
         * Index into the calendar arrays built in addCalendar. It is updated by the number picker
         * and read when the user confirms a calendar.
         */
        private var selectedID = 0
        /**
         * Request code for the calendar permission request. The result goes to the activity, not
         * to this holder.
         */
        private val MY_PERMISSIONS_REQUEST = 40
        /**
         * Gets the whole list as well as the row so a header can look at the row after it and,
         * when it is last, scan every row.
         */
        @SuppressLint("RecyclerView", "CutPasteId")
        fun bindItems(data: ListVisitorObject, array: ArrayList<ListVisitorObject>, position: Int) {

            Calligrapher(context).setFont(itemView)

            // Header rows use start_time as their title text and do not need a name.
            if(data.uuid=="header"){
                itemView.headerTextView.visibility = View.VISIBLE
                itemView.viewRelativeLayout.visibility = View.GONE
                itemView.empty_page_view.visibility = View.GONE
                itemView.headerTextView.text = data.start_time
                // A header is hidden when another header follows it, or when it is the last row.
                // For [H1, H2, V] only H2 shows.
                if((position+1)<array.size){
                    if(array[position+1].uuid=="header"){
                        itemView.headerTextView.visibility = View.GONE
                    }
                }
                else{
                    itemView.headerTextView.visibility = View.GONE
                }
                // The last header shows the empty page unless the list holds at least one visitor
                if((position+1)==array.size){
                    // Set to true when at least one row has a non-null name, which marks it as a
                    // visitor row.
                    var count=false
                    for(pos in 0 until array.size){
                        if(array[pos].name!=null){
                            count=true
                        }
                    }
                    // Keeps the layout's default empty text when the activity has not set
                    // visitorEmptyPage.
                    if(ListVisitorActivity.visitorEmptyPage!=null){
                        itemView.emptyTextView.text = ListVisitorActivity.visitorEmptyPage
                    }
                    itemView.empty_page_view.visibility = View.VISIBLE
                    if(count){
                        itemView.empty_page_view.visibility = View.GONE
                    }
                }
            }
            else{
                itemView.headerTextView.visibility = View.GONE
                itemView.viewRelativeLayout.visibility = View.VISIBLE
                itemView.empty_page_view.visibility = View.GONE

                // Non-header rows need a name, because a null name throws here.
                val initialName = getInitialName(data.name!!)
                itemView.coverText.text = initialName
                itemView.name.text = data.name
                itemView.phone.text = data.phone_number

                itemView.carplate.text = data.car_plate_number?.uppercase(Locale.getDefault())

                // Reset before the check because holders are recycled. Without it, a row with no
                // face_id could show the previous row's photo.
                itemView.faceCardView.visibility = View.INVISIBLE
                itemView.faceCoverImageView.setImageResource(0)
                if(visitor_fr_enabled&&!data.face_id.isNullOrEmpty()){
                    itemView.faceCardView.visibility = View.VISIBLE
                    Glide.with(context).load(data.face_id).into(itemView.faceCoverImageView)
                }
                itemView.repeatImageView.visibility = View.VISIBLE
                // repeat_type must be non-null. It is lowercased first, so "TIME" and "time" in
                // any position both hide the repeat icon.
                val repeatType = data.repeat_type!!.lowercase(Locale.getDefault())
                if(repeatType.contains("time")){
                    itemView.repeatImageView.visibility = View.GONE
                }

                // The details screen reads visitorDetailsUUID, so it is set before the activity
                // starts.
                itemView.viewRelativeLayout.setOnClickListener {
                    visitorDetailsUUID = data.uuid
                    val intent = Intent(context, CreateVisitorDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(intent)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
                itemView.dotsImageView.setOnClickListener {
                    optionList(context, activity, data.uuid!!, data.name, data.phone_number, data.email,  data.icpassport, data.car_plate_number, data.start_time, data.end_time, data.categoryUUID)
                }
            }
        }

        // Two letters: first letters of the first and last word, or the first two letters of a single word
        private fun getInitialName(name:String):String{
            // Examples: "Ali" gives "AL", "Ali Bin Abu" gives "AA" (first and last word), "A"
            // gives "A", and "" gives "".
            var initialName = ""
            if(name.isNotEmpty()) {
                initialName = name.substring(0, 1).uppercase(Locale.getDefault())
                // For a one-character name, substring(0, 2) throws. The catch then keeps the
                // single letter set just above.
                try {
                    initialName = name.substring(0, 2).uppercase(Locale.getDefault())
                    if (name.contains(" ")) {
                        val st = StringTokenizer(name, " ")
                        val firstName = st.nextToken()
                        var i = 0
                        val ii = st.countTokens()
                        // Each pass overwrites initialName, so only the last remaining token
                        // counts. countTokens is read once, before the loop consumes the tokens.
                        while (i < ii) {
                            val lastName = st.nextToken()
                            initialName = firstName.substring(0, 1).uppercase(Locale.getDefault()) + lastName.substring(0, 1).uppercase(Locale.getDefault())
                            i++
                        }
                    }
                } catch (e: Exception) {
                }
            }
            return initialName
        }

        /**
         * Bottom-sheet dialog with view, edit, revoke, add-to-calendar and cancel actions for one
         * visitor. Each action except add-to-calendar closes the dialog first.
         */
        @SuppressLint("ResourceAsColor")
        private fun optionList(context: Context, activity: Activity, uuid: String, name: String?, phone: String?, email: String?, icpassport: String?, carplate: String?, start_time: String?, end_time: String?, visit_type: String?){

            val view: View = LayoutInflater.from(context).inflate(R.layout.v2_dialog_visitor, null)

            val dialog = Dialog(context, R.style.DialogTheme2)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(view)
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.show()

            Calligrapher(context).setViewFont(view)

            val viewTextView = dialog.findViewById<TextView>(R.id.viewTextView)
            val editTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.editTextView)
            val addCalendarTextView = dialog.findViewById<TextView>(R.id.addCalendarTextView)
            val revokeTextView = dialog.findViewById<TextView>(R.id.revokeTextView)
            val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)

            cancelTextView.setOnClickListener {
                dialog.cancel()
            }

            viewTextView.setOnClickListener {
                dialog.cancel()
                visitorDetailsUUID = uuid
                val intent = Intent(context, CreateVisitorDetailsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            // Revoking happens only after the confirmation in alertSure.
            revokeTextView.setOnClickListener {
                dialog.cancel()
                alertSure(context, activity, uuid)
            }

            // Fills the companion fields that CreateMultipleVisitorStep1Activity reads to prefill
            // an edit of this pass. It sets them all before starting that activity.
            editTextView.setOnClickListener {
                dialog.cancel()
                marketplaceVisitPass = true
                epassDeliveryName = name
                epassDeliveryPhone = phone
                epassDeliveryEmail = email
                epassDeliveryCarplate = carplate
                // Cleared first so the IC/passport from an earlier edit is not carried over when
                // this visitor has none.
                epassDeliveryICPassport = ""
                refreshUUID(context)
                val residenceUUID = selectedResidenceUUID
                val unitUUID = selectedUnitUUID
                // The IC/passport number is stored encrypted with values derived from the residence UUID
                if(!icpassport.isNullOrEmpty()){
                    // key is the residence UUID twice and iv is key twice. The decryption uses the
                    // first 16 characters of key and the first 32 of iv. For a 36-character UUID,
                    // both come from the start of the UUID itself.
                    val key = residenceUUID + residenceUUID
                    val iv = key + key
                    epassDeliveryICPassport = AESUtil.decrypt(icpassport, key.substring(0,16), iv.substring(0, 32))
                }
                editVisitPass = true
                editUUID = uuid
                val i = Intent(context, CreateMultipleVisitorStep1Activity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(i)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            // If either calendar permission is missing, it asks for both and leaves the dialog
            // open. The user can tap again after granting.
            addCalendarTextView.setOnClickListener {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) !=
                    PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                        MY_PERMISSIONS_REQUEST
                    )
                }
                else{
                    dialog.cancel()
                    // Without a start_time there is nothing to place, so the tap only closes the
                    // dialog.
                    if(start_time!=null) {
                        addCalendar(name, start_time, end_time)
                    }
                }
            }

        }

        /**
         * Confirmation dialog. "Yes" sends the revoke requests and "No" just closes it.
         */
        private fun alertSure(context: Context,activity:Activity, uuid: String) {

            val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val alertLayout = inflater.inflate(
                R.layout.v2_alert_sure,
                activity.findViewById(R.id.custom) as ViewGroup?
            )

            Calligrapher(context).setViewFont(alertLayout)

            alertLayout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

            val yesButton = alertLayout.findViewById(R.id.yesButton) as Button
            val noButton = alertLayout.findViewById(R.id.noButton) as Button

            val alert = AlertDialog.Builder(context)

            alert.setView(alertLayout)

            val dialog = alert.create()
            dialog.show()

            val window: Window? = dialog.window
            // The window background is expected to be an InsetDrawable. Its alpha is set to 0 so
            // only the layout's translucent background shows around the content.
            val decorView = dialog.window!!.decorView
            val back = decorView.background as InsetDrawable
            back.alpha = 0
            window!!.setGravity(Gravity.CENTER)

            yesButton.setOnClickListener {

                SetupActivity.logEvent(context, "visitor_revoke")

                dialog.cancel()

                // The QR revoke request is sent only when access card control is enabled. The
                // visitor revoke request is sent in every case.
                if(access_card_control) {
                    RetrofitListAPI.revokeVisitorQRCodeAPI(context, this@ViewHolder, uuid)
                }
                // Set before the call, so RetrofitListAPI shows errors for the visitor revoke
                // request.
                RetrofitListAPI.showErrorMessage = true
                RetrofitListAPI.visitorRevokeAPI(context, this@ViewHolder, uuid)
            }

            noButton.setOnClickListener {
                dialog.cancel()
            }
        }
        /**
         * Reads "yyyy-MM-dd HH:mm:ss" as UTC, so "1970-01-01 00:00:01" gives 1000. Text that does
         * not parse leaves parsedDate null, and the !! below then throws.
         */
        private fun changeTimeMilis(date: String):Long {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            var parsedDate: Date? = null
            try {
                parsedDate = sdf.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return parsedDate!!.time
        }

        /**
         * Lists the device calendars and lets the user pick one in a bottom dialog. It then
         * inserts an event for the visit with an alert reminder.
         */
        private fun addCalendar(name:String?, start_time:String, end_time:String?){
            var calendars: Array<String?>
            var calIds: IntArray
            val cr = context.contentResolver
            val cursor: Cursor?
            cursor = if (Integer.parseInt(Build.VERSION.SDK) >= 8)
            {
                cr.query(
                    Uri.parse("content://com.android.calendar/calendars"),
                    arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME), null, null, null);
            }
            else {
                cr.query(
                    Uri.parse("content://calendar/calendars"),
                    arrayOf("_id", "displayname"), null, null, null)
            }
            // The calendar ids and names are copied into arrays here, so the picker and the
            // confirm handler keep working after the cursor is closed at the end.
            if (cursor != null && cursor.moveToFirst()) {
                calendars = arrayOfNulls<String>(cursor.count)
                calIds = IntArray(cursor!!.count)
                for (i in calendars.indices) {
                    calIds[i] = cursor.getInt(0)
                    calendars[i] = cursor.getString(1)
                    cursor.moveToNext()
                }
                // Computed before the dialog opens, so an unparsable start_time throws here rather
                // than on confirm.
                val startMillis: Long = changeTimeMilis(start_time)

                if (calendars.isEmpty()) {
                    BaseMarketplace.showToastMessage(context, "Failed to add calendar")
                }
                else{
                    val view = LayoutInflater.from(
                        context
                    ).inflate(R.layout.v2_dialog_dropdown, null)

                    val dialog = Dialog(context, R.style.DialogTheme2)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(view)
                    dialog.window?.setGravity(Gravity.BOTTOM)
                    dialog.window?.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                    )
                    dialog.show()

                    Calligrapher(context).setViewFont(view)

                    val numberPicker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
                    val selectView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
                    val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)
                    cancelTextView.setOnClickListener {
                        dialog.dismiss()
                    }

                    // The picker starts at the first calendar, so the selection starts there too
                    selectedID = 0
                    numberPicker.minValue = 0
                    // The picker's values 0 to size-1 line up with the indexes of calendars and
                    // calIds, so selectedID can index calIds directly.
                    numberPicker.maxValue = calendars.size - 1
                    numberPicker.displayedValues = calendars
                    numberPicker.setOnValueChangedListener { picker, oldVal, newVal ->
                        selectedID=newVal
                    }

                    selectView.setOnClickListener {
                        val values = ContentValues()
                        values.put(CalendarContract.Events.CALENDAR_ID, calIds[selectedID])
                        values.put(CalendarContract.Events.TITLE, "Visitor ($name)")
                        values.put(CalendarContract.Events.DTSTART, startMillis)
                        values.put(CalendarContract.Events.HAS_ALARM, 1)
                        val zone = TimeZone.getDefault()
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, zone.id)
                        // With no end_time, the event ends at its start time, which gives it zero
                        // length.
                        if(end_time!=null&&end_time.isNotEmpty()) {
                            val endMillis: Long = changeTimeMilis(end_time)
                            values.put(CalendarContract.Events.DTEND, endMillis)
                        }
                        else{
                            values.put(CalendarContract.Events.DTEND, startMillis)
                        }
                        var uri = if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                            cr.insert(Uri.parse("content://com.android.calendar/events"), values)
                        } else {
                            cr.insert(Uri.parse("content://calendar/events"), values)
                        }
                        if (uri != null) {
                            BaseMarketplace.showToastMessage(context, "Added to calendar")
                            // The inserted event's URI ends with its numeric id, which the
                            // reminder row needs to link to the event.
                            val eventID = uri.getLastPathSegment()!!.toLong()
                            val reminders = ContentValues()
                            reminders.put(CalendarContract.Reminders.EVENT_ID, eventID)
                            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                            // The reminder alerts 15 minutes before DTSTART.
                            reminders.put(CalendarContract.Reminders.MINUTES, 15)
                            if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                                cr.insert(Uri.parse("content://com.android.calendar/reminders"), reminders)
                            } else {
                                cr.insert(Uri.parse("content://calendar/reminders"), reminders)
                            }
                        } else {
                            BaseMarketplace.showToastMessage(context, "Failed to add calendar")
                        }
                        dialog.dismiss()
                    }

                }
            }
            // Closed whether or not any calendars were found.
            if (cursor != null) {
                cursor!!.close()
            }
        }

        /**
         * Handles the responses for both revoke calls made from alertSure.
         */
        override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
            if(success){
                val gson = GsonBuilder().create()
                val jsonResponse = response!!.body()!!.string()

                // After a successful visitor revoke, it sets the flag so the list can be refreshed
                // and leaves the current screen through onBackPressed.
                if(api=="VisitorRevoked"){
                    ListVisitorActivity.visitorUpdate = true
                    activity.onBackPressed()
                }
            }
            else{
                // Failures of the QR revoke call are not reported. Every other failure goes to the
                // shared error handler.
                if(api!="RevokeQR"){
                    RetrofitListAPI.onErrorResponseAPI(context, activity, response)
                }
            }
        }

    }

    /**
     * Keeps rows whose checkpoint contains the constraint, ignoring case. It reads the current
     * data list, not originalData, so filters stack until resetData is called.
     */
    private inner class DataFilter : Filter() {

        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val dataFilter = arrayListOf<ListVisitorObject>()
            // Entries without a checkpoint always pass the filter
            for (datas in data) {
               // checkpoint must be non-null, because a null value throws here.
               var checkpoint: String = datas.checkpoint!!
               if(checkpoint.isNotEmpty()){
                   checkpoint = checkpoint.uppercase(Locale.getDefault())
                   // For example, the constraint "gate" matches the checkpoint "Main Gate". An
                   // empty constraint matches every row.
                   if(checkpoint.contains(constraint.toString().uppercase(Locale.getDefault()))) {
                       dataFilter.add(datas)
                   }
               }
               else{
                   dataFilter.add(datas)
               }
            }
            results.values = dataFilter
            results.count = dataFilter.size

            return results
        }

        /**
         * Replaces the shown list with the filtered one and redraws it. originalData is left
         * unchanged.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if(results.count == 0) {
                recyclerView?.invalidate()
            }
            data = results.values as ArrayList<ListVisitorObject>
            notifyDataSetChanged()
        }
    }

    /**
     * Points both data and originalData at the new list. It does not call notifyDataSetChanged, so
     * the caller has to refresh the view.
     */
    fun updateModel(data:ArrayList<ListVisitorObject>){
        this.data = data
        originalData = this.data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.v2_adapter_listvisitor, parent, false)
        return ViewHolder(context, activity, listItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The full list is passed along with the item so header rows can check the rows after
        // them.
        val data = data[position]
        holder.bindItems(data, this.data, position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Restores the unfiltered list without notifying the adapter. A redraw needs a later notify or
     * filter publish.
     */
    fun resetData() {
        data = originalData
    }

    /**
     * Returns the same DataFilter on every call after the first.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null)
            dataFilter = DataFilter()

        return dataFilter!!

    }
}
