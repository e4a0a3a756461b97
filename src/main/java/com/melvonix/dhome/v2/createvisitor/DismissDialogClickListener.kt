/*
 * Dismisses its dialog on click; unlike cancel, no cancel listener fires.
 */
package com.melvonix.dhome.v2.createvisitor

import android.app.Dialog
import android.view.View

class DismissDialogClickListener(val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
