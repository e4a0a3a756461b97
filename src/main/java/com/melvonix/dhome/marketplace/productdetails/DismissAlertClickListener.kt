package com.melvonix.dhome.marketplace.productdetails

import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 *
 * this class has been created to
 * hold a [View.OnClickListener]
 * that dismisses the dialog when clicked
 *
 */
class DismissAlertClickListener(private val alertDialog: AlertDialog) : View.OnClickListener{

    /**
     * Dismiss, not cancel, so the dialog's cancel listener is not invoked.
     */
    override fun onClick(v: View?) {
        alertDialog.dismiss()
    }

}
