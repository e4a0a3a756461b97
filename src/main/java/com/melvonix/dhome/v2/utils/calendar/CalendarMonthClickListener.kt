/*
 * Steps the calendar dialog back one month. It reads the month name shown in monthTextView, maps
 * it to the zero-based index of the month before, and passes that with the year to
 * CalendarDialog.setCalendar.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.view.View
import android.widget.TextView

import java.util.Calendar

internal class CalendarMonthClickListener(
    private val monthTextView: TextView,
    private val yearTextView: TextView,
    private val monthTextView2: TextView
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // The year comes from CalendarDialog.calendar, which must be non-null, and not from the
        // year text view.
        var previousYear = CalendarDialog.calendar!!.get(Calendar.YEAR)
        var previousMonth = 0

        // Indexes are zero-based as in java.util.Calendar, so "March" maps to 1 (February). Text
        // that matches no English month name leaves month 0 and the year unchanged.
        when (monthTextView.text.toString()) {
            "January" -> {
                // January rolls back to December of the year before, so year Y gives month 11 of Y
                // − 1.
                previousMonth = 11
                previousYear--
            }
            "February" -> {
                previousMonth = 0
            }
            "March" -> {
                previousMonth = 1
            }
            "April" -> {
                previousMonth = 2
            }
            "May" -> {
                previousMonth = 3
            }
            "June" -> {
                previousMonth = 4
            }
            "July" -> {
                previousMonth = 5
            }
            "August" -> {
                previousMonth = 6
            }
            "September" -> {
                previousMonth = 7
            }
            "October" -> {
                previousMonth = 8
            }
            "November" -> {
                previousMonth = 9
            }
            "December" -> {
                previousMonth = 10
            }
        }
        CalendarDialog.setCalendar(
            previousYear,
            previousMonth,
            yearTextView,
            monthTextView,
            monthTextView2
        )
    }
}
