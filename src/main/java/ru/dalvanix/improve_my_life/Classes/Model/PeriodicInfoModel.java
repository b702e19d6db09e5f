/*
 * Repeat settings of a task: period type, count, chosen week days and start date, all set through
 * the single constructor, which stores selectedWeekDays in weekDays.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

import java.util.Date;

public class PeriodicInfoModel {
    public PeriodicInfoModel(String type, Integer count, String selectedWeekDays, Date startDate) {
        this.type = type;
        this.count = count;
        this.weekDays = selectedWeekDays;
        this.startDate = startDate;
    }
    public String type;
    public Integer count;
    public String weekDays;
    public Date startDate;
}
