/*
 * Single dated record of one event occurrence.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

import java.util.Date;

public class EventRecordModel {
    public Date date;
}
