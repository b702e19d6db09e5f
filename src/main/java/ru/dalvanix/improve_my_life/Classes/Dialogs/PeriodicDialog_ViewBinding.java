/*
 * Connects PeriodicDialog to the views of an inflated layout. The constructor looks up each id in
 * the source view, casts the view to the field's type and stores it in the dialog. unbind reverses
 * this by clearing the same thirteen fields. findRequiredViewAsType fails with an exception naming
 * the field when an id is absent or has another type, so the layout must hold every id listed.
 */
package ru.dalvanix.improve_my_life.Classes.Dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.dalvanix.improve_my_life.R;

public class PeriodicDialog_ViewBinding implements Unbinder {
  /**
   * The dialog receiving the views; it is set to null by unbind, which marks the bindings as
   * cleared.
   */
  private PeriodicDialog target;

  @UiThread
  public PeriodicDialog_ViewBinding(PeriodicDialog target, View source) {
    this.target = target;

    target.countEditText = Utils.findRequiredViewAsType(source, R.id.countEditText, "field 'countEditText'", EditText.class);
    target.typeSpinner = Utils.findRequiredViewAsType(source, R.id.typeSpinner, "field 'typeSpinner'", Spinner.class);
    // Each field weekDayNToggeButton takes id weekDay_N, so the dialog's toggle array follows the
    // layout's N order.
    target.weekDay1ToggeButton = Utils.findRequiredViewAsType(source, R.id.weekDay_1, "field 'weekDay1ToggeButton'", ToggleButton.class);
    target.weekDay2ToggeButton = Utils.findRequiredViewAsType(source, R.id.weekDay_2, "field 'weekDay2ToggeButton'", ToggleButton.class);
    target.weekDay3ToggeButton = Utils.findRequiredViewAsType(source, R.id.weekDay_3, "field 'weekDay3ToggeButton'", ToggleButton.class);
    target.weekDay4ToggeButton = Utils.findRequiredViewAsType(source, R.id.weekDay_4, "field 'weekDay4ToggeButton'", ToggleButton.class);
    target.weekDay5ToggeButton = Utils.findRequiredViewAsType(source, R.id.weekDay_5, "field 'weekDay5ToggeButton'", ToggleButton.class);
    target.weekDay6ToggeButton = Utils.findRequiredViewAsType(source, R.id.weekDay_6, "field 'weekDay6ToggeButton'", ToggleButton.class);
    target.weekDay7ToggeButton = Utils.findRequiredViewAsType(source, R.id.weekDay_7, "field 'weekDay7ToggeButton'", ToggleButton.class);
    target.weekDaysGroup = Utils.findRequiredViewAsType(source, R.id.weekDaysGroup, "field 'weekDaysGroup'", Group.class);
    target.startDateLabel = Utils.findRequiredViewAsType(source, R.id.startDateLabel, "field 'startDateLabel'", TextView.class);
    target.saveButton = Utils.findRequiredViewAsType(source, R.id.saveButton, "field 'saveButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PeriodicDialog target = this.target;
    // A second unbind finds the target null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are nulled, so the check above catches any
    // repeated call.
    this.target = null;

    target.countEditText = null;
    target.typeSpinner = null;
    target.weekDay1ToggeButton = null;
    target.weekDay2ToggeButton = null;
    target.weekDay3ToggeButton = null;
    target.weekDay4ToggeButton = null;
    target.weekDay5ToggeButton = null;
    target.weekDay6ToggeButton = null;
    target.weekDay7ToggeButton = null;
    target.weekDaysGroup = null;
    target.startDateLabel = null;
    target.saveButton = null;
    target.cancelButton = null;
  }
}
