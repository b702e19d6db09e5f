/*
 * Four feature constants, each naming a capability tied to subscription.
 */
package ru.dalvanix.improve_my_life.Classes.Enums;

public enum NeedSubscriptionEnum {
    KeyTasks,
    PeriodicTasks,
    CustomCategories,
    UnlimitedDrafts;
}
