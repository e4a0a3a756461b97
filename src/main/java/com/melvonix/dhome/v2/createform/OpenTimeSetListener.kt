/*
 * Writes a picked time into an EditText as "hh:mm aa" in the US locale, so 15:30 shows as "03:30
 * PM". The given Calendar is updated in place and keeps its date.
 */
package com.melvonix.dhome.v2.createform

import android.app.TimePickerDialog
import android.widget.EditText
import android.widget.TimePicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OpenTimeSetListener(private val calendar: Calendar, private val value: EditText) : TimePickerDialog.OnTimeSetListener{

    override fun onTimeSet(picker: TimePicker?, selectedHour: Int, selectedMinute: Int) {
        calendar.set(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE], selectedHour, selectedMinute)
        val sdf = SimpleDateFormat("hh:mm aa", Locale.US)
        value.setText(sdf.format(calendar.time))
    }
}
