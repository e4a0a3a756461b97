/*
 * A single shared click listener whose handler takes no action.
 */
package com.melvonix.dhome.v2.createform

import android.view.View

object PaymentFieldClickListener : View.OnClickListener{
    override fun onClick(view: View?) {

    }
}
