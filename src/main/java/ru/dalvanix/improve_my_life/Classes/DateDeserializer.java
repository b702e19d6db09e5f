/*
 * Gson adapter that reads and writes Date values as "dd.MM.yy" strings; for example, "05.03.21"
 * becomes 5 March 2021 at midnight in the default time zone, and the reverse. A string that fails
 * to parse is logged and yields null instead of an exception.
 */
package ru.dalvanix.improve_my_life.Classes;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public class DateDeserializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Date date = null;
        try {
            String dString = json.getAsString();

            // A new formatter is made per call because SimpleDateFormat is not thread-safe;
            // two-digit years are resolved into the window of 80 years before to 20 years after
            // the current date.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
            date = sdf.parse(dString);

        } catch (ParseException e) {
            Timber.v(e, "Failed to parse Date");
        }
        return date;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
        String dString = sdf.format(src);

        return new JsonPrimitive(dString);
    }

}
