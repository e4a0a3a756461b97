/*
 * Builds and drives a bottom-anchored date and time picker dialog, then reports the chosen start
 * and end through a ResultInterface callback. openCalendar stores the caller's limits and mode
 * flags and resets the selection fields held in CalendarDayAdapter's companion. It then calls
 * calendarDialog, which inflates the view, wires every listener and draws the current month
 * through setCalendar and calendarDay. The hour and minute pickers write clockSetHour and
 * clockSetMin, and refreshRangeClock turns those plus the AM/PM tab into 24-hour start or end
 * values. refreshCalendar renders the selected start and end from the companion fields, and the
 * Done button reads the same fields to build the Calendars it hands to the callback. All state
 * lives in object-level fields shared across calls, and openCalendar must run first because
 * context, activity and callBack are lateinit.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity.Companion.editEndTimeOnly
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.dateCalendar
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.rangeCalendar
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.selectedEndDay
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.selectedEndHour
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.selectedEndMin
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.selectedEndMonth
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.selectedEndYear
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.selectedStartDay
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.selectedStartHour
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.selectedStartMin
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.selectedStartMonth
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.selectedStartYear
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.timeCalendar
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.viewMonth
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter.Companion.viewYear
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Objects
import org.json.JSONArray

/**
 * Lint flags this object because it keeps a Context, an Activity and dialog views in static
 * fields. These references stay after the dialog is dismissed until the next openCalendar or
 * calendarDialog overwrites them.
 */
@SuppressLint("StaticFieldLeak")
object CalendarDialog {

    /**
     * Assigned only in openCalendar. Reading any of the three before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity
    lateinit var context: Context
    lateinit var callBack: ResultInterface

    /**
     * Epoch-millisecond bounds for selectable days. A value of 0 or less means no bound, because
     * calendarDay checks each bound only when it is positive.
     */
    var maxMillis = 0L
    var minMillis = 0L
    /**
     * A second pair of bounds applied the same way as minMillis and maxMillis. A day outside
     * either pair is blocked.
     */
    var actualmaxMillis = 0L
    var actualminMillis = 0L

    /**
     * The Calendar last used to lay out a month. setCalendar and calendarDialog replace it.
     */
    var calendar: Calendar? = null
    /**
     * Grid cells for the day RecyclerView: seven weekday headers, then blank cells up to the first
     * weekday, then one cell per day. The adapter gets this same list instance, and calendarDay
     * refills it in place.
     */
    var calendarDayObject = ArrayList<CalendarDayObject>()
    var calendarDayAdapter: CalendarDayAdapter? = null

    /**
     * Zero-based month last passed to setCalendar.
     */
    var previousMonth = 0

    /**
     * openCalendar compares its type argument with the literals 1 and 2, which match DATE and TIME
     * here.
     */
    val NORMAL = 0
    var DATE = 1
        private set
    var TIME = 2
        private set

    /**
     * Labels of the AM tab (index 0) and the PM tab (index 1), created in setupTabIcons.
     */
    var tabText1: TextView? = null
    var tabText2: TextView? = null

    /**
     * Views looked up by calendarDialog each time it opens. They are nullable, and every method
     * checks them for null before touching them.
     */
    var calendarStartLinearLayout: LinearLayout? = null
    var calendarEndLinearLayout: LinearLayout? = null
    var calendarStartRelativeLayout: RelativeLayout? = null
    var calendarEndRelativeLayout: RelativeLayout? = null
    var calendarStartDate: TextView? = null
    var calendarEndDate: TextView? = null
    var calendarStartTime: TextView? = null
    var calendarEndTime: TextView? = null

    /**
     * Either "AM" or "PM", produced by formatting the selected time with the "aa" pattern in
     * refreshCalendar.
     */
    var calendarStartAMPM = "AM"
    var calendarEndAMPM = "AM"

    /**
     * clockSetHour and clockSetMin hold raw picker indexes: hour 0..11, where 0 is labelled 12,
     * and minute 0..59. refreshRangeClock converts them into the 24-hour clockStart or clockEnd
     * pair.
     */
    var clockSetHour = 0
    var clockSetMin = 0
    var clockStartHour = 0
    var clockStartMin = 0
    var clockEndHour = 0
    var clockEndMin = 0

    /**
     * Mark which side the pickers currently edit. refreshRangeClock writes only the flagged side,
     * so at most one of the two is set at a time in the click handlers.
     */
    var selectClockStart = false
    var selectClockEnd = false

    /**
     * 0 for the AM tab and 1 for the PM tab, kept in step by the tab listener in tabLayoutSetup.
     */
    private var currentTab = 0

    var doneTextView: TextView? = null
    var clockStart: TextView? = null
    var clockEnd: TextView? = null
    var seperateLine: View? = null
    /**
     * calendarBlockDayArray holds weekday numbers (0 = Sunday … 6 = Saturday). calendarOffDayArray
     * holds "dd-MM-yyyy" strings. calendarDay matches both by substring against the array's JSON
     * text.
     */
    var calendarBlockDayArray = JSONArray()
    var calendarOffDayArray = JSONArray()

    fun getCurrentTab(): Int {
        return currentTab
    }

    /**
     * Only changes the stored index; it does not select a tab in the TabLayout.
     */
    fun setCurrentTab(currentTab: Int) {
        CalendarDialog.currentTab = currentTab
    }

