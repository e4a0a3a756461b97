/*
 * Shows a list of bill statements in a RecyclerView. Each row shows the description, the billing
 * date reformatted for display and a dot for unseen bills, and tapping it opens a bill detail
 * screen. The adapter holds a current list `data`, which binding and item count read, and
 * `originalData`, which updateModel sets. The filter replaces `data` with the entries whose
 * description matches, and resetData points it back at `originalData`. The nested ViewHolder binds
 * each row and formats its date.
 */
package com.melvonix.dhome.v2.listbill

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.createbillspayment.CreateBillsDetailsActivity
import com.melvonix.dhome.v2.utils.Calligrapher

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone

/**
 * `activity` is used only for the screen transition after a tap. `recyclerView` may be null and is
 * touched only when a filter finds nothing.
 */
class ListStatementAdapter(private var context: Context, private var activity: Activity, private var data: ArrayList<ListStatementObject>, private var recyclerView: RecyclerView?) : RecyclerView.Adapter<ListStatementAdapter.ViewHolder>(), Filterable {
    private var dataFilter: Filter? = null
    /**
     * This starts out as the same list object as `data`. Filtering assigns a new list to `data`,
     * so this reference still holds the unfiltered entries.
     */
    private var originalData = data

    /**
     * Both references are replaced, but the adapter is not notified here, so the caller has to
     * trigger a redraw.
     */
    fun updateModel(data: ArrayList<ListStatementObject>) {
        this.data = data;
        this.originalData = data;

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_liststatement, parent, false)
        return ViewHolder(context, activity, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The filter is created on first request and then reused.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }

        return dataFilter!!
    }

    private inner class DataFilter : Filter() {

        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val newList = ArrayList<ListStatementObject>()

            // Matching ignores case and runs over whatever `data` holds now, so a second filter
            // narrows the result of the first. Every description must be non-null.
            for (data in data) {
                if (data.description!!.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    newList.add(data)
                }
            }
            results.values = newList
            results.count = newList.size

            return results
        }

        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            // Both branches swap in the new list and notify. When nothing matched, the view is
            // also invalidated.
            if (filterResults.count == 0) {
                if (recyclerView != null) {
                    recyclerView!!.invalidate()
                }
                data = filterResults.values as ArrayList<ListStatementObject>
                notifyDataSetChanged()
            } else {
                data = filterResults.values as ArrayList<ListStatementObject>
                notifyDataSetChanged()
            }

        }
    }

    /**
     * This restores the full list without notifying the adapter.
     */
    fun resetData() {
        data = originalData
    }

    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(data: ListStatementObject) {
            val calligrapher: Calligrapher
            calligrapher = Calligrapher(context)
            calligrapher.setFont(itemView)
            var amount = data.amount_cents
            var amountString = (amount!! / 100).toString()

            try {
                val tokenizer = StringTokenizer(amountString, ".")
                tokenizer.nextToken()
                val finalAmountString = tokenizer.nextToken()

                if (finalAmountString.length == 1) {
                    amountString += "0"
                }
            } catch (e: Exception) {
                amountString += ".00"
            }
            // Literal backslash-n sequences stored in the description become real line breaks, and
            // the match ignores case.
            itemView.findViewById<TextView>(R.id.title).setText(data.description!!.replace("\\n", System.getProperty("line.separator")!!, true) )
            itemView.findViewById<TextView>(R.id.time).setText(changeTime(data.billing_date!!, "dd MMM yyyy"))
            changeIconColor(context, itemView.findViewById<ImageView>(R.id.nextImageView), R.color.colorPrimary)
            // Holders are recycled, so the dot is hidden first. Without this, a row reused from an
            // unseen bill would keep showing it.
            itemView.findViewById<View>(R.id.newDot).visibility = View.GONE

            if (!data.is_seen_landlord!!) {
                itemView.findViewById<View>(R.id.newDot).visibility = View.VISIBLE
            }

            itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener {
                // The bill id reaches the detail screen through a static field rather than an
                // Intent extra, so it must be set before the activity starts.
                CreateBillsDetailsActivity.billUUID = data.uuid
                val intent = Intent(context, CreateBillsDetailsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)

                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        fun changeIconColor(context: Context, view: ImageView, color: Int) {
            view.setColorFilter(context.resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
        }

        /**
         * The input is parsed as yyyy-MM-dd and then written in the given pattern, both in UTC, so
         * the device time zone cannot shift the day. With "dd MMM yyyy", the result has a
         * two-digit day, a short English month and a four-digit year.
         */
        fun changeTime(string: String, format: String): String {
            var dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            var convertedDate: Date? = null
            try {
                convertedDate = dateFormat.parse(string)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            dateFormat = SimpleDateFormat(format, Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val convertedDateString = dateFormat.format(convertedDate)

            return convertedDateString
        }
    }
}
