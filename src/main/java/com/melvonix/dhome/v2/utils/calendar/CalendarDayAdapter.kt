/*
 * Renders a calendar grid of day cells and lets taps pick a single date or a start/end range. All
 * selection state lives in the companion object, so every adapter and holder reads and writes the
 * same bounds. A tap sets or clears a bound, swaps the bounds if the end falls before the start,
 * then calls CalendarDialog.refreshCalendar(). Binding first resets a cell to its plain day view,
 * then applies range, selected, weekend, blocked and today markers in that order, so a later check
 * overrides an earlier one. A Filter can narrow the list by day label, and updateModel replaces
 * both the shown and the original list.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher

import java.util.Calendar

/**
 * Holds the list shown now in data and the unfiltered list in originalData; filtering swaps data
 * for a new list while originalData keeps the old reference.
 */
class CalendarDayAdapter(private val context: Context, private val activity: Activity, private var data: ArrayList<CalendarDayObject>, private var recyclerView: RecyclerView?) : RecyclerView.Adapter<CalendarDayAdapter.ViewHolder>(), Filterable {
    /**
     * Starts as the same list object as data; only updateModel changes it, so resetData can return
     * to the list given before any filtering.
     */
    private var originalData: ArrayList<CalendarDayObject> = data
    private var dataFilter: Filter? = null

