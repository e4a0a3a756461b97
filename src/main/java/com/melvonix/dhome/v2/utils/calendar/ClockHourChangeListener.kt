/*
 * Copies each new hour picker value into CalendarDialog.clockSetHour, then redraws the range
 * clock.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.widget.NumberPicker

internal object ClockHourChangeListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        CalendarDialog.clockSetHour = newVal

        CalendarDialog.refreshRangeClock()
    }
}
