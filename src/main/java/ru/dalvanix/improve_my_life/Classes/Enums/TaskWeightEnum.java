/*
 * Five task weight levels declared in rising order, Very_Low to Maximum.
 */
package ru.dalvanix.improve_my_life.Classes.Enums;

public enum TaskWeightEnum {
    Very_Low, Low, Medium, High, Maximum;
}
