/*
 * Click handler that leaves the month-chip picker: it shows the main month label and both arrows
 * again, hides the second label, copies the label text into it and empties the month chip group,
 * undoing MonthChipToggleListener's changes.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.chip.ChipGroup

internal class BackToMonthListener(
    private val monthTextView: TextView,
    private val monthTextView2: TextView,
    private val previousImageView: ImageView,
    private val nextImageView: ImageView,
    private val chipGroupMonth: ChipGroup
) : View.OnClickListener {

    override fun onClick(v: View?) {
        monthTextView.visibility = View.VISIBLE
        monthTextView2.visibility = View.GONE
        previousImageView.visibility = View.VISIBLE
        nextImageView.visibility = View.VISIBLE
        monthTextView2.text = monthTextView.text.toString()
        chipGroupMonth.removeAllViews()
    }

}
