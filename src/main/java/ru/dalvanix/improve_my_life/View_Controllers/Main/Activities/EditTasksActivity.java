/*
 * Screen for editing or deleting several stored tasks at once, identified by the task IDs passed
 * in the launching intent. The user picks an optional new category, urgency and importance from
 * popup menus; each choice is kept in a field where null means "leave this attribute as it is".
 * Accepting first sends modified copies of the tasks to the server through APILoaderHelper, and
 * only after the server reports success writes the same changes into the local Realm database,
 * refreshes the widget and closes. Deleting follows the same order: confirmation dialog, server
 * request, then local removal, widget refresh and close.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Helpers.WidgetHelper;
import ru.dalvanix.improve_my_life.R;

/**
 * Holds the selected IDs and the three pending choices that are shared by the accept and delete
 * paths.
 */
public class EditTasksActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView categoryLabel;
    private TextView urgencyLabel;
    private TextView importanceLabel;
    private Button acceptButton;
    private Button deleteButton;
    private View loadingView;
    /**
     * Null means the category of each task is left untouched; set only from the category popup.
     */
    private CategoryEnum categoryEnum;
    /**
     * Null means the urgency of each task is left untouched; set only from the urgency popup.
     */
    private UrgencyEnum urgencyEnum;
    /**
     * Null means the importance of each task is left untouched; set only from the importance
     * popup.
     */
    private ImportanceEnum importanceEnum;
    /**
     * Task IDs taken from the intent extra "tasks"; every server and database step iterates this
     * list.
     */
    private List<String> tasksList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tasks);

        toolbar = findViewById(R.id.toolbar);
        categoryLabel = findViewById(R.id.categoryLabel);
        urgencyLabel = findViewById(R.id.urgencyLabel);
        importanceLabel = findViewById(R.id.importanceLabel);
        acceptButton = findViewById(R.id.acceptButton);
        deleteButton = findViewById(R.id.deleteButton);
        loadingView = findViewById(R.id.loadingView);

        // Arguments must be parsed first, because setupActionBar reads the size of tasksList.
        parseArgs();
        setupActionBar();
        setupControls();
        // All three choices are still null here, so every label starts out in its grey placeholder
        // state.
        refreshAllFields();
    }

    private void parseArgs(){
        // The launching intent is expected to carry this extra; the title and every later step
        // read the list.
        tasksList = getIntent().getStringArrayListExtra("tasks");
    }

    private void setupActionBar(){
        setSupportActionBar(toolbar);
        // Enables the up arrow, which onOptionsItemSelected handles through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Appends the number of selected tasks, for example three IDs give the activity title
        // string followed by " (3)".
        String text = String.format("%s (%d)", getString(R.string.activity_edit_tasks), tasksList.size());
        getSupportActionBar().setTitle(text);
    }

    private void setupControls(){
        // The loading overlay stays hidden until a server request starts.
        loadingView.setVisibility(View.GONE);

        categoryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptClicked();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteClicked();
            }
        });

    }

    /**
     * An edit is valid when at least one attribute has been chosen; with all three null there is
     * nothing to send.
     */
    private boolean isDataValid(){
        if (categoryEnum == null && urgencyEnum == null && importanceEnum == null) {
            Toast.makeText(EditTasksActivity.this, R.string.error_edit_tasks_nothing_changed, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void acceptClicked(){
        if (!isDataValid()) return;
        updateTasksInAPI();
    }

    private void deleteClicked(){
        showConfirmDeleteDialog();
    }

    private void showConfirmDeleteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.confirm_delete_tasks);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTasksFromAPI();
            }
        });

        builder.setNegativeButton(R.string.No, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the models sent to the server from the current database rows, with the pending
     * choices applied to each row.
     */
    private ArrayList<TaskModel> getTaskModels() {

        ArrayList<TaskModel> tasks = new ArrayList<>();
        // Opens its own Realm instance, which is closed once the loop is done.
        Realm realm = Realm.getDefaultInstance();

        for (String taskId : tasksList) {

            TaskEntity taskEntity = realm.where(TaskEntity.class)
                    .equalTo(TaskEntity.TASK_ID, taskId)
                    .findFirst();

            // IDs that no longer exist locally are skipped, so the result can be shorter than
            // tasksList.
            if (taskEntity != null) {

                // Unmanaged copy: edits stay out of the database until the server accepts them
                TaskEntity editedTask = realm.copyFromRealm(taskEntity);

                // Only the non-null choices are applied; a task keeps its stored value for any
                // attribute left unset.
                if (taskEntity != null && (categoryEnum != null || urgencyEnum != null || importanceEnum != null)) {
                    if (categoryEnum != null) {
                        editedTask.setCategory(categoryEnum);
                    }

                    if (urgencyEnum != null) {
                        editedTask.setUrgency(urgencyEnum);
                    }

                    if (importanceEnum != null) {
                        editedTask.setImportance(importanceEnum);
                    }
                }

                // The model is built from the edited copy, so the server receives the new values
                // while the database row still holds the old ones.
                tasks.add(editedTask.formatModel());

            }
        }
        realm.close();
        return tasks;
    }

    private void updateTasksInAPI(){
        ArrayList<TaskModel> editedTasks = getTaskModels();

        // Models are built before the overlay is shown; the overlay stays up until the callback
        // runs.
        loadingView.setVisibility(View.VISIBLE);

        APILoaderHelper.updateTasks(this, editedTasks, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer status, boolean isSuccess) {
                // The callback may arrive after the screen has been closed; in that case no view
                // or database work is done.
                if (isFinishing()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                if (!isSuccess){
                    // On failure the screen stays open with the user's choices intact, and nothing
                    // has been written locally.
                    UIUtils.showAlertDialog(EditTasksActivity.this, getString(R.string.warning), getString(R.string.error_generic_save));
                    return;
                }
                // The local database is changed only once the server has accepted the edit.
                saveChangesToDB();
            }
        });
    }

    private void deleteTasksFromAPI(){
        loadingView.setVisibility(View.VISIBLE);

        // The raw ID list is sent as is; no local lookup is done before the request.
        APILoaderHelper.deleteTask(this, tasksList, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer status, boolean isSuccess) {
                if (isFinishing()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                if (!isSuccess){
                    UIUtils.showAlertDialog(EditTasksActivity.this, getString(R.string.warning), getString(R.string.error_task_delete));
                    return;
                }
                // Local rows are removed only after the server confirms the deletion.
                deleteTasksFromDB();
            }
        });
    }

    /**
     * Repeats the edit rule of getTaskModels on the managed rows inside one transaction, so the
     * database ends up matching what was sent to the server.
     */
    private void saveChangesToDB(){
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        for (String taskId : tasksList) {

            TaskEntity taskEntity = realm.where(TaskEntity.class)
                    .equalTo(TaskEntity.TASK_ID, taskId)
                    .findFirst();

            // Rows missing locally are skipped, and each attribute whose choice is null keeps its
            // stored value.
            if (taskEntity != null && (categoryEnum != null || urgencyEnum != null || importanceEnum != null)) {
                if (categoryEnum != null) {
                    taskEntity.setCategory(categoryEnum);
                }

                if (urgencyEnum != null) {
                    taskEntity.setUrgency(urgencyEnum);
                }

                if (importanceEnum != null) {
                    taskEntity.setImportance(importanceEnum);
                }
            }
        }
        realm.commitTransaction();
        realm.close();
        // The widget is refreshed after the commit so it reads the changed data, then the screen
        // closes.
        WidgetHelper.updateWidget(this);
        finish();
    }

    /**
     * Removes every selected task still present locally in a single transaction, then refreshes
     * the widget and closes the screen.
     */
    private void deleteTasksFromDB(){
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        for (String taskId : tasksList) {

            TaskEntity taskEntity = realm.where(TaskEntity.class)
                    .equalTo(TaskEntity.TASK_ID, taskId)
                    .findFirst();

            // IDs with no matching row are ignored, so deleting tasks that are already gone
            // locally does not fail.
            if (taskEntity == null) {
                continue;
            }

            if (taskEntity != null) {
                taskEntity.deleteFromRealm();
            }
        }
        realm.commitTransaction();
        realm.close();
        WidgetHelper.updateWidget(this);
        finish();
    }

    private void refreshAllFields(){
        refreshCategoryLabel();
        refreshImportanceLabel();
        refreshUrgencyLabel();
    }

    /**
     * Shows the chosen category in black, or the grey placeholder "category" text when no change
     * is pending; the urgency and importance labels follow the same rule.
     */
    private void refreshCategoryLabel(){
        String text;
        int colorID;
        if (categoryEnum != null) {
            text = EnumUtils.formatCategoryTitle(this, categoryEnum);
            colorID = R.color.black;
        } else {
            text = getString(R.string.category);
            colorID = R.color.gray_155;
        }
        categoryLabel.setText(text);
        categoryLabel.setTextColor(ContextCompat.getColor(this, colorID));
    }

    private void refreshUrgencyLabel(){
        String text;
        int colorID;
        if (urgencyEnum != null) {
            text = EnumUtils.formatUrgencyString(this, urgencyEnum);
            colorID = R.color.black;
        } else {
            text = getString(R.string.urgency);
            colorID = R.color.gray_155;
        }
        urgencyLabel.setText(text);
        urgencyLabel.setTextColor(ContextCompat.getColor(this, colorID));
    }

    private void refreshImportanceLabel(){
        String text;
        int colorID;
        if (importanceEnum != null) {
            text = EnumUtils.formatImportanceString(this, importanceEnum);
            colorID = R.color.black;
        } else {
            text = getString(R.string.importance);
            colorID = R.color.gray_155;
        }
        importanceLabel.setText(text);
        importanceLabel.setTextColor(ContextCompat.getColor(this, colorID));
    }

    /**
     * Category choice popup; unlike the urgency and importance menus it goes through
     * MenuPopupHelper so the menu icons are shown.
     */
    private void showCategoryPopupMenu(){

        PopupMenu dropDownMenu = new PopupMenu(this, categoryLabel);
        dropDownMenu.inflate(R.menu.popup_category_edit);

        dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.spirit:
                        categoryEnum = CategoryEnum.Spirit;
                        break;

                    case R.id.perfect:
                        categoryEnum = CategoryEnum.Perfect;
                        break;

                    case R.id.bright:
                        categoryEnum = CategoryEnum.Bright;
                        break;

                    case R.id.health:
                        categoryEnum = CategoryEnum.Health;
                        break;

                    case R.id.money:
                        categoryEnum = CategoryEnum.Money;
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

                    // The "none" item clears the choice, which means the category is left
                    // unchanged when saving, not erased.
                    case R.id.none:
                        categoryEnum = null;
                        break;
                }


                // Runs for every click, including an item matched by no case, which leaves the
                // choice as it was.
                refreshCategoryLabel();
                return true;
            }
        });

        // MenuPopupHelper is built on the popup's own menu, so the listener set above still
        // handles the clicks.
        MenuPopupHelper options = new MenuPopupHelper(this, (MenuBuilder) dropDownMenu.getMenu(), categoryLabel);
        options.setForceShowIcon(true);
        options.show();
    }

    private void showUrgencyPopupMenu(){

        PopupMenu dropDownMenu = new PopupMenu(this, urgencyLabel);
        dropDownMenu.inflate(R.menu.popup_urgency_edit);

        dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.urgent:
                        urgencyEnum = UrgencyEnum.Urgent;
                        break;

                    case R.id.not_urgent:
                        urgencyEnum = UrgencyEnum.NotUrgent;
                        break;

                    // Clearing the choice leaves urgency unchanged on save.
                    case R.id.none:
                        urgencyEnum = null;
                        break;
                }

                refreshUrgencyLabel();
                return true;
            }
        });

        dropDownMenu.show();
    }

    private void showImportancePopupMenu(){

        PopupMenu dropDownMenu = new PopupMenu(this, importanceLabel);
        dropDownMenu.inflate(R.menu.popup_importance_edit);

        dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.important:
                        importanceEnum = ImportanceEnum.Important;
                        break;

                    // This menu item ID is matched exactly as it is declared in the menu resource.
                    case R.id.not_iportant:
                        importanceEnum = ImportanceEnum.NotImportant;
                        break;

                    // Clearing the choice leaves importance unchanged on save.
                    case R.id.none:
                        importanceEnum = null;
                        break;
                }

                refreshImportanceLabel();
                return true;
            }
        });

        dropDownMenu.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The toolbar's up arrow behaves like the back button and closes the screen without
            // saving anything.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
