/*
 * Realm record for one checklist line, converted to and from ChecklistElementModel; it also keeps
 * an uppercase copy of the text and a backlink to the tasks that list it.
 */
package ru.dalvanix.improve_my_life.Database;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;

import ru.dalvanix.improve_my_life.Classes.Model.ChecklistElementModel;

public class ChecklistElementEntity extends RealmObject {

    /**
     * Name of the uppercase text field, for use in Realm queries.
     */
    public static String TEXT_UPPERCASE = "textUppercase";

    /**
     * Filled by Realm from TaskEntity.checklistElements on managed objects; the constructor sets
     * null only because the field is final.
     */
    @LinkingObjects("checklistElements") public final RealmResults<TaskEntity> tasks;

    private Integer orderId;
    private String text;
    private String textUppercase;
    private Boolean completed;

    public ChecklistElementEntity() {
        this.tasks = null;
    }

    public String getText() {
        return text;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void initWithModel(ChecklistElementModel model) {
        this.orderId = model.orderId;
        this.text = model.text;
        // model.text must be non-null here, and this method is the only place the uppercase copy
        // is set.
        this.textUppercase = model.text.toUpperCase();
        this.completed = model.checked;
    }

    public ChecklistElementModel formatModel() {
        ChecklistElementModel model = new ChecklistElementModel();
        model.orderId = this.orderId;
        model.text = this.text;
        // The uppercase copy and the backlink are not carried into the model.
        model.checked = this.completed;

        return model;
    }
}
