package com.melvonix.android.framework.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

/**
 * Helper for birthdate selection
 */
public class BirthdatePickerHelper implements DatePickerDialog.OnDateSetListener {

    /**
     * Implement this callback to be notified on birthdate selected by user
     */
    public interface OnBirthdateListener {
        /**
         * The callback when birthdate selected by user from date picker
         * @param birthdate the birthdate selected by user
         */
        void onBirthdateSelected(Date birthdate);
    }

    OnBirthdateListener mListener;

    /**
     * Constructor
     * @param context                       (Context)
     * @param onBirthdateListener           Listener for birthdate selection callback
     */
    public BirthdatePickerHelper(@NonNull Context context,
                                 @NonNull OnBirthdateListener onBirthdateListener) {
        mListener = onBirthdateListener;

        // The picker opens on today's date.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dpdPicker = new DatePickerDialog(context, this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Dates after the current moment cannot be picked, so a birthdate is never in the future.
        dpdPicker.getDatePicker().setMaxDate(System.currentTimeMillis());
        // The dialog is shown as soon as the helper is constructed.
        dpdPicker.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Month is 0-based from the picker, matching Calendar.MONTH. Time fields are zeroed so the
        // Date is local midnight of the chosen day.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        mListener.onBirthdateSelected(calendar.getTime());
    }

}
