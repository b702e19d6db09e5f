/*
 * Task record plus a Gson adapter that converts it to and from JSON. The nested Serializer writes
 * plain fields as they are, but turns dates into text: date as dd.MM.yy, and the notify time
 * either as full dd.MM.yy HH:mm or, for periodic notifications, as bare HH:mm. When no periodic
 * type is set it writes a default periodic block. Deserialize reverses this, mapping an empty date
 * string or an absent notifyDate to null and inferring the periodic flag from the notify string's
 * length. The adapter only applies once registered with a Gson builder for TaskModel.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.dalvanix.improve_my_life.Helpers.EnumUtils;

public class TaskModel {
    public String taskId;
    public Integer orderId;
    public String catId;
    public boolean keyTask;
    public Integer importance;
    public Integer urgency;
    public String title;
    public String comment;
    public boolean completed;
    public Date date;
    public Date notifyDate;
    public List<ChecklistElementModel> checkList;
    public boolean isPeriodicNotify;
    public boolean isDraft;
    public Integer idString;
    public Integer keyTaskWeight;
    public PeriodicInfoModel periodicInfo;

    static public class Serializer implements JsonSerializer<TaskModel>, JsonDeserializer<TaskModel>{
        public JsonElement serialize(TaskModel taskModel, Type type, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();

            obj.addProperty("taskId", taskModel.taskId);
            obj.addProperty("orderId", taskModel.orderId);
            obj.addProperty("catId", taskModel.catId);
            obj.addProperty("keyTask", taskModel.keyTask);
            obj.addProperty("importance", taskModel.importance);
            obj.addProperty("urgency", taskModel.urgency);
            obj.addProperty("title", taskModel.title);
            obj.addProperty("comment", taskModel.comment);
            obj.addProperty("completed", taskModel.completed);
            obj.addProperty("keyTaskWeight", taskModel.keyTaskWeight);

            // A null date is sent as an empty string, which deserialize turns back into null.
            if (taskModel.date != null){
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
                obj.addProperty("date", dateFormat.format(taskModel.date));
            } else {
                obj.addProperty("date", "");
            }

            // With no notifyDate the key is left out entirely, and deserialize reads the missing
            // key as no notification.
            if (taskModel.notifyDate != null) {
                SimpleDateFormat notifyDateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
                // A periodic reminder keeps only the time of day, so it is written as a
                // 5-character value such as 08:30, which is exactly what deserialize checks for.
                if (taskModel.isPeriodicNotify)
                    notifyDateFormat = new SimpleDateFormat("HH:mm");
                obj.addProperty("notifyDate", notifyDateFormat.format(taskModel.notifyDate));
            }

            obj.add("checkList", context.serialize(taskModel.checkList));

            // Without a periodic type a default block is sent instead: type none, count 1, no week
            // days and the current moment as start date, so the periodicInfo key is always present
            // in the output.
            if (taskModel.periodicInfo != null && taskModel.periodicInfo.type != null) {
                EnumUtils.parsePeriodicTypeEnum(taskModel.periodicInfo.type);
                obj.add("periodicInfo", context.serialize(taskModel.periodicInfo));
            } else {
                obj.add("periodicInfo", context.serialize(new PeriodicInfoModel("none", 1, "", new Date())));
            }

            return obj;
        }


        @Override
        public TaskModel deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {

            TaskModel model = new TaskModel();

            JsonObject object = jsonElement.getAsJsonObject();

            model.taskId = object.get("taskId").getAsString();
            model.orderId = object.get("orderId").getAsInt();
            model.catId = object.get("catId").getAsString();
            model.keyTask = object.get("keyTask").getAsBoolean();
            model.importance = object.get("importance").getAsInt();
            model.urgency = object.get("urgency").getAsInt();
            model.title = object.get("title").getAsString();
            model.comment = object.get("comment").getAsString();
            model.completed = object.get("completed").getAsBoolean();
            model.keyTaskWeight = object.get("keyTaskWeight").getAsInt();
            model.isDraft = object.get("isDraft").getAsBoolean();

            // An empty string means no date; a dd.MM.yy parse failure is only printed, and date
            // stays null on the new model.
            String dateString = object.get("date").getAsString();
            if (dateString.length() == 0)
                model.date = null;
            else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

                try {
                    model.date = dateFormat.parse(dateString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // notifyDate may be absent, which leaves notifyDate null and isPeriodicNotify false.
            JsonElement notifyDateElement = object.get("notifyDate");
            if (notifyDateElement != null) {
                String notifyDateString = notifyDateElement.getAsString();
                if (notifyDateString != null) {
                    SimpleDateFormat notifyDateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");

                    // Length picks the format: a 5-character value such as 08:30 is a bare time
                    // and marks the task periodic, while the full dd.MM.yy HH:mm form is 14
                    // characters long.
                    if (notifyDateString.length()==5) {
                        notifyDateFormat = new SimpleDateFormat("HH:mm");
                        model.isPeriodicNotify = true;
                    }

                    // Parse errors are printed and swallowed, leaving notifyDate null even when
                    // isPeriodicNotify has already been set.
                    try {
                        model.notifyDate = notifyDateFormat.parse(notifyDateString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The TypeToken keeps the element type, so Gson builds ChecklistElementModel objects
            // rather than generic maps.
            model.checkList = context.deserialize(object.get("checkList"), new TypeToken<List<ChecklistElementModel>>() {}.getType());

            // An absent periodicInfo key yields null here, whereas serialize always writes the
            // key.
            JsonElement periodicInfoElement = object.get("periodicInfo");
            if (periodicInfoElement != null)
                model.periodicInfo = context.deserialize(periodicInfoElement, PeriodicInfoModel.class);
            else
                model.periodicInfo = null;

            return model;
        }
    }
}
