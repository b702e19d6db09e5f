/*
 * Five repeat periods, from None up to a yearly cycle.
 */
package ru.dalvanix.improve_my_life.Classes.Enums;

public enum  PeriodicTypeEnum {
    None,
    Day,
    Week,
    Month,
    Year
}
