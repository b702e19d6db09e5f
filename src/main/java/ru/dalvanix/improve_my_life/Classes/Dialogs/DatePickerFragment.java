/*
 * Shows a date picker that opens on selectedDate, or on today when that is null, and accepts dates
 * only from now through twenty years ahead. The choice goes to the public dateSetListener, which
 * the caller assigns before the dialog is created.
 */
package ru.dalvanix.improve_my_life.Classes.Dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment {
    public DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * When null, onCreateDialog fills this with the current date before building the picker.
     */
    public Date selectedDate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Start from the selected date, or today if none was set

        if (selectedDate == null) selectedDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(selectedDate);

        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects, so it is
        // passed on unchanged.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The minimum is the current moment, so earlier days are disabled. The maximum is the same
        // moment twenty years later.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        Date minDate = calendar.getTime();

        calendar.add(Calendar.YEAR, 20);
        Date maxDate = calendar.getTime();

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog, dateSetListener, year, month, day);
        dialog.getDatePicker().setMinDate(minDate.getTime());
        dialog.getDatePicker().setMaxDate(maxDate.getTime());
        return dialog;
    }

}