    /**
     * Sets both lists to the same object, which drops any earlier filter result; it does not
     * notify the adapter itself.
     */
    fun updateModel(data: ArrayList<CalendarDayObject>) {
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(context, activity, LayoutInflater.from(parent.context)
                .inflate(R.layout.v2_adapter_calendar_day, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reads from the current list, so after filtering, positions index the filtered list and
        // not originalData.
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Built on first request and then reused for every later call.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as Filter
    }

    /**
     * Only swaps the list reference back, with no notify call here.
     */
    fun resetData() {
        data = originalData
    }

    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Visibility is set on every bind because holders are recycled: a cell that last showed a
         * selected, range or blocked day would keep that overlay otherwise.
         */
        fun bindItems(data: CalendarDayObject) {
            // Applies the font to the whole item view on every bind.
            Calligrapher(context).setFont(itemView)

            val textView_day = itemView.findViewById<TextView>(R.id.dayLabel)
            val dayNumber = data.day
            textView_day.text = dayNumber

            val textView_selected_day = itemView.findViewById<TextView>(R.id.daySelectedLabel)
            textView_selected_day.text = dayNumber

            val textView_range_day = itemView.findViewById<TextView>(R.id.dayRangeLabel)
            textView_range_day.text = dayNumber

            val textView_block_day = itemView.findViewById<TextView>(R.id.dayBlockLabel)
            textView_block_day.text = dayNumber

            // Reset step: plain day view visible and every other overlay hidden, before the checks
            // below decide what to show.
            val linearLayout_day = itemView.findViewById<LinearLayout>(R.id.dayView)
            linearLayout_day.visibility = View.VISIBLE

            val linearLayout_selected_day = itemView.findViewById<LinearLayout>(R.id.daySelectedView)
            linearLayout_selected_day.visibility = View.GONE

            val linearLayout_range_day = itemView.findViewById<LinearLayout>(R.id.dayRangeView)
            linearLayout_range_day.visibility = View.GONE

            val linearLayout_block_day = itemView.findViewById<LinearLayout>(R.id.dayBlockView)
            linearLayout_block_day.visibility = View.GONE

            val weekendView = itemView.findViewById<View>(R.id.weekendView)
            weekendView.visibility = View.GONE

            itemView.findViewById<View>(R.id.todayView).visibility = View.GONE

            // A day number of 0 marks a cell with no day; such a cell keeps only the reset state,
            // so it gets no markers.
            if (data.dayNumber != 0) {
                val currentCalendar = Calendar.getInstance()
                val currentYear = currentCalendar.get(Calendar.YEAR)
                val currentMonth = currentCalendar.get(Calendar.MONTH) + 1
                val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)

                // Range shading needs both bounds; a 0 day means that bound is unset.
                if (selectedStartDay > 0 && selectedEndDay > 0) {
                    // One calendar is reused for both bounds so they share the same time of day
                    val calendar = Calendar.getInstance()
                    // Calendar months are zero-based, so stored month 3 becomes 2 here; set(y, m,
                    // d) keeps the current time of day, which is why one instance serves both
                    // bounds.
                    calendar.set(selectedStartYear, selectedStartMonth - 1, selectedStartDay)
                    val calendarStartInMs = calendar.timeInMillis

                    calendar.set(selectedEndYear, selectedEndMonth - 1, selectedEndDay)
                    val calendarEndInMs = calendar.timeInMillis

                    // totalDate is compared as milliseconds against the two bounds; the test is
                    // inclusive at both ends.
                    val calendarItem = data.totalDate

                    if (calendarStartInMs <= calendarItem && calendarEndInMs >= calendarItem) {
                        // Show Range View
                        val linearLayout_day = itemView.findViewById<LinearLayout>(R.id.dayView)
                        linearLayout_day.visibility = View.GONE

                        val linearLayout_selected_day = itemView.findViewById<LinearLayout>(R.id.daySelectedView)
                        linearLayout_selected_day.visibility = View.GONE

                        val linearLayout_range_day = itemView.findViewById<LinearLayout>(R.id.dayRangeView)
                        linearLayout_range_day.visibility = View.VISIBLE

                        val linearLayout_block_day = itemView.findViewById<LinearLayout>(R.id.dayBlockView)
                        linearLayout_block_day.visibility = View.GONE
                    }

                }

                // Runs after the range check, so a day that is a bound shows the selected view
                // instead of the range view.
                if ((data.dayNumber == selectedStartDay && data.monthNumber == selectedStartMonth && data.yearNumber == selectedStartYear) ||
                        (data.dayNumber == selectedEndDay && data.monthNumber == selectedEndMonth && data.yearNumber == selectedEndYear)) {
                    // Show Selected View
                    val linearLayout_day = itemView.findViewById<LinearLayout>(R.id.dayView)
                    linearLayout_day.visibility = View.GONE

                    val linearLayout_selected_day = itemView.findViewById<LinearLayout>(R.id.daySelectedView)
                    linearLayout_selected_day.visibility = View.VISIBLE

                    val linearLayout_range_day = itemView.findViewById<LinearLayout>(R.id.dayRangeView)
                    linearLayout_range_day.visibility = View.GONE

                    val linearLayout_block_day = itemView.findViewById<LinearLayout>(R.id.dayBlockView)
                    linearLayout_block_day.visibility = View.GONE
                }

                // The weekend marker is a separate view and can show together with whichever day
                // view is visible.
                if (data.weekend) {
                    val weekendView = itemView.findViewById<View>(R.id.weekendView)
                    weekendView.visibility = View.VISIBLE
                }

                // Checked after range and selection, so a blocked day always shows the blocked
                // view even when it lies inside or on a bound.
                if (data.block) {
                    val linearLayout_day = itemView.findViewById<LinearLayout>(R.id.dayView)
                    linearLayout_day.visibility = View.GONE

                    val linearLayout_selected_day = itemView.findViewById<LinearLayout>(R.id.daySelectedView)
                    linearLayout_selected_day.visibility = View.GONE

                    val linearLayout_range_day = itemView.findViewById<LinearLayout>(R.id.dayRangeView)
                    linearLayout_range_day.visibility = View.GONE

                    val linearLayout_block_day = itemView.findViewById<LinearLayout>(R.id.dayBlockView)
                    linearLayout_block_day.visibility = View.VISIBLE
                }

                // Hidden again so the today marker depends only on the check below.
                val todayView = itemView.findViewById<View>(R.id.todayView)
                todayView.visibility = View.GONE

                // currentMonth was shifted by one so it matches the 1-based monthNumber;
                // Calendar.MONTH 0 becomes 1.
                if (currentYear == data.yearNumber && currentMonth == data.monthNumber && currentDay == data.dayNumber) {
                    val todayView = itemView.findViewById<View>(R.id.todayView)
                    todayView.visibility = View.VISIBLE
                }

            }

            val frameLayout_menu = itemView.findViewById<FrameLayout>(R.id.viewFrameLayout)
            // Every tap changes only the shared companion fields; the redraw comes from
            // CalendarDialog.refreshCalendar() at the end.
            frameLayout_menu.setOnClickListener {
                // Blocked days ignore taps entirely, so they can never become a bound.
                if (data.block) {
                    return@setOnClickListener
                }

                // Date Format
                if (data.dayNumber != 0 && data.monthNumber != 0 && data.yearNumber != 0) {

                    // Stays true unless the tap cleared a bound; when false, the tapped day is not
                    // written back as a bound.
                    var isSetCalendar = true

                    if (data.dayNumber == selectedStartDay && data.monthNumber == selectedStartMonth && data.yearNumber == selectedStartYear) {
                        // Tapping a current bound clears it only when both bounds are set and
                        // their dates differ. Otherwise the tap falls through and sets the
                        // bound again below.
                        if (selectedStartDay > 0 && selectedEndDay > 0 && (selectedStartDay != selectedEndDay || selectedStartMonth != selectedEndMonth || selectedStartYear != selectedEndYear)) {
                            selectedStartDay = 0
                            selectedStartMonth = 0
                            selectedStartYear = 0
                            selectedStartHour = null
                            selectedStartMin = null
                            isSetCalendar = false
                        }
                    } else if (data.dayNumber == selectedEndDay && data.monthNumber == selectedEndMonth && data.yearNumber == selectedEndYear) {
                        // Same rule as the start branch: with both bounds set on different dates,
                        // tapping the end clears it and leaves the start alone.
                        if (selectedStartDay > 0 && selectedEndDay > 0 && (selectedStartDay != selectedEndDay || selectedStartMonth != selectedEndMonth || selectedStartYear != selectedEndYear)) {
                            selectedEndDay = 0
                            selectedEndMonth = 0
                            selectedEndYear = 0
                            selectedEndHour = null
                            selectedEndMin = null
                            isSetCalendar = false
                        }
                    }

                    // The first tap sets the start. Later taps set the end in range mode, or else
                    // replace the start. In range mode with start 5, tapping 9 sets the end to 9;
                    // tapping 9 again clears the end, leaving only 5.
                    if (isSetCalendar) {
                        if (selectedStartDay == 0) {
                            selectedStartDay = data.dayNumber!!
                            selectedStartMonth = data.monthNumber!!
                            selectedStartYear = data.yearNumber!!
                        } else {
                            // In range mode a later tap always moves the end, even when a
                            // different end is already set.
                            if (rangeCalendar) {
                                selectedEndDay = data.dayNumber!!
                                selectedEndMonth = data.monthNumber!!
                                selectedEndYear = data.yearNumber!!
                            } else {
                                selectedStartDay = data.dayNumber!!
                                selectedStartMonth = data.monthNumber!!
                                selectedStartYear = data.yearNumber!!
                            }
                        }
                    }

                    // Manage Selected Start and End of Calendar
                    if (selectedStartDay > 0 && selectedEndDay > 0) {
                        // Snapshot of all bound fields, needed because the swap below overwrites a
                        // field before its old value is read.
                        var tempStartYear = selectedStartYear
                        var tempEndYear = selectedEndYear
                        var tempStartMonth = selectedStartMonth
                        var tempEndMonth = selectedEndMonth
                        var tempStartDay = selectedStartDay
                        var tempEndDay = selectedEndDay
                        var tempStartHour = selectedStartHour
                        var tempEndHour = selectedEndHour
                        var tempStartMin = selectedStartMin
                        var tempEndMin = selectedEndMin

                        // Order check: years first, months only when years match, days only when
                        // year and month match. With the same year and month, start 20 and end 3
                        // become start 3 and end 20, and hour and minute swap with them.
                        if (tempEndYear < tempStartYear) {
                            selectedStartYear = tempEndYear
                            selectedEndYear = tempStartYear
                            selectedStartMonth = tempEndMonth
                            selectedEndMonth = tempStartMonth
                            selectedStartDay = tempEndDay
                            selectedEndDay = tempStartDay
                            selectedStartHour = tempEndHour
                            selectedEndHour = tempStartHour
                            selectedStartMin = tempEndMin
                            selectedEndMin = tempStartMin
                        } else if (tempEndMonth < tempStartMonth) {
                            if (tempStartYear == tempEndYear) {
                                selectedStartMonth = tempEndMonth
                                selectedEndMonth = tempStartMonth
                                selectedStartDay = tempEndDay
                                selectedEndDay = tempStartDay
                                selectedStartHour = tempEndHour
                                selectedEndHour = tempStartHour
                                selectedStartMin = tempEndMin
                                selectedEndMin = tempStartMin
                            }
                        } else if (tempEndDay < tempStartDay) {
                            if (tempStartYear == tempEndYear) {
                                if (tempStartMonth == tempEndMonth) {
                                    selectedStartDay = tempEndDay
                                    selectedEndDay = tempStartDay
                                    selectedStartHour = tempEndHour
                                    selectedEndHour = tempStartHour
                                    selectedStartMin = tempEndMin
                                    selectedEndMin = tempStartMin
                                }
                            }
                        }
                    }

                    // Called after every valid tap, including one that only cleared a bound.
                    CalendarDialog.refreshCalendar()
                }
            }
        }
    }

