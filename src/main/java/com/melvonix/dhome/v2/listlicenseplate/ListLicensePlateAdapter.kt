/*
 * Shows license plates in a RecyclerView and filters them by plate text. The list being shown is
 * held in data, and originalData keeps a saved reference to a list. Filtering swaps data for the
 * matching items, and resetData points data back at the saved list. ViewHolder fills each row with
 * the plate, an Active/Inactive badge and a formatted validity range.
 */
package com.melvonix.dhome.v2.listlicenseplate

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ListLicensePlateAdapter(private var context: Context, private var activity: Activity, private var data: ArrayList<ListLicensePlateObject>, private var recyclerView: RecyclerView?): RecyclerView.Adapter<ListLicensePlateAdapter.ViewHolder>(), Filterable {

    /**
     * Same list object as data at construction; resetData restores it after filtering.
     */
    private var originalData = data

    /**
     * Replaces both the shown and the saved list without notifying, so the caller must refresh the
     * view.
     */
    fun updateModel(data: ArrayList<ListLicensePlateObject>) {
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listlicenseplate, parent, false)
        return ViewHolder(context, activity, view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    private var dataFilter: Filter? = null
    /**
     * Builds the filter on first use and returns that same instance afterwards.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter!!
    }
    /**
     * Filter for display data
     */
    private inner class DataFilter : Filter() {
        /**
         * Keeps items whose plate contains the constraint, case ignored by uppercasing both. It
         * scans data, the list currently shown, and each item needs a non-null car_plate_no
         * because of the !! dereference.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val filterResult = ArrayList<ListLicensePlateObject>()

            for (data in data) {
                if (data.car_plate_no!!.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    filterResult.add(data)
                }
            }

            results.values = filterResult
            results.count = filterResult.size

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            run {
                // An empty result also invalidates the RecyclerView first; both branches then
                // install the result and request a full refresh.
                if (results.count == 0) {
                    if (recyclerView != null) {
                        recyclerView!!.invalidate()
                    }
                    data = results.values as ArrayList<ListLicensePlateObject>
                    notifyDataSetChanged()
                } else {
                    data = results.values as ArrayList<ListLicensePlateObject>
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Does not notify the adapter, so callers must refresh the view afterwards.
     */
    fun resetData() {
        data = originalData
    }

    @SuppressLint("SimpleDateFormat")
    class ViewHolder(var context: Context, var activity: Activity, itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bindItems(data: ListLicensePlateObject) {
            val caligrapher = Calligrapher(context)
            caligrapher.setFont(itemView)

            val name = itemView.findViewById<TextView>(R.id.name)
            name.text = data.car_plate_no

            val state = itemView.findViewById<TextView>(R.id.state)
            state.text = "Active"

            // The text defaults to Active. A non-null flag sets the resolved background, and false
            // switches to Inactive with the unresolved one. A null flag leaves the background
            // unchanged.
            if (data.active_flag != null) {
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
                if (data.active_flag == false) {
                    itemView.findViewById<TextView>(R.id.state).text = "Inactive"
                    itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_unresolved)
                }
            }

            // Both bounds are needed; otherwise the date line is cleared so a reused row shows no
            // old range.
            if (data.valid_from != null && data.valid_until != null) {
                val date = itemView.findViewById<TextView>(R.id.date)
                date.text = changeTime(data.valid_from, "dd MMM yyyy") + " - " +   changeTime(data.valid_until, "dd MMM yyyy")
            } else {
                val date = itemView.findViewById<TextView>(R.id.date)
                date.text = ""
            }

            // Rows are not clickable yet
            itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener {
            }
        }
        /**
         * Parses text shaped year-month-day hour:minute:second and reformats it with timeFormat in
         * US locale. Unparseable text gives an empty string instead of an exception.
         */
        private fun changeTime(time: String, timeFormat: String): String {
            var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            var date: Date? = null
            try {
                date = dateFormat.parse(time)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            if (date == null) {
                return ""
            }
            dateFormat = SimpleDateFormat(timeFormat, Locale.US)
            return dateFormat.format(date)
        }
    }
}
