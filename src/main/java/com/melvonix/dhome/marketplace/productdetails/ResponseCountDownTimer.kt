/*
 * Runs the product details timer from a countdown. On each tick it writes the remaining time into
 * the screen's timer views, and at the end it shows a not-available message and goes back. Each
 * tick turns the remaining milliseconds into days, hours, minutes and seconds. It pads them to two
 * digits and switches to a days-first format once a whole day or more remains.
 */
package com.melvonix.dhome.marketplace.productdetails

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO

/**
 * this class is responsible for
 * displaying a countdown timer
 * this has been created to hold
 * the [ProductDetailsActivity] timer
 * [CountDownTimer] logic
 */
class ResponseCountDownTimer( private val difMillis : Long, millisInFuture: Long, countDownInterval: Long, private val activity : ProductDetailsActivity, private val getResponse: MarketPlacePOJO) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Whole days left, e.g. 172,800,000 ms gives 2, which selects the days-first format below.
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

        val getGroupproductTimeLabel : TextView = activity.findViewById(R.id.groupproductTimeLabel)
        getGroupproductTimeLabel.visibility = View.INVISIBLE


        // Only 0 or 1 whole days set label text like "0 day left", and the label stays invisible
        // as set just above.
        if (dayms <= 1) {

            val getGroupproductTimeLabel : TextView = activity.findViewById(R.id.groupproductTimeLabel)
            getGroupproductTimeLabel.text = days + " day left"
        }


        // Single-digit values get a leading zero, so 5 seconds shows as "05", while two-digit
        // values stay as they are.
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




        val getGroupproductTimeValue : TextView = activity.findViewById(R.id.groupproductTimeValue)
        getGroupproductTimeValue.text = "$h h $min m $secs s"


        // With whole days left, e.g. 2 days and 3 hours, the text becomes "02 d 03 h 00 m 00 s".
        if( dayms > 0){
            val getGroupproductTimeValue : TextView = activity.findViewById(R.id.groupproductTimeValue)
            getGroupproductTimeValue.text = "$days d $h h $min m $secs s"
        }

    }

    /**
     * Shows zero time, tells the user the item is gone and calls the activity's back handling.
     */
    override fun onFinish() {
        val getGroupproductTimeValue : TextView = activity.findViewById(R.id.groupproductTimeValue)
        getGroupproductTimeValue.text = "00 h 00 m 00 s"
        activity.showToastMessage("Item is not available")
        activity.onBackPressed()
    }

}
