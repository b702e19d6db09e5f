/*
 * Edits a task filter: either the app-wide one, or the one stored for a single widget when a
 * widgetId extra is passed. On create it binds views, wires listeners, loads the stored category,
 * urgency, importance and outdated-only values into fields, and then paints the labels from those
 * fields. Popup menus and the checkbox change only the fields, so nothing is stored until accept
 * writes every value back and closes. Reset instead clears the stored filter and closes. For a
 * widget, both paths also ask WidgetHelper to redraw widgets before finishing.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.WidgetHelper;
import ru.dalvanix.improve_my_life.R;

public class FilterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // Null when started without the extra. Every load, save and reset below branches on this:
        // null means the app-wide filter, and any non-null id selects that widget's own stored
        // filter.
        widgetId = getIntent().getStringExtra("widgetId");

        toolbar = findViewById(R.id.toolbar);
        searchEditText = findViewById(R.id.searchEditText);
        categoryLabel = findViewById(R.id.categoryLabel);
        urgencyLabel = findViewById(R.id.urgencyLabel);
        importanceLabel = findViewById(R.id.importanceLabel);
        outdatedTasksCheckbox = findViewById(R.id.outdatedTasksCheckbox);
        acceptButton = findViewById(R.id.acceptButton);
        resetButton = findViewById(R.id.resetButton);

        setupActionBar();
        setupControls();

        // Must run before refreshAllFields, because the refresh methods paint from the fields
        // filled here. setupControls runs first, so the checkbox listener is already attached when
        // refreshOutdatedCheckbox calls setChecked; the listener just writes the same value back
        // into outdatedOnlyTasks.
        setupFilterValues();
        refreshAllFields();
    }

    private Toolbar toolbar;
    /**
     * Null means no category chosen. Urgency and importance treat both null and their Any constant
     * as unset when drawing labels.
     */
    private CategoryEnum categoryEnum;
    private UrgencyEnum urgencyEnum;
    private ImportanceEnum importanceEnum;
    /**
     * Kept in step with the checkbox by its change listener, and written to settings only on
     * accept.
     */
    private boolean outdatedOnlyTasks;
    private EditText searchEditText;
    private TextView categoryLabel, urgencyLabel, importanceLabel;
    private CheckBox outdatedTasksCheckbox;
    private Button acceptButton, resetButton;

    private String widgetId;

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_filter);
    }

    private void setupControls() {
        categoryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repaints the label from the current field before the menu opens. The menu's
                // click handler repaints it again after a choice, so the label always ends up
                // matching the field.
                refreshCategoryLabel();
                showCategoryPopupMenu();
            }
        });

        urgencyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshUrgencyLabel();
                showUrgencyPopupMenu();
            }
        });

        importanceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshImportanceLabel();
                showImportancePopupMenu();
            }
        });

        // Only updates the field; the value is stored if the user later accepts, and is dropped on
        // reset or Back.
        outdatedTasksCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                outdatedOnlyTasks = isChecked;
            }
        });

        // The keyboard's Done action saves and closes just like the accept button. Other editor
        // actions return false, so the default handling still applies.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    acceptClicked();
                    return true;
                }
                return false;
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptClicked();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClicked();
            }
        });
    }

    /**
     * Loads the four stored selections into fields. The search text has no field;
     * refreshSearchTextEditText reads it directly into the edit box.
     */
    private void setupFilterValues() {
        if (widgetId != null) {
            categoryEnum = SettingsUtils.getWidgetFilterCategory(this, widgetId);
            urgencyEnum = SettingsUtils.getWidgetFilterUrgency(this, widgetId);
            importanceEnum = SettingsUtils.getWidgetFilterImportance(this, widgetId);
            outdatedOnlyTasks = SettingsUtils.getWidgetFilterOutdatedOnlyTasks(this, widgetId);
        }
        else {
            categoryEnum = SettingsUtils.getFilterCategory(this);
            urgencyEnum = SettingsUtils.getFilterUrgency(this);
            importanceEnum = SettingsUtils.getFilterImportance(this);
            outdatedOnlyTasks = SettingsUtils.getFilterOutdatedOnlyTasks(this);
        }
    }

    /**
     * Writes all five values to the widget's or the app-wide settings, then finishes. The search
     * text is taken from the edit box at this moment. Category is written as the field holds it,
     * so "any" is stored as null, while urgency and importance may be stored as their Any
     * constants.
     */
    private void acceptClicked() {
        if (widgetId != null) {
            SettingsUtils.setWidgetFilterSearchText(this, widgetId, searchEditText.getText().toString());
            SettingsUtils.setWidgetFilterCategory(this, widgetId, categoryEnum);
            SettingsUtils.setWidgetFilterUrgency(this, widgetId, urgencyEnum);
            SettingsUtils.setWidgetFilterImportance(this, widgetId, importanceEnum);
            SettingsUtils.setWidgetFilterOutdatedOnlyTasks(this, widgetId, outdatedOnlyTasks);
            // The widget's filter changed, so widgets are redrawn before the activity closes.
            WidgetHelper.updateWidget(this);
        }
        else {
            SettingsUtils.setFilterSearchText(this, searchEditText.getText().toString());
            SettingsUtils.setFilterCategory(this, categoryEnum);
            SettingsUtils.setFilterUrgency(this, urgencyEnum);
            SettingsUtils.setFilterImportance(this, importanceEnum);
            SettingsUtils.setFilterOutdatedOnlyTasks(this, outdatedOnlyTasks);
        }
        finish();
    }
    /**
     * Unsaved edits in the fields are discarded: the stored filter is reset as a whole and the
     * screen closes at once instead of showing the reset values.
     */
    private void resetClicked() {
        if (widgetId != null) {
            SettingsUtils.resetWidgetFilter(this, widgetId);
            WidgetHelper.updateWidget(this);
        }
        else {
            SettingsUtils.resetFilter(this);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up from a widget's filter counts as accept and saves the edits. For the app-wide filter
        // it acts as Back, which leaves the stored filter unchanged.
        if (id == android.R.id.home) {
            if (widgetId != null) {
                acceptClicked();
            }
            else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshAllFields() {
        refreshCategoryLabel();
        refreshImportanceLabel();
        refreshUrgencyLabel();
        refreshOutdatedCheckbox();
        refreshSearchTextEditText();
    }

    /**
     * With no category, the label shows the placeholder title in gray; otherwise it shows the
     * formatted category in black. Here there is no Any constant, so null alone means unset.
     */
    private void refreshCategoryLabel() {
        String text = getString(R.string.category);
        int resColor = R.color.gray_155;
        if (categoryEnum != null) {
            text = EnumUtils.formatCategoryTitle(this, categoryEnum);
            resColor = R.color.black;
        }
        categoryLabel.setText(text);
        categoryLabel.setTextColor(ContextCompat.getColor(this, resColor));

    }
    private void refreshUrgencyLabel() {
        String text = getString(R.string.urgency);
        int resColor = R.color.gray_155;
        // Null and Any both fall back to the gray placeholder. For example, picking the any item
        // sets Any, and the label reverts to the plain urgency title.
        if ((urgencyEnum != null) && (urgencyEnum != UrgencyEnum.Any)) {
            text = EnumUtils.formatUrgencyString(this, urgencyEnum);
            resColor = R.color.black;
        }
        urgencyLabel.setText(text);
        urgencyLabel.setTextColor(ContextCompat.getColor(this, resColor));

    }
    private void refreshImportanceLabel() {
        String text = getString(R.string.importance);
        int resColor = R.color.gray_155;
        if ((importanceEnum != null) && (importanceEnum != ImportanceEnum.Any)) {
            text = EnumUtils.formatImportanceString(this, importanceEnum);
            resColor = R.color.black;
        }
        importanceLabel.setText(text);
        importanceLabel.setTextColor(ContextCompat.getColor(this, resColor));

    }
    private void refreshOutdatedCheckbox() {
        outdatedTasksCheckbox.setChecked(outdatedOnlyTasks);
    }

    /**
     * Reads the search text from settings each time it is called, so the box shows the stored text
     * rather than anything typed but not yet accepted.
     */
    private void refreshSearchTextEditText() {
        String text;
        if (widgetId != null) {
            text = SettingsUtils.getWidgetFilterSearchText(this, widgetId);
        }
        else {
            text = SettingsUtils.getFilterSearchText(this);
        }

        searchEditText.setText(text);
    }

    /**
     * The menu is built in code because the category titles come from
     * SettingsUtils.getCategoryText. Orders 0 to 8 keep the any item first, followed by the eight
     * categories in a fixed sequence.
     */
    private void showCategoryPopupMenu(){
        PopupMenu popupMenu = new PopupMenu(this, categoryLabel);
        popupMenu.getMenu().add(0, R.id.any, 0, getString(R.string.filter_category_any));
        popupMenu.getMenu().add(0, R.id.health, 1, SettingsUtils.getCategoryText(this, CategoryEnum.Health)).setIcon(R.drawable.circle_health);
        popupMenu.getMenu().add(0, R.id.relations, 2, SettingsUtils.getCategoryText(this, CategoryEnum.Relations)).setIcon(R.drawable.circle_relations);
        popupMenu.getMenu().add(0, R.id.people, 3, SettingsUtils.getCategoryText(this, CategoryEnum.People)).setIcon(R.drawable.circle_people);
        popupMenu.getMenu().add(0, R.id.vocation, 4, SettingsUtils.getCategoryText(this, CategoryEnum.Vocation)).setIcon(R.drawable.circle_vocation);
        popupMenu.getMenu().add(0, R.id.money, 5, SettingsUtils.getCategoryText(this, CategoryEnum.Money)).setIcon(R.drawable.circle_money);
        popupMenu.getMenu().add(0, R.id.perfect, 6, SettingsUtils.getCategoryText(this, CategoryEnum.Perfect)).setIcon(R.drawable.circle_perfect);
        popupMenu.getMenu().add(0, R.id.bright, 7, SettingsUtils.getCategoryText(this, CategoryEnum.Bright)).setIcon(R.drawable.circle_bright);
        popupMenu.getMenu().add(0, R.id.spirit, 8, SettingsUtils.getCategoryText(this, CategoryEnum.Spirit)).setIcon(R.drawable.circle_spirit);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.any:
                        // Any clears the category to null, which refreshCategoryLabel shows as the
                        // gray placeholder and accept stores as null.
                        categoryEnum = null;
                        break;
                    case R.id.health:
                        categoryEnum = CategoryEnum.Health;
                        break;
                    case R.id.relations:
                        categoryEnum = CategoryEnum.Relations;
                        break;
                    case R.id.people:
                        categoryEnum = CategoryEnum.People;
                        break;
                    case R.id.vocation:
                        categoryEnum = CategoryEnum.Vocation;
                        break;
                    case R.id.money:
                        categoryEnum = CategoryEnum.Money;
                        break;
                    case R.id.perfect:
                        categoryEnum = CategoryEnum.Perfect;
                        break;
                    case R.id.bright:
                        categoryEnum = CategoryEnum.Bright;
                        break;
                    case R.id.spirit:
                        categoryEnum = CategoryEnum.Spirit;
                        break;

                }
                refreshCategoryLabel();
                return true;
            }
        });
        // A MenuPopupHelper is shown over the same menu instead of popupMenu.show(), so that
        // setForceShowIcon can make the colored circle icons visible on the items.
        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popupMenu.getMenu(), categoryLabel);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

    }

    private void showUrgencyPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(this, urgencyLabel);
        // Items come from the menu resource. The ids any, urgent and not_urgent are mapped below;
        // any other id leaves urgencyEnum unchanged but still repaints the label.
        popupMenu.inflate(R.menu.popup_urgency_any);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.any:
                        urgencyEnum = UrgencyEnum.Any;
                        break;
                    case R.id.urgent:
                        urgencyEnum = UrgencyEnum.Urgent;
                        break;
                    case R.id.not_urgent:
                        urgencyEnum = UrgencyEnum.NotUrgent;
                        break;
                }
                refreshUrgencyLabel();
                return true;
            }
        });
        popupMenu.show();
    }
    private void showImportancePopupMenu() {
        PopupMenu popupMenu = new PopupMenu(this, importanceLabel);
        // Same pattern as urgency: an id outside the three cases leaves importanceEnum as it was.
        popupMenu.inflate(R.menu.popup_importance_any);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.any:
                        importanceEnum = ImportanceEnum.Any;
                        break;
                    case R.id.important:
                        importanceEnum = ImportanceEnum.Important;
                        break;
                    case R.id.not_iportant:
                        importanceEnum = ImportanceEnum.NotImportant;
                        break;
                }
                refreshImportanceLabel();
                return true;
            }
        });
        popupMenu.show();
    }

}
