/*
 * Shows a list of calendar days in a RecyclerView and lets the user narrow them by name. The
 * adapter holds the shown list plus a second reference that resetData returns to. The inner filter
 * builds a matching sublist, and publishResults swaps that sublist in and refreshes the view. Each
 * row shows either the plain or the selected day number. On tap, a row passes the day's year,
 * month and day to the hosting list activity's static fields, then goes back.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.listfacility.ListFacilityActivity
import com.melvonix.dhome.v2.listvisitor.ListVisitorActivity
import com.melvonix.dhome.v2.utils.Calligrapher

class CalendarAdapter(private val context: Context,
                      private val activity: Activity,
                      private var data: ArrayList<CalendarObject>,
                      private var recyclerView: RecyclerView?
) : RecyclerView.Adapter<CalendarAdapter.ViewHolder>(), Filterable {

    /**
     * Created on the first getFilter call and reused after that.
     */
    private var dataFilter: DataFilter? = null
    /**
     * Starts as the same list object as data. Filtering assigns new lists to data, so this keeps
     * the list to return to.
     */
    private var originalData: ArrayList<CalendarObject> = data

    /**
     * Sets both the shown list and the reset list to the same new list. It does not notify the
     * adapter, so the view changes only after a later refresh.
     */
    fun updateModel(data: ArrayList<CalendarObject>) {
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.v2_adapter_calendar, parent, false)
        return CalendarAdapter.ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }

        return dataFilter as DataFilter
    }

    /**
     * Points data back at the list saved by the constructor or updateModel. It does not refresh
     * the view.
     */
    fun resetData() {
        data = originalData
    }

    private inner class DataFilter: Filter() {

        /**
         * Matches a case-insensitive substring of name, so "mon" matches "Monday" because both
         * sides are upper-cased. It scans the current data, so a second filter narrows the
         * previous result unless resetData ran first.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()

            //Initial Array
            val filterList = ArrayList<CalendarObject>()

            for (model in data) {
                if (model.name.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    filterList.add(model)
                }
            }

            results.values = filterList
            results.count = filterList.size

            return results
        }

        /**
         * Runs on the main thread. An empty result still replaces data, which leaves the list
         * blank.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if (results.count == 0) {
                recyclerView?.invalidate()
                //update recyclerview
                data = results.values as ArrayList<CalendarObject>
                notifyDataSetChanged()
            } else {
                //update recyclerview
                data = results.values as ArrayList<CalendarObject>
                notifyDataSetChanged()
            }
        }
    }
    class ViewHolder(var context: Context, var activity: Activity, itemView: View) :
            RecyclerView.ViewHolder(itemView) {

        /**
         * Sets both visibilities on every bind, so a recycled row never keeps an earlier day's
         * selected look.
         */
        fun bindItems(data: CalendarObject) {

            //Font
            val calligrapher = Calligrapher(context)
            calligrapher.setFont(itemView)

            itemView.findViewById<TextView>(R.id.dayName).text = data.name
            itemView.findViewById<TextView>(R.id.dayNumber).text = data.number.toString()
            itemView.findViewById<TextView>(R.id.dayNumberSelected).text = data.number.toString()

            //On Selected
            if (data.selected) {
                itemView.findViewById<TextView>(R.id.dayNumber).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.dayNumberSelected).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.dayNumber).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.dayNumberSelected).visibility = View.GONE
            }

            //Event On Click , Update calendar
            itemView.findViewById<LinearLayout>(R.id.adapterParentView).setOnClickListener {

                //Update List Facility on Calendar Changes
                if (activity is ListFacilityActivity) {
                    ListFacilityActivity.updateCalendar = true
                    ListFacilityActivity.updateYear = data.year
                    ListFacilityActivity.updateMonth = data.monthOfYear
                    ListFacilityActivity.updateDay = data.dayOfMonth
                    activity.onBackPressed()
                }

                //Update ListVisitor on Calendar Changes
                if (activity is ListVisitorActivity) {
                    ListVisitorActivity.updateCalendar = true
                    ListVisitorActivity.updateYear = data.year
                    ListVisitorActivity.updateMonth = data.monthOfYear
                    ListVisitorActivity.updateDay = data.dayOfMonth
                    activity.onBackPressed()
                }
            }
        }
    }
}
