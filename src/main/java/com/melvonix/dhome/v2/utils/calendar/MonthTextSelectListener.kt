/*
 * Advances the dialog by one month from the name shown in the month label, passing the result to
 * CalendarDialog.setCalendar.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.view.View
import android.widget.TextView

import java.util.Calendar

internal class MonthTextSelectListener(
    private val monthTextView: TextView,
    private val yearTextView: TextView,
    private val monthTextView2: TextView
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val currentYear = CalendarDialog.calendar!!.get(Calendar.YEAR)
        var month = 0
        var year = currentYear
        // Each name maps to the 0-based index of the following month, matching the i - 1 the month
        // chips pass, so "March" gives 3 (April). "December" keeps month 0 and adds one to the
        // year, and unmatched text leaves month 0 of the current year.
        when (monthTextView.text.toString()) {
            "January" -> month = 1
            "February" -> month = 2
            "March" -> month = 3
            "April" -> month = 4
            "May" -> month = 5
            "June" -> month = 6
            "July" -> month = 7
            "August" -> month = 8
            "September" -> month = 9
            "October" -> month = 10
            "November" -> month = 11
            "December" -> year += 1
        }
        CalendarDialog.setCalendar(year, month, yearTextView, monthTextView, monthTextView2)
    }

}
