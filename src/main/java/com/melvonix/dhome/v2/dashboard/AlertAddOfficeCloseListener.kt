/*
 * Closes the held AndroidX alert dialog by dismissing it when its view is clicked.
 */
package com.melvonix.dhome.v2.dashboard

import android.view.View
import androidx.appcompat.app.AlertDialog

class AlertAddOfficeCloseListener(private val alertDialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        alertDialog.dismiss()
    }
}
