// A stand-in for com.github.jjobes SlideDateTimePicker for running here: a dialog with a date
// picker and a time picker, built in code; theme and indicator colour are accepted but not used.
package com.github.jjobes.slidedatetimepicker;

import androidx.fragment.app.FragmentManager;

import java.util.Date;

public class SlideDateTimePicker {

    public static final int HOLO_LIGHT = 1;

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    private Date minDate;
    private Date maxDate;
    private boolean is24HourTime;

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Shows the dialog; with no initial date it opens on now.
     */
    public void show() {
        SlideDateTimeDialogFragment fragment = new SlideDateTimeDialogFragment();
        // The library's show() throws a NullPointerException at once when no listener was set;
        // this stub copies a null listener without a check.
        fragment.listener = listener;
        fragment.initialDate = initialDate != null ? initialDate : new Date();
        fragment.minDate = minDate;
        fragment.maxDate = maxDate;
        fragment.is24HourTime = is24HourTime;
        fragment.show(fragmentManager, SlideDateTimeDialogFragment.TAG);
    }

    public static class Builder {
        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            picker.initialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            picker.minDate = minDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            picker.maxDate = maxDate;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            picker.is24HourTime = is24HourTime;
            return this;
        }

        public Builder setTheme(int theme) {
            return this;
        }

        public Builder setIndicatorColor(int indicatorColor) {
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }
}
