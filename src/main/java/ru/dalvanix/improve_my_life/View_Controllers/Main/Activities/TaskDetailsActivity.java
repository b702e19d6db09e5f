/*
 * Creates or edits one task on a form screen. It reads the intent extras, hands the task id and
 * the category, urgency and importance to a TaskDetailsAdapter that owns the form fields, and
 * sends back, save, cancel and delete actions through a few private methods. Every add, update or
 * delete goes to the remote API first through APILoaderHelper. Only a successful callback changes
 * the local Realm database, refreshes the widget and closes the screen. A null taskId means a new
 * task. Tutorial mode stops the user from leaving without creating one.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.UUID;

import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Helpers.WidgetHelper;
import ru.dalvanix.improve_my_life.Interfaces.SnackDelegate;
import ru.dalvanix.improve_my_life.Interfaces.TaskDetailsDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.TaskDetailsAdapter;

import timber.log.Timber;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class TaskDetailsActivity extends BaseActivity implements SnackDelegate, TaskDetailsDelegate {

    //data
    private TaskDetailsAdapter taskDetailsAdapter;
    /**
     * Null when a new task is being created. It picks the toolbar title, whether saving calls add
     * or update, and whether the delete item only closes the screen.
     */
    private String taskId;
    /**
     * This and the next two enums are only filled from extras when taskId is null. For an existing
     * task they stay null and are passed that way to getMatrixColor and to the adapter.
     */
    private ImportanceEnum importanceEnum;
    private UrgencyEnum urgencyEnum;
    private CategoryEnum categoryEnum;
    /**
     * When true, cancel and delete show a toast instead of closing, and a tap-target prompt is
     * shown on start.
     */
    private boolean tutorialMode;
    /**
     * Copied into the adapter's draftMode during setup. It also stops the draft-saved toast after
     * a successful save.
     */
    private boolean fromDrafts;

    //ui
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private View loadingView;
    private View rootView;

    //Overriden
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. The toolbar must be found before parseArgs, which colours it.
        // parseArgs must run before setupActionBar and setupRecyclerView, which both read taskId
        // and the parsed enums.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_details);
        rootView = findViewById(R.id.rootView);
        toolbar = findViewById(R.id.toolbar);
        loadingView = findViewById(R.id.loadingView);
        recyclerView = findViewById(R.id.recyclerView);
        parseArgs();
        setupActionBar();
        setupControls();
        setupTutorialIfNeeded();
        setupRecyclerView();
    }

    //Args
    private void parseArgs() {
        this.taskId = getIntent().getStringExtra("taskId");
        this.tutorialMode = getIntent().getBooleanExtra("tutorial", false);
        this.fromDrafts = getIntent().getBooleanExtra("fromDraft", false);
        // The default of -1 means no category was passed, so only values above -1 are converted.
        int catNum = getIntent().getIntExtra("catId", -1);
        String importance = getIntent().getStringExtra("importance");
        String urgency = getIntent().getStringExtra("urgency");
        if (taskId == null) {
            if (catNum > -1) {
                categoryEnum = EnumUtils.parseCategoryFromSliceNum(catNum);
            }
            if (importance != null){
                // valueOf throws IllegalArgumentException if the extra is not the exact name of a
                // constant.
                importanceEnum = ImportanceEnum.valueOf(importance);
            }
            if (urgency != null) {
                urgencyEnum = UrgencyEnum.valueOf(urgency);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //линия статус бара
            int colorId = UIUtils.getMatrixColor(urgencyEnum, importanceEnum);
            int color = ContextCompat.getColor(this, colorId);
            toolbar.setBackgroundColor(color);
            // The translucent flag is cleared and system bar backgrounds are enabled, because
            // setStatusBarColor has no visible effect otherwise.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, colorId));
        }
    }

    //Private
    private void setupActionBar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int titleResId = taskId == null ? R.string.create_task : R.string.change_task;
        String title = getString(titleResId);
        getSupportActionBar().setTitle(title);
    }

    private void setupControls() {
        // The loading overlay starts hidden. Each API call shows it and each callback hides it
        // again.
        loadingView.setVisibility(View.GONE);
    }

    private void setupRecyclerView() {
        recyclerView.setItemAnimator(null);
        // This is true for a new task and when no stored entity matches taskId. It is false only
        // when the stored task has at least one checklist element.
        boolean emptyChecklistMode = true;
        if (taskId != null) {
            TaskEntity taskEntity = DataHelper.getTaskEntityById(taskId);
            if (taskEntity != null) {
                emptyChecklistMode = taskEntity.getChecklistElements().size() == 0;
            }
            else {
                emptyChecklistMode = true;
            }
        }
        taskDetailsAdapter = new TaskDetailsAdapter(
                this, this, this,recyclerView, taskId, categoryEnum,
                urgencyEnum, importanceEnum, emptyChecklistMode
        );
        // Set after construction. From then on the adapter's draftMode, not fromDrafts, decides
        // how back and save behave, and saveTask can switch it on.
        taskDetailsAdapter.draftMode = fromDrafts;
        recyclerView.setAdapter(taskDetailsAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state, such as the start of a drag, hides the soft
                // keyboard.
                UIUtils.hideKeyboardForActivity(TaskDetailsActivity.this);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * The checks run in this order. Draft mode behaves like cancel and saves nothing. An empty
     * form just closes. An invalid form scrolls to the top. Otherwise the data is saved and sent.
     * Unlike saveTask, an invalid new task here does not switch to draft mode.
     */
    private void backClicked() {
        if (taskDetailsAdapter.draftMode) {
            cancelTask();
        }
        else if (taskDetailsAdapter.isDataEmpty()) {
            finish();
        }
        else if (!taskDetailsAdapter.isDataValid(true)){
            recyclerView.scrollToPosition(0);
        }
        else {
            taskDetailsAdapter.saveDataAndRemoveFocus();
            if (taskId == null) {
                addTaskToAPI();
            }
            else {
                updateTaskInAPI();
            }
        }
    }

    /**
     * The caller must already have a Realm transaction open, because this changes a managed
     * entity. taskId is set after initWithModel so the entity keeps this screen's id whatever the
     * model carries.
     */
    private void updateTaskEntityByFields(TaskEntity taskEntity) {
        TaskModel taskModel = taskDetailsAdapter.formatTaskModelFromFields();
        taskEntity.initWithModel(taskModel);
        taskEntity.setTaskId(taskId);
    }

    private void addTaskToAPI() {
        TaskModel taskModel = taskDetailsAdapter.formatTaskModelFromFields();
        // A new task gets two identifiers: a random UUID as taskId and the value from
        // autoincrimentId as idString. addTaskToDB then uses idString as the Realm object's key.
        taskModel.taskId = UUID.randomUUID().toString();
        taskModel.idString = TaskEntity.autoincrimentId();
        loadingView.setVisibility(View.VISIBLE);
        APILoaderHelper.addTask(this, taskModel, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer statusCode, boolean success) {
                // If the screen is already closing when the response arrives, the callback does
                // nothing, so no dialog is shown and nothing is written to the database.
                if (TaskDetailsActivity.this.isFinishing()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                if (!success) {
                    // A failure with status code 310 opens the subscription screen. Any other
                    // failure, including a null code, shows the generic save error and keeps the
                    // form open for another try.
                    if (statusCode != null && statusCode == 310){
                        showSubscriptionActivity();
                    }
                    else {
                        UIUtils.showAlertDialog(TaskDetailsActivity.this, getString(R.string.warning), getString(R.string.error_generic_save));
                    }
                }
                else {
                    // The draft toast appears only when draft mode was turned on during this
                    // session. It does not appear for a task opened from drafts.
                    if (!fromDrafts) {
                        if (taskDetailsAdapter.draftMode) {
                            Timber.v("Draft toast");
                            Toast.makeText(TaskDetailsActivity.this, R.string.draft_saved, Toast.LENGTH_LONG).show();
                        }
                    }
                    // The local copy is written only after the server accepts the task.
                    addTaskToDB(taskModel);
                }
            }
        });
    }

    private void addTaskToDB(TaskModel taskModel) {
        // On any exception the transaction is cancelled and the Realm is closed before the alert,
        // so nothing is written and the screen stays open. Only a commit leads to the widget
        // refresh and finish.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            TaskEntity taskEntity = realm.createObject(TaskEntity.class, taskModel.idString);
            taskEntity.initWithModel(taskModel);
            realm.copyToRealm(taskEntity);
        }
        catch (Exception exc) {
            exc.printStackTrace();
            realm.cancelTransaction();
            realm.close();
            UIUtils.showAlertDialog(TaskDetailsActivity.this, getString(R.string.warning), getString(R.string.error_task_save_database));
            return;
        }
        realm.commitTransaction();
        realm.close();
        WidgetHelper.updateWidget(this);
        finish();
    }

    private void updateTaskInAPI() {
        ArrayList<TaskModel> taskModels = new ArrayList<>();
        // The update endpoint takes a list, and here it is sent a single model built from the
        // current fields.
        taskModels.add(taskDetailsAdapter.formatTaskModelFromFields());
        loadingView.setVisibility(View.VISIBLE);
        APILoaderHelper.updateTasks(this, taskModels, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer statusCode, boolean success) {
                if (TaskDetailsActivity.this.isFinishing()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                if (!success) {
                    if (statusCode != null && statusCode == 310){
                        showSubscriptionActivity();
                    }
                    else {
                        UIUtils.showAlertDialog(TaskDetailsActivity.this, getString(R.string.warning), getString(R.string.error_generic_save));
                    }
                }
                else {
                    if (!fromDrafts) {
                        if (taskDetailsAdapter.draftMode) {
                            Timber.v("Draft toast");
                            Toast.makeText(TaskDetailsActivity.this, R.string.draft_saved, Toast.LENGTH_LONG).show();
                        }
                    }
                    updateTaskInDB();
                }
            }
        });
    }

    private void updateTaskInDB() {
        // The entity is looked up before the transaction begins. If no task has this id, the null
        // entity throws inside the try block, and the database-error alert is shown instead of
        // closing.
        TaskEntity taskEntity = DataHelper.getTaskEntityById(taskId);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            updateTaskEntityByFields(taskEntity);
        }
        catch (Exception exc) {
            exc.printStackTrace();
            realm.cancelTransaction();
            realm.close();
            UIUtils.showAlertDialog(TaskDetailsActivity.this, getString(R.string.warning), getString(R.string.error_task_save_database));
            return;
        }
        realm.commitTransaction();
        realm.close();
        WidgetHelper.updateWidget(this);
        finish();
    }

    /**
     * Delete has no check for status code 310. Any failure shows the delete error, and success
     * removes the local row.
     */
    private void deleteTaskFromAPI() {
        ArrayList<String> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        loadingView.setVisibility(View.VISIBLE);
        APILoaderHelper.deleteTask(this, taskIds, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer statusCode, boolean success) {
                if (TaskDetailsActivity.this.isFinishing()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                if (!success) {
                    UIUtils.showAlertDialog(TaskDetailsActivity.this, getString(R.string.warning), getString(R.string.error_task_delete));
                }
                else {
                    deleteTaskFromDB();
                }
            }
        });
    }

    private void deleteTaskFromDB() {
        TaskEntity taskEntity = DataHelper.getTaskEntityById(taskId);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            // A missing entity throws NullPointerException here, which leads to the database
            // delete error.
            taskEntity.deleteFromRealm();
        }
        catch (Exception exc) {
            exc.printStackTrace();
            realm.cancelTransaction();
            realm.close();
            UIUtils.showAlertDialog(TaskDetailsActivity.this, getString(R.string.warning), getString(R.string.error_task_delete_database));
            return;
        }
        realm.commitTransaction();
        realm.close();
        WidgetHelper.updateWidget(this);
        finish();
    }


    //Delegate
    @Override
    public void onKeyHintClicked() {
        navigateToKeyHintActivity();
    }

    @Override
    public void onCancelClicked() {
        cancelTask();
    }

    @Override
    public void onSaveClicked() {
        saveTask();
    }

    /**
     * Outside draft mode, a new task that is not a tutorial task and fails validation switches the
     * adapter into draft mode and refreshes its buttons, but does not save. Example: the first
     * save tap on an invalid new task sets draftMode to true and returns. The second tap takes the
     * draft branch, saves if canSaveAsDraft allows it, and then shows the draft-saved toast.
     * Existing tasks and tutorial tasks must pass validation.
     */
    private void saveTask() {
        if (!taskDetailsAdapter.draftMode) {
            //not draft mode
            if (taskId == null && !tutorialMode) {
                if (!taskDetailsAdapter.isDataValid(true)){
                    taskDetailsAdapter.draftMode = true;
                    taskDetailsAdapter.refreshButtonsCell();
                    return;
                }
            }
            else {
                if (!taskDetailsAdapter.isDataValid(true)){
                    return;
                }
            }
        }
        else {
            //is draft mode
            if (!taskDetailsAdapter.canSaveAsDraft()) {
                return;
            }
        }
        //everything ok - saving
        taskDetailsAdapter.saveDataAndRemoveFocus();
        if (taskId == null) {
            addTaskToAPI();
        }
        else {
            updateTaskInAPI();
        }
    }

    /**
     * In tutorial mode the screen refuses to close until a task has been created.
     */
    private void cancelTask() {
        if (tutorialMode) {
            Toast.makeText(this, R.string.tutorial_error_must_create_task, Toast.LENGTH_LONG).show();
        }
        else {
            finish();
        }
    }

    /**
     * Deletion starts only from the Yes button. No just dismisses the dialog, and the task stays
     * as it is.
     */
    private void showDeleteTaskDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.confirm_delete_task);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTaskFromAPI();
            }
        });
        builder.setNegativeButton(R.string.No, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    //Override
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.task_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // For an unsaved task, delete behaves like cancel. An existing task first asks for
            // confirmation.
            case R.id.delete:
                if (taskId == null) {
                    if (tutorialMode) {
                        Toast.makeText(this, R.string.tutorial_error_must_create_task, Toast.LENGTH_LONG).show();
                    }
                    else {
                        finish();
                    }
                }
                else {
                    showDeleteTaskDialog();
                }
                return true;
            // The toolbar's up arrow goes through the same logic as the system back button.
            case android.R.id.home:
                backClicked();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so backClicked alone decides whether the screen closes.
        backClicked();
    }


    //Tutorial
    private void setupTutorialIfNeeded() {
        // The snackbar for tutorial stage 4 appears at once. The tap-target prompt is posted to
        // the main thread's Handler and shown 500 ms later.
        if (tutorialMode) {
            UIUtils.showSnackBarForTutorialStage(this, rootView, 4, this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupTutorialView();
                }
            }, 500);
        }
    }

    private void setupTutorialView() {
        int backColor = ContextCompat.getColor(this, R.color.tutorial_main);
        int textColor = ContextCompat.getColor(this, R.color.white);
        // The prompt points at fixed screen coordinates (75, 130) with a zero focal radius, so
        // only the background and the secondary text are drawn.
        MaterialTapTargetPrompt.Builder builder = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(75f, 130f)
                .setFocalRadius(0f)
                .setBackgroundColour(backColor)
                .setSecondaryTextColour(textColor)
                .setSecondaryText(R.string.tutorial_task_details)
                .setTextPadding(R.dimen.tutorial_text_padding);
        builder.show();
    }

    @Override
    public void skipClicked() {
        // The calling activity receives RESULT_OK with skipTutorial set to true, then this screen
        // closes.
        Intent intent = new Intent();
        intent.putExtra("skipTutorial", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showSubscriptionActivity() {
        Intent intent = new Intent(this, SubscriptionActivity.class);
        startActivity(intent);
    }

    private void navigateToKeyHintActivity() {
        // The help page address gets the current locale string as its lang parameter and is opened
        // with ACTION_VIEW, usually in a browser.
        String urlString = String.format("https://taskmatrix.example/kb/whyisitimportanttousekeytasks?lang=%s", SettingsUtils.getCurrentLocaleString(this));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        startActivity(intent);
    }
}
