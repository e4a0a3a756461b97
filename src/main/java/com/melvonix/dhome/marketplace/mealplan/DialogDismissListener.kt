/*
 * Dismisses the given dialog on click, without running a cancel listener.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.app.Dialog
import android.view.View

class DialogDismissListener(private val dialog : Dialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
