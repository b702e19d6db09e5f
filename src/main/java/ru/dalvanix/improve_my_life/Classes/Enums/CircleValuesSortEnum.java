/*
 * Sort orders for four keys, each in ascending or descending direction.
 */
package ru.dalvanix.improve_my_life.Classes.Enums;

public enum CircleValuesSortEnum {
    ValueASC,
    ValueDESC,
    PlannedASC,
    PlannedDESC,
    OutdatedASC,
    OutdatedDESC,
    TotalASC,
    TotalDESC
}
