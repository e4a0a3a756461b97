/*
 * Counts down and writes the remaining time into the product details screen's timer views on each
 * tick. When the time runs out, it shows a not-available message and goes back. Each tick splits
 * the remaining milliseconds into days, hours, minutes and seconds. It pads each value to two
 * digits and picks a longer format when at least one whole day remains.
 */
package com.melvonix.dhome.marketplace.productdetails

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.melvonix.dhome.R

/**
 * this holds the countdown
 * timer logic of the [ProductDetailsActivity].
 */
class ProductCountDownTimer(private var activity : ProductDetailsActivity, private val difMillis: Long, millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {

        // Whole days left, e.g. 90,000,000 ms gives 1 day, and the hours value 90,000,000 /
        // 3,600,000 = 25 % 24 = 1 shows as 01 h.
        var dayms = ( millisUntilFinished / 86400000)
        var longs = millisUntilFinished / 1000


        //seconds value as long
        val seconds = longs % 60

        //get the minutes remaining
        val minutes = (millisUntilFinished / 60000) % 60
        //get hours remaining
        val hours = (millisUntilFinished / (1000 * 60 * 60)) % 24

        var secs = seconds.toString()

        var min = minutes.toString()

        var h = hours.toString()

        var days = dayms.toString()

        val groupproductTimeLabel : TextView = activity.findViewById(R.id.groupproductTimeLabel)
        groupproductTimeLabel.visibility = View.INVISIBLE


        // For 0 or 1 whole days the label gets text such as "1 day left", while it stays invisible
        // as set above.
        if (dayms <= 1) {

            val groupproductTimeLabel : TextView = activity.findViewById(R.id.groupproductTimeLabel)
            groupproductTimeLabel.text = days + " day left"
        }


        if(secs.length == 1){
            secs = "0$secs"
        }
        if(min.length == 1){
            min = "0$min"
        }
        if(h.length == 1){
            h = "0$h"
        }
        if(days.length == 1){
            days = "0$days"
        }

        val groupproductTimeValue : TextView = activity.findViewById(R.id.groupproductTimeValue)
        groupproductTimeValue.text = "$h h $min m $secs s"

        // When at least one whole day remains, the hours-first text is replaced by a days-first
        // one, e.g. "01 d 01 h 00 m 00 s".
        if( dayms > 0){

            val groupproductTimeValue : TextView = activity.findViewById(R.id.groupproductTimeValue)
            groupproductTimeValue.text = "$days d $h h $min m $secs s"

        }

    }

    /**
     * Shows zero time, then tells the user and calls the activity's back handling, leaving the
     * details screen.
     */
    override fun onFinish() {
        val groupproductTimeValue : TextView = activity.findViewById(R.id.groupproductTimeValue)
        groupproductTimeValue.text = "00 h 00 m 00 s"
        activity.showToastMessage("Item is not available")
        activity.onBackPressed()
    }

}
