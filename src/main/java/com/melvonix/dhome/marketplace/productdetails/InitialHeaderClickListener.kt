/*
 * A click listener singleton that does nothing when clicked.
 */
package com.melvonix.dhome.marketplace.productdetails

import android.view.View

object InitialHeaderClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        // purposefully do nothing
    }
}
