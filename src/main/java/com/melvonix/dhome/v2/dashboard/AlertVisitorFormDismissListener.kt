/*
 * Closes the held AndroidX alert dialog by calling dismiss on each click of its view.
 */
package com.melvonix.dhome.v2.dashboard

import android.view.View
import androidx.appcompat.app.AlertDialog

class AlertVisitorFormDismissListener(private val alertDialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        alertDialog.dismiss()
    }
}