    /**
     * Matches each item's day label against the constraint, ignoring case. It filters the current
     * list, so a second filter narrows the first result unless resetData or updateModel runs in
     * between.
     */
    private inner class DataFilter : Filter() {
        protected override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val filtered = ArrayList<CalendarDayObject>()
            for (item in data) {
                // Substring match: the constraint 1 matches the labels 1, 10 and 21.
                if (item!!.day!!.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    filtered.add(item)
                }
            }
            results.values = filtered
            results.count = filtered.size
            return results
        }

        /**
         * Both branches replace the list and notify; an empty result also invalidates the
         * RecyclerView when one was given.
         */
        protected override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if (results.count == 0) {
                if (recyclerView != null) {
                    recyclerView!!.invalidate()
                }
                data = results.values as ArrayList<CalendarDayObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<CalendarDayObject>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Process-wide selection state shared by all instances. Day, month and year use 0 for unset;
     * hour and minute use null.
     */
    companion object {
        var viewYear = 0
        var viewMonth = 0

        var selectedStartDay = 0
        var selectedEndDay = 0
        var selectedStartMonth = 0
        var selectedEndMonth = 0
        var selectedStartYear = 0
        var selectedEndYear = 0
        /**
         * These are only cleared and swapped along with their day here, never set.
         */
        var selectedStartHour: Int? = null
        var selectedEndHour: Int? = null
        var selectedStartMin: Int? = null
        var selectedEndMin: Int? = null
        var dateCalendar = false
        var timeCalendar = false
        /**
         * When false, every tap after the first moves the start and the end stays 0, giving
         * single-date selection.
         */
        var rangeCalendar = false
    }
}
