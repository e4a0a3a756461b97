/*
 * A single shared click listener whose clicks have no effect.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.view.View

object InitialHeaderClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // Do nothing
    }
}
