/*
 * Click listener that dismisses the dialog passed to it, whichever view was clicked.
 */
package com.melvonix.dhome.v2.createbooking

import android.app.Dialog
import android.view.View

internal class DialogCategoryClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
