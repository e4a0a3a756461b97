/*
 * Toggles the year picker. When its scroll view is hidden, it shows it and fills the year
 * ChipGroup with 19 year chips, and when it is shown, it hides it. Both paths empty the year and
 * month chip groups. A tapped chip calls CalendarDialog.setCalendar with its year and
 * CalendarDialog.previousMonth.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.chip.ChipGroup

import java.util.Calendar

internal class YearChipToggleListener(
    private val chipGroupYearScrollView: ScrollView,
    private val chipGroupYear: ChipGroup,
    private val chipGroupMonth: ChipGroup,
    private val yearTextView: TextView,
    private val monthTextView: TextView,
    private val monthTextView2: TextView
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (chipGroupYearScrollView.visibility == View.GONE) {
            chipGroupYearScrollView.visibility = View.VISIBLE
            chipGroupYear.removeAllViews()
            chipGroupMonth.removeAllViews()
            // Two bases are used here: the chip labels count from the year label's number, while
            // the year passed on click counts from CalendarDialog.calendar. toInt throws if the
            // label is not a plain integer.
            val currentYear = CalendarDialog.calendar!!.get(Calendar.YEAR) - 10
            var year = yearTextView.text.toString().toInt() - 10
            for (i in 1..19) {
                val vi = CalendarDialog.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val chipView = vi.inflate(R.layout.v2_add_chip_calendar_year, chipGroupMonth, false)
                val calligrapher = Calligrapher(CalendarDialog.context)
                calligrapher.setViewFont(chipView)
                val chipLinearLayout = chipView.findViewById<LinearLayout>(R.id.chipLinearLayout)
                val chipTextView = chipView.findViewById<TextView>(io.dhome.android.R.id.chipTextView)
                chipTextView.text = year.toString()
                year++
                chipGroupYear.addView(chipView)
                chipLinearLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Each chip captures its own i, so with calendar year Y, chip i passes Y -
                        // 10 + i - 1. That runs from Y - 10 for i = 1 to Y + 8 for i = 19.
                        CalendarDialog.setCalendar(currentYear + i - 1, CalendarDialog.previousMonth, yearTextView, monthTextView, monthTextView2)
                    }
                })
            }
        } else {
            chipGroupYearScrollView.visibility = View.GONE
            chipGroupYear.removeAllViews()
            chipGroupMonth.removeAllViews()
        }
    }

}
