/*
 * Realm-stored task record that converts to and from TaskModel. Enum-valued attributes are stored
 * as the enum constant's name string and turned back into constants with valueOf in their getters.
 * Uppercase copies of the title and comment are kept next to the originals. initWithModel fills
 * the entity from a model, including child checklist entities and periodic settings, and
 * formatModel builds a fresh model back from the stored fields. autoincrimentId picks the next
 * primary key by reading the highest stored one.
 */
package ru.dalvanix.improve_my_life.Database;

import android.content.Context;
import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.PeriodicTypeEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.TaskWeightEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.ChecklistElementModel;
import ru.dalvanix.improve_my_life.Classes.Model.PeriodicInfoModel;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;

public class TaskEntity extends RealmObject {

    /**
     * Each constant holds the exact name of one persisted field below, e.g. TITLE_UPPERCASE is
     * "titleUppercase", so renaming a field means changing its constant too.
     */
    public static String IS_SELECTED = "isSelected";
    public static String KEY_TASK = "keyTask";
    public static String KEY_TASK_WEIGHT = "keyTaskWeight";
    public static String ORDER_ID = "orderId";
    public static String TASK_ID = "taskId";
    public static String CATEGORY = "category";
    public static String COMPLETED = "completed";
    public static String IMPORTANCE = "importance";
    public static String URGENCY = "urgency";
    public static String TITLE = "title";
    public static String TITLE_UPPERCASE = "titleUppercase";
    public static String COMMENT = "comment";
    public static String COMMENT_UPPERCASE = "commentUppercase";
    public static String DATE = "date";
    public static String NOTIFY_DATE = "notifyDate";
    public static String IS_DRAFT = "isDraft";
    public static String CHECKLIST_ELEMENTS = "checklistElements";
    public static String PERIODIC_TYPE = "periodicType";
    public static String PERIODIC_COUNT = "periodicCount";
    public static String PERIODIC_WEEKDAYS = "periodicWeekdays";
    public static String IS_PERIODIC_NOTIFY = "isPeriodicNotify";

    /**
     * Primary key with no setter in this class; autoincrimentId computes the next value as the
     * highest stored key plus one.
     */
    @PrimaryKey
    private Integer idString;
    private String taskId;
    public Integer orderId;
    /**
     * category, urgency, importance, keyTaskWeight and periodicType hold enum constant names
     * written by toString(); a stored name that no longer matches a constant makes the getter's
     * valueOf throw IllegalArgumentException.
     */
    private String category;
    private String urgency;
    private String importance;
    private String keyTaskWeight;
    private String periodicType;
    private Integer periodicCount;
    private String periodicWeekdays;
    private Date periodicStartDate;
    private String title;
    /**
     * Both uppercase copies are written only by initWithModel and are not copied back by
     * formatModel.
     */
    private String titleUppercase;
    private String comment;
    private String commentUppercase;
    private Date date;
    private Date notifyDate;
    private boolean keyTask;
    private boolean completed;
    private boolean isDraft;
    /**
     * isSelected is neither set by initWithModel nor copied by formatModel; only its own setter
     * changes it.
     */
    private boolean isSelected;
    private boolean isPeriodicNotify;
    private RealmList<ChecklistElementEntity> checklistElements;


    /**
     * model.title and model.comment must be non-null, since toUpperCase is called on both. When
     * catId is empty, or urgency or importance is null, the earlier stored value is kept rather
     * than cleared. The periodic fields and isSelected are also left untouched when the model does
     * not supply them.
     */
    public void initWithModel(TaskModel model) {
        taskId = model.taskId;
        orderId = model.orderId;

        if (!TextUtils.isEmpty(model.catId))
            setCategory(EnumUtils.parseCategory(model.catId));
        if (model.urgency != null) setUrgency(EnumUtils.parseUrgency(model.urgency));
        if (model.importance != null) setImportance(EnumUtils.parseImportance(model.importance));

        // keyTaskWeight is set on every call: a null parse result falls back to Medium inside
        // setKeyTaskWeight.
        setKeyTaskWeight(EnumUtils.parseTaskWeight(model.keyTaskWeight));

        title = model.title;
        titleUppercase = model.title.toUpperCase();
        comment = model.comment;
        commentUppercase = model.comment.toUpperCase();
        date = model.date;
        notifyDate = model.notifyDate;
        keyTask = model.keyTask;
        completed = model.completed;
        isDraft = model.isDraft;
        isPeriodicNotify = model.isPeriodicNotify;

        // Any earlier checklist is replaced by a new list, so calling this twice leaves only the
        // second model's items.
        checklistElements = new RealmList<ChecklistElementEntity>();

        if (model.checkList != null) {
            for (ChecklistElementModel item : model.checkList) {
                ChecklistElementEntity checkItem = new ChecklistElementEntity();
                checkItem.initWithModel(item);
                checklistElements.add(checkItem);
            }
        }

        // Without periodicInfo, the previously stored periodic type, count, weekdays and start
        // date remain.
        if (model.periodicInfo != null) {
            setPeriodicType(EnumUtils.parsePeriodicTypeEnum(model.periodicInfo.type));
            periodicCount = model.periodicInfo.count;
            periodicWeekdays = model.periodicInfo.weekDays;
            periodicStartDate = model.periodicInfo.startDate;
        }
    }

