// A stand-in for SlideDateTimePicker's SlideDateTimeListener for running here.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    /** Called with the date and time picked when the user taps OK. */
    public abstract void onDateTimeSet(Date date);

    /** Called when the user cancels the dialog; does nothing unless overridden. */
    public void onDateTimeCancel() {
    }
}
