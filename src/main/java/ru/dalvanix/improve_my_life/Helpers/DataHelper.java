/*
 * Static helpers that move data between server responses, the local Realm database and settings.
 * updateTasks and updateEvents each replace every stored row inside one transaction, roll back and
 * rethrow on failure, and close the instance they opened. parseSegmentsInfo turns category synonym
 * data into an ordered map, which updateSegmentsInfo then writes into settings, so those two run
 * in that order. getTaskRealmListForWidget builds a task query from one widget's saved filter
 * settings against a Realm the caller supplies and keeps open.
 */
package ru.dalvanix.improve_my_life.Helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.dalvanix.improve_my_life.Classes.API.GetSegmentsInfoResponse;
import ru.dalvanix.improve_my_life.Classes.API.TasksResponse;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.CategoryInfoModel;
import ru.dalvanix.improve_my_life.Classes.Model.EventModel;
import ru.dalvanix.improve_my_life.Classes.Model.SynonymModel;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Classes.Objects.CategorySynonymsInfo;
import ru.dalvanix.improve_my_life.Database.EventEntity;
import ru.dalvanix.improve_my_life.Database.TaskEntity;

public class DataHelper {

    public static void updateTasks(TasksResponse tasksResponse) {
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();

            // Deleting all tasks first makes the stored set mirror the response exactly, and
            // because this happens in the same transaction, a later failure brings the old rows
            // back.
            realm.delete(TaskEntity.class);

            for (TaskModel tm : tasksResponse.tasks) {
                TaskEntity taskEntity = realm.createObject(TaskEntity.class, TaskEntity.autoincrimentId());
                taskEntity.initWithModel(tm);
                realm.copyToRealm(taskEntity);
            }

            realm.commitTransaction();
        }
        catch (Exception ex) {
            // Cancelling undoes both the delete and any inserts made so far; the exception is then
            // rethrown so callers see it, and the finally block closes the instance on success and
            // failure alike.
            realm.cancelTransaction();
            throw ex;
        }
        finally {
            realm.close();
        }
    }

    public static void updateEvents(List<EventModel> events) {
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();

            realm.delete(EventEntity.class);

            for (EventModel em : events) {
                // Unlike tasks, events are created without passing an explicit primary key value.
                EventEntity eventEntity = realm.createObject(EventEntity.class);
                eventEntity.initWithModel(em);
                realm.copyToRealm(eventEntity);
            }

            realm.commitTransaction();
        }
        catch (Exception ex) {
            realm.cancelTransaction();
            throw ex;
        }
        finally {
            realm.close();
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset; null
     * input gives null, and an empty string comes back only when MD5 is unavailable.
     */
    public static final String md5(final String s) {
        if (s == null) {
            return null;
        }
        final String MD5 = "MD5";
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a negative byte into 0..255, so byte -1 gives "ff" rather
                // than "ffffffff"; the loop below pads 0x0a to "0a", so each byte adds exactly two
                // characters, 32 in all.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static TaskEntity getTaskEntityById(String taskId) {
        // The instance is left open so the returned managed object stays readable; findFirst
        // yields null when no task has this id.
        Realm realm = Realm.getDefaultInstance();

        return realm.where(TaskEntity.class).equalTo(TaskEntity.TASK_ID, taskId).findFirst();
    }

    public static LinkedHashMap<CategoryEnum, CategorySynonymsInfo> parseSegmentsInfo(GetSegmentsInfoResponse result) {
        // Keys keep response order; a repeated category replaces the earlier value but keeps its
        // first position.
        LinkedHashMap<CategoryEnum, CategorySynonymsInfo> categoriesSynonyms = new LinkedHashMap<>();

        for (CategoryInfoModel model : result.data) {
            CategoryEnum category = EnumUtils.parseCategory(model.catId);

            // Sorting in place by orderId makes the indexes computed below refer to display order;
            // note this reorders the response's own list.
            Collections.sort(model.synonyms, new Comparator<SynonymModel>() {
                @Override
                public int compare(SynonymModel s1, SynonymModel s2) {
                    return s1.orderId.compareTo(s2.orderId);
                }
            });

            ArrayList<String> synonyms = new ArrayList<>();
            ArrayList<String> synonymsIds = new ArrayList<>();
            // Both indexes fall back to 0 when no id matches, and with repeated ids the last match
            // wins; synonyms ordered a, b, c with synonymId "c" and no matching defSynonymId give
            // selected 2 and default 0.
            int selectedSynonymIndex = 0;
            int defaultSynonymIndex = 0;

            int i = 0;
            for (SynonymModel sm : model.synonyms) {
                synonyms.add(sm.text);
                synonymsIds.add(sm.id);

                // Calling equals on sm.id needs every synonym to carry an id, while a null
                // synonymId simply never matches.
                if (sm.id.equals(model.synonymId)) {
                    selectedSynonymIndex = i;
                }
                if (sm.id.equals(model.defSynonymId)) {
                    defaultSynonymIndex = i;
                }
                ++i;
            }

            CategorySynonymsInfo info = new CategorySynonymsInfo(synonyms,
                    synonymsIds,
                    selectedSynonymIndex,
                    defaultSynonymIndex);
            categoriesSynonyms.put(category, info);
        }

        return categoriesSynonyms;
    }

    public static void updateSegmentsInfo(Context context, LinkedHashMap<CategoryEnum, CategorySynonymsInfo> segmentsInfo) {
        for (Map.Entry<CategoryEnum, CategorySynonymsInfo> entry : segmentsInfo.entrySet()) {
            CategoryEnum category = entry.getKey();
            CategorySynonymsInfo info = entry.getValue();

            String defaultValue = info.getDefaultSynonymText();
            String value = info.getSelectedSynonymText();

            // Each category's default text and current text are stored under that category in
            // settings.
            SettingsUtils.setDefaultValueForCategory(context, category, defaultValue);
            SettingsUtils.setCategoryText(context, category, value);
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the pattern check; otherwise the whole sequence
        // must match Android's EMAIL_ADDRESS pattern.
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Drafts are excluded and results sorted by ORDER_ID in both branches; the results belong to
     * the caller's realm, which must stay open while they are read.
     */
    public static RealmResults<TaskEntity> getTaskRealmListForWidget(Context context, String widgetId, Realm realm) {
        boolean widgetFiltering = SettingsUtils.isWidgetFiltering(context, widgetId);
        CategoryEnum filterCategory = SettingsUtils.getWidgetFilterCategory(context, widgetId);
        ImportanceEnum filterImportance = SettingsUtils.getWidgetFilterImportance(context, widgetId);
        UrgencyEnum filterUrgency = SettingsUtils.getWidgetFilterUrgency(context, widgetId);
        boolean filterOutdatedTask = SettingsUtils.getWidgetFilterOutdatedOnlyTasks(context, widgetId);
        String filterSearchText = SettingsUtils.getWidgetFilterSearchText(context, widgetId);

        RealmResults<TaskEntity> items;

        // With filtering off, the category, urgency, importance, outdated and search settings read
        // above are ignored.
        if (!widgetFiltering) {
            items = realm.where(TaskEntity.class)
                    .equalTo(TaskEntity.IS_DRAFT, false)
                    .sort(TaskEntity.ORDER_ID)
                    .findAll();
        }
        else {
            RealmQuery<TaskEntity> query = realm.where(TaskEntity.class)
                    .equalTo(TaskEntity.IS_DRAFT, false);

            // A null category means no category restriction, and urgency and importance are
            // likewise skipped when null or set to Any.
            if (filterCategory != null) {
                query = query.and().equalTo(TaskEntity.CATEGORY, filterCategory.toString());
            }

            if (filterUrgency != null && filterUrgency != UrgencyEnum.Any) {
                query = query.and().equalTo(TaskEntity.URGENCY, filterUrgency.toString());
            }

            if (filterImportance != null && filterImportance != ImportanceEnum.Any) {
                query = query.and().equalTo(TaskEntity.IMPORTANCE, filterImportance.toString());
            }

            if (filterOutdatedTask) {
                // Outdated-only keeps tasks whose DATE lies before the moment this query is built.
                query = query.and().lessThan(TaskEntity.DATE, new Date());
            }


            if (filterSearchText != null && filterSearchText.length() > 0) {
                // Matching is case-insensitive by upper-casing the text against pre-upper-cased
                // fields; the group joins the three ORs into one condition, so "milk" finds a task
                // whose title, comment or any checklist element contains MILK.
                query = query.and().beginGroup().contains(TaskEntity.TITLE_UPPERCASE, filterSearchText.toUpperCase()).or()
                        .contains(TaskEntity.COMMENT_UPPERCASE, filterSearchText.toUpperCase()).or()
                        .contains("checklistElements.textUppercase", filterSearchText.toUpperCase()).endGroup();
            }

            items = query.sort(TaskEntity.ORDER_ID).findAll();
        }

        return items;
    }
}
