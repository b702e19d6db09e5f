/*
 * Five draft lifetime choices, from None through fixed spans to Unlimited.
 */
package ru.dalvanix.improve_my_life.Classes.Enums;

public enum DraftLifetimeEnum {
    None,
    Day,
    Three_days,
    Week,
    Unlimited
}
