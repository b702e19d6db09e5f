/*
 * Six language constants that can be chosen.
 */
package ru.dalvanix.improve_my_life.Classes.Enums;

public enum LanguageEnum {
    Russian,
    English,
    Ukraine,
    German,
    Spanish,
    Italian
}
