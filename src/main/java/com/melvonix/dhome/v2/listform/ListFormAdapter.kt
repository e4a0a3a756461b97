/*
 * Shows submitted forms in a RecyclerView, each row giving the form name, an application ID, a
 * formatted date and a coloured status badge. The adapter keeps two list references: data, which
 * is bound and counted, and originalData, which updateModel sets and resetData restores. The inner
 * filter replaces data with its matches and redraws the list. Clicking a row builds a JSON
 * timeline from the item's approval, rejection and payment timestamps, sets the static expired
 * flag on CreateFormTrackActivity and opens that screen with the item's fields as extras.
 */
package com.melvonix.dhome.v2.listform

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.createform.CreateFormTrackActivity
import com.melvonix.dhome.v2.utils.Calligrapher

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

class ListFormAdapter(private var context: Context, private var activity: Activity, private var data: ArrayList<ListFormObject>, private var recyclerView: RecyclerView?) :
    RecyclerView.Adapter<ListFormAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as the same list object as data. Filtering assigns a new list to data, so this
     * reference still holds the unfiltered list for resetData.
     */
    private var originalData: ArrayList<ListFormObject> = data
    private var dataFilter: Filter? = null

    /**
     * Points both the bound list and the restore list at the new list. It does not call
     * notifyDataSetChanged, so the caller must refresh the view.
     */
    fun updateModel(data: ArrayList<ListFormObject>) {
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(context, activity, LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listform, parent, false))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val data = data[position]
        viewHolder.bindItems(data)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Creates the filter on the first request and returns that same instance on every later call.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as Filter
    }

    /**
     * Restores the unfiltered list without notifying the adapter, so the rows only redraw after a
     * later notify or filter pass.
     */
    fun resetData() {
        data = originalData
    }

    private inner class DataFilter : Filter() {
        /**
         * Scans the current data list, which after an earlier filter holds only the previous
         * matches, so each new constraint searches that subset. For example, filtering "leave" and
         * then "lea" keeps only items that already matched "leave". Each item's name must be
         * non-null here.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResult = FilterResults()
            val filteredArrayNames = ArrayList<ListFormObject>()
            // Case-insensitive match on the form name
            for (dataItem in data) {
                if (dataItem.name!!.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    filteredArrayNames.add(dataItem)
                }
            }
            filterResult.values = filteredArrayNames
            filterResult.count = filteredArrayNames.size
            return filterResult
        }

        /**
         * Runs on the main thread after performFiltering. An empty result also invalidates the
         * RecyclerView, and the list is still swapped for the empty one and redrawn.
         */
        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            if (results.count == 0) {
                recyclerView?.invalidate()
            }
            data = results.values as ArrayList<ListFormObject>
            notifyDataSetChanged()
        }
    }

    class ViewHolder(var context: Context ,var activity: Activity ,itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Binds one row. The status text picks the badge background, and an expired QR code then
         * overrides both that text and the background.
         */
        fun bindItems(data: ListFormObject) {
            Calligrapher(context).setFont(itemView)
            itemView.findViewById<TextView>(R.id.title).text = data.name
            itemView.findViewById<TextView>(R.id.state).text = capitalize(data.status)
            itemView.findViewById<TextView>(R.id.details).text = "ID"+data.application_id
            // date must be a non-null UTC string in yyyy-MM-dd HH:mm:ss form. It is shown in the
            // device's default time zone as day, short month, year and 12-hour time with AM or PM.
            itemView.findViewById<TextView>(R.id.time).text = changeTime(data.date!!,"dd MMM yyyy, hh:mm aa")

            // Matching is case-insensitive, so "Approved" and "APPROVED" both get the resolved
            // style. Any other value, including null, falls through to the unresolved style.
            if (data.status?.toLowerCase() == "approved") {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
            } else if (data.status?.toLowerCase() == "pending") {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_pending)
            } else if (data.status?.toLowerCase() == "reset") {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_grey)
            } else {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_unresolved)
            }

            val qrcodeExpiredAt = data.qrcode_expired_at
            // Only a non-empty expiry string is checked. A remaining time of zero or fewer
            // milliseconds marks the row expired, and because this runs after the status styling,
            // the expired text and grey badge replace it.
            if (qrcodeExpiredAt != null && qrcodeExpiredAt.length > 0) {
                var calendar = Calendar.getInstance()
                var currentTime = calendar.timeInMillis
                var qrcodeExpiredAtTime = changeTimeLong(qrcodeExpiredAt) - currentTime
                if (qrcodeExpiredAtTime <= 0) {
                    itemView.findViewById<TextView>(R.id.state).text = capitalize(context.getString(R.string.expired))
                    itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_grey)
                }
            }

            // Each bind sets a new listener that captures this item, so a recycled view opens the
            // item it currently shows.
            itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener {
                viewFormDetails(data)
            }
        }

        /**
         * Upper-cases the first letter and lower-cases the rest of each run of ASCII letters,
         * leaving other characters in place. For example, "in_PROGRESS" becomes "In_Progress".
         * Null or empty input returns an empty string.
         */
        private fun capitalize(capString: String?): String {
            if(capString != null && capString!!.isNotEmpty()) {
                val capBuffer = StringBuffer()
                val capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(capString)
                while (capMatcher.find()) {
                    capMatcher.appendReplacement(capBuffer, capMatcher.group(1).toUpperCase() + capMatcher.group(2).toLowerCase())
                }

                return capMatcher.appendTail(capBuffer).toString()
            } else {
                return ""
            }
        }

        /**
         * Parses date as UTC in yyyy-MM-dd HH:mm:ss form and formats it with the given pattern in
         * the default time zone. A ParseException is caught and only printed.
         */
        fun changeTime(date: String,pattern: String): String {
            val MEETING_BACK_DATE = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            MEETING_BACK_DATE.timeZone = TimeZone.getTimeZone("UTC")
            var meeting_back_date: Date? = null
            try {
                meeting_back_date = MEETING_BACK_DATE.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return SimpleDateFormat(pattern, Locale.US).format(meeting_back_date)
        }
        /**
         * Returns the UTC moment as epoch milliseconds. Callers subtract the current Calendar time
         * from it, so a result of zero or less means the moment has passed.
         */
        private fun changeTimeLong(date : String): Long {
            val MEETING_BACK_DATE = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            MEETING_BACK_DATE.timeZone = TimeZone.getTimeZone("UTC")
            var meeting_back_date: Date? = null
            try {
                meeting_back_date = MEETING_BACK_DATE.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            val milliseconds = meeting_back_date!!.time
            return milliseconds
        }

        /**
         * Adds timeline entries in this order: submission, approval if is_approved, rejection if
         * is_rejected, then the collected and refunded payment entries in section and field order.
         * is_approved and is_rejected must be non-null.
         */
        fun viewFormDetails(data: ListFormObject) {
            val application_id = data.application_id
            val id = data.id
            val name = data.name
            val date = data.date
            val status = data.status
            val reason = data.reason
            val formData = data.formData
            // Timeline entries shown on the tracking screen
            val trackingList = JSONArray()
            val application_submitted = JSONObject()
            application_submitted.put("name",context!!.getString(R.string.application_submitted))
            application_submitted.put("time",date)
            trackingList.put(application_submitted)
            if (data.is_approved!!) {
                val application_approved = JSONObject()
                application_approved.put("name",context!!.getString(R.string.application_approved))
                application_approved.put("time",data.application_approved_at)
                trackingList.put(application_approved)
            }
            if (data.is_rejected!!) {
                val application_rejected = JSONObject()
                application_rejected.put("name",context!!.getString(R.string.application_rejected))
                application_rejected.put("time",data.application_rejected_at)
                trackingList.put(application_rejected)
            }

            // formData is parsed as an object whose sections value is a JSON array. Each section's
            // fields and each field's field_type are also parsed from strings. Any failure here
            // keeps only the timeline entries added before it.
            try {
                val jsonObject = JSONObject(formData)
                val sections = jsonObject.getString("sections")
                val sectionsArray = JSONArray(sections)
                // A failure while reading a field stops the scan of all remaining sections, not
                // only the current one. A failure while reading a section's fields stops the loop
                // in the same way.
                sections@ for(a in 0..(sectionsArray.length()-1)) {
                    try {
                        val sectionsObject = JSONObject(sectionsArray.getString(a))
                        val fields = sectionsObject.getString("fields")
                        val fieldsArray = JSONArray(fields)
                        for(b in 0..(fieldsArray.length()-1)) {
                            try {
                                val fieldsObject = JSONObject(fieldsArray.getString(b))
                                val field_name = fieldsObject.getString("field_name")
                                val field_type = fieldsObject.getString("field_type")
                                // Payment fields add their collected/refunded timestamps
                                if (JSONObject(field_type).getString("field_type_name").contains("payment")) {
                                    try {
                                        val collectedAt = fieldsObject.getString("collectedAt")
                                        val refundedAt = fieldsObject.getString("refundedAt")
                                        // Timestamps of seven characters or fewer add no entry, so
                                        // empty strings are skipped. If either key is missing,
                                        // getString throws and the empty catch drops both entries
                                        // for that field, because the throw comes before either
                                        // entry is added.
                                        if (collectedAt != null && collectedAt.length > 7) {
                                            val payment_collected = JSONObject()
                                            payment_collected.put("name",field_name+" - Collected")
                                            payment_collected.put("time",collectedAt)
                                            trackingList.put(payment_collected)
                                        }
                                        if (refundedAt != null && refundedAt.length > 7) {
                                            val payment_refunded = JSONObject()
                                            payment_refunded.put("name",field_name+" - Refunded")
                                            payment_refunded.put("time",refundedAt)
                                            trackingList.put(payment_refunded)
                                        }
                                    } catch (e: Exception) {}
                                }
                            } catch (e: Exception) {
                                break@sections
                            }
                        }
                    } catch (e: Exception) {
                        break
                    }
                }
            } catch (e: Exception) {}
            val qrcodeExpiredAt = data.qrcode_expired_at
            // The flag is static on CreateFormTrackActivity, so it is reset for each row opened.
            CreateFormTrackActivity.formExpired = false
            if (qrcodeExpiredAt != null && qrcodeExpiredAt.length > 0) {
                var calendar = Calendar.getInstance()
                var currentTime = calendar.timeInMillis
                var qrcodeExpiredAtTime = changeTimeLong(qrcodeExpiredAt) - currentTime
                if (qrcodeExpiredAtTime <= 0) {
                    CreateFormTrackActivity.formExpired = true
                }
            }
            // CLEAR_TOP brings an existing CreateFormTrackActivity in the task forward and closes
            // the activities above it, instead of stacking another copy. The extras carry the raw
            // item fields plus the timeline as a JSON string.
            val intent = Intent(context, CreateFormTrackActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("application_id", application_id)
            intent.putExtra("id", id)
            intent.putExtra("name", name)
            intent.putExtra("date", date)
            intent.putExtra("status", status)
            intent.putExtra("reason", reason)
            intent.putExtra("formData", formData)
            intent.putExtra("tracking", trackingList.toString())
            intent.putExtra("depositAmount", data.depositAmount)
            intent.putExtra("declarationLabel", data.declarationLabel)
            activity.startActivity(intent)
            // Replaces the default transition with a fade; it is called right after startActivity
            // so the fade applies to this launch.
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }
}
