/*
 * Binds the note row's EditText into the holder's editText field and clears it on unbind, which
 * may run only once.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.dalvanix.improve_my_life.R;

public class TaskDetailsAdapter$TaskDetailsNoteCellViewHolder_ViewBinding implements Unbinder {
  private TaskDetailsAdapter.TaskDetailsNoteCellViewHolder target;

  @UiThread
  public TaskDetailsAdapter$TaskDetailsNoteCellViewHolder_ViewBinding(TaskDetailsAdapter.TaskDetailsNoteCellViewHolder target,
      View source) {
    this.target = target;

    // The view at R.id.editText must be an EditText or a subclass of it, otherwise the lookup
    // throws IllegalStateException.
    target.editText = Utils.findRequiredViewAsType(source, R.id.editText, "field 'editText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskDetailsAdapter.TaskDetailsNoteCellViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind throw.
    this.target = null;

    target.editText = null;
  }
}
