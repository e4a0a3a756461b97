/*
 * Closes the dialog it was built with whenever the attached view is clicked.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.app.Dialog
import android.view.View

class ChildDialogDismissListener(private val dialog : Dialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
