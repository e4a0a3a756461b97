/*
 * Copies each new minute picker value into CalendarDialog.clockSetMin, then redraws the range
 * clock to match.
 */
package com.melvonix.dhome.v2.utils.calendar

import android.widget.NumberPicker

internal object ClockMinuteChangeListener :
    NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        CalendarDialog.clockSetMin = newVal

        CalendarDialog.refreshRangeClock()
    }
}
