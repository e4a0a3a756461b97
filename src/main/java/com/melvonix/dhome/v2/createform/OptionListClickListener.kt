/*
 * Cancels the given dialog when the view it is bound to is clicked.
 */
package com.melvonix.dhome.v2.createform

import android.app.Dialog
import android.view.View

class OptionListClickListener(private val dialog: Dialog) : View.OnClickListener{
    override fun onClick(view: View?) {
        dialog.cancel()
    }
}
