/*
 * Cancels the given dialog on click, firing its cancel listener if one is set.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.app.Dialog
import android.view.View

class DialogCancelListener(private val dialog : Dialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.cancel()
    }
}
