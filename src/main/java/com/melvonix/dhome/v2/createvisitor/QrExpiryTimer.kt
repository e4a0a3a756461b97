/*
 * Counts down to a visitor QR expiry for CreateVisitorDetailsActivity. Each tick splits the
 * remaining time into padded text parts. When the count ends, the activity shows an expiry toast
 * and reveals its inactive overlay.
 */
package com.melvonix.dhome.v2.createvisitor

import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray

class QrExpiryTimer (private val difMillis:Long,
                     millisInFuture : Long,
                     countDownInterval : Long,
                     private val activity: CreateVisitorDetailsActivity,
                     private val response: RetrofitPOJODataArray) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {

        // Split the remaining time into zero-padded day, hour, minute and second parts
        val days : Long = millisUntilFinished / 86400000
        // For example, 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, each padded to
        // "01". Days are not wrapped, so they can exceed two digits.
        var sec : String = (millisUntilFinished / 1000  % 60).toString()
        var min : String = (millisUntilFinished / 60000 % 60).toString()
        var hour : String = (millisUntilFinished / 3600000 % 24).toString()
        var day : String = days.toString()

        if (sec.length == 1) {
            sec = "0$sec"
        }
        if (min.length == 1) {
            min = "0$min"
        }
        if (hour.length == 1) {
            hour = "0$hour"
        }
        if (day.length == 1) {
            day = "0$day"
        }
    }

    override fun onFinish() {
        activity.showToastMessage("QR expired")
        // The overlay's visibility is set without a null check, so this view must be in the
        // activity's current layout.
        val frameLayout = activity.findViewById<FrameLayout>(R.id.inactiveFrameLayout)
        frameLayout.visibility = View.VISIBLE
    }
}
