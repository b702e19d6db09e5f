/*
 * Realm record for an event, built from an EventModel through initWithModel and read back through
 * getters. The event type is kept as the enum's name string and converted on each get and set, and
 * record dates are copied into a RealmList.
 */
package ru.dalvanix.improve_my_life.Database;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Date;

import ru.dalvanix.improve_my_life.Classes.Enums.EventTypeEnum;
import ru.dalvanix.improve_my_life.Classes.Model.EventModel;
import ru.dalvanix.improve_my_life.Classes.Model.EventRecordModel;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;

public class EventEntity extends RealmObject {

    /**
     * Field names used as keys in Realm queries.
     */
    public static String EVENT_ID = "eventId";
    public static String EVENT_TYPE = "eventType";

    private String eventId;
    private Integer sortId;

    private String eventType;

    private String title;
    private String url;
    private String img;
    private String comment;
    private Integer count;
    private float rarity;

    private RealmList<Date> records;

    public void initWithModel(EventModel model) {

        this.eventId = model.eventId;
        this.sortId = model.sortId;
        // Goes through setEventType so a null parse result stores null instead of throwing.
        this.setEventType(EnumUtils.parseEventTypeEnum(model.eventType));

        this.title = model.title;
        this.url = model.href;
        this.img = model.img;
        this.comment = model.comment;
        this.count = model.count;
        this.rarity = model.rarity;

        // With no records in the model, the stored list is left as it was.
        if (model.records != null)
            parseRecords(model);
    }

    private void parseRecords(EventModel model) {
        RealmList<Date> dates = new RealmList<>();
        for(EventRecordModel rm : model.records) {
            // Entries without a date are dropped, so the list can be shorter than model.records.
            if (rm.date != null)
                dates.add(rm.date);
        }

        this.records = dates;
    }

    public String getEventId() {
        return eventId;
    }

    public Integer getSortId() {
        return sortId;
    }

    public EventTypeEnum getEventType() {
        if (this.eventType == null)
            return null;

        // valueOf throws IllegalArgumentException if the stored string is not a constant name of
        // EventTypeEnum.
        return EventTypeEnum.valueOf(this.eventType);
    }

    public void setEventType(EventTypeEnum value) {
        if (value == null) {
            this.eventType = null;
            return;
        }

        this.eventType = value.toString();
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }

    public String getComment() {
        return comment;
    }

    public Integer getCount() {
        return count;
    }

    public Float getRarity() {
        return rarity;
    }

    public ArrayList<Date> getRecords() {
        // Returns a new list, so changes to it do not alter the stored records.
        return new ArrayList<>(this.records);
    }

}
