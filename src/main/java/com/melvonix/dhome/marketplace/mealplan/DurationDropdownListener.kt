/*
 * Opens a bottom-anchored duration dialog with term, month and day options, each wired to its own
 * listener that writes the choice back to the activity. The listeners receive this object and the
 * dialog; they reach the activity through the activity property and close the dialog themselves.
 * Each click inflates and wires a new dialog, and nothing is kept between clicks.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher

class DurationDropdownListener (val activity: PreOrderMealActivity) :
    View.OnClickListener {

    override fun onClick(v : View) {
        // Inflate view from UI design
        val view = LayoutInflater.from(activity).inflate(R.layout.v2_dialog_duration, null)
        val materialDesignDialog = Dialog(activity, R.style.DialogTheme2);

        // The no-title feature is requested before setContentView, as Android requires it before
        // content is added.
        materialDesignDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        materialDesignDialog.setContentView(view)
        materialDesignDialog.window!!.setGravity(Gravity.BOTTOM)
        materialDesignDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The dialog is shown before fonts and listeners are applied; the views already exist
        // because the content view was set.
        materialDesignDialog.show()

        Calligrapher(activity).setViewFont(view)

        val termTextView = materialDesignDialog.findViewById<View>(R.id.termTextView) as TextView
        val monthTextView = materialDesignDialog.findViewById<View>(R.id.monthTextView) as TextView
        val dayTextView = materialDesignDialog.findViewById<View>(R.id.dayTextView) as TextView

        val cancelTextView = materialDesignDialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView
        cancelTextView.setOnClickListener(DialogCancelListener(materialDesignDialog))

        termTextView.setOnClickListener(DurationTermListener(this,
            materialDesignDialog
        ))
        monthTextView.setOnClickListener(DurationMonthListener(this,
            materialDesignDialog
        ))
        dayTextView.setOnClickListener(DurationDayListener(this,
            materialDesignDialog
        ))
    }
}
