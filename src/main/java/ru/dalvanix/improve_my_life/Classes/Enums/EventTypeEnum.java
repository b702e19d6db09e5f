/*
 * Two kinds of event: an achievement or a suggestion.
 */
package ru.dalvanix.improve_my_life.Classes.Enums;

public enum EventTypeEnum {
    Achievement, Suggestion;
}
