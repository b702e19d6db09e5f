/*
 * Shows the user's non-draft tasks from the local Realm database in a RecyclerView and lets the
 * user complete, select, bulk-edit, delete and add them. setupFilterParams copies the stored
 * filter settings from SettingsUtils into fields, then redraws the filter panel and re-queries the
 * list. refreshTasksList builds its Realm query from those same fields. Server calls through
 * APILoaderHelper are asynchronous; each callback first checks isAdded and, on success, rebuilds
 * the list from Realm. The adapter reports taps back through the TaskDelegate methods, and the
 * enabled flag gates the add, edit and filter-reset buttons as well as task clicks and long
 * clicks.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.smartlook.sdk.smartlook.Smartlook;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.AppController;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.PeriodicTypeEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Classes.WrapContentLinearLayoutManager;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Helpers.WidgetHelper;
import ru.dalvanix.improve_my_life.Interfaces.TaskDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.EditTasksActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.FilterActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.TasksAdapter;

// Задачи
public class TasksFragment extends Fragment implements TaskDelegate {

    /**
     * clickView is shown by setEnabled(false) and hidden by setEnabled(true); tapping it shows a
     * tutorial hint toast.
     */
    private View loadingView, emptyView, filterPanelView, filterFirstRowView, clickView;
    private RecyclerView recyclerView;
    private Button editButton;
    private TextView emptyTitleLabel, filterTypeLabel, filterInLabel, filterOutdatedLabel, filterCategoryLabel, filterSearchTextLabel;
    private ImageView filterCategoryImageView;
    private FloatingActionButton addButton;

    /**
     * The adapter's tasksList and editMode fields are read and written directly from this class.
     */
    private TasksAdapter tasksAdapter;
    /**
     * emptyTitleStr is the empty-list text outside filter mode; updateControlsForCurrentMode
     * switches it between the normal and edit-mode wording. A null or empty filterSearchTextStr
     * means no text search.
     */
    private String emptyTitleStr, filterSearchTextStr;

    /**
     * setupFilterParams fills these from SettingsUtils. A null category, or a null or Any urgency
     * or importance, means that criterion is not applied.
     */
    private CategoryEnum filterCategory;
    private UrgencyEnum filterUrgency;
    private ImportanceEnum filterImportance;
    /**
     * filterMode decides whether refreshTasksList applies any criteria at all and whether the
     * filter panel can be shown.
     */
    private boolean filterMode, filterOutdatedOnlyTasks;
    private View filterCloseView;
    /**
     * undoTaskEntity is an unmanaged copy used by the snackbar undo action. selectedTaskEntity is
     * the list entity picked by long click and waiting for confirmation in the delete dialog.
     */
    private TaskEntity undoTaskEntity, selectedTaskEntity;

    /**
     * While false, the add, edit and filter-reset buttons, task clicks and long clicks do nothing.
     */
    private boolean enabled = true;

    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Создание интерфейса
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_tasks, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        loadingView = view.findViewById(R.id.loadingView);

        addButton = view.findViewById(R.id.addButton);
        editButton = view.findViewById(R.id.editButton);

        emptyView = view.findViewById(R.id.emptyView);
        emptyTitleLabel = view.findViewById(R.id.emptyTitleLabel);

        filterPanelView = view.findViewById(R.id.filterPanelView);
        filterFirstRowView = view.findViewById(R.id.filterFirstRowView);
        filterTypeLabel = view.findViewById(R.id.filterTypeLabel);
        filterInLabel = view.findViewById(R.id.filterInLabel);
        filterCategoryImageView = view.findViewById(R.id.filterCategoryImageView);
        filterCategoryLabel = view.findViewById(R.id.filterCategoryLabel);
        filterCloseView = view.findViewById(R.id.filterCloseView);
        filterOutdatedLabel = view.findViewById(R.id.filterOutdatedLabel);
        filterSearchTextLabel = view.findViewById(R.id.searchTextLabel);

        clickView = view.findViewById(R.id.clickView);

        return view;
    }

    // Инициализация, установка прослушивателей
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Runs after onCreateView, so every view reference is already set before the adapter and
        // listeners are attached.
        super.onActivityCreated(savedInstanceState);

        // Reports the screen to analytics, using the class's simple name as both the screen name
        // and the class override.
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        Smartlook.trackCustomEvent(getClass().getSimpleName(), new Bundle());

        // Надпись, если задач нет
        emptyTitleStr = getString(R.string.tasks_empty);

        // Параметры RecycledView (адаптер, фиксированный размер)
        setupRecyclerView();

        // Параметры интерфейса
        setupControls();

        // On first creation filterMode still holds its default of false, so this hides the panel
        // until onResume loads the stored filter.
        refreshFilterPanel();

        // Sets the button visibility and the empty-list text to match the adapter's current
        // editMode.
        updateControlsForCurrentMode();
	}

    // Параметры RecycledView
    private void setupRecyclerView() {

        // A fixed size lets RecyclerView skip re-measuring itself when item contents change.
        recyclerView.setHasFixedSize(true);

        // Uses a vertical list that is not reversed.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.list_divider));

        recyclerView.addItemDecoration(itemDecoration);

        tasksAdapter = new TasksAdapter(getActivity());
        // With this delegate set, the adapter calls back into onTaskClicked, onTaskLongClicked and
        // onCompleteClicked.
        tasksAdapter.taskDelegate = this;
        recyclerView.setAdapter(tasksAdapter);
    }

    // Параметры интерфейса
    private void setupControls() {

        // Both overlays start hidden. reloadTasksListFromAPI and refreshTasksList show or hide
        // them later.
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (enabled) {
                    navigateToAddTask();
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (enabled) {
                    editClicked();
                }
            }
        });

        filterCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (enabled) {

                    // Clears the stored filter, then re-reads it, so the fields, the panel and the
                    // list all reflect the reset.
                    SettingsUtils.resetFilter(getActivity());

                    setupFilterParams();
                }
            }
        });

        // This listener does not check enabled, because the view is visible exactly while the
        // fragment is disabled.
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String tipStr = getString(R.string.tutorial_tasks_swipe);
                // Only the last line of the tutorial text is shown. For example, a two-line text
                // "Tap\nSwipe" produces the toast "Swipe".
                String[] tipArray = tipStr.split("\n");
                String tutorialTipStr = tipStr.trim();
                if (tipArray != null && tipArray.length > 0) {
                    tutorialTipStr = tipArray[tipArray.length - 1];
                }

                Toast toast = Toast.makeText(getActivity(), tutorialTipStr, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    // Переключение режима редактирования
    private void switchEditMode() {

        // Toggling the flag and then re-querying makes every row redraw in the new mode.
        tasksAdapter.editMode = !tasksAdapter.editMode;

        refreshTasksList();
        updateControlsForCurrentMode();
    }

    // Установка интерфейса в зависимости от режима редактирования
    private void updateControlsForCurrentMode() {

        // Edit mode hides the add button and shows the edit button, which opens the bulk editor
        // for the selected tasks.
        if (tasksAdapter != null && tasksAdapter.editMode) {
            addButton.hide();
            editButton.setVisibility(View.VISIBLE);
            emptyTitleStr = getString(R.string.tasks_empty_edit);
        } else {
            addButton.show();
            editButton.setVisibility(View.GONE);
            emptyTitleStr = getString(R.string.tasks_empty);
        }
    }

    // Клик по кнопке редактирования
    private void editClicked() {

        // Selection is stored on the Realm entities themselves; in edit mode, onTaskClicked and
        // onCompleteClicked toggle it.
        ArrayList<String> taskIds = new ArrayList<>();
        for (TaskEntity entity : tasksAdapter.tasksList) {
            if (entity.isSelected()) {
                taskIds.add(entity.getTaskId());
            }
        }

        // If nothing is selected, a toast is shown and no activity is started.
        if (taskIds.size() == 0) {
            Toast.makeText(getActivity(), R.string.error_tasks_edit_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(getActivity(), EditTasksActivity.class);
        // Only task ids are passed, and EditTasksActivity reads them under the key "tasks".
        intent.putStringArrayListExtra("tasks", taskIds);
        startActivity(intent);
    }

    // Получение параметров фильтра
    private void setupFilterParams() {

        // getActivity returns null while the fragment is not attached. The application context is
        // used instead so that the settings can still be read.
        Context context = getActivity();
        if(context == null) {
            context = AppController.getAppContext();
        }

        filterMode = SettingsUtils.isFiltering(context);
        filterCategory = SettingsUtils.getFilterCategory(context);
        filterUrgency = SettingsUtils.getFilterUrgency(context);
        filterImportance = SettingsUtils.getFilterImportance(context);
        filterOutdatedOnlyTasks = SettingsUtils.getFilterOutdatedOnlyTasks(context);
        filterSearchTextStr = SettingsUtils.getFilterSearchText(context);

        // The panel is redrawn first and then the list, both from the freshly read fields.
        refreshFilterPanel();
        refreshTasksList();
    }

    // Обновление панели с фильтрами
    private void refreshFilterPanel() {

        // When not filtering, the panel is hidden and the rest of this method is skipped.
        filterPanelView.setVisibility(filterMode ? View.VISIBLE : View.GONE);
        if (!filterMode) {
            return;
        }

        filterOutdatedLabel.setVisibility(filterOutdatedOnlyTasks ? View.VISIBLE : View.GONE);

        // The search row appears only for non-empty text, which is inserted into a format string
        // resource.
        boolean searchFiltering = (filterSearchTextStr != null && filterSearchTextStr.length() > 0);
        filterSearchTextLabel.setVisibility(searchFiltering ? View.VISIBLE : View.GONE);

        if (searchFiltering) {
            String labelStr = getActivity().getResources().getString(R.string.filter_result_search_text);
            labelStr = String.format(labelStr, filterSearchTextStr);
            filterSearchTextLabel.setText(labelStr);
        }

        // The type label is hidden when neither urgency nor importance restricts anything. For
        // example, urgency Any with a real importance still shows it. The "in" connector appears
        // only when a category follows it.
        if ((filterUrgency == null || filterUrgency == UrgencyEnum.Any) && (filterImportance == null || filterImportance == ImportanceEnum.Any)) {
            filterTypeLabel.setVisibility(View.GONE);
            filterInLabel.setVisibility(View.GONE);
        } else {
            filterTypeLabel.setVisibility(View.VISIBLE);
            filterInLabel.setVisibility(filterCategory != null ? View.VISIBLE : View.GONE);
            String filterTypeStr = EnumUtils.formatTaskType(getActivity(), filterImportance, filterUrgency);
            // getTypeColor returns a color resource id, which ContextCompat resolves to an actual
            // color.
            int taskColor = EnumUtils.getTypeColor(filterImportance, filterUrgency);
            filterTypeLabel.setText(filterTypeStr);
            filterTypeLabel.setTextColor(ContextCompat.getColor(getActivity(), taskColor));
            filterFirstRowView.setVisibility(View.VISIBLE);
        }

        // A category filter shows its title and icon, and also makes the first row visible.
        if (filterCategory != null) {
            String categoryStr = EnumUtils.formatCategoryTitle(getActivity(), filterCategory);
            int categoryImageId = EnumUtils.formatCategoryImage(filterCategory);

            filterCategoryLabel.setText(categoryStr);
            filterCategoryImageView.setImageResource(categoryImageId);

            filterCategoryLabel.setVisibility(View.VISIBLE);
            filterCategoryImageView.setVisibility(View.VISIBLE);
            filterFirstRowView.setVisibility(View.VISIBLE);
        } else {
            filterCategoryLabel.setVisibility(View.GONE);
            filterCategoryImageView.setVisibility(View.GONE);
        }

        // With no type and no category, the first row would be empty. It is hidden if the outdated
        // or search rows still show something; otherwise the whole panel is hidden, so filter mode
        // with no criteria shows no panel.
        if ((filterUrgency == null || filterUrgency == UrgencyEnum.Any) && (filterImportance == null || filterImportance == ImportanceEnum.Any) && filterCategory == null) {
            if (filterOutdatedOnlyTasks || (filterSearchTextStr != null && filterSearchTextStr.length() > 0)) {
                filterFirstRowView.setVisibility(View.GONE);
            } else {
                filterPanelView.setVisibility(View.GONE);
            }
        }
    }

    // Дополнительная загрузка задач
    private void reloadTasksListFromAPI() {

        // The loading view stays up until the server replies, whether the reply succeeds or fails.
        loadingView.setVisibility(View.VISIBLE);

        APILoaderHelper.loadTasks(getActivity(), new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer resultCode, boolean success) {

                // The reply can arrive after the fragment is detached. Touching views or calling
                // getString at that point would fail, so the callback returns early.
                if (!isAdded()) {
                    return;
                }

                loadingView.setVisibility(View.GONE);

                // On failure the list is left as it is. On success it is rebuilt from Realm, and
                // nothing from the response is read here.
                if (!success) {
                    return;
                }

                refreshTasksList();
            }
        });
    }

    // Обновление списка задач
    private void refreshTasksList() {

        // Both branches exclude drafts and sort by ORDER_ID. Filter mode ANDs each active
        // criterion onto the base query.
        RealmResults<TaskEntity> results;
        if (!filterMode) {
            results = Realm.getDefaultInstance().where(TaskEntity.class)
                    .equalTo(TaskEntity.IS_DRAFT, false)
                    .sort(TaskEntity.ORDER_ID)
                    .findAll();

            // The adapter receives a live RealmResults, and notifyDataSetChanged forces an
            // immediate redraw of every row.
            tasksAdapter.tasksList = results;
            tasksAdapter.notifyDataSetChanged();

            emptyTitleLabel.setText(emptyTitleStr);
            // The empty view is shown exactly when the query returns no tasks.
            emptyView.setVisibility(results.size() > 0 ? View.GONE : View.VISIBLE);

        } else {

            RealmQuery<TaskEntity> query = Realm.getDefaultInstance().where(TaskEntity.class)
                    .equalTo(TaskEntity.IS_DRAFT, false);

            // Enum criteria are compared as their toString text against string fields.
            if (filterCategory != null) {
                String filterCategoryStr = filterCategory.toString();
                query = query.and().equalTo(TaskEntity.CATEGORY, filterCategoryStr);
            }

            // Any, or null, places no restriction on urgency.
            if (filterUrgency != null && filterUrgency != UrgencyEnum.Any) {
                String filterUrgencyStr = filterUrgency.toString();
                query = query.and().equalTo(TaskEntity.URGENCY, filterUrgencyStr);
            }

            if (filterImportance != null && filterImportance != ImportanceEnum.Any) {
                String filterImportanceStr = filterImportance.toString();
                query = query.and().equalTo(TaskEntity.IMPORTANCE, filterImportanceStr);
            }

            // "Outdated" means DATE is earlier than the current moment, which includes times
            // earlier today.
            if (filterOutdatedOnlyTasks) {
                Date today = new Date();
                query = query.and().lessThan(TaskEntity.DATE, today);
            }

            // The search uppercases the text and looks for it in TITLE_UPPERCASE,
            // COMMENT_UPPERCASE or any checklist element's textUppercase; a match in one of them
            // is enough. For example, "milk" becomes "MILK" and matches a title field holding "BUY
            // MILK".
            if (filterSearchTextStr != null && filterSearchTextStr.length() > 0) {

                query = query.and().beginGroup()
                        .contains(TaskEntity.TITLE_UPPERCASE, filterSearchTextStr.toUpperCase())
                        .or().contains(TaskEntity.COMMENT_UPPERCASE, filterSearchTextStr.toUpperCase())
                        .or().contains("checklistElements.textUppercase", filterSearchTextStr.toUpperCase())
                        .endGroup();
            }

            results = query.sort(TaskEntity.ORDER_ID).findAll();

            tasksAdapter.tasksList = results;
            tasksAdapter.notifyDataSetChanged();

            // In filter mode the empty text is the no-results message instead of emptyTitleStr.
            emptyTitleLabel.setText(R.string.tasks_empty_filter_result);
            emptyView.setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    // Переход на активность - добавление задачи
	private void navigateToAddTask() {

        // In filter mode the new task is prefilled from the active filter: the category as a slice
        // number, and importance and urgency as enum text.
        Intent intent = new Intent(getActivity(), TaskDetailsActivity.class);

        if (filterMode) {

            if (filterCategory != null) {
                Integer sliceNum = EnumUtils.formatCategoryToSliceNum(filterCategory);
                // A category without a slice number is simply not passed.
                if (sliceNum != null) {
                    intent.putExtra("catId", sliceNum.intValue());
                }
            }

            if (filterImportance != null && filterImportance != ImportanceEnum.Any) {
                intent.putExtra("importance", filterImportance.toString());
            }

            if (filterUrgency != null && filterUrgency != UrgencyEnum.Any) {
                intent.putExtra("urgency", filterUrgency.toString());
            }
        }

        // The activity is started for a result with MainActivity.TASK_DETAILS_CODE.
        startActivityForResult(intent, MainActivity.TASK_DETAILS_CODE);
	}

    // Переход на активность - фильтр
    private void navigateToFilterActivity() {

        Intent intent = new Intent(getActivity(), FilterActivity.class);
        startActivity(intent);
    }

    // Вызвается, когда фрагмент виден
    @Override
    public void onResume() {
        // Each resume re-reads the filter, shows the local list, and starts a server reload that
        // rebuilds the list again if it succeeds.
        super.onResume();

        // Для того чтобы не перегружать задачи, если они ещё не открыты
        if (!isAdded()) {
            return;
        }

        try {
            setupFilterParams();
            reloadTasksListFromAPI();
            refreshTasksList();
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a failure here leaves the screen open.
            e.printStackTrace();
        }
    }

    // На нажатие кнопки в меню (фильтр или редактор)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // After FilterActivity finishes, the new filter takes effect because onResume re-reads the
        // settings.
        switch (item.getItemId()) {

            case R.id.filter:
                navigateToFilterActivity();
                return true;

            case R.id.edit:
                switchEditMode();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // При нажатии на иконку выполнения задачи
    @Override
    public void onCompleteClicked(final int pos) {

        // The task is looked up again by id in a fresh Realm instance. The hide-completed setting
        // is read before any change is made.
        String taskId = tasksAdapter.tasksList.get(pos).getTaskId();
        final boolean hideCompletedTasks = SettingsUtils.getHideCompletedTasks(getActivity());

        Realm realm = Realm.getDefaultInstance();

        try {
            TaskEntity entity = realm.where(TaskEntity.class).equalTo(TaskEntity.TASK_ID, taskId).findFirst();

            // In edit mode, tapping the completion icon toggles selection, the same as a row
            // click, and nothing is completed.
            if (tasksAdapter.editMode) {

                if (entity != null) {
                    realm.beginTransaction();
                    entity.setSelected(!entity.isSelected());
                    realm.commitTransaction();

                    tasksAdapter.notifyItemChanged(pos);
                }
                return;
            }

            if (entity != null) {
                realm.beginTransaction();
                // The completed flag is flipped locally at once. If the server save fails,
                // saveTaskEntityToAPI flips it back.
                entity.setCompleted(!entity.isCompleted());
                realm.commitTransaction();

                // This is computed after the flip, so it is true only when a periodic task has
                // just been marked completed.
                final boolean isPeriodicTask = entity.getPeriodicType() != null && entity.getPeriodicType() != PeriodicTypeEnum.None && entity.isCompleted();
                // The copy is taken after the flip and is unmanaged, so it stays readable for the
                // undo action after this Realm closes.
                undoTaskEntity = realm.copyFromRealm(entity);

                saveTaskEntityToAPI(entity, new CompletedHandler() {
                    @Override
                    public void completed() {
                        // When completed tasks are hidden, or the task is periodic, the whole list
                        // is reloaded. Otherwise only the tapped row is redrawn.
                        if (hideCompletedTasks || isPeriodicTask) {
                            reloadTasksListFromAPI();
                            if (isPeriodicTask) {
                                Toast.makeText(getActivity(), getString(R.string.complete_periodic_task), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            tasksAdapter.notifyItemChanged(pos);
                        }

                        // Completion changes are pushed to the home-screen widget once the save
                        // has succeeded.
                        WidgetHelper.updateWidget(getActivity());
                    }
                });
            }

            // Undo is offered only when the task has just been completed and completed tasks are
            // hidden, because in that case its row disappears.
            if (entity.isCompleted() && hideCompletedTasks && undoTaskEntity != null) {
                Snackbar snackbar = Snackbar.make(recyclerView, R.string.task_was_hidden, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tutorial_snackbar));
                snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.main_foreground));

                snackbar.setAction(R.string.Cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Undo changes the unmanaged copy, not Realm, and sends it to the server.
                        // A successful save reloads the list.
                        undoTaskEntity.setCompleted(false);
                        saveTaskEntityToAPI(undoTaskEntity, new CompletedHandler() {
                            @Override
                            public void completed() {
                                reloadTasksListFromAPI();
                            }
                        });
                    }
                });
                snackbar.show();
            }
        } finally {
            // Closes the instance opened above, including after the early edit-mode return or an
            // exception.
            realm.close();
        }
    }

    // При клике по задаче
    @Override
    public void onTaskClicked(int pos) {

        if (!enabled) {
            return;
        }

        // The position indexes the adapter's current list, so it must be a valid index into that
        // list.
        TaskEntity entity = tasksAdapter.tasksList.get(pos);

        if (!tasksAdapter.editMode) {
            ((MainActivity)getActivity()).navigateToTaskDetails(entity.getTaskId(), false, false);
        } else {

            // Selection lives on the entity, so changing it needs a write transaction.
            Realm realm = Realm.getDefaultInstance();
            try {
                realm.beginTransaction();
                entity.setSelected(!entity.isSelected());
                realm.commitTransaction();

                tasksAdapter.notifyItemChanged(pos);
            } finally {
                realm.close();
            }
        }
    }

    @Override
    public void onTaskLongClicked(int pos) {

        if (!enabled) {
            return;
        }

        // The entity is kept in a field so that the dialog's confirm button knows which task to
        // delete.
        selectedTaskEntity = tasksAdapter.tasksList.get(pos);
        showDeleteTaskDialog();
    }

    // Диалог для удаления задачи
    private void showDeleteTaskDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.confirm_delete_task);
        builder.setPositiveButton(R.string.Confirm_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                deleteTaskFromAPI(selectedTaskEntity);
            }
        });
        // The cancel button has no listener, so tapping it only dismisses the dialog.
        builder.setNegativeButton(R.string.Cancel, null);
        builder.create().show();
    }

    // Обовление задачи в API
    private void saveTaskEntityToAPI(final TaskEntity taskEntity, final CompletedHandler completedHandler) {

        // The single task is sent as a one-element list of models.
        List<TaskModel> taskModelsList = new ArrayList<>();
        taskModelsList.add(taskEntity.formatModel());

        APILoaderHelper.updateTasks(getActivity(), taskModelsList, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer resultCode, boolean success) {

                if (!isAdded()) {
                    return;
                }

                // On failure only the completed flag is flipped back, which matches both callers
                // here, since each changes only that flag before saving.
                if (!success) {

                    UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_generic_save));

                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    taskEntity.setCompleted(!taskEntity.isCompleted());
                    realm.commitTransaction();
                    realm.close();
                    return;
                }

                // The handler is optional and runs only after a successful save.
                if (completedHandler != null) {
                    completedHandler.completed();
                }

                ((MainActivity)getActivity()).showRateDialogIfNeeded();
            }
        });
    }

    // Удаление задачи с сервера
    private void deleteTaskFromAPI(final TaskEntity taskEntity) {

        ArrayList<String> taskIds = new ArrayList<>();
        taskIds.add(taskEntity.getTaskId());

        // The loading view covers the list until the server answers the delete request.
        loadingView.setVisibility(View.VISIBLE);

        APILoaderHelper.deleteTask(getActivity(), taskIds, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer resultCode, boolean success) {

                if (!isAdded()) {
                    return;
                }

                loadingView.setVisibility(View.GONE);

                // On failure nothing is removed locally, and the task stays in the list.
                if (!success) {
                    UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_task_delete));
                    return;
                }

                // The task is removed from Realm only after the server confirms the delete.
                deleteTaskFromDB(taskEntity);
            }
        });
    }

    // Удаление задачи из БД приложения
    private void deleteTaskFromDB(TaskEntity taskEntity) {

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // Deleting inside an open transaction means that either the removal commits or it is
        // cancelled as a whole.
        try {
            taskEntity.deleteFromRealm();

        } catch (Exception e) {
            e.printStackTrace();

            // The transaction is cancelled before the instance is closed, so no write is left
            // open.
            realm.cancelTransaction();
            realm.close();

            UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_task_delete_database));
            return;
        }
        realm.commitTransaction();
        realm.close();

        // After the local delete, the list is refreshed from the server.
        reloadTasksListFromAPI();
    }

    /**
     * The view must already exist, because clickView is assigned in onCreateView.
     */
    public void setEnabled(boolean state) {

        this.enabled = state;
        clickView.setVisibility(state ? View.GONE : View.VISIBLE);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    private interface CompletedHandler {
        /**
         * Called back by saveTaskEntityToAPI only after a successful save while the fragment is
         * still added.
         */
        void completed();
    }
}
