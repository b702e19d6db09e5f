/*
 * User profile bundling name fields, image, codes, circle-filled flag, subscription, events and
 * settings in one object.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

import java.util.List;

public class ProfileModel {
    public String name;
    public String surname;
    public String img;
    public String aliceCode;
    public String email;
    public boolean circle_filled;
    public SubscriptionModel subscription;
    public List<EventModel> events;
    public ProfileSettingsModel settings;
}
