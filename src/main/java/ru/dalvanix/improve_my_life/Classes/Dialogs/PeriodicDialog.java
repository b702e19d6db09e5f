/*
 * Edits a repeat rule in an AlertDialog and hands it to a delegate on Save. The rule has a count
 * from 1 to 365 and a unit of day, week, month or year. Weekly rules also carry the chosen
 * weekdays; the other units carry a start date. The constructor fills the fields, and
 * onCreateDialog binds the views, installs the listeners and copies the fields into the controls.
 * After that, each listener writes user input back into the fields and refreshes the controls that
 * depend on it. The count text drives the spinner wording, the spinner choice resets the weekdays
 * and switches between the weekday group and the date label, and a date picker fragment replaces
 * the start date.
 */
package ru.dalvanix.improve_my_life.Classes.Dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.dalvanix.improve_my_life.Classes.Enums.PeriodicTypeEnum;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.PeriodicDialogDelegate;
import ru.dalvanix.improve_my_life.R;

public class PeriodicDialog extends DialogFragment {

    @BindView(R.id.countEditText) EditText countEditText;
    @BindView(R.id.typeSpinner) Spinner typeSpinner;
    @BindView(R.id.weekDay_1) ToggleButton weekDay1ToggeButton;
    @BindView(R.id.weekDay_2) ToggleButton weekDay2ToggeButton;
    @BindView(R.id.weekDay_3) ToggleButton weekDay3ToggeButton;
    @BindView(R.id.weekDay_4) ToggleButton weekDay4ToggeButton;
    @BindView(R.id.weekDay_5) ToggleButton weekDay5ToggeButton;
    @BindView(R.id.weekDay_6) ToggleButton weekDay6ToggeButton;
    @BindView(R.id.weekDay_7) ToggleButton weekDay7ToggeButton;
    @BindView(R.id.weekDaysGroup) Group weekDaysGroup;
    @BindView(R.id.startDateLabel) TextView startDateLabel;
    @BindView(R.id.saveButton) Button saveButton;
    @BindView(R.id.cancelButton) Button cancelButton;

    /**
     * Host activity, taken in onCreate; showSelectStartDateDialog casts it to AppCompatActivity.
     */
    private Context context;
    private ArrayAdapter<String> spinnerAdapter;
    private PeriodicTypeEnum periodicTypeEnum;
    private Integer periodicCount;
    /**
     * Seven flags where index i matches toggleButtons[i]; refreshWeekDaysToggleButtons reads
     * indexes 0 to 6, so the array must hold seven entries before the dialog is built.
     */
    private boolean[] periodicWeekDays;
    private Date periodicStartDate;
    /**
     * Built in onCreateDialog in the order weekDay_1 to weekDay_7, so each index lines up with
     * periodicWeekDays.
     */
    private ToggleButton[] toggleButtons;
    private PeriodicDialogDelegate delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();

        // The state and the delegate came only through the constructor, so a dialog that the
        // framework recreates has nothing to edit and closes.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * The framework recreates the fragment through this constructor.
     */
    public PeriodicDialog() {
    }

