/*
 * Writes a picked date into an EditText as "dd MMM yyyy", with English month names from the US
 * locale. The month is zero-based as DatePicker gives it, which Calendar.set accepts unchanged.
 */
package com.melvonix.dhome.v2.createform

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OpenDateSetListener(private val value: EditText) : DatePickerDialog.OnDateSetListener{
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val tempDate = Calendar.getInstance()
        tempDate.set(year, month, dayOfMonth)
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.US)
        val formatDate = sdf.format(tempDate.time)
        value.setText(formatDate)
    }
}
