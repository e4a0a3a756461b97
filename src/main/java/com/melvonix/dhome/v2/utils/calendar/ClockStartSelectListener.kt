/*
 * Switches the time picker to editing the start time: the start field gets the darker grey and the
 * end field the lighter one, and the clock layout is shown.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.melvonix.dhome.R

internal class ClockStartSelectListener(
    private val clockStartColor: FrameLayout,
    private val clockEndColor: FrameLayout,
    private val clockRelativeLayout: RelativeLayout
) : View.OnClickListener {

    override fun onClick(v: View?) {
        clockStartColor.setBackgroundColor(CalendarDialog.context.resources.getColor(R.color.greyColor3))
        clockEndColor.setBackgroundColor(CalendarDialog.context.resources.getColor(R.color.lightgreyColor))
        clockRelativeLayout.visibility = View.VISIBLE
        // The two flags are always set as a pair, so after a click only the start field counts as
        // selected.
        CalendarDialog.selectClockStart = true
        CalendarDialog.selectClockEnd = false
    }

}
