/*
 * Subscription state reduced to a single paid flag.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

public class SubscriptionModel {
    public boolean paidSub;
}
