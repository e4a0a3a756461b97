/*
 * Closes the held dialog by dismissing it whenever the view is clicked.
 */
package com.melvonix.dhome.v2.createvisitor

import android.app.Dialog
import android.view.View

class AddCalendarDismissListener (private val dialog: Dialog)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
