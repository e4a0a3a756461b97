/*
 * Switches the time picker to editing the end time: the end field gets the darker grey, the start
 * field the lighter one, the clock layout is shown, and the shared CalendarDialog flags mark the
 * end as selected.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.melvonix.dhome.R

internal class ClockEndSelectListener(
    private val clockStartColor: FrameLayout,
    private val clockEndColor: FrameLayout,
    private val clockRelativeLayout: RelativeLayout
) : View.OnClickListener {

    override fun onClick(v: View?) {
        clockStartColor.setBackgroundColor(CalendarDialog.context.resources.getColor(R.color.lightgreyColor))
        clockEndColor.setBackgroundColor(CalendarDialog.context.resources.getColor(R.color.greyColor3))
        clockRelativeLayout.visibility = View.VISIBLE
        CalendarDialog.selectClockStart = false
        CalendarDialog.selectClockEnd = true
    }

}
