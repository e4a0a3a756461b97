/*
 * Closes the dialog and turns the selection held in CalendarDayAdapter's shared fields into
 * Calendar objects for CalendarDialog.callBack. Times are zeroed when the time picker is off, and
 * dates default to today when the date picker is off. Only then are the start and, for range
 * pickers, the end built.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.app.Dialog
import android.view.View

import java.util.Calendar

internal class ConfirmCalendarListener(
    private val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()

        if (!CalendarDayAdapter.timeCalendar) {
            CalendarDayAdapter.selectedStartHour = 0
            CalendarDayAdapter.selectedStartMin = 0
            CalendarDayAdapter.selectedEndHour = 0
            CalendarDayAdapter.selectedEndMin = 0
        }
        // This runs after the zeroing above, so with both pickers off the clock times from
        // CalendarDialog win and the date becomes today.
        if (!CalendarDayAdapter.dateCalendar) {
            CalendarDayAdapter.selectedStartHour = CalendarDialog.clockStartHour
            CalendarDayAdapter.selectedStartMin = CalendarDialog.clockStartMin
            CalendarDayAdapter.selectedEndHour = CalendarDialog.clockEndHour
            CalendarDayAdapter.selectedEndMin = CalendarDialog.clockEndMin
            val today = Calendar.getInstance()
            CalendarDayAdapter.selectedStartYear = today.get(Calendar.YEAR)
            // Months are stored 1-based here, but Calendar.MONTH is 0-based, which is why the set
            // calls below subtract 1.
            CalendarDayAdapter.selectedStartMonth = today.get(Calendar.MONTH) + 1
            CalendarDayAdapter.selectedStartDay = today.get(Calendar.DAY_OF_MONTH)
            CalendarDayAdapter.selectedEndYear = today.get(Calendar.YEAR)
            CalendarDayAdapter.selectedEndMonth = today.get(Calendar.MONTH) + 1
            CalendarDayAdapter.selectedEndDay = today.get(Calendar.DAY_OF_MONTH)
        }
        val startCal = Calendar.getInstance()
        // The five-argument set keeps the seconds and milliseconds of the current moment from
        // getInstance, and the !! throws if an hour or minute is still null.
        startCal.set(
            CalendarDayAdapter.selectedStartYear,
            CalendarDayAdapter.selectedStartMonth-1,
            CalendarDayAdapter.selectedStartDay,
            CalendarDayAdapter.selectedStartHour!!,
            CalendarDayAdapter.selectedStartMin!!
        )
        if (CalendarDayAdapter.rangeCalendar) {
            val endCal = Calendar.getInstance()
            endCal.set(
                CalendarDayAdapter.selectedEndYear,
                CalendarDayAdapter.selectedEndMonth-1,
                CalendarDayAdapter.selectedEndDay,
                CalendarDayAdapter.selectedEndHour!!,
                CalendarDayAdapter.selectedEndMin!!
            )
            CalendarDialog.callBack.onResult(startCal, endCal)
        } else {
            CalendarDialog.callBack.onResult(startCal, null)
        }
    }

}
