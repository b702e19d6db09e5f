/*
 * Checks that Gson, with DateDeserializer registered for Date, both writes and reads dates as
 * day.month.two-digit-year strings, and that it reads any other format as null.
 */
package ru.dalvanix.improve_my_life.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateDeserializerTest {

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

    @Test
    public void datesTravelAsDayMonthTwoDigitYear() {
        // GregorianCalendar months start at zero, so (2021, 2, 5) is 5 March 2021, written
        // "05.03.21".
        Date date = new GregorianCalendar(2021, 2, 5).getTime();
        assertEquals("\"05.03.21\"", gson.toJson(date, Date.class));
        assertEquals(date, gson.fromJson("\"05.03.21\"", Date.class));
    }

    @Test
    public void badlyFormattedDateReadsAsNull() {
        assertNull(gson.fromJson("\"2021-03-05\"", Date.class));
    }
}
