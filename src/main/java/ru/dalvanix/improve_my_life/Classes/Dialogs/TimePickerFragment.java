/*
 * Shows a 24-hour time picker that opens at the hour and minute of selectedDate, or of now when
 * none is set, and reports the pick to timeSetListener.
 */
package ru.dalvanix.improve_my_life.Classes.Dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment {

    public TimePickerDialog.OnTimeSetListener timeSetListener;
    public Date selectedDate;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing date is replaced by the current moment and kept in the field.
        if (selectedDate == null) {
            selectedDate = new Date();
        }

        Calendar c = Calendar.getInstance();
        c.setTime(selectedDate);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        return new TimePickerDialog(
		    getActivity(),
		    android.R.style.Theme_Material_Light_Dialog,
		    timeSetListener,
		    hour,
		    minute,
		    true);
    }
}
