/*
 * Attaches the checklist row's nested RecyclerView, found by R.id.recyclerView, to the holder's
 * field, and detaches it again in unbind.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.dalvanix.improve_my_life.R;

public class TaskDetailsAdapter$TaskDetailsChecklistCellViewHolder_ViewBinding implements Unbinder {
  private TaskDetailsAdapter.TaskDetailsChecklistCellViewHolder target;

  @UiThread
  public TaskDetailsAdapter$TaskDetailsChecklistCellViewHolder_ViewBinding(TaskDetailsAdapter.TaskDetailsChecklistCellViewHolder target,
      View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskDetailsAdapter.TaskDetailsChecklistCellViewHolder target = this.target;
    // A second unbind finds target already null and throws. The target is cleared before the
    // field, so the binding keeps no reference to the holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
