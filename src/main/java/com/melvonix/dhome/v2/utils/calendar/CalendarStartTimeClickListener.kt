/*
 * Switches the calendar dialog from its day grid to a clock for editing the start time, and its
 * done button writes the picked time back as the start hour and minute. The pickers are seeded
 * from CalendarDayAdapter.selectedStartHour and selectedStartMin, and the AM/PM tab from
 * CalendarDialog.calendarStartAMPM. While the clock is open, the picker and tab listeners update
 * CalendarDialog.clockSetHour, clockSetMin and the current tab, and the done handler reads these.
 * Nothing happens unless CalendarDayAdapter.timeCalendar is set.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout

internal class CalendarStartTimeClickListener(
    private val dialog: Dialog,
    private val tabLayout: TabLayout,
    private val hourPicker: NumberPicker,
    private val minPicker: NumberPicker,
    private val dayRecyclerView: RecyclerView,
    private val swipeView: View,
    private val clockRelativeLayout: RelativeLayout,
    private val doneTimeTextView: TextView,
    private val yearTextView: TextView,
    private val monthTextView: TextView,
    private val monthTextView2: TextView,
    private val previousImageView: ImageView,
    private val nextImageView: ImageView,
    private val chipGroupYearScrollView: ScrollView,
    private val chipGroupYear: ChipGroup,
    private val chipGroupMonth: ChipGroup,
    private val setTimeTextView: TextView
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (CalendarDayAdapter.timeCalendar) {
            // The dialog can't be dismissed while the clock is showing; the done handler makes it
            // cancelable again.
            dialog.setCancelable(false)

            //draw AM/PM tabs
            if (CalendarDialog.calendarStartAMPM == "AM")
                tabLayout.getTabAt(0)!!.select()

            if (CalendarDialog.calendarStartAMPM == "PM")
                tabLayout.getTabAt(1)!!.select()

            //set clock pickers to the selected time
            val hour = CalendarDayAdapter.selectedStartHour!!
            val min = CalendarDayAdapter.selectedStartMin!!

            CalendarDialog.setClock(hourPicker, minPicker, hour, min)

            dayRecyclerView.visibility = View.GONE
            swipeView.visibility = View.GONE
            clockRelativeLayout.visibility = View.VISIBLE
            CalendarDialog.doneTextView?.visibility = View.GONE
            doneTimeTextView.visibility = View.VISIBLE
            yearTextView.visibility = View.GONE
            monthTextView.visibility = View.GONE
            monthTextView2.visibility = View.GONE
            previousImageView.visibility = View.GONE
            nextImageView.visibility = View.GONE
            chipGroupYearScrollView.visibility = View.GONE
            // Year and month chips built earlier are removed rather than only hidden.
            chipGroupYear.removeAllViews()
            chipGroupMonth.removeAllViews()
            setTimeTextView.visibility = View.VISIBLE
            // The end time row is hidden while the start time is being set; done shows it again
            // only if an end day has been chosen.
            CalendarDialog.calendarEndRelativeLayout?.visibility = View.GONE

            //click done to move to calendar day view
            doneTimeTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    dialog.setCancelable(true)
                    dayRecyclerView.visibility = View.VISIBLE
                    swipeView.visibility = View.VISIBLE
                    clockRelativeLayout.visibility = View.GONE
                    CalendarDialog.doneTextView?.visibility = View.VISIBLE
                    doneTimeTextView.visibility = View.GONE
                    yearTextView.visibility = View.VISIBLE
                    monthTextView.visibility = View.VISIBLE
                    previousImageView.visibility = View.VISIBLE
                    nextImageView.visibility = View.VISIBLE
                    setTimeTextView.visibility = View.GONE

                    //refresh end time textview
                    if (CalendarDayAdapter.selectedEndDay > 0)
                        CalendarDialog.calendarEndRelativeLayout?.visibility = View.VISIBLE

                    //draw 24 hrs
                    if (CalendarDialog.getCurrentTab() == 0 && CalendarDialog.clockSetHour == 12)
                        CalendarDialog.clockSetHour = 0

                    if (CalendarDialog.getCurrentTab() == 1)
                        CalendarDialog.clockSetHour = (CalendarDialog.clockSetHour + 12)

                    // clockSetHour was changed in place above, so the shared value also now holds
                    // the 24-hour hour.
                    CalendarDayAdapter.selectedStartHour = CalendarDialog.clockSetHour
                    CalendarDayAdapter.selectedStartMin = CalendarDialog.clockSetMin

                    CalendarDialog.refreshCalendar()
                }
            })
        }
    }
}
