/*
 * Handles the first step of a combined date and time pick. Once a date is chosen, it opens a
 * 12-hour TimePickerDialog at the current time of day and hands the dated Calendar to
 * DateTimeSetListener, which writes the final text into value.
 */
package com.melvonix.dhome.v2.createform

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.DatePicker
import android.widget.EditText
import java.util.Calendar

class OpenDateTimeListener(
    private val activity: CreateFormActivity,
    val value: EditText
) : DatePickerDialog.OnDateSetListener{

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val c = Calendar.getInstance()
        c.set(year, month, dayOfMonth)
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)
        val tpd = TimePickerDialog(activity, DateTimeSetListener(this, c), hour, minute,false)
        tpd.show()
    }
}
