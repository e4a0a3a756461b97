/*
 * Opens a bottom-anchored dialog with a NumberPicker listing the activity's children, parsed from
 * the JSON strings in selectedChildList. Names and UUIDs are copied into two parallel arrays, so
 * one picker index maps to both. ChildPickerValueListener writes the scrolled-to UUID into
 * pickedChildUUID, and ChildSelectionListener later reads that field to commit the choice to the
 * activity. The cancel text only closes the dialog. Each click builds a fresh dialog and fresh
 * listeners.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.NumberPicker
import android.widget.TextView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.Data
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder

class ChildDropdownListener (val activity: PreOrderMealActivity) :
    View.OnClickListener {

    /** The child the picker points at; the activity takes it only when the choice is confirmed. */
    var pickedChildUUID: String? = null

    override fun onClick(v : View) {
        val dataArrayUUID = arrayOfNulls<String>(activity.selectedChildList!!.length())
        val dataArrayName = arrayOfNulls<String>(activity.selectedChildList!!.length())
        var gson = GsonBuilder().create()

        // Retrieve UUID and child name text from activity
        for (i in 0 until activity.selectedChildList!!.length()) {
            val data = gson.fromJson(activity.selectedChildList!!.getString(i), Data::class.java)
            dataArrayUUID[i] = data.uuid
            dataArrayName[i] = data.name

            // Defaults the activity to the first child when nothing is chosen yet; once the first
            // pass sets it, the value is non-empty, so later entries leave it alone.
            if(activity.selectedChildUUID == null || activity.selectedChildUUID?.length == 0) {
                activity.selectedChildUUID = data.uuid
            }
        }

        // True only when selectedChildList has no entries; returning here keeps maxValue below
        // from becoming -1.
        if (dataArrayUUID.isEmpty()) {
            // Show toast if user has no child
            val message = activity.getString(R.string.empty_child)
            activity.showToastMessage(message)

            // Return if no child
            return
        }

        // Inflate view from UI design
        val view = LayoutInflater.from(activity).inflate(R.layout.v2_dialog_dropdown_child, null)
        val materialDesignDialog = Dialog(activity, R.style.DialogTheme2);

        materialDesignDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        materialDesignDialog.setContentView(view)
        materialDesignDialog.window!!.setGravity(Gravity.BOTTOM)
        materialDesignDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        materialDesignDialog.show()

        Calligrapher(activity).setViewFont(view)

        val numberPicker = materialDesignDialog.findViewById<View>(R.id.numberPicker) as NumberPicker
        val selectView = materialDesignDialog.findViewById<View>(io.dhome.android.R.id.selectView) as View

        val cancelTextView = materialDesignDialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView
        cancelTextView.setOnClickListener(ChildDialogDismissListener(materialDesignDialog))

        numberPicker.minValue = 0
        numberPicker.maxValue = dataArrayName.size - 1
        numberPicker.displayedValues = dataArrayName
        // indexOf gives -1 for an unknown UUID, which is clamped to 0; for example, with three
        // children and the second one selected, the picker opens at 1.
        numberPicker.value = dataArrayUUID.indexOf(activity.selectedChildUUID).coerceAtLeast(0)
        // Seeds the pick with the current choice so that confirming without scrolling still finds
        // a match.
        pickedChildUUID = activity.selectedChildUUID
        numberPicker.setOnValueChangedListener(ChildPickerValueListener(this, dataArrayUUID))
        selectView.setOnClickListener(ChildSelectionListener(this, gson, materialDesignDialog))
    }
}
