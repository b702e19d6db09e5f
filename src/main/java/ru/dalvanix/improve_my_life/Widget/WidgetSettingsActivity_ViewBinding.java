/*
 * Binds the views of WidgetSettingsActivity for ButterKnife, which resolves this class from the
 * activity's ButterKnife.bind(this) call. The constructor looks up each view by id in the given
 * root and assigns it to the matching field, and unbind clears all of them.
 */
package ru.dalvanix.improve_my_life.Widget;

import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.xw.repo.BubbleSeekBar;

import ru.dalvanix.improve_my_life.R;

public class WidgetSettingsActivity_ViewBinding implements Unbinder {
  private WidgetSettingsActivity target;

  public WidgetSettingsActivity_ViewBinding(WidgetSettingsActivity target) {
    // Uses the window's decor view as the root, so the layout must already be set with
    // setContentView before binding.
    this(target, target.getWindow().getDecorView());
  }

  public WidgetSettingsActivity_ViewBinding(WidgetSettingsActivity target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field when the view is missing or has the
    // wrong type, so every listed id must exist in the layout.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.bgTransparencySeekBar = Utils.findRequiredViewAsType(source, R.id.bgTransparencySeekBar, "field 'bgTransparencySeekBar'", BubbleSeekBar.class);
    target.itemTransparencySeekBar = Utils.findRequiredViewAsType(source, R.id.itemTransparencySeekBar, "field 'itemTransparencySeekBar'", BubbleSeekBar.class);
    target.itemScaleSeekBar = Utils.findRequiredViewAsType(source, R.id.itemScaleSeekBar, "field 'itemScaleSeekBar'", BubbleSeekBar.class);
    target.showAddButtonSwitch = Utils.findRequiredViewAsType(source, R.id.showAddButtonSwitch, "field 'showAddButtonSwitch'", Switch.class);
    target.headerAddButtonView = Utils.findRequiredView(source, R.id.headerAddButtonView, "field 'headerAddButtonView'");
    target.headerAddButtonSwitch = Utils.findRequiredViewAsType(source, R.id.headerAddButtonSwitch, "field 'headerAddButtonSwitch'", Switch.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
    target.acceptButton = Utils.findRequiredViewAsType(source, R.id.acceptButton, "field 'acceptButton'", Button.class);
  }

  @Override
  public void unbind() {
    WidgetSettingsActivity target = this.target;
    // Unbinding is allowed only once; a second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are set to null so the activity no longer holds its views after unbinding.
    target.toolbar = null;
    target.bgTransparencySeekBar = null;
    target.itemTransparencySeekBar = null;
    target.itemScaleSeekBar = null;
    target.showAddButtonSwitch = null;
    target.headerAddButtonView = null;
    target.headerAddButtonSwitch = null;
    target.cancelButton = null;
    target.acceptButton = null;
  }
}
