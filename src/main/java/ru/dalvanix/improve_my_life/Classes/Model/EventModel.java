/*
 * Profile event record; Gson reads and writes the JSON key type into eventType, while every other
 * field keeps its own name as the key.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventModel {
    public String img;
    public Integer sortId;
    public String eventId;
    public float rarity;
    public String title;
    public String comment;
    public Integer count;
    @SerializedName("type")
    public String eventType;
    public List<EventRecordModel> records;
    public String push_data;
    public String href;
}
