/*
 * Drives a home-screen task-list widget. updateWidget builds one RemoteViews per widget id from
 * that widget's settings: background alpha, a list backed by WidgetService, a header summarising
 * the active filter with a task count read from Realm, and buttons whose taps are broadcasts back
 * to this provider carrying one of the action strings. onReceive turns those broadcasts into
 * activity launches, or into a toggle of a task's completed flag. That toggle is written to Realm,
 * sent to the API, and reverted if the API call fails. A widget's settings are removed when the
 * widget is deleted.
 */
package ru.dalvanix.improve_my_life.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.PeriodicTypeEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.WidgetHelper;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.FilterActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.SplashScreenActivity;

import timber.log.Timber;

/**
 * Implementation of App Widget functionality.
 */
public class MyWidgetProvider extends AppWidgetProvider {

    // Actions
    public static final String LOGIN = "ru.dalvanix.improve_my_life.widget.LOGIN";
    public static final String FILTER = "ru.dalvanix.improve_my_life.widget.FILTER";
    public static final String CONFIG = "ru.dalvanix.improve_my_life.widget.CONFIG";
    public static final String ADD_TASK = "ru.dalvanix.improve_my_life.widget.ADD_TASK";
    /**
     * ITEM_CLICK is the single template action for every list row; onReceive expects each row to
     * add either a taskId or a completeTaskId extra.
     */
    public static final String ITEM_CLICK = "ru.dalvanix.improve_my_life.widget.ITEM_CLICK";


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        cleanUpWidgetSettings(context, appWidgetIds);
        // Settings are cleared for each deleted id before the base class runs, keyed by the same
        // decimal string used when the widget was built.
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // new instance was created
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // last instance was deleted
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // LOG
        Timber.v("onReceive: %s", intent.toString());

        // handling widget click intents
        if (intent.getAction().equals(LOGIN)) {
            // Each action is tested in its own if rather than an else-if chain; since the strings
            // differ, at most one branch runs for a given intent.
            navigateToRoot(context);
        }
        if (intent.getAction().equals(FILTER)) {
            navigateToFilter(context, intent.getStringExtra("widgetId"));
        }
        if (intent.getAction().equals(CONFIG)) {
            navigateToWidgetSettings(context, intent.getStringExtra("widgetId"));
        }
        if (intent.getAction().equals(ADD_TASK)) {

            // lookup params
            Integer catId = intent.getIntExtra("catId", -1);
            navigateToAddTask(context, catId == -1 ? null : catId, intent.getStringExtra("urgency"), intent.getStringExtra("importance"));
        }

        // handling intents to perform actions on entries
        if (intent.getAction().equals(ITEM_CLICK)) {

            // lookup params
            String taskId = intent.getStringExtra("taskId");
            String completeTaskId = intent.getStringExtra("completeTaskId");

            // clicked on a task -> navigate to task details
            if (taskId != null) {
                // One intent may carry both extras, in which case it opens the details screen and
                // also toggles completion.
                navigateToTaskDetails(context, taskId);
            }

            // clicked on a complete task button -> toggle completed state
            if (completeTaskId != null) {
                completeTaskClicked(context, completeTaskId);
            }
        }

        // update all widgets of this provider
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

