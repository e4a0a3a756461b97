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
class DismissAlertSecondClickListener(private val alertDialog: AlertDialog): View.OnClickListener {


    /**
     * Same as DismissAlertClickListener; dismissing skips any cancel listener on the dialog.
     */
    override fun onClick(v: View?) {

        alertDialog.dismiss()

    }
}
