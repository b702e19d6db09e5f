/*
 * Urgency levels, with an extra Any choice beside the two levels.
 */
package ru.dalvanix.improve_my_life.Classes.Enums;

public enum UrgencyEnum {
    Any, NotUrgent, Urgent;
}
