/*
 * User preferences: draft lifetime and notification fields kept as strings, display and sorting
 * switches as booleans, plus a locale string.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

public class ProfileSettingsModel {
    public String draftLifetime;
    public String draftNotifyType;
    public String draftNotifyTime;
    public boolean autorizePriority;
    public boolean sendRecommendations;
    public boolean usaWeek;
    public boolean showInfoIcons;
    public boolean hideCompletedTasks;
    public boolean lifeCircleSimpleSort;
    public String locale;
}
