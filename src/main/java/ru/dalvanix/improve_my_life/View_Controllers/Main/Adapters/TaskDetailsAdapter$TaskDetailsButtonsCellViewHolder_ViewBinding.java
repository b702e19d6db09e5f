/*
 * Looks up the save and cancel buttons in a buttons-row view and stores them in the holder's
 * public fields, and unbind nulls those fields again. The constructor fills the holder first, and
 * unbind may run only once after that.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.dalvanix.improve_my_life.R;

public class TaskDetailsAdapter$TaskDetailsButtonsCellViewHolder_ViewBinding implements Unbinder {
  private TaskDetailsAdapter.TaskDetailsButtonsCellViewHolder target;

  @UiThread
  public TaskDetailsAdapter$TaskDetailsButtonsCellViewHolder_ViewBinding(TaskDetailsAdapter.TaskDetailsButtonsCellViewHolder target,
      View source) {
    this.target = target;

    // Throws IllegalStateException if the id is missing or the view is not a Button. The quoted
    // field name only appears in that message.
    target.saveButton = Utils.findRequiredViewAsType(source, R.id.saveButton, "field 'saveButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskDetailsAdapter.TaskDetailsButtonsCellViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.saveButton = null;
    target.cancelButton = null;
  }
}
