/*
 * Fixed set of eight life-area category constants.
 */
package ru.dalvanix.improve_my_life.Classes.Enums;

public enum CategoryEnum {
    Health, Relations, People, Vocation, Money, Perfect, Bright, Spirit;
}
