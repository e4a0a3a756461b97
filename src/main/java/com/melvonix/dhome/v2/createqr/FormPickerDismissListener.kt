/*
 * Closes the dialog it was given whenever the view it is attached to is clicked.
 */
package com.melvonix.dhome.v2.createqr

import android.app.Dialog
import android.view.View

internal class FormPickerDismissListener(val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
