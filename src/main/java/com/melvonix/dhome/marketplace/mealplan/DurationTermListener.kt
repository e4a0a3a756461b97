/*
 * Handles the term choice in the duration dialog: closes the dialog, stores the term key and label
 * on the activity, and shows the label in the duration field.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.app.Dialog
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.melvonix.dhome.R

class DurationTermListener(private val owner: DurationDropdownListener,
                           private val dialog : Dialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.cancel()

        owner.activity.selectedDurationUUID = "term"
        owner.activity.selectedDuration = "Term"

        val durationTextView = owner.activity.findViewById<TextView>(R.id.durationValue)
        durationTextView.text = owner.activity.selectedDuration

        // Unlike month and day, both the term and date cards are shown; the term text and UUID are
        // emptied so a term must be picked again.
        val termTextView = owner.activity.findViewById<TextView>(R.id.termValue)
        termTextView.text = ""
        val termCardView = owner.activity.findViewById<CardView>(R.id.termCardView)
        termCardView.visibility = View.VISIBLE
        val dateCardView = owner.activity.findViewById<CardView>(R.id.dateCardView)
        dateCardView.visibility = View.VISIBLE
        owner.activity.selectedTermUUID = null

        owner.activity.resetMealPlan()
        owner.activity.onResult(null, null)
    }
}
