/*
 * Shows a vertical timeline of track entries in a RecyclerView and lets callers narrow it by name.
 * The adapter keeps two list references: data, which rows are bound from, and originalData, the
 * full list. Filtering replaces data with a matching subset and redraws, and resetData points data
 * back at originalData. Each row's look depends on its position, so the first and last rows form
 * the timeline's ends.
 */
package com.melvonix.dhome.v2.createform

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CreateFormTrackAdapter (private var context: Context, private var activity: Activity, private var data : ArrayList<CreateFromTrackObject>, private var recyclerView: RecyclerView?) :
    RecyclerView.Adapter<CreateFormTrackAdapter.ViewHolder>(), Filterable {
    private var dataFilter: Filter? = null

    /**
     * Starts as the same list object as data; filtering swaps data for new lists but leaves this
     * one, so resetData returns to it.
     */
    private var originalData : ArrayList<CreateFromTrackObject> = data

    /**
     * Sets both references, so later filters and resetData work from the new list; no notify call
     * happens here.
     */
    fun updateModel(data : ArrayList<CreateFromTrackObject>) {
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreateFormTrackAdapter.ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_createformtrack, parent, false)
        return ViewHolder(context,activity, v)
    }

    override fun onBindViewHolder(holder: CreateFormTrackAdapter.ViewHolder, position: Int) {
        val tr = data.get(position)
        holder.bindItems(tr, data.size, position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(var context: Context,var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The first row hides its upper connector and shows the title; the last row hides its
         * lower connector, shows the selected marker and gets the blue circle, others the grey
         * one. With three items, position 0 gets the title and position 2 the blue circle; one
         * item meets both cases.
         */
        fun bindItems(data: CreateFromTrackObject, count: Int, position: Int) {
            // Set ViewFont
            Calligrapher(context).setFont(itemView)

            itemView.findViewById<TextView>(R.id.nameValue).text = data.name
            // Shown in 12-hour form with an AM/PM marker.
            itemView.findViewById<TextView>(R.id.dateValue).text = changeTime(data.date,"dd MMM yyyy, hh:mm aa")

            if (position == 0){
                itemView.findViewById<View>(R.id.topLine).visibility = View.INVISIBLE
                itemView.findViewById<TextView>(R.id.topTitle).visibility = View.VISIBLE
            }else{
                itemView.findViewById<View>(R.id.topLine).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.topTitle).visibility = View.GONE
            }

            if (position == count-1){
                itemView.findViewById<View>(R.id.bottomLine).visibility = View.INVISIBLE
                itemView.findViewById<View>(R.id.statusSelected).visibility = View.VISIBLE
                itemView.findViewById<FrameLayout>(R.id.centerStatus).setBackgroundResource(R.drawable.circle_blue_selected)
            }else{
                itemView.findViewById<View>(R.id.bottomLine).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.statusSelected).visibility = View.GONE
                itemView.findViewById<FrameLayout>(R.id.centerStatus).setBackgroundResource(R.drawable.circle_grey_selected)
            }
        }

        // Converts a UTC "yyyy-MM-dd HH:mm:ss" timestamp into the given pattern
        private fun changeTime(date: String, yourDateFormat : String): String {

            var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The output formatter keeps the default time zone, so the UTC time is shifted into
            // the device's zone.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC");

            var dateTime : Date? = null
            try {
                dateTime = dateFormat.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
                // Unparseable text is shown as is instead of failing the bind.
                return date
            }
            val sdfUSA = SimpleDateFormat(yourDateFormat, Locale.US)
            return sdfUSA.format(dateTime)
        }
    }

    /**
     * Does not notify the adapter, so rows refresh only after a later notify call.
     */
    fun resetData() {
        data = originalData
    }

    private inner class DataFilter : Filter() {

        /**
         * Case-insensitive substring match against the current data, not originalData, so repeated
         * filters narrow further; call resetData first to search the full list.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()

            val filterList: ArrayList<CreateFromTrackObject> = ArrayList<CreateFromTrackObject>()

            for (p in data) {
                if (p.name.toUpperCase().contains(constraint.toString().toUpperCase()))
                    filterList.add(p)
            }

            results.values = filterList
            results.count = filterList.size

            return results
        }

        /**
         * Runs on the main thread; both branches install the result and redraw.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if (results.count == 0){
                recyclerView?.invalidate()
                data = results.values as ArrayList<CreateFromTrackObject>
                notifyDataSetChanged()

            }else{
                data = results.values as ArrayList<CreateFromTrackObject>
                notifyDataSetChanged()

            }

        }
    }

    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }

        return dataFilter as Filter
    }
}
