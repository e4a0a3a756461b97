/*
 * Commits the child picked in the dropdown to the activity, updates the child label and closes the
 * dialog. It then clears the choices that depend on the child: duration, term, and the visibility
 * of the term and date cards. Only after that does it reset the meal plan.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.app.Dialog
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.Data
import com.google.gson.Gson

/**
 * Confirms the child chosen in the dropdown by matching the picked child's UUID against each entry
 * of selectedChildList.
 */
class ChildSelectionListener(private val owner: ChildDropdownListener,
                             private val gson : Gson,
                             private val dialog : Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        // Each entry is parsed again from JSON; if no entry carries the picked UUID, nothing
        // changes and the dialog stays open.
        for (i in 0 until  owner.activity.selectedChildList!!.length()) {
            val data = gson.fromJson(owner.activity.selectedChildList!!.getString(i), Data::class.java)

            if (owner.pickedChildUUID == data.uuid) {
                owner.activity.selectedChildUUID = data.uuid
                owner.activity.selectedChildName = data.name
                owner.activity.selectedChildYearID = data.year_id

                val childNameTextView = owner.activity.findViewById<TextView>(R.id.childValue)
                childNameTextView.text = owner.activity.selectedChildName

                dialog.dismiss()

                // Reset duration, term and start date when child selection is changed
                owner.activity.selectedDurationUUID = null
                owner.activity.selectedDuration = null
                val durationTextView = owner.activity.findViewById<TextView>(R.id.durationValue)
                durationTextView.text = ""

                val termTextView = owner.activity.findViewById<TextView>(R.id.termValue)
                termTextView.text = ""
                val termCardView = owner.activity.findViewById<CardView>(R.id.termCardView)
                termCardView.visibility = View.GONE
                val dateCardView = owner.activity.findViewById<CardView>(R.id.dateCardView)
                dateCardView.visibility = View.GONE

                owner.activity.selectedTermUUID = null

                // Called only after the duration and term fields are nulled, so both calls run
                // with those selections cleared.
                owner.activity.resetMealPlan()
                owner.activity.onResult(null, null)

                // Stops at the first matching entry, so a duplicated UUID takes the first entry's
                // name and year.
                break
            }
        }
    }
}
