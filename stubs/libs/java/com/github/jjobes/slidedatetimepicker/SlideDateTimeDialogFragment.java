// A stand-in for SlideDateTimePicker's dialog for running here: a DatePicker above a TimePicker,
// built in code, with OK and Cancel buttons.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Fields are set by SlideDateTimePicker.show before the dialog is shown. The picked date and time
 * are clamped into [minDate, maxDate] before they reach the listener.
 */
public class SlideDateTimeDialogFragment extends DialogFragment {

    static final String TAG = "slideDateTimeDialogFragment";

    SlideDateTimeListener listener;
    Date initialDate;
    Date minDate;
    Date maxDate;
    boolean is24HourTime;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(initialDate);

        final DatePicker datePicker = new DatePicker(getActivity());
        if (minDate != null) datePicker.setMinDate(minDate.getTime());
        if (maxDate != null) datePicker.setMaxDate(maxDate.getTime());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        final TimePicker timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(is24HourTime);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);

        return new AlertDialog.Builder(getActivity())
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar picked = Calendar.getInstance();
                        picked.clear();
                        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getHour(), timePicker.getMinute());
                        Date date = picked.getTime();
                        if (minDate != null && date.before(minDate)) date = minDate;
                        if (maxDate != null && date.after(maxDate)) date = maxDate;
                        listener.onDateTimeSet(date);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDateTimeCancel();
                    }
                })
                .create();
    }

    /**
     * Back press or a tap outside the dialog counts as Cancel.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onDateTimeCancel();
    }
}
