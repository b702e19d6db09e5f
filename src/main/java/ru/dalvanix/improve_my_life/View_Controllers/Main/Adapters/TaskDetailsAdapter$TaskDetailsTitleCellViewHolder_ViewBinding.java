/*
 * Binds the title row's input layout, text field and completed checkbox into the holder. unbind
 * nulls all three and throws if called twice.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatEditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import ru.dalvanix.improve_my_life.R;

public class TaskDetailsAdapter$TaskDetailsTitleCellViewHolder_ViewBinding implements Unbinder {
  private TaskDetailsAdapter.TaskDetailsTitleCellViewHolder target;

  @UiThread
  public TaskDetailsAdapter$TaskDetailsTitleCellViewHolder_ViewBinding(TaskDetailsAdapter.TaskDetailsTitleCellViewHolder target,
      View source) {
    this.target = target;

    target.inputLayout = Utils.findRequiredViewAsType(source, R.id.inputLayout, "field 'inputLayout'", TextInputLayout.class);
    // The field is typed AppCompatEditText, so the view at R.id.editText in this layout must be
    // one. The note row binds the same id as a plain EditText.
    target.editText = Utils.findRequiredViewAsType(source, R.id.editText, "field 'editText'", AppCompatEditText.class);
    // This checkbox is the completed flag, and its listener is added in the holder's constructor.
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'checkBox'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskDetailsAdapter.TaskDetailsTitleCellViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputLayout = null;
    target.editText = null;
    target.checkBox = null;
  }
}