    /**
     * State arrives only through this constructor and is never written to arguments, so a fragment
     * recreated by the framework has lost it and closes in onCreate. Lint's ValidFragment warning
     * is suppressed for that reason.
     */
    @SuppressLint("ValidFragment")
    public PeriodicDialog(PeriodicTypeEnum periodicTypeEnum,
                          Integer periodicCount,
                          boolean[] periodicWeekDays,
                          Date startDate,
                          PeriodicDialogDelegate delegate) {

        this.periodicTypeEnum = periodicTypeEnum;
        // A missing count defaults to 1, the lowest value the text watcher accepts.
        this.periodicCount = periodicCount != null ? periodicCount : 1;
        this.periodicWeekDays = periodicWeekDays;
        this.periodicStartDate = startDate;
        this.delegate = delegate;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.periodic_dialog, null);
        // Binding has to come before the setup calls below, because every one of them touches the
        // bound views.
        ButterKnife.bind(this, view);

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);

        // init
        toggleButtons = new ToggleButton[] {
                weekDay1ToggeButton,
                weekDay2ToggeButton,
                weekDay3ToggeButton,
                weekDay4ToggeButton,
                weekDay5ToggeButton,
                weekDay6ToggeButton,
                weekDay7ToggeButton
        };

        // controls
        setupCountTextField();
        // Listeners are installed before the refresh below, so the setText there runs the count
        // watcher and the spinner labels take the starting count.
        setupTypeSpinner();
        setupButtons();
        setupStartDateLabel();

        // refresh
        refreshControlsFromFields();
        refreshWeekDaysToggleButtons();

        return builder.create();
    }

    private void setupCountTextField() {

        // Each edit parses the text into periodicCount and clamps it to 1..365. Writing the
        // clamped text calls this watcher again, and that call finds the value in range. Empty
        // text keeps the previous count. Every call rebuilds the spinner labels so their wording
        // follows the count.
        countEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (countEditText.getText().length() > 0) {
                    periodicCount = Integer.parseInt(countEditText.getText().toString());

                    if (periodicCount < 1) {
                        periodicCount = 1;
                        countEditText.setText(String.format("%d", periodicCount));
                    }

                    // For example, typing 400 stores 365, and the text then shows 365.
                    if (periodicCount > 365) {
                        periodicCount = 365;
                        countEditText.setText(String.format("%d", periodicCount));
                    }
                }

                refreshSpinnerItems();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private void setupTypeSpinner() {

        // Labels are built from the current count, so they already match it when the spinner first
        // appears.
        ArrayList<String> spinnerItems = formatSpinnerItems();

        // спиннер
        spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(spinnerAdapter);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 to 3 maps to Day, Week, Month, Year, which must match the label order
                // in formatSpinnerItems.
                periodicTypeEnum = parsePeriodicTypeEnumFromPosition(position);

                if (periodicTypeEnum == PeriodicTypeEnum.Week) {
                    int selectedWeekDaysCount = getSelectedWeekDaysCount();
                    // A weekly rule needs at least one day, so with none selected the day from
                    // getCurrentDayOfWeek is checked at that value minus one; a value of 3 checks
                    // the third toggle.
                    if (selectedWeekDaysCount == 0) {
                        int currentDayOfWeek = EnumUtils.getCurrentDayOfWeek(context);
                        periodicWeekDays = new boolean[7];
                        periodicWeekDays[currentDayOfWeek - 1] = true;
                    }
                } else {
                    // Every other unit clears all seven days, so Save reports all false for it.
                    periodicWeekDays = new boolean[7];
                }

                // Brings the visible group or date label and the toggle checks in line with the
                // fields just changed.
                refreshControlsFromFields();
                refreshWeekDaysToggleButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private ArrayList<String> formatSpinnerItems() {

        ArrayList<String> spinnerItems = new ArrayList<>();

        // Label order here is the position order used by formatPeriodicTypeEnumToPosition and
        // parsePeriodicTypeEnumFromPosition.
        String[] formatList = new String[] {
                getString(R.string.periodic_type_day),
                getString(R.string.periodic_type_week),
                getString(R.string.periodic_type_month),
                getString(R.string.periodic_type_year)
        };

        for (String item : formatList) {
            // A label holding '#' that splits into exactly three parts is replaced by the UIUtils
            // result for those parts and the current count. Any other label is used as it is, '#'
            // included.
            if (item.contains("#")) {
                String[] s = item.split("#");
                if (s.length == 3) {
                    item = UIUtils.formatRussianNumerical(periodicCount, s[0], s[1], s[2], true);
                }
            }
            spinnerItems.add(item);
        }

        return spinnerItems;
    }

    private void refreshSpinnerItems() {

        ArrayList<String> spinnerItems = formatSpinnerItems();
        // The spinner keeps this same adapter; only its four labels are swapped for the newly
        // formatted ones.
        spinnerAdapter.clear();
        spinnerAdapter.addAll(spinnerItems);
        spinnerAdapter.notifyDataSetChanged();
    }

    private void refreshWeekDaysToggleButtons() {

        for (int i = 0; i < 7; i++) {
            final int fPos = i;

            // The day number passed to getDayOfWeekText is i + 1, or i + 2 when the USA week
            // setting is off. So the first toggle asks for day 1 or 2, and the seventh asks for 7
            // or 8.
            int weekDay = (i + 1);
            if (!SettingsUtils.getUsaWeek(context))
                weekDay++;

            String weekDayText = UIUtils.getDayOfWeekText(context, weekDay, false).toUpperCase();

            ToggleButton toggleButton = toggleButtons[fPos];
            // The same text for both states keeps the label fixed; only the checked state shows
            // the choice.
            toggleButton.setTextOn(weekDayText);
            toggleButton.setTextOff(weekDayText);
            // On the first call no listener is attached yet, so setting the check here does not
            // route through weekDayToggleButtonCheckedChanged.
            toggleButton.setChecked(periodicWeekDays[fPos]);

            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    weekDayToggleButtonCheckedChanged(fPos, isChecked);
                }
            });
        }
    }

    /**
     * Counts true flags in periodicWeekDays rather than checked toggles; the toggle handler calls
     * it before storing the new state.
     */
    private int getSelectedWeekDaysCount() {
        int result = 0;
        for (int i = 0; i < 7; i++) {
            if (periodicWeekDays[i])
                result++;
        }
        return result;
    }

    private void weekDayToggleButtonCheckedChanged(int index, boolean isChecked) {

        int selectedWeekDaysCount = getSelectedWeekDaysCount();

        // Unchecking the only selected day is undone. The count still includes this day, so 1
        // means it is the last one. setChecked(true) re-enters this method with isChecked true,
        // which stores true again.
        if (!isChecked && selectedWeekDaysCount == 1) {
            toggleButtons[index].setChecked(true);
        } else {
            periodicWeekDays[index] = isChecked;
        }
    }

    private void setupButtons() {

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save passes the current fields as they stand, then closes; without a delegate it
                // just closes.
                if (delegate != null) {
                    delegate.onDataSelected(periodicTypeEnum, periodicCount, periodicWeekDays, periodicStartDate);
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setupStartDateLabel() {
        startDateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectStartDateDialog();
            }
        });
    }

    /**
     * Pushes the fields into the controls. The setText here runs the count watcher, which rebuilds
     * the spinner labels for the count.
     */
    private void refreshControlsFromFields() {

        // periodic count
        countEditText.setText(String.format("%d", periodicCount));

        // periodic type enum
        typeSpinner.setSelection(formatPeriodicTypeEnumToPosition(periodicTypeEnum));

        // week days
        boolean isWeekPeriodic = (periodicTypeEnum == PeriodicTypeEnum.Week);
        // Weekly rules show the weekday group and hide the start date label; every other unit does
        // the reverse and refreshes the label text.
        weekDaysGroup.setVisibility(isWeekPeriodic ? View.VISIBLE : View.GONE);

        // start date
        if (!isWeekPeriodic) {
            // Formats periodicStartDate, so a non-weekly rule needs a non-null start date by this
            // point.
            refreshStartDateLabel();
            startDateLabel.setVisibility(View.VISIBLE);
        } else {
            startDateLabel.setVisibility(View.GONE);
        }
    }

    private void refreshStartDateLabel() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", SettingsUtils.getLocale(context));
        String periodicDateStr = dateFormat.format(periodicStartDate);

        String startDateLabelText = String.format("%s %s", getString(R.string.start_notify_date_prefix), periodicDateStr);

        Spannable spannable = new SpannableString(startDateLabelText);
        final int foregroundColor = ContextCompat.getColor(context, R.color.main_foreground);
        // Only the date is coloured, counted back from the end. A 5 character prefix, a space and
        // a 12 character date make 18 characters, so the span runs from 6 to 18.
        int start = startDateLabelText.length() - periodicDateStr.length();
        int end = startDateLabelText.length();
        spannable.setSpan(new ForegroundColorSpan(foregroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        startDateLabel.setText(spannable);
    }

    private int formatPeriodicTypeEnumToPosition(PeriodicTypeEnum value) {

        // A null type shows as position 0, the Day entry.
        if (value == null) return 0;

        switch (value) {
            case Week:
                return 1;
            case Month:
                return 2;
            case Year:
                return 3;
            default:
                return 0;
        }
    }

    private PeriodicTypeEnum parsePeriodicTypeEnumFromPosition(int position) {

        if (position == 0) {
            return PeriodicTypeEnum.Day;
        } else if (position == 1) {
            return PeriodicTypeEnum.Week;
        } else if (position == 2) {
            return PeriodicTypeEnum.Month;
        } else if (position == 3) {
            return PeriodicTypeEnum.Year;
        } else {
            // Positions outside 0..3 fall back to Day.
            return PeriodicTypeEnum.Day;
        }
    }

    private void showSelectStartDateDialog() {

        Date date = periodicStartDate;

        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.selectedDate = date;
        datePicker.dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Starting from the current moment keeps its time of day; only the year, the
                // zero-based month and the day are replaced with the picked values.
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DATE, dayOfMonth);

                periodicStartDate = c.getTime();

                refreshStartDateLabel();
            }
        };

        // The host context must be an AppCompatActivity for this cast.
        datePicker.show(((AppCompatActivity)context).getSupportFragmentManager(), "datePicker");
    }
}