    /**
     * Adds exactly the two tabs before setupTabIcons runs, because setupTabIcons fetches tabs 0
     * and 1 and would hit a null without them. Every callback stores tab.position. TabLayout
     * reports the unselected tab before the selected one, so the last value written is the newly
     * selected tab. The listener does not call refreshRangeClock, so changing the tab alone leaves
     * the converted hours unchanged until a picker moves.
     */
    fun tabLayoutSetup(tabLayout: TabLayout?) {
        tabLayout!!.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        setupTabIcons(tabLayout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                currentTab = tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                currentTab = tab.position
            }
        })
    }

    @SuppressLint("InflateParams")
    fun setupTabIcons(tabLayout: TabLayout) {
        val tabView = LayoutInflater.from(context).inflate(R.layout.v2_tab_layout_view, null)
        tabText1 = tabView.findViewById(R.id.tabTextView)
        tabText1!!.text = "AM"
        tabText1!!.setTextColor(context.resources.getColor(R.color.blackColor))
        Objects.requireNonNull(tabLayout.getTabAt(0))!!.customView = tabView
        val tabView2 = LayoutInflater.from(context).inflate(R.layout.v2_tab_layout_view, null)
        tabText2 = tabView2.findViewById(R.id.tabTextView)
        tabText2!!.text = "PM"
        tabText2!!.setTextColor(context.resources.getColor(R.color.darkgreyColor))
        Objects.requireNonNull(tabLayout.getTabAt(1))!!.customView = tabView2
        Calligrapher(context).setFont(tabView)
        Calligrapher(context).setFont(tabView2)
    }

    /**
     * Fills the grid for one month. startDay is Monday-based (1 = Monday … 7 = Sunday) and month
     * is 1-based. For example, a month whose first day is a Wednesday gets startDay 3, so two
     * blank cells follow the seven headers.
     */
    fun calendarDay(startDay: Int, totalDay: Int, month: Int, year: Int) {
        calendarDayObject.clear()
        calendarDayObject.add(CalendarDayObject("Mon", 0, 0, 0, 0, false, false))
        calendarDayObject.add(CalendarDayObject("Tue", 0, 0, 0, 0, false, false))
        calendarDayObject.add(CalendarDayObject("Wed", 0, 0, 0, 0, false, false))
        calendarDayObject.add(CalendarDayObject("Thu", 0, 0, 0, 0, false, false))
        calendarDayObject.add(CalendarDayObject("Fri", 0, 0, 0, 0, false, false))
        calendarDayObject.add(CalendarDayObject("Sat", 0, 0, 0, 0, false, false))
        calendarDayObject.add(CalendarDayObject("Sun", 0, 0, 0, 0, false, false))
        // Pads startDay − 1 empty cells so that day 1 sits under its weekday header in the
        // 7-column grid.
        for (k in 1 until startDay) {
            calendarDayObject.add(CalendarDayObject("", 0, 0, 0, 0, false, false))
        }
        for (i in 0 until totalDay) {
            // getInstance carries the current time of day. Only the date is set here, so every
            // bound comparison below uses this date at the present clock time.
            val calendarDay = Calendar.getInstance()
            calendarDay[year, month - 1] = i + 1
            // DAY_OF_WEEK − 1 gives 0 for Sunday through 6 for Saturday. Because of this, the
            // check below marks Saturdays and Sundays as disabled.
            val day = calendarDay[Calendar.DAY_OF_WEEK] - 1
            var disable = false
            var block = false
            if (day == 0 || day == 6) disable = true
            var dayText = "" + (i + 1)
            var monthText = "" + month
            val yearText = "" + year
            // Zero-pads day and month to build "dd-MM-yyyy". For example, day 5 of month 3 gives
            // "05-03-" followed by the year, which is the form matched against the off-day array.
            if (dayText.length == 1) dayText = "0$dayText"
            if (monthText.length == 1) monthText = "0$monthText"
            val today = "$dayText-$monthText-$yearText"
            // A substring test on the JSON text, so any occurrence of the weekday digit counts.
            // For example, the text "[0,6]" blocks Sundays and Saturdays.
            if (calendarBlockDayArray.toString().contains(day.toString())) {
                block = true
            }
            if (calendarOffDayArray.toString().contains(today)) {
                block = true
            }
            // Each of the four bounds applies only when it is positive. Breaking any one of them
            // is enough to block the day.
            if (minMillis > 0) {
                if (calendarDay.timeInMillis < minMillis) {
                    block = true
                }
            }
            if (maxMillis > 0) {
                if (calendarDay.timeInMillis > maxMillis) {
                    block = true
                }
            }
            if (actualminMillis > 0) {
                if (calendarDay.timeInMillis < actualminMillis) {
                    block = true
                }
            }
            if (actualmaxMillis > 0) {
                if (calendarDay.timeInMillis > actualmaxMillis) {
                    block = true
                }
            }
            // Stores the same date-plus-current-time instant as calendarDay in the cell, for the
            // adapter's use.
            val format = Calendar.getInstance()
            format.set(year, month - 1, i + 1)
            val timeMillis = format.timeInMillis
            calendarDayObject.add(
                CalendarDayObject(
                    (i + 1).toString(),
                    (i + 1),
                    month,
                    year,
                    timeMillis,
                    disable,
                    block
                )
            )
        }
        // The adapter exists only after calendarDialog has created it. Before that, the list is
        // filled but nothing is redrawn.
        if (calendarDayAdapter != null) {
            calendarDayAdapter!!.updateModel(calendarDayObject)
        }
        if (calendarDayAdapter != null) {
            calendarDayAdapter!!.notifyDataSetChanged()
        }
    }


    /**
     * month is zero-based, as Calendar.MONTH expects. viewMonth is set to month + 1, so the rest
     * of the code sees it 1-based.
     */
    fun setCalendar(
        year: Int, month: Int,
        yearTextView: TextView, monthTextView: TextView, monthTextView2: TextView
    ) {
        previousMonth = month
        calendar = Calendar.getInstance()
        // DAY_OF_MONTH is set to 1 before the year and month. Otherwise, opening on the 31st and
        // switching to a shorter month would roll into the following month before getActualMaximum
        // runs.
        calendar!![Calendar.DAY_OF_MONTH] = 1
        calendar!![Calendar.YEAR] = year
        calendar!![Calendar.MONTH] = month
        val totalDay = calendar!!.getActualMaximum(Calendar.DAY_OF_MONTH)
        CalendarDayAdapter.viewYear = year
        CalendarDayAdapter.viewMonth = month + 1
        calendar!![year, month] = 1
        // Turns Sunday's 0 into 7, so startDay runs from Monday = 1 to Sunday = 7, matching the
        // header order. For example, a month starting on Sunday gets six blank cells.
        var startDay = calendar!![Calendar.DAY_OF_WEEK] - 1
        if (startDay == 0) startDay = 7
        calendarDay(startDay, totalDay, CalendarDayAdapter.viewMonth, CalendarDayAdapter.viewYear)
        yearTextView.text = CalendarDayAdapter.viewYear.toString()
        when (CalendarDayAdapter.viewMonth) {
            1 -> monthTextView.text = "January"
            2 -> monthTextView.text = "February"
            3 -> monthTextView.text = "March"
            4 -> monthTextView.text = "April"
            5 -> monthTextView.text = "May"
            6 -> monthTextView.text = "June"
            7 -> monthTextView.text = "July"
            8 -> monthTextView.text = "August"
            9 -> monthTextView.text = "September"
            10 -> monthTextView.text = "October"
            11 -> monthTextView.text = "November"
            12 -> monthTextView.text = "December"
        }
        // The second month label always mirrors the first, so either one can be shown when the
        // views toggle.
        monthTextView2.text = monthTextView.text.toString()
    }

    /**
     * Rebuilds both pickers and resets them to index 0, which sets the clock to 12:00. It also
     * zeroes clockSetHour and clockSetMin, so a later refreshRangeClock starts from the same state
     * as the pickers.
     */
    fun setClock(
        hourPicker: NumberPicker,
        minPicker: NumberPicker,
        hour: Int,
        min: Int
    ) {
        try {
            var i: Int
            // The resulting hour labels are "12", "1", "2", … "11". Index 0 stands for 12, and
            // refreshRangeClock relies on that when it converts to 24-hour time.
            val hours = arrayOfNulls<String>(12)
            i = 0
            while (i < 12) {
                if (i < 10) {
                    hours[i] = "0$i"
                }
                if (i == 0) {
                    hours[i] = "12"
                } else {
                    hours[i] = "" + i
                }
                i++
            }
            hourPicker.minValue = 0
            hourPicker.maxValue = hours.size - 1
            hourPicker.displayedValues = hours
            hourPicker.value = 0
            clockSetHour = 0
            clockSetMin = 0
            if (clockSetHour > 12) clockSetHour -= 12
            // Each picker change stores the new index and redraws the label of the side being
            // edited. Nothing is converted until a picker actually moves.
            hourPicker.setOnValueChangedListener { _, _, i1 ->
                clockSetHour = i1
                refreshRangeClock()
            }
            i = 0
            // Minute labels run from "00" to "59", so the picker index equals the minute value.
            val minutes = arrayOfNulls<String>(60)
            while (i < 60) {
                minutes[i] = if (i < 10) "0$i" else i.toString()
                i++
            }
            minPicker.minValue = 0
            minPicker.maxValue = minutes.size - 1
            minPicker.displayedValues = minutes
            minPicker.value = 0
            minPicker.setOnValueChangedListener { _, _, i12 ->
                clockSetMin = i12
                refreshRangeClock()
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Formats the picker state as "hh:mm AM/PM" for the selected side and stores its 24-hour
     * equivalent. For example, index 0 on PM gives the label "12:05 PM" and hour 12. Index 0 on AM
     * gives "12:05 AM" and hour 0. Index 3 on PM gives hour 15.
     */
    fun refreshRangeClock() {
        try {
            var hour = clockSetHour.toString()
            var min = clockSetMin.toString()
            if (hour.length == 1) hour = "0$hour"
            if (min.length == 1) min = "0$min"
            // Index 0 would format as "00". It is shown as 12 to match the picker's own labels.
            if (hour == "00") hour = "12"
            if (selectClockStart) {
                if (currentTab == 0 && clockStart != null) {
                    clockStart!!.text = hour + ":" + min + " AM"
                }
                if (currentTab == 1 && clockStart != null) {
                    clockStart!!.text = hour + ":" + min + " PM"
                }
                clockStartHour = clockSetHour
                clockStartMin = clockSetMin
                // Only index 0 reads as 12, and clockSetHour is never 12 here, so AM hours stay as
                // they are. PM hours gain 12.
                if (currentTab == 0 && clockStartHour == 12) clockStartHour = 0
                if (currentTab == 1) clockStartHour += 12
            }
            if (selectClockEnd) {
                if (currentTab == 0 && clockEnd != null) {
                    clockEnd!!.text = hour + ":" + min + " AM"
                }
                if (currentTab == 1 && clockEnd != null) {
                    clockEnd!!.text = hour + ":" + min + " PM"
                }
                clockEndHour = clockSetHour
                clockEndMin = clockSetMin
                if (currentTab == 0 && clockEndHour == 12) clockEndHour = 0
                if (currentTab == 1) clockEndHour += 12
            }
            // Done appears only when both labels have text. A null view becomes the string "null"
            // through toString, which counts as non-empty.
            if (clockStart?.text.toString().isNotEmpty() && clockEnd?.text.toString()
                    .isNotEmpty()
            ) {
                if (doneTextView != null) {
                    doneTextView!!.visibility = View.VISIBLE
                }
            } else {
                if (doneTextView != null) {
                    doneTextView!!.visibility = View.GONE
                }
            }
            // In single mode, a start label alone is enough to show Done. The range rule above may
            // have hidden it first.
            if (!rangeCalendar) {
                if (clockStart?.text.toString().isNotEmpty()) {
                    if (doneTextView != null) {
                        doneTextView!!.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Renders the selected start and end into their rows and decides whether Done is shown. It
     * reads the day, month, year, hour and minute fields in CalendarDayAdapter's companion. Months
     * there are 1-based.
     */
    fun refreshCalendar() {
        if (calendarDayAdapter != null) {
            calendarDayAdapter!!.notifyDataSetChanged()
        }
        val calendarStart = Calendar.getInstance()
        val calendarEnd = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
        val simpleTimeFormat = SimpleDateFormat("hh:mm aa", Locale.US)
        val simpleAMPMFormat = SimpleDateFormat("aa", Locale.US)
        // A missing hour or minute falls back to the current time. This keeps the !! reads below,
        // and those in the Done handler, supplied.
        if (selectedStartHour == null) selectedStartHour = calendarStart[Calendar.HOUR_OF_DAY]
        if (selectedStartMin == null) selectedStartMin = calendarStart[Calendar.MINUTE]
        if (selectedEndHour == null) selectedEndHour = calendarEnd[Calendar.HOUR_OF_DAY]
        if (selectedEndMin == null) selectedEndMin = calendarEnd[Calendar.MINUTE]
        try {
            if (selectedStartDay > 0) {
                // Sets year, zero-based month, day, hour and minute. Seconds and milliseconds
                // remain those of the current moment.
                calendarStart[selectedStartYear, selectedStartMonth - 1, selectedStartDay, selectedStartHour!!] =
                    selectedStartMin!!
                var day = ""
                // Day names are built by hand from DAY_OF_WEEK − 1, with 0 for Sunday, rather than
                // taken from the date format.
                when (calendarStart[Calendar.DAY_OF_WEEK] - 1) {
                    0 -> day = "Sun"
                    1 -> day = "Mon"
                    2 -> day = "Tue"
                    3 -> day = "Wed"
                    4 -> day = "Thu"
                    5 -> day = "Fri"
                    6 -> day = "Sat"
                }
                if (calendarStartDate != null) {
                    calendarStartDate!!.text =
                        "$day, " + simpleDateFormat.format(calendarStart.timeInMillis)
                }
                // The "hh:mm aa" pattern is lowercased, giving text such as "03:07 pm".
                if (calendarStartTime != null) {
                    calendarStartTime!!.text =
                        simpleTimeFormat.format(calendarStart.timeInMillis).replace("AM", "am")
                            .replace("PM", "pm")
                }
                calendarStartAMPM = simpleAMPMFormat.format(calendarStart.timeInMillis)
                if (calendarStartRelativeLayout != null) calendarStartRelativeLayout!!.visibility =
                    View.VISIBLE
                if (seperateLine != null) seperateLine!!.visibility = View.VISIBLE
            } else {
                if (calendarStartRelativeLayout != null) calendarStartRelativeLayout!!.visibility =
                    View.GONE
                if (seperateLine != null) seperateLine!!.visibility = View.GONE
            }
            if (selectedEndDay > 0) {
                calendarEnd[selectedEndYear, selectedEndMonth - 1, selectedEndDay, selectedEndHour!!] =
                    selectedEndMin!!
                var day = ""
                when (calendarEnd[Calendar.DAY_OF_WEEK] - 1) {
                    0 -> day = "Sun"
                    1 -> day = "Mon"
                    2 -> day = "Tue"
                    3 -> day = "Wed"
                    4 -> day = "Thu"
                    5 -> day = "Fri"
                    6 -> day = "Sat"
                }
                if (calendarEndDate != null) {
                    calendarEndDate!!.text =
                        "$day, " + simpleDateFormat.format(calendarEnd.timeInMillis)
                }
                if (calendarEndTime != null) {
                    calendarEndTime!!.text =
                        simpleTimeFormat.format(calendarEnd.timeInMillis).replace("AM", "am")
                            .replace("PM", "pm")
                }
                calendarEndAMPM = simpleAMPMFormat.format(calendarEnd.timeInMillis)
                if (calendarEndRelativeLayout != null) {
                    calendarEndRelativeLayout!!.visibility = View.VISIBLE
                }
                // When only an end day is chosen, its value is shown in the start row, and the end
                // row is hidden again. Single-date mode therefore still shows one row.
                if (selectedStartDay == 0) {
                    if (calendarStartDate != null) {
                        calendarStartDate!!.text =
                            "$day, " + simpleDateFormat.format(calendarEnd.timeInMillis)
                    }
                    if (calendarStartTime != null) {
                        calendarStartTime!!.text =
                            simpleTimeFormat.format(calendarEnd.timeInMillis).replace("AM", "am")
                                .replace("PM", "pm")
                    }
                    calendarStartAMPM = simpleAMPMFormat.format(calendarEnd.timeInMillis)
                    if (calendarStartRelativeLayout != null) calendarStartRelativeLayout!!.visibility =
                        View.VISIBLE
                    if (calendarEndRelativeLayout != null) calendarEndRelativeLayout!!.visibility =
                        View.GONE
                }
            } else {
                if (calendarEndRelativeLayout != null) calendarEndRelativeLayout!!.visibility =
                    View.GONE
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // Range mode shows Done only when both rows are visible. Otherwise, a visible start row is
        // enough.
        if (rangeCalendar) {
            if ((calendarStartRelativeLayout != null && calendarStartRelativeLayout!!.visibility == View.VISIBLE)
                && (calendarEndRelativeLayout != null && calendarEndRelativeLayout!!.visibility == View.VISIBLE)
            ) {
                if (doneTextView != null) {
                    doneTextView!!.visibility = View.VISIBLE
                }
            } else {
                if (doneTextView != null) {
                    doneTextView!!.visibility = View.GONE
                }
            }
        } else {
            if (calendarStartRelativeLayout != null && calendarStartRelativeLayout!!.visibility == View.VISIBLE) {
                if (doneTextView != null) {
                    doneTextView!!.visibility = View.VISIBLE
                }
            } else {
                if (doneTextView != null) {
                    doneTextView!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Receives the dialog's result. endCalendar may be null, and the Done handler decides which
     * Calendar goes in which argument.
     */
    interface ResultInterface {
        fun onResult(startCalendar: Calendar?, endCalendar: Calendar?)
    }

    /**
     * Entry point. It stores the caller's context, callback, block lists and bounds, then clears
     * the shared selection so that an earlier pick does not show up again.
     */
    @SuppressLint("InflateParams")
    fun openCalendar(
        context: Context,
        activity: Activity,
        callBack: ResultInterface,
        type: Int,
        range: Boolean,
        calendarBlockDayArray: JSONArray,
        calendarOffDayArray: JSONArray,
        min: Long,
        max: Long,
        actualmin: Long,
        actualmax: Long
    ) {
        this.context = context
        this.activity = activity
        this.callBack = callBack
        this.calendarBlockDayArray = calendarBlockDayArray
        this.calendarOffDayArray = calendarOffDayArray
        minMillis = min
        maxMillis = max
        actualminMillis = actualmin
        actualmaxMillis = actualmax
        viewYear = 0
        viewMonth = 0
        selectedStartDay = 0
        selectedEndDay = 0
        selectedStartMonth = 0
        selectedEndMonth = 0
        selectedStartYear = 0
        selectedEndYear = 0
        selectedStartHour = null
        selectedEndHour = null
        selectedStartMin = null
        selectedEndMin = null
        // A pending edit of only the end time forces single-value mode, whatever range was passed.
        rangeCalendar = range
        dateCalendar = true
        timeCalendar = true
        if (editEndTimeOnly) {
            rangeCalendar = false
        }
        // type 1 gives date only (timeCalendar false hides the time cards). type 2 gives time only
        // (dateCalendar false opens the clock directly). Any other value keeps both flags true.
        when (type) {
            1 -> dateCalendar = true
            2 -> dateCalendar = false
        }
        when (type) {
            2 -> timeCalendar = true
            1 -> timeCalendar = false
        }
        calendarDialog()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun calendarDialog() {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.v2_dialog_calendar, null)
        val mMaterialTapTargetDialog = Dialog(context, R.style.DialogTheme2)
        mMaterialTapTargetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mMaterialTapTargetDialog.setContentView(dialogView)
        // Anchors the dialog at the bottom of the screen at full width and content height.
        mMaterialTapTargetDialog.window!!.setGravity(Gravity.BOTTOM)
        mMaterialTapTargetDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        mMaterialTapTargetDialog.show()
        Calligrapher(context).setViewFont(dialogView)
        // Views that the shared refresh methods update are stored in object fields. Views used
        // only by listeners in this method stay local.
        doneTextView = mMaterialTapTargetDialog.findViewById(R.id.doneTextView)
        val doneTimeTextView: TextView = mMaterialTapTargetDialog.findViewById(R.id.doneTimeTextView)
        val yearTextView: TextView = mMaterialTapTargetDialog.findViewById(R.id.yearTextView)
        val monthTextView1: TextView = mMaterialTapTargetDialog.findViewById(R.id.monthTextView)
        val monthTextView2: TextView = mMaterialTapTargetDialog.findViewById(R.id.monthTextView2)
        val previousImageView: ImageView = mMaterialTapTargetDialog.findViewById(R.id.previousImageView)
        val nextImageView: ImageView = mMaterialTapTargetDialog.findViewById(io.dhome.android.R.id.nextImageView)
        previousImageView.setColorFilter(
            context.resources.getColor(R.color.blackColor),
            PorterDuff.Mode.SRC_ATOP
        )
        nextImageView.setColorFilter(
            context.resources.getColor(R.color.blackColor),
            PorterDuff.Mode.SRC_ATOP
        )
        val selectTimeTextView: TextView = mMaterialTapTargetDialog.findViewById(R.id.setTimeTextView)
        val tabLayout: TabLayout = mMaterialTapTargetDialog.findViewById(io.dhome.android.R.id.tabLayout)
        seperateLine = mMaterialTapTargetDialog.findViewById(R.id.seperateLine)
        calendarStartRelativeLayout =
            mMaterialTapTargetDialog.findViewById(R.id.calendarStartRelativeLayout)
        calendarEndRelativeLayout =
            mMaterialTapTargetDialog.findViewById(R.id.calendarEndRelativeLayout)
        calendarStartLinearLayout =
            mMaterialTapTargetDialog.findViewById(R.id.calendarStartLinearLayout)
        calendarEndLinearLayout = mMaterialTapTargetDialog.findViewById(R.id.calendarEndLinearLayout)
        val calendarStartCardView: CardView =
            mMaterialTapTargetDialog.findViewById(R.id.calendarStartCardView)
        val calendarEndCardView: CardView =
            mMaterialTapTargetDialog.findViewById(R.id.calendarEndCardView)
        calendarStartDate = mMaterialTapTargetDialog.findViewById(R.id.calendarStartDate)
        calendarEndDate = mMaterialTapTargetDialog.findViewById(R.id.calendarEndDate)
        calendarStartTime = mMaterialTapTargetDialog.findViewById(R.id.calendarStartTime)
        calendarEndTime = mMaterialTapTargetDialog.findViewById(R.id.calendarEndTime)
        val chipGroupYearScrollView: ScrollView =
            mMaterialTapTargetDialog.findViewById(R.id.chipGroupYearScrollView)
        val chipGroupYear: ChipGroup = mMaterialTapTargetDialog.findViewById(R.id.chipGroupYear)
        val chipGroupMonth: ChipGroup = mMaterialTapTargetDialog.findViewById(R.id.chipGroupMonth)
        val dayRecyclerView: RecyclerView = mMaterialTapTargetDialog.findViewById(R.id.dayRecyclerView)
        val swipeView: View = mMaterialTapTargetDialog.findViewById(R.id.swipeView)
        val clockRelativeLayout: RelativeLayout =
            mMaterialTapTargetDialog.findViewById(R.id.clockRelativeLayout)
        val hourPicker: NumberPicker = mMaterialTapTargetDialog.findViewById(R.id.hourPicker)
        val minutePicker: NumberPicker = mMaterialTapTargetDialog.findViewById(R.id.minPicker)
        val clockTableRow: TableRow = mMaterialTapTargetDialog.findViewById(R.id.clockTableRow)
        val clockStartLinearLayout: LinearLayout =
            mMaterialTapTargetDialog.findViewById(R.id.clockStartLinearLayout)
        val clockEndLinearLayout: LinearLayout =
            mMaterialTapTargetDialog.findViewById(R.id.clockEndLinearLayout)
        val clockStartColor: FrameLayout = mMaterialTapTargetDialog.findViewById(R.id.clockStartColor)
        val clockEndColor: FrameLayout = mMaterialTapTargetDialog.findViewById(R.id.clockEndColor)
        clockStart = mMaterialTapTargetDialog.findViewById(R.id.clockStart)
        clockEnd = mMaterialTapTargetDialog.findViewById(R.id.clockEnd)
        val clockEndCardView: CardView = mMaterialTapTargetDialog.findViewById(R.id.clockEndCardView)
        val calendarStartImageView: ImageView =
            mMaterialTapTargetDialog.findViewById(R.id.calendarStartImageView)
        // Clears the edit side left over from a previous dialog. The time-only branch below then
        // selects the start side.
        selectClockStart = false
        selectClockEnd = false
        calendarStartImageView.setImageResource(R.drawable.v2_ic_visitor_checkin)
        if (editEndTimeOnly) {
            calendarStartImageView.setImageResource(R.drawable.v2_ic_visitor_checkout)
        }
        // Date-only mode hides the cards that open the clock.
        if (!timeCalendar) {
            calendarStartCardView.visibility = View.INVISIBLE
            calendarEndCardView.visibility = View.INVISIBLE
        }
        // Time-only mode starts on the clock with the start side active and hides every date
        // control. In single mode, the end card is removed.
        if (!dateCalendar) {
            setClock(hourPicker, minutePicker, 0, 0)
            dayRecyclerView.visibility = View.GONE
            swipeView.visibility = View.GONE
            if (doneTextView != null) {
                doneTextView!!.visibility = View.GONE
            }
            doneTimeTextView.visibility = View.GONE
            yearTextView.visibility = View.GONE
            monthTextView1.visibility = View.GONE
            monthTextView2.visibility = View.GONE
            previousImageView.visibility = View.GONE
            nextImageView.visibility = View.GONE
            chipGroupYearScrollView.visibility = View.GONE
            chipGroupYear.removeAllViews()
            chipGroupMonth.removeAllViews()
            selectTimeTextView.visibility = View.VISIBLE
            clockTableRow.visibility = View.VISIBLE
            if (!rangeCalendar) {
                clockEndCardView.visibility = View.GONE
            }
            clockStartColor.setBackgroundColor(context.resources.getColor(R.color.greyColor3))
            clockEndColor.setBackgroundColor(context.resources.getColor(R.color.lightgreyColor))
            clockRelativeLayout.visibility = View.VISIBLE
            selectClockStart = true
            selectClockEnd = false

            // Switching sides does not reset the pickers. The next picker change writes their
            // current values into the newly selected side.
            clockStartLinearLayout.setOnClickListener {
                selectClockStart = true
                selectClockEnd = false
                clockStartColor.setBackgroundColor(context.resources.getColor(R.color.greyColor3))
                clockEndColor.setBackgroundColor(context.resources.getColor(R.color.lightgreyColor))
                clockRelativeLayout.visibility = View.VISIBLE
            }
            clockEndLinearLayout.setOnClickListener {
                selectClockStart = false
                selectClockEnd = true
                clockStartColor.setBackgroundColor(context.resources.getColor(R.color.lightgreyColor))
                clockEndColor.setBackgroundColor(context.resources.getColor(R.color.greyColor3))
                clockRelativeLayout.visibility = View.VISIBLE
            }
            // Copies the converted clock values into the shared hour and minute fields, then
            // clears the labels and closes the dialog. It does not call the callback.
            doneTimeTextView.setOnClickListener {
                var start: Calendar? = null
                var end: Calendar? = null
                if (clockStart?.text.toString().isNotEmpty()
                    && clockEnd?.text.toString().isNotEmpty()
                ) {
                    start = Calendar.getInstance()
                    // set(0, 0, 0, hour) with the minute assigned. Only HOUR_OF_DAY and MINUTE are
                    // read back, so the date fields do not matter.
                    start[0, 0, 0, clockStartHour] = clockStartMin
                    end = Calendar.getInstance()
                    end[0, 0, 0, clockEndHour] = clockEndMin
                } else if (clockStart?.text.toString().isNotEmpty()) {
                    start = Calendar.getInstance()
                    start[0, 0, 0, clockStartHour] = clockStartMin
                    end = null
                }
                // The start fields are stored first. When end is null, the end!! read throws
                // inside the try, so the end hour and minute keep their earlier values. When start
                // is null, nothing is stored.
                try {
                    CalendarDayAdapter.selectedStartHour =
                        start!![Calendar.HOUR_OF_DAY]
                    CalendarDayAdapter.selectedStartMin =
                        start[Calendar.MINUTE]
                    CalendarDayAdapter.selectedEndHour =
                        end!![Calendar.HOUR_OF_DAY]
                    CalendarDayAdapter.selectedEndMin =
                        end[Calendar.MINUTE]
                } catch (e: java.lang.Exception) {
                }
                clockStart!!.text = ""
                clockEnd!!.text = ""
                mMaterialTapTargetDialog.dismiss()
            }
        }
        // Tapping the year opens the year chip list and hides the month and year headers.
        yearTextView.setOnClickListener {
            chipGroupYearScrollView.visibility = View.VISIBLE
            chipGroupYear.visibility = View.VISIBLE
            chipGroupMonth.removeAllViews()
            yearTextView.visibility = View.GONE
            monthTextView1.visibility = View.GONE
            monthTextView2.visibility = View.VISIBLE
        }
        // Tapping the month opens the month chips and hides the arrows.
        monthTextView1.setOnClickListener {
            chipGroupYearScrollView.visibility = View.GONE
            chipGroupYear.removeAllViews()
            chipGroupMonth.visibility = View.VISIBLE
            yearTextView.visibility = View.VISIBLE
            monthTextView1.visibility = View.GONE
            monthTextView2.visibility = View.VISIBLE
            previousImageView.visibility = View.GONE
            nextImageView.visibility = View.GONE
        }
        // Closes the month chips and brings the arrows back.
        monthTextView2.setOnClickListener {
            chipGroupMonth.removeAllViews()
            monthTextView1.visibility = View.VISIBLE
            monthTextView2.visibility = View.GONE
            previousImageView.visibility = View.VISIBLE
            nextImageView.visibility = View.VISIBLE
        }
        if (calendarStartLinearLayout != null) {
            // Switches the dialog to the clock for the start time. The pickers are reset; the
            // listener selects the start's AM/PM tab and its Done stores the clock's time.
            calendarStartLinearLayout!!.setOnClickListener {
                selectClockStart = true
                selectClockEnd = false
                setClock(hourPicker, minutePicker, 0, 0)
                dayRecyclerView.visibility = View.GONE
                swipeView.visibility = View.GONE
                if (doneTextView != null) {
                    doneTextView!!.visibility = View.GONE
                }
                doneTimeTextView.visibility = View.VISIBLE
                yearTextView.visibility = View.GONE
                monthTextView1.visibility = View.GONE
                monthTextView2.visibility = View.GONE
                previousImageView.visibility = View.GONE
                nextImageView.visibility = View.GONE
                chipGroupYearScrollView.visibility = View.GONE
                chipGroupYear.removeAllViews()
                chipGroupMonth.removeAllViews()
                selectTimeTextView.visibility = View.VISIBLE
                clockRelativeLayout.visibility = View.VISIBLE
                // Selecting tab 0 fires the tab listener, so currentTab becomes 0 and the first
                // picker change is read as AM.
                tabLayout.getTabAt(0)?.select()
                CalendarStartTimeClickListener(mMaterialTapTargetDialog, tabLayout, hourPicker, minutePicker, dayRecyclerView, swipeView, clockRelativeLayout,
                    doneTimeTextView, yearTextView, monthTextView1, monthTextView2, previousImageView, nextImageView,
                    chipGroupYearScrollView, chipGroupYear, chipGroupMonth, selectTimeTextView).onClick(it)
            }
        }
        // Mirrors the start-time click for the end side: it resets the pickers, flags the end side
        // and hands the rest of the click to CalendarEndTimeClickListener with the same views.
        if (calendarEndLinearLayout != null) {
            calendarEndLinearLayout!!.setOnClickListener {
                selectClockStart = false
                selectClockEnd = true
                setClock(hourPicker, minutePicker, 0, 0)
                dayRecyclerView.visibility = View.GONE
                swipeView.visibility = View.GONE
                if (doneTextView != null) {
                    doneTextView!!.visibility = View.GONE
                }
                doneTimeTextView.visibility = View.VISIBLE
                yearTextView.visibility = View.GONE
                monthTextView1.visibility = View.GONE
                monthTextView2.visibility = View.GONE
                previousImageView.visibility = View.GONE
                nextImageView.visibility = View.GONE
                chipGroupYearScrollView.visibility = View.GONE
                chipGroupYear.removeAllViews()
                chipGroupMonth.removeAllViews()
                selectTimeTextView.visibility = View.VISIBLE
                clockRelativeLayout.visibility = View.VISIBLE
                tabLayout.getTabAt(0)?.select()
                CalendarEndTimeClickListener(mMaterialTapTargetDialog, tabLayout, hourPicker, minutePicker, dayRecyclerView, swipeView, clockRelativeLayout,
                    doneTimeTextView, yearTextView, monthTextView1, monthTextView2, previousImageView, nextImageView,
                    chipGroupYearScrollView, chipGroupYear, chipGroupMonth, selectTimeTextView).onClick(it)
            }
        }
        // The adapter gets the same calendarDayObject list that calendarDay refills, so
        // updateModel and notifyDataSetChanged pick up each new month.
        calendarDayAdapter = CalendarDayAdapter(
            context, activity, calendarDayObject, dayRecyclerView
        )
        // Seven columns match the seven weekday header cells and the Monday-first padding in
        // calendarDay.
        dayRecyclerView.layoutManager = GridLayoutManager(context, 7)
        dayRecyclerView.adapter = calendarDayAdapter
        calendar = Calendar.getInstance()
        val year = calendar!![Calendar.YEAR]
        val month = calendar!![Calendar.MONTH]
        // Shows the current month first. Calendar.MONTH is already zero-based, as setCalendar
        // expects.
        setCalendar(year, month, yearTextView, monthTextView1, monthTextView2)
        // Runs on each freshly inflated layout, so the two tabs are added once per dialog.
        tabLayoutSetup(tabLayout)
        previousImageView.setOnClickListener {
            var currentYear = viewYear
            // viewMonth is 1-based, so subtracting 2 gives the zero-based previous month. For
            // example, viewMonth 3 gives 1 (February). viewMonth 1 gives −1, which wraps to 11 in
            // the previous year.
            var currentMonth = viewMonth - 2
            if (currentMonth < 0) {
                currentMonth = 11
                currentYear--
            }
            setCalendar(currentYear, currentMonth, yearTextView, monthTextView1, monthTextView2)
        }
        nextImageView.setOnClickListener {
            var currentYear = viewYear
            // The 1-based viewMonth already equals the zero-based next month. For example,
            // viewMonth 12 is above 11, so it wraps to 0 in the following year.
            var currentMonth = viewMonth
            if (currentMonth > 11) {
                currentMonth = 0
                currentYear++
            }
            setCalendar(currentYear, currentMonth, yearTextView, monthTextView1, monthTextView2)
        }
        if (doneTextView != null) {
            doneTextView!!.setOnClickListener {
                // In time-only mode, Done reuses the clock Done handler and never reaches the
                // callback.
                if (!dateCalendar) {
                    doneTimeTextView.performClick()
                    return@setOnClickListener
                }
                // refreshCalendar fills any null hour or minute with the current time, so the !!
                // reads below always have a value.
                refreshCalendar()
                mMaterialTapTargetDialog.dismiss()
                var start: Calendar? = null
                var end: Calendar? = null
                // Builds the Calendars from the shared selection. Months are stored 1-based and
                // converted with −1. If no day is selected, no callback is made.
                if (selectedStartDay > 0 && selectedEndDay > 0) {
                    start = Calendar.getInstance()
                    start!![selectedStartYear, selectedStartMonth - 1, selectedStartDay, selectedStartHour!!] =
                        selectedStartMin!!
                    end = Calendar.getInstance()
                    end!![selectedEndYear, selectedEndMonth - 1, selectedEndDay, selectedEndHour!!] =
                        selectedEndMin!!
                    callBack.onResult(start, end)
                } else if (selectedStartDay > 0) {
                    start = Calendar.getInstance()
                    start!![selectedStartYear, selectedStartMonth - 1, selectedStartDay, selectedStartHour!!] =
                        selectedStartMin!!
                    end = null
                    callBack.onResult(start, end)
                } else if (selectedEndDay > 0) {
                    end = Calendar.getInstance()
                    end!![selectedEndYear, selectedEndMonth - 1, selectedEndDay, selectedEndHour!!] =
                        selectedEndMin!!
                    // With only an end day chosen, the end value is passed as the first argument
                    // and null as the second.
                    callBack.onResult(end, start)
                }
            }
        }
    }
}
