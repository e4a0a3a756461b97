/*
 * Opens the month picker: the main month label is hidden in favour of a second label showing the
 * same text, the year chips are closed, and twelve month chips are built in the month ChipGroup.
 * Tapping a chip hands the dialog's current year, that month and the three labels to
 * CalendarDialog.setCalendar. BackToMonthListener undoes the visible part of this.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.chip.ChipGroup

import java.util.Calendar

internal class MonthChipToggleListener(
    private val monthTextView: TextView,
    private val monthTextView2: TextView,
    private val previousImageView: ImageView,
    private val nextImageView: ImageView,
    private val chipGroupYearScrollView: ScrollView,
    private val chipGroupYear: ChipGroup,
    private val chipGroupMonth: ChipGroup,
    private val yearTextView: TextView
) : View.OnClickListener {

    override fun onClick(v: View?) {
        monthTextView.visibility = View.GONE
        monthTextView2.visibility = View.VISIBLE
        previousImageView.visibility = View.VISIBLE
        nextImageView.visibility = View.VISIBLE
        monthTextView2.text = monthTextView.text.toString()
        chipGroupYearScrollView.visibility = View.GONE
        // Both groups are emptied first, so repeated clicks never stack a second set of chips.
        chipGroupYear.removeAllViews()
        chipGroupMonth.removeAllViews()
        for (i in 1..12) {
            val vi =
                CalendarDialog.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // With attachToRoot false, the group only supplies layout params, and the chip joins
            // it through addView below.
            val chipView = vi.inflate(R.layout.v2_add_chip_calendar, chipGroupMonth, false)
            val calligrapher = Calligrapher(CalendarDialog.context)
            calligrapher.setViewFont(chipView)
            val chipLinearLayout = chipView.findViewById<LinearLayout>(R.id.chipLinearLayout)
            val chipTextView = chipView.findViewById<TextView>(io.dhome.android.R.id.chipTextView)
            // The labels are fixed English names indexed 1 to 12.
            when (i) {
                1 -> chipTextView.text = "January"
                2 -> chipTextView.text = "February"
                3 -> chipTextView.text = "March"
                4 -> chipTextView.text = "April"
                5 -> chipTextView.text = "May"
                6 -> chipTextView.text = "June"
                7 -> chipTextView.text = "July"
                8 -> chipTextView.text = "August"
                9 -> chipTextView.text = "September"
                10 -> chipTextView.text = "October"
                11 -> chipTextView.text = "November"
                12 -> chipTextView.text = "December"
            }
            chipGroupMonth.addView(chipView)
            chipLinearLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Each loop pass has its own i, so every listener keeps its chip's month. i -
                    // 1 gives a 0-based month, so the March chip (i = 3) passes 2. The year comes
                    // from CalendarDialog.calendar, not from the year label.
                    CalendarDialog.setCalendar(
                        CalendarDialog.calendar!!.get(Calendar.YEAR),
                        i - 1,
                        yearTextView,
                        monthTextView,
                        monthTextView2
                    )
                }
            })
        }
    }

}
