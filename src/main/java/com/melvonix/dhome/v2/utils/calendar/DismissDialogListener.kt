/*
 * Closes the dialog it was given on any click, without reporting a result.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.app.Dialog
import android.view.View

internal class DismissDialogListener(
    private val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
