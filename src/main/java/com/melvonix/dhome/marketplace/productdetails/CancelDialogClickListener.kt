package com.melvonix.dhome.marketplace.productdetails

import android.app.AlertDialog
import android.view.View

/**
 *
 * this has been created to
 * hold [ProductDetailsActivity] [OnClickListener]
 *
 */
class CancelDialogClickListener(private val dialog: AlertDialog):   View.OnClickListener{

    /**
     * Cancel rather than dismiss, so any cancel listener on the dialog also runs.
     */
    override fun onClick(v: View?) {
        dialog.cancel()    }

}
