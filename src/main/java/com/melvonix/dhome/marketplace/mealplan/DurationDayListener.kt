/*
 * Handles the day choice in the duration dialog: closes the dialog, stores the day key and label
 * on the activity, and shows the label in the duration field.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.app.Dialog
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.melvonix.dhome.R

class DurationDayListener(private val owner: DurationDropdownListener,
                           private val dialog : Dialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.cancel()

        owner.activity.selectedDurationUUID = "day"
        owner.activity.selectedDuration = "Day"

        val durationTextView = owner.activity.findViewById<TextView>(R.id.durationValue)
        durationTextView.text = owner.activity.selectedDuration

        // Day needs no term, so the term text and UUID are cleared and its card hidden, while the
        // date card is shown.
        val termTextView = owner.activity.findViewById<TextView>(R.id.termValue)
        termTextView.text = ""
        val termCardView = owner.activity.findViewById<CardView>(R.id.termCardView)
        termCardView.visibility = View.GONE
        val dateCardView = owner.activity.findViewById<CardView>(R.id.dateCardView)
        dateCardView.visibility = View.VISIBLE
        owner.activity.selectedTermUUID = null

        // resetMealPlan runs before onResult(null, null), with the new duration already set.
        owner.activity.resetMealPlan()
        owner.activity.onResult(null, null)
    }
}
