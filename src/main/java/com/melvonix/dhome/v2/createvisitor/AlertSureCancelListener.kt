/*
 * Cancels the held dialog on click, so its cancel listener runs before dismissal.
 */
package com.melvonix.dhome.v2.createvisitor

import android.app.AlertDialog
import android.view.View

class AlertSureCancelListener (private val dialog: AlertDialog)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.cancel()
    }
}
