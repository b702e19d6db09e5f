/*
 * Shows the stored tasks of one home-screen widget as rows of a scrolling collection, built for
 * the launcher from a factory that this service hands out per request. The factory reloads its
 * task list from Realm on creation and on every data-set change, keeps it as plain models, and
 * turns each model into a row layout on request. Row styling (font scale, background alpha) is
 * read per widget from SettingsUtils using the id taken from the intent data, so each widget
 * instance can look different.
 */
package ru.dalvanix.improve_my_life.Widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.ChecklistElementModel;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.R;

import timber.log.Timber;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is passed because the factory outlives individual calls and only
        // needs it for resources and settings.
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    class StackRemoteViewsFactory implements RemoteViewsFactory {

        private Context mContext;
        private List<TaskModel> mWidgetItems = new ArrayList<>();
        /**
         * Stays null when the intent carries no data URI; it is then passed to the settings and
         * data lookups as null.
         */
        private String appWidgetId;

        public StackRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            if (intent.getData() != null) {
                // The widget id is read from the scheme-specific part of the intent's data URI, so
                // each widget instance arrives with its own URI.
                appWidgetId = intent.getData().getSchemeSpecificPart();
            }
        }

        @Override
        public void onCreate() {
            updateDataSync();
        }

        @Override
        public void onDataSetChanged() {
            updateDataSync();
        }

        @Override
        public void onDestroy() {
            mWidgetItems.clear();
        }

        @Override
        public int getCount() {
            return mWidgetItems.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
            // The position is an index into the list filled by updateDataSync, so it is valid only
            // while getCount reflects that same list.
            TaskModel model = mWidgetItems.get(position);
            configureTaskCell(mContext, rv, model);
            return rv;
        }

        private void configureTaskCell(Context context, RemoteViews rv, TaskModel model) {
            int scaleType = SettingsUtils.getWidgetItemScale(context, appWidgetId);

            rv.setImageViewResource(R.id.completedImageView, model.completed ? R.drawable.completed_checked : R.drawable.completed_unchecked);

            String title = model.title;
            if (model.keyTask && !model.completed) {
                // The star is added only to open key tasks; once completed, the strike-through and
                // gray color mark the row instead.
                title = String.format("⭐%s", title);
            }
            rv.setTextViewText(R.id.titleLabel, title);
            rv.setTextViewTextSize(R.id.titleLabel, TypedValue.COMPLEX_UNIT_SP, UIUtils.scaleWidgetFontSizeForScaleType(14, scaleType));
            if (model.completed) {
                // The paint flags are replaced, not combined, in both branches, because recycled
                // row views would otherwise keep strike-through from a previous task.
                rv.setInt(R.id.titleLabel, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
                rv.setTextColor(R.id.titleLabel, ContextCompat.getColor(context, R.color.gray_155));
            } else {
                rv.setInt(R.id.titleLabel, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                rv.setTextColor(R.id.titleLabel, ContextCompat.getColor(context, R.color.black_74));
            }

            rv.setTextViewText(R.id.categoryLabel, EnumUtils.formatCategoryTitle(context, EnumUtils.parseCategory(model.catId)));
            rv.setTextViewTextSize(R.id.categoryLabel, TypedValue.COMPLEX_UNIT_SP, UIUtils.scaleWidgetFontSizeForScaleType(12, scaleType));

            if (model.checkList != null && model.checkList.size() > 0) {
                rv.setViewVisibility(R.id.checklistGroup, View.VISIBLE);
                int totalCount = model.checkList.size();
                int completedCount = 0;
                for (ChecklistElementModel checklistElement : model.checkList) {
                    if (checklistElement.checked) {
                        completedCount++;
                    }
                }
                rv.setTextViewText(R.id.checklistLabel, String.format("%d/%d", completedCount, totalCount));

                // The padding is scaled with 3 - scaleType, the mirror of the font scale type:
                // with scaleType 1 it uses type 2, so padding and fonts do not grow together.
                final int imageButtonMarginPixels = (int) UIUtils.scaleWidgetFontSizeForScaleType(UIUtils.getPixelsInDp(context, 2), 3 - scaleType);
                rv.setViewPadding(R.id.checklistImageView, imageButtonMarginPixels, 0, imageButtonMarginPixels, 0);
            } else {
                rv.setViewVisibility(R.id.checklistGroup, View.GONE);
            }
            // Set outside the branch, so the label size stays consistent even while the checklist
            // group is hidden.
            rv.setTextViewTextSize(R.id.checklistLabel, TypedValue.COMPLEX_UNIT_SP, UIUtils.scaleWidgetFontSizeForScaleType(12, scaleType));

            if (model.date != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", SettingsUtils.getLocale(context));
                // For example, a date in March under an English locale gives a lowercase label
                // such as "5 mar".
                rv.setTextViewText(R.id.dateLabel, dateFormat.format(model.date).toLowerCase());
            } else {
                // getString here is the enclosing service's method, so the placeholder text
                // follows the service's resources.
                rv.setTextViewText(R.id.dateLabel, getString(R.string.date_none));
            }
            rv.setTextViewTextSize(R.id.dateLabel, TypedValue.COMPLEX_UNIT_SP, UIUtils.scaleWidgetFontSizeForScaleType(12, scaleType));

            ImportanceEnum ie = EnumUtils.parseImportance(model.importance);
            UrgencyEnum ue = EnumUtils.parseUrgency(model.urgency);
            String typeTitle = EnumUtils.formatTaskType(context, ie, ue);
            int colorId = R.color.gray_155;
            // Completed tasks keep the gray type label; only open tasks get the color chosen from
            // importance and urgency.
            if (!model.completed) {
                colorId = EnumUtils.getTypeColor(ie, ue);
            }
            rv.setTextViewText(R.id.typeLabel, typeTitle);
            rv.setTextColor(R.id.typeLabel, ContextCompat.getColor(context, colorId));
            rv.setTextViewTextSize(R.id.typeLabel, TypedValue.COMPLEX_UNIT_SP, UIUtils.scaleWidgetFontSizeForScaleType(12, scaleType));

            float itemTransparency = SettingsUtils.getWidgetItemTransparency(context, appWidgetId);
            // Transparency is inverted into an 8-bit alpha: 0.25 gives (int)(255 * 0.75) = 191;
            // values outside 0..1 would push alpha outside 0..255.
            int integerAlpha = (int)(255f * (1f - itemTransparency));
            rv.setInt(R.id.rootView, "setBackgroundColor", ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.white), integerAlpha));

            Intent intent = new Intent();
            intent.putExtra("taskId", model.taskId);
            // Each fill-in intent is merged by the host with the collection's pending intent
            // template, so a tap on the row carries taskId and a tap on the checkbox carries
            // completeTaskId.
            rv.setOnClickFillInIntent(R.id.rootView, intent);

            Intent completeIntent = new Intent();
            completeIntent.putExtra("completeTaskId", model.taskId);
            rv.setOnClickFillInIntent(R.id.completedImageView, completeIntent);
        }

        private void updateDataSync() {

            // Only logged: it counts open Realm instances to help trace instances left open.
            int instances = Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration());

            Timber.v("updateDataSync: %s, realm: %d", appWidgetId, instances);

            // A new list is assigned instead of clearing the old one, so an earlier list that is
            // still referenced is not changed.
            mWidgetItems = new ArrayList<>();
            Realm realm = Realm.getDefaultInstance();
            try {
                for (TaskEntity taskEntity : DataHelper.getTaskRealmListForWidget(mContext, appWidgetId, realm)) {
                    // Entities are converted to models inside the try because Realm objects cannot
                    // be read after the realm is closed in finally.
                    mWidgetItems.add(taskEntity.formatModel());
                }
            } finally {
                realm.close();
            }
        }


        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

    }
}