    /**
     * Requires checklistElements and keyTaskWeight to be set, as initWithModel does; on a bare
     * entity the loop or getKeyTaskWeight would throw NullPointerException. isDraft and isSelected
     * are not copied into the model.
     */
    public TaskModel formatModel() {
        TaskModel model = new TaskModel();

        model.taskId = taskId;
        model.orderId = orderId;
        model.catId = EnumUtils.formatCatIdString(getCategory());

        model.urgency = EnumUtils.formatUrgencyInteger(getUrgency());
        model.importance = EnumUtils.formatImportanceInteger(getImportance());
        model.keyTaskWeight = EnumUtils.formatTaskWeightInteger(getKeyTaskWeight());

        // The raw periodicType string is passed, not getPeriodicType(), so a never-set type stays
        // null here instead of becoming None. A PeriodicInfoModel is built even when every
        // periodic field is null.
        model.periodicInfo = new PeriodicInfoModel(periodicType, periodicCount, periodicWeekdays, periodicStartDate);

        model.checkList = new ArrayList<ChecklistElementModel>();

        for (ChecklistElementEntity item : getChecklistElements()) {
            ChecklistElementModel checkItem = item.formatModel();
            model.checkList.add(checkItem);
        }

        model.title = title;
        model.comment = comment;
        model.date = date;
        model.notifyDate = notifyDate;
        model.keyTask = keyTask;
        model.completed = completed;
        model.isPeriodicNotify = isPeriodicNotify;

        return model;
    }


    /**
     * Opens its own default Realm and closes it in the finally block; the id is read before
     * closing, so the returned value does not depend on the closed instance.
     */
    public static Integer autoincrimentId(){

        Realm realmLocal = Realm.getDefaultInstance();
        try {

            // first(null) yields null on an empty table instead of throwing. For stored ids 3, 7
            // and 5, the sort puts 7 first and the method returns 8.
            TaskEntity last = realmLocal.where(TaskEntity.class)
                    .findAll()
                    .sort("idString", Sort.DESCENDING)
                    .first(null);

            return last == null ? 1 : last.getIdString() + 1;
        }
        finally {
            realmLocal.close();
        }
    }


    public TaskEntity() {
    }

    public Integer getIdString() {
        return idString;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public CategoryEnum getCategory() {
        // Returns null when nothing is stored, otherwise the constant whose name matches the
        // stored string.
        if (category == null)
            return null;

        return (CategoryEnum.valueOf(this.category));
    }

    /**
     * A null argument is ignored, so this setter cannot clear a stored category; the same holds
     * for setImportance and setUrgency.
     */
    public void setCategory(CategoryEnum category) {
        if (category != null)
            this.category = category.toString();
    }

    public ImportanceEnum getImportance() {
        if (importance == null)
            return null;

        return (ImportanceEnum.valueOf(this.importance));
    }

    public void setImportance(ImportanceEnum importance) {
        if (importance != null)
            this.importance = importance.toString();
    }

    public UrgencyEnum getUrgency() {
        if (urgency == null)
            return null;

        return (UrgencyEnum.valueOf(this.urgency));
    }

    public void setUrgency(UrgencyEnum urgency) {

        if (urgency != null)
            this.urgency = urgency.toString();
    }

    /**
     * Unlike the other enum getters, this one has no null check: valueOf with a null name throws
     * NullPointerException, so keyTaskWeight must have been set first.
     */
    public TaskWeightEnum getKeyTaskWeight() {
        return (TaskWeightEnum.valueOf(this.keyTaskWeight));
    }

    /**
     * Null maps to Medium, so after any call the field is never null.
     */
    public void setKeyTaskWeight(TaskWeightEnum keyTaskWeight) {
        if (keyTaskWeight != null)
            this.keyTaskWeight = keyTaskWeight.toString();
        else
            this.keyTaskWeight = TaskWeightEnum.Medium.toString();
    }

    /**
     * An unset type reads as None rather than null.
     */
    public PeriodicTypeEnum getPeriodicType() {
        if (periodicType != null)
            return (PeriodicTypeEnum.valueOf(this.periodicType));

        return PeriodicTypeEnum.None;
    }

    /**
     * Null maps to None, so after any call the stored type is never null.
     */
    public void setPeriodicType(PeriodicTypeEnum periodicType) {
        if (periodicType != null)
            this.periodicType = periodicType.toString();
        else
            this.periodicType = PeriodicTypeEnum.None.toString();
    }

    public Integer getPeriodicCount() {
        return periodicCount;
    }

    public void setPeriodicCount(Integer periodicCount) {
        this.periodicCount = periodicCount;
    }

    /**
     * A null or empty stored string yields seven false flags; otherwise parsing is delegated to
     * EnumUtils with the given context.
     */
    public boolean[] getPeriodicWeekdays(Context ct) {

        if (!TextUtils.isEmpty(this.periodicWeekdays))
            return EnumUtils.parsePeriodicWeekDays(ct, this.periodicWeekdays);
        else
            return new boolean[7];
    }

    /**
     * Stores whatever string EnumUtils produces from the flags; getPeriodicWeekdays reads it back
     * through the matching parser.
     */
    public void setPeriodicWeekdays(Context ct, boolean[] periodicWeekdays) {

        this.periodicWeekdays = EnumUtils.formatPeriodicWeekDays(ct, periodicWeekdays);
    }

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public Date getNotifyDate() {
        return notifyDate;
    }

    public boolean isKeyTask() {
        return keyTask;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public void setDraft(boolean draft) {
        isDraft = draft;
    }

    public RealmList<ChecklistElementEntity> getChecklistElements() {
        return checklistElements;
    }

    public void setChecklistElements(RealmList<ChecklistElementEntity> checklistElements) {
        this.checklistElements = checklistElements;
    }

    public boolean isPeriodicNotify() {
        return isPeriodicNotify;
    }

    public void setPeriodicNotify(boolean periodicNotify) {
        isPeriodicNotify = periodicNotify;
    }

    public Date getPeriodicStartDate() {
        return periodicStartDate;
    }

    public void setPeriodicStartDate(Date periodicStartDate) {
        this.periodicStartDate = periodicStartDate;
    }
}