            // Rebuilds every widget of this provider, not just the ids carried by the intent;
            // super.onReceive below also routes this action to onUpdate for those ids.
            ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);

            int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
            for (int i = 0; i < appWidgetIds.length; i++) {
                updateWidget(context, manager, appWidgetIds[i]);
            }
        }

        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * All configure steps fill the same RemoteViews before it is pushed in one updateAppWidget
     * call; a setter that ran after the push would not show until the next update.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // get view
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // setup widgets
        updateBackgroundColor(context, views, appWidgetId);
        updateRemoteAdapter(context, views, appWidgetId);
        updateListViewItemClickHandler(context, views, appWidgetId);
        configureEmptyView(context, views, appWidgetId);
        configureHeaderView(context, views, appWidgetId);
        updateAddButtonClickHandler(context, views, appWidgetId);

        // update views
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Marks the list's data as changed after the views are pushed, so the collection behind
        // R.id.listView reloads its rows from the current data.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView);
    }

    private void updateBackgroundColor(Context context, RemoteViews views, int appWidgetId) {

        // strings
        String widgetId = String.format("%d", appWidgetId);

        // values
        float bgTransparency = SettingsUtils.getWidgetBgTransparency(context, widgetId);

        // assign
        int transparency = (int) ((1 - bgTransparency) * 255);
        // The setting is inverted into an alpha value, so a larger setting gives a more
        // transparent background. For example, 0.25 gives (1 - 0.25) * 255 = 191.25, truncated to
        // 191; a setting of 0 gives fully opaque white and 1 gives fully transparent.
        views.setInt(R.id.mainRootView, "setBackgroundColor", ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.white), transparency));
    }

    private void updateAddButtonClickHandler(Context context, RemoteViews views, int appWidgetId) {

        // strings
        String widgetId = String.format("%d", appWidgetId);

        // get states
        boolean isLoggedIn = SettingsUtils.getSessionId(context) != null;
        boolean showAddButton = SettingsUtils.getWidgetShowAddButton(context, widgetId);
        boolean showAddButtonOutside = !SettingsUtils.getWidgetHeaderAddButton(context, widgetId);
        // The outside button is visible only when logged in, the add button is enabled, and header
        // placement is off; it is the mirror of the header check in configureHeaderView, so at
        // most one of the two placements is active.
        boolean outsideVisible = isLoggedIn && showAddButton && showAddButtonOutside;

        // assign visibility
        views.setViewVisibility(R.id.addTaskView, outsideVisible ? View.VISIBLE : View.GONE);

        // attach on click actions
        if (showAddButton && showAddButtonOutside) {

            // create intent
            Intent intent = new Intent(context, MyWidgetProvider.class);
            intent.setAction(ADD_TASK);
            // Using appWidgetId as the request code keeps each widget's PendingIntents apart.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing match, so a changed filter
            // reaches the add screen.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // add categoryId
            CategoryEnum categoryEnum = SettingsUtils.getWidgetFilterCategory(context, widgetId);
            if (categoryEnum != null) {
                // The category travels as its slice number; onReceive reads it back with -1 as the
                // absent value.
                intent.putExtra("catId", EnumUtils.formatCategoryToSliceNum(categoryEnum));
            }

            // add importance
            ImportanceEnum importanceEnum = SettingsUtils.getWidgetFilterImportance(context, widgetId);
            // Both null and Any leave the extra out, so the add screen receives null for that
            // value.
            if (importanceEnum != null && importanceEnum != ImportanceEnum.Any) {
                intent.putExtra("importance", importanceEnum.toString());
            }

            // add urgency
            UrgencyEnum urgencyEnum = SettingsUtils.getWidgetFilterUrgency(context, widgetId);
            if (urgencyEnum != null && urgencyEnum != UrgencyEnum.Any) {
                intent.putExtra("urgency", urgencyEnum.toString());
            }

            // debug
            Timber.v("updateAddButtonClickHandler: %s", widgetId);

            // set views
            views.setOnClickPendingIntent(R.id.addTaskView, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private void updateRemoteAdapter(Context context, RemoteViews views, int appWidgetId) {

        // create list intent
        Intent intent = new Intent(context, WidgetService.class);
        // The system ignores extras when comparing intents, so the data URI, for example
        // content:42 for widget 42, is what gives each widget its own list binding instead of one
        // shared binding.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // make the intent unique per widget
        intent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));

        // assign listView
        views.setRemoteAdapter(R.id.listView, intent);
    }

    private void configureEmptyView(Context context, RemoteViews views, int appWidgetId) {

        // get is loggedIn state
        boolean isLoggedIn = SettingsUtils.getSessionId(context) != null;

        // The loading view is always hidden here; login state alone decides whether the task list
        // or the empty view is shown.
        views.setViewVisibility(R.id.loadingView, View.GONE);
        views.setViewVisibility(R.id.contentView, isLoggedIn ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.emptyView, isLoggedIn ? View.GONE : View.VISIBLE);

        // create intent for empty view
        Intent intent = new Intent(context, MyWidgetProvider.class);
        // Tapping the empty view broadcasts LOGIN, which onReceive turns into launching the splash
        // screen in a cleared task.
        intent.setAction(LOGIN);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // set views
        views.setOnClickPendingIntent(R.id.emptyView, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void updateListViewItemClickHandler(Context context, RemoteViews views, int appWidgetId) {

        // create intent
        Intent intent = new Intent(context, MyWidgetProvider.class);
        // List rows cannot each hold their own PendingIntent. This template is merged with each
        // row's fill-in intent, which is how the taskId or completeTaskId extras reach onReceive
        // under ITEM_CLICK.
        intent.setAction(ITEM_CLICK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // template for list item clicks
        views.setPendingIntentTemplate(R.id.listView, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void configureHeaderView(Context context, RemoteViews views, int appWidgetId) {

        // strings
        String widgetId = String.format("%d", appWidgetId);

        // get settings
        boolean filterActive = SettingsUtils.isWidgetFiltering(context, widgetId);
        CategoryEnum category = SettingsUtils.getWidgetFilterCategory(context, widgetId);
        ImportanceEnum importance = SettingsUtils.getWidgetFilterImportance(context, widgetId);
        UrgencyEnum urgency = SettingsUtils.getWidgetFilterUrgency(context, widgetId);
        boolean showOutdatedFiltered = SettingsUtils.getWidgetFilterOutdatedOnlyTasks(context, widgetId);
        String filterSearchText = SettingsUtils.getWidgetFilterSearchText(context, widgetId);

        /* FILTER COUNT */

        // open Realm
        int filterCount;
        // A Realm instance is opened only for counting and is closed in finally; the size is read
        // before closing because the query results are tied to this instance. The count is
        // computed even when filtering is off.
        Realm realm = Realm.getDefaultInstance();
        try {

            // get filtered tasks
            filterCount = DataHelper.getTaskRealmListForWidget(context, widgetId, realm).size();
        } finally {
            realm.close();
        }

        // assign views filter count
        if (filterActive) {
            // The count is shown in parentheses, for example "(7)" for seven matching tasks, and
            // only while a filter is active.
            views.setTextViewText(R.id.filterCountLabel, String.format("(%d)", filterCount));
            views.setViewVisibility(R.id.filterCountLabel, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.filterCountLabel, View.GONE);
        }

        // assign views filter other
        views.setViewVisibility(R.id.filterOutdatedLabel, showOutdatedFiltered ? View.VISIBLE : View.GONE);
        // A null or empty search text both hide the label; otherwise the text is inserted into the
        // localized format string.
        boolean searchTextHasValue = filterSearchText != null && filterSearchText.length() > 0;
        views.setViewVisibility(R.id.filterSearchTextLabel, searchTextHasValue ? View.VISIBLE : View.GONE);
        if (searchTextHasValue) {
            views.setTextViewText(R.id.filterSearchTextLabel, String.format(context.getResources().getString(R.string.filter_result_search_text), filterSearchText));
        }

        /* FILTER OVERVIEW */

        // assign views filter type
        views.setViewVisibility(R.id.filterFirstRowView, View.GONE);
        // The first row is hidden first and then shown by either the type branch or the category
        // branch. The type label appears when urgency or importance is specific. filterInLabel
        // appears only when a category follows it. For example, specific importance, Any urgency
        // and no category shows the type label and the row but hides the in-label.
        if ((urgency != null && urgency != UrgencyEnum.Any) || (importance != null && importance != ImportanceEnum.Any)) {
            views.setViewVisibility(R.id.filterTypeLabel, View.VISIBLE);
            views.setViewVisibility(R.id.filterInLabel, category != null ? View.VISIBLE : View.GONE);

            String typeString = EnumUtils.formatTaskType(context, importance, urgency);
            int colorId = EnumUtils.getTypeColor(importance, urgency);
            views.setTextViewText(R.id.filterTypeLabel, typeString);
            views.setTextColor(R.id.filterTypeLabel, ContextCompat.getColor(context, colorId));
            views.setViewVisibility(R.id.filterFirstRowView, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.filterTypeLabel, View.GONE);
            views.setViewVisibility(R.id.filterInLabel, View.GONE);
        }

        // assign views filter category
        if (category != null) {
            String catTitle = EnumUtils.formatCategoryTitle(context, category);
            int imageId = EnumUtils.formatCategoryImage(category);
            views.setTextViewText(R.id.filterCategoryLabel, catTitle);
            views.setImageViewResource(R.id.filterCategoryImageView, imageId);
            views.setViewVisibility(R.id.filterCategoryLabel, View.VISIBLE);
            views.setViewVisibility(R.id.filterCategoryImageView, View.VISIBLE);
            views.setViewVisibility(R.id.filterFirstRowView, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.filterCategoryLabel, View.GONE);
            views.setViewVisibility(R.id.filterCategoryImageView, View.GONE);
        }

        // assign background color
        float itemTransparency = SettingsUtils.getWidgetItemTransparency(context, widgetId);
        // Unlike the background alpha in updateBackgroundColor, this setting is not inverted. For
        // example, 0.25 gives 0.25 * 255 = 63.75, truncated to 63.
        int transparency = (int) (itemTransparency * 255);
        views.setInt(R.id.rootView, "setBackgroundColor", ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.white), transparency));

        /* INTENTS */

        // create intent for filter
        Intent intent = new Intent(context, MyWidgetProvider.class);
        intent.setAction(FILTER);
        // onReceive reads the string extra widgetId for FILTER and CONFIG and passes it on to the
        // activity unchanged.
        intent.putExtra("widgetId", widgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // set views
        views.setOnClickPendingIntent(R.id.headerView, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // create intent for config
        Intent configIntent = new Intent(context, MyWidgetProvider.class);
        configIntent.setAction(CONFIG);
        configIntent.putExtra("widgetId", widgetId);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // set views
        views.setOnClickPendingIntent(R.id.configButton, PendingIntent.getBroadcast(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // assign add button
        boolean addButtonEnabled = SettingsUtils.getWidgetShowAddButton(context, widgetId) && SettingsUtils.getWidgetHeaderAddButton(context, widgetId);
        // The header button requires both the add setting and header placement. Unlike the outside
        // button, its visibility does not check login.
        views.setViewVisibility(R.id.addTaskButton, addButtonEnabled ? View.VISIBLE : View.GONE);
        if (addButtonEnabled) {

            // create intent
            Intent addIntent = new Intent(context, MyWidgetProvider.class);
            addIntent.setAction(ADD_TASK);
            addIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            // add categoryId
            CategoryEnum categoryEnum = SettingsUtils.getWidgetFilterCategory(context, widgetId);
            if (categoryEnum != null) {
                addIntent.putExtra("catId", EnumUtils.formatCategoryToSliceNum(categoryEnum));
            }

            // add importance
            ImportanceEnum importanceEnum = SettingsUtils.getWidgetFilterImportance(context, widgetId);
            if (importanceEnum != null && importanceEnum != ImportanceEnum.Any) {
                addIntent.putExtra("importance", importanceEnum.toString());
            }

            // add urgency
            UrgencyEnum urgencyEnum = SettingsUtils.getWidgetFilterUrgency(context, widgetId);
            if (urgencyEnum != null && urgencyEnum != UrgencyEnum.Any) {
                addIntent.putExtra("urgency", urgencyEnum.toString());
            }

            // This intent has the same action and request code as the outside add button, so both
            // resolve to one PendingIntent; the opposite placement checks keep only one of them
            // enabled.
            views.setOnClickPendingIntent(R.id.addTaskButton, PendingIntent.getBroadcast(context, appWidgetId, addIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private void navigateToRoot(Context context) {

        // create intent
        Intent intent = new Intent(context, SplashScreenActivity.class);

        // set your action/categories or directly set the component
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an activity.
        // FLAG_ACTIVITY_CLEAR_TASK drops any existing task, so the launched screen starts alone;
        // the navigate methods below use the same flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // start activity
        context.startActivity(intent);
    }

    /**
     * Opens the details screen with only a taskId extra; completion toggling is handled separately
     * by completeTaskClicked.
     */
    private void navigateToTaskDetails(Context context, String taskId) {

        // create intent
        Intent intent = new Intent(context, TaskDetailsActivity.class);

        // set your action/categories or directly set the component
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // add taskId to intent
        intent.putExtra("taskId", taskId);

        // start activity
        context.startActivity(intent);
    }

    private void navigateToAddTask(Context context, Integer categoryNum, String urgency, String importance) {

        // create intent
        Intent intent = new Intent(context, TaskDetailsActivity.class);

        // set your action/categories or directly set the component
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // add params if != null
        if (categoryNum != null) {
            // catId is added only when present, while urgency and importance are always put,
            // possibly as null.
            intent.putExtra("catId", categoryNum);
        }
        intent.putExtra("urgency", urgency);
        intent.putExtra("importance", importance);

        // start activity
        context.startActivity(intent);
    }

    /**
     * Passes on the widget id string from the header intent so the filter screen edits that
     * widget's settings.
     */
    private void navigateToFilter(Context context, String widgetId) {

        // create intent
        Intent intent = new Intent(context, FilterActivity.class);

        // set your action/categories or directly set the component
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // add widgetId
        intent.putExtra("widgetId", widgetId);

        // start activity
        context.startActivity(intent);
    }

    /**
     * Same launch pattern as navigateToFilter, but it targets the widget settings screen.
     */
    private void navigateToWidgetSettings(Context context, String widgetId) {

        // create intent
        Intent intent = new Intent(context, WidgetSettingsActivity.class);

        // set your action/categories or directly set the component
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // add widgetId
        intent.putExtra("widgetId", widgetId);

        // start activity
        context.startActivity(intent);

    }

    /**
     * Toggles a task's completed flag locally first, so the widget updates at once. It then saves
     * the task to the API and, on success, reloads tasks from the server; saveTaskEntityToAPI
     * reverts the flag on failure.
     */
    private void completeTaskClicked(Context context, String taskId) {

        // open Realm
        Realm realm = Realm.getDefaultInstance();
        try {

            // get taskEntity
            TaskEntity taskEntity = realm.where(TaskEntity.class).equalTo(TaskEntity.TASK_ID, taskId).findFirst();
            // An id with no stored task does nothing: no write, no refresh and no API call.
            if (taskEntity != null) {

                // toggle completed state of task
                realm.beginTransaction();
                boolean isCompleted = !taskEntity.isCompleted();
                taskEntity.setCompleted(isCompleted);
                // The transaction is committed before the widget refresh, so the rebuilt list and
                // count read the new state.
                realm.commitTransaction();

                // update widget ui
                WidgetHelper.updateWidget(context);

                // save new state to API
                saveTaskEntityToAPI(context, taskEntity, new CompletedHandler() {
                    @Override
                    public void completed() {

                        // reload to sync local database with server
                        APILoaderHelper.loadTasks(context, new APILoaderHelper.resultRequestCompletedHandler() {
                            // The reload's result is ignored; it runs only after a successful
                            // save, because the handler is called only on success.
                            @Override
                            public void completed(Integer errorCode, boolean success) {

                            }
                        });
                    }
                });
            }
        } finally {
            // close Realm
            realm.close();
        }
    }

    /**
     * isPeriodicTask is computed from the already-toggled state, so it is true only when a task
     * with a periodic type other than None has just been marked completed.
     */
    private void saveTaskEntityToAPI(Context context, TaskEntity taskEntity, CompletedHandler completedHandler) {

        // values
        boolean isPeriodicTask = taskEntity.getPeriodicType() != null && taskEntity.getPeriodicType() != PeriodicTypeEnum.None && taskEntity.isCompleted();
        // The caller's Realm is closed by the time the answer arrives, so the task is found again.
        String taskId = taskEntity.getTaskId();

        // save change to API and refresh UI
        List<TaskModel> modelList = new ArrayList<>();
        // formatModel reads the entity while the caller's Realm is still open, since this method
        // runs synchronously inside the caller's try block; only the callback runs later.
        modelList.add(taskEntity.formatModel());
        APILoaderHelper.updateTasks(context, modelList, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {

                // error handling
                if (!success) {

                    // toggle completed state of task
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        TaskEntity storedTask = realm.where(TaskEntity.class).equalTo(TaskEntity.TASK_ID, taskId).findFirst();
                        realm.beginTransaction();
                        // On failure the flag is flipped again, undoing the local change. For
                        // example, false is set to true by the click, the API fails, and it
                        // returns to false.
                        boolean isCompleted = !storedTask.isCompleted();
                        storedTask.setCompleted(isCompleted);
                        realm.commitTransaction();

                        // update widget ui
                        WidgetHelper.updateWidget(context);
                    } finally {
                        realm.close();
                    }

                    // toast user
                    Toast.makeText(context, context.getString(R.string.error_generic_save), Toast.LENGTH_SHORT).show();

                } else {
                    // The long toast appears only on success and only for a periodic task that was
                    // just completed.
                    if (isPeriodicTask) {
                        Toast.makeText(context, context.getString(R.string.complete_periodic_task), Toast.LENGTH_LONG).show();
                    }
                    // A null handler is allowed; the success path then ends after the optional
                    // toast.
                    if (completedHandler != null) {
                        completedHandler.completed();
                    }
                }
            }
        });
    }

    private void cleanUpWidgetSettings(Context context, int[] appWidgetIds) {

        // iterate over deleted widgetIds
        for (int appWidgetId : appWidgetIds) {
            // Each id is formatted with %d, matching the keys under which the other methods read
            // and write this widget's settings.
            SettingsUtils.cleanUpWidgetSettings(context, String.format("%d", appWidgetId));
        }
    }

    /**
     * Callback used by saveTaskEntityToAPI to chain the task reload after a successful save.
     */
    private interface CompletedHandler {
        void completed();
    }
}
