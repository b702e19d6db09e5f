/*
 * Binds the periodic row's views and nulls them in unbind. These are the row view, the icon, the
 * value text and the subtitle text that the holder shows or hides, so it matches the combobox
 * binding plus subtitleLabel.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.dalvanix.improve_my_life.R;

public class TaskDetailsAdapter$TaskDetailsPeriodicCellViewHolder_ViewBinding implements Unbinder {
  private TaskDetailsAdapter.TaskDetailsPeriodicCellViewHolder target;

  @UiThread
  public TaskDetailsAdapter$TaskDetailsPeriodicCellViewHolder_ViewBinding(TaskDetailsAdapter.TaskDetailsPeriodicCellViewHolder target,
      View source) {
    this.target = target;

    // rootView is fetched untyped, and the holder attaches its focus and click listeners to it.
    target.rootView = Utils.findRequiredView(source, R.id.rootView, "field 'rootView'");
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.valueLabel = Utils.findRequiredViewAsType(source, R.id.valueLabel, "field 'valueLabel'", TextView.class);
    // subtitleLabel must exist in the periodic layout even while the holder hides it, because a
    // missing id throws.
    target.subtitleLabel = Utils.findRequiredViewAsType(source, R.id.subtitleLabel, "field 'subtitleLabel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskDetailsAdapter.TaskDetailsPeriodicCellViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.imageView = null;
    target.valueLabel = null;
    target.subtitleLabel = null;
  }
}
