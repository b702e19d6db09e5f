/*
 * Binds the key-task row's six views into the holder's fields and nulls all six in unbind. These
 * are the title, the hint icon, the checkbox, the weight text, the weight seekbar and the
 * constraint Group that shows or hides the weight controls.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.xw.repo.BubbleSeekBar;

import ru.dalvanix.improve_my_life.R;

public class TaskDetailsAdapter$TaskDetailsKeyCellViewHolder_ViewBinding implements Unbinder {
  private TaskDetailsAdapter.TaskDetailsKeyCellViewHolder target;

  @UiThread
  public TaskDetailsAdapter$TaskDetailsKeyCellViewHolder_ViewBinding(TaskDetailsAdapter.TaskDetailsKeyCellViewHolder target,
      View source) {
    this.target = target;

    target.titleLabel = Utils.findRequiredViewAsType(source, R.id.titleLabel, "field 'titleLabel'", TextView.class);
    // hintView is typed only as View, because the holder uses just its visibility and click
    // listener.
    target.hintView = Utils.findRequiredView(source, R.id.hintView, "field 'hintView'");
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'checkBox'", CheckBox.class);
    target.weightLabel = Utils.findRequiredViewAsType(source, R.id.weightLabel, "field 'weightLabel'", TextView.class);
    // The seekbar comes from the BubbleSeekBar library. The layout must declare that class at this
    // id, or the typed lookup throws.
    target.weightSeekbar = Utils.findRequiredViewAsType(source, R.id.weightSeekbar, "field 'weightSeekbar'", BubbleSeekBar.class);
    target.weightGroup = Utils.findRequiredViewAsType(source, R.id.weightGroup, "field 'weightGroup'", Group.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskDetailsAdapter.TaskDetailsKeyCellViewHolder target = this.target;
    // Throws on a second call. The listeners that the holder's constructor put on these views stay
    // on the views, and only the holder's fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleLabel = null;
    target.hintView = null;
    target.checkBox = null;
    target.weightLabel = null;
    target.weightSeekbar = null;
    target.weightGroup = null;
  }
}
