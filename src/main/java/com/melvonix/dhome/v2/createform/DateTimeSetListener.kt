/*
 * Merges a picked hour and minute into the Calendar that already holds the picked date. It then
 * writes the result into the OpenDateTimeListener's field in 12-hour form with an AM/PM marker and
 * English month names.
 */
package com.melvonix.dhome.v2.createform

import android.app.TimePickerDialog
import android.widget.TimePicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateTimeSetListener(
    private val dateTimeListener: OpenDateTimeListener,
    private val newDate: Calendar
) : TimePickerDialog.OnTimeSetListener{

    override fun onTimeSet(picker: TimePicker?, hour: Int, minute: Int) {
        newDate.set(newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DATE), hour, minute)
        val sdf = SimpleDateFormat("dd MMM yyyy - hh:mm aa", Locale.US)
        dateTimeListener.value.setText(sdf.format(newDate.time))
    }
}
