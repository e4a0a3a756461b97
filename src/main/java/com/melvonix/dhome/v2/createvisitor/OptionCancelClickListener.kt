/*
 * Cancels its dialog on click, which also fires the dialog's cancel listener.
 */
package com.melvonix.dhome.v2.createvisitor

import android.app.Dialog
import android.view.View

class OptionCancelClickListener(val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.cancel()
    }
}
