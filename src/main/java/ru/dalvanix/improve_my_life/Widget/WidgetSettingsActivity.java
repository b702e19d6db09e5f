/*
 * Lets the user edit the display settings of one widget, identified by the "widgetId" string
 * extra, and applies them on accept. onCreate binds the views, wires the buttons and switch, then
 * fills the form from SettingsUtils; this order matters because the listeners must exist before
 * the form is filled. Accept writes every control back to SettingsUtils and then asks WidgetHelper
 * to refresh the widget; cancel closes without saving anything.
 */
package ru.dalvanix.improve_my_life.Widget;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.xw.repo.BubbleSeekBar;

import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.WidgetHelper;
import ru.dalvanix.improve_my_life.R;

public class WidgetSettingsActivity extends BaseActivity {

    /**
     * May be null if the launching intent has no "widgetId" extra; it is used as-is as the key for
     * all settings reads and writes.
     */
    String widgetId;

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.bgTransparencySeekBar) BubbleSeekBar bgTransparencySeekBar;
    @BindView(R.id.itemTransparencySeekBar) BubbleSeekBar itemTransparencySeekBar;
    @BindView(R.id.itemScaleSeekBar) BubbleSeekBar itemScaleSeekBar;
    @BindView(R.id.showAddButtonSwitch) Switch showAddButtonSwitch;
    @BindView(R.id.headerAddButtonView) View headerAddButtonView;
    @BindView(R.id.headerAddButtonSwitch) Switch headerAddButtonSwitch;
    @BindView(R.id.cancelButton) Button cancelButton;
    @BindView(R.id.acceptButton) Button acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);
        ButterKnife.bind(this);
        widgetId = getIntent().getStringExtra("widgetId");
        setupActionBar();
        setupControls();
        fillFormDataFromSettings();
    }

    private void setupActionBar(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.fragment_settings);
    }

    private void setupControls() {
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFormDataToSettings();
                // Settings are saved first so that the refreshed widget reads the new values.
                WidgetHelper.updateWidget(WidgetSettingsActivity.this);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showAddButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The header add-button option is shown only while the add button itself is
                // enabled; its switch value is still saved when hidden.
                headerAddButtonView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void fillFormDataFromSettings() {
        float bgTransparencyValue = SettingsUtils.getWidgetBgTransparency(this, widgetId);
        // Transparency is stored as a 0..1 fraction and shown as a percent: 0.3 becomes 30; the
        // cast truncates any fractional part.
        bgTransparencySeekBar.setProgress((int) (bgTransparencyValue*100f));

        float itemTransparencyValue = SettingsUtils.getWidgetItemTransparency(this, widgetId);
        itemTransparencySeekBar.setProgress((int) (itemTransparencyValue*100f));

        int itemScaleValue = SettingsUtils.getWidgetItemScale(this, widgetId);
        itemScaleSeekBar.setProgress(itemScaleValue);

        boolean showAddButtonValue = SettingsUtils.getWidgetShowAddButton(this, widgetId);
        showAddButtonSwitch.setChecked(showAddButtonValue);
        // Visibility is set directly as well, because the switch listener may not fire when the
        // checked state does not change.
        headerAddButtonView.setVisibility(showAddButtonValue ? View.VISIBLE : View.GONE);

        boolean headerAddButtonValue = SettingsUtils.getWidgetHeaderAddButton(this, widgetId);
        headerAddButtonSwitch.setChecked(headerAddButtonValue);
    }

    private void saveFormDataToSettings() {
        // The reverse of the fill step: progress 30 is saved as 0.3.
        float bgTransparency = bgTransparencySeekBar.getProgress() / 100f;
        SettingsUtils.setWidgetBgTransparency(this, widgetId, bgTransparency);

        float itemTransparency = itemTransparencySeekBar.getProgress() / 100f;
        SettingsUtils.setWidgetItemTransparency(this, widgetId, itemTransparency);

        int itemScale = itemScaleSeekBar.getProgress();
        // The scale is stored as the raw progress value, the same integer WidgetService reads as
        // the scale type.
        SettingsUtils.setWidgetItemScale(this, widgetId, itemScale);

        boolean showAddButton = showAddButtonSwitch.isChecked();
        SettingsUtils.setWidgetShowAddButton(this, widgetId, showAddButton);

        boolean headerAddButton = headerAddButtonSwitch.isChecked();
        SettingsUtils.setWidgetHeaderAddButton(this, widgetId, headerAddButton);
    }
}
