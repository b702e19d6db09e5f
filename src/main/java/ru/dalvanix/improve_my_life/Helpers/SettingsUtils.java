/*
 * Reads and writes the app's settings through static methods over one private SharedPreferences
 * file. Each setter stores its single value with apply(), which updates memory at once and writes
 * to disk in the background. Getters supply their own defaults when a key is absent, so no setup
 * call is needed; getNextRateDate is the one getter that also writes its default. Per-widget
 * settings reuse the global base keys and are told apart by the suffix widgetKey adds. Categories
 * are kept as id strings, urgency and importance as integers, converted through EnumUtils.
 */
package ru.dalvanix.improve_my_life.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Locale;

import ru.dalvanix.improve_my_life.Classes.API.EditTaskRequest;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.CircleValuesSortEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.LanguageEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.R;

/**
 * Static access to the app's stored settings, all kept in one SharedPreferences file. Every value
 * has a single key; per-widget values add the widget id (a decimal string) to their key.
 */
public class SettingsUtils {

    /**
     * Renaming this file makes every stored setting unreachable, so all getters would fall back to
     * their defaults.
     */
    private static final String PREFS_NAME = "settings";

    /**
     * These strings are the keys stored on the device; renaming one makes its old value unreadable
     * and its getter return the default.
     */
    private static final String SESSION_ID = "sessionId";
    private static final String USER_NAME = "userName";
    private static final String USER_SURNAME = "userSurname";
    private static final String USER_EMAIL = "userEmail";
    private static final String USER_AVATAR = "userAvatar";
    private static final String ALICE_CODE = "aliceCode";
    private static final String SELECTED_LOCALE = "selectedLocale";
    /**
     * Both are prefixes: the category's toString() result is appended, giving one key per
     * category.
     */
    private static final String CATEGORY_TEXT = "categoryText_";
    private static final String CATEGORY_DEFAULT = "categoryDefault_";
    private static final String SUBSCRIPTION_PURCHASED = "subscriptionPurchased";
    private static final String SHOW_SUGGESTION = "showSuggestion";
    private static final String SHOW_INFO_ICON = "showInfoIcon";
    private static final String HIDE_COMPLETED_TASKS = "hideCompletedTasks";
    private static final String CIRCLE_SIMPLE_SORT = "circleSimpleSort";
    private static final String CIRCLE_VALUES_SORT = "circleValuesSort";
    private static final String USA_WEEK = "usaWeek";
    private static final String SHOWING_TUTORIAL = "showingTutorial";
    private static final String DRAFT_TUTORIAL_SHOWED = "draftTutorialShowed";
    private static final String DRAFTS_BURNOUT_SHOWED = "draftsBurnoutShowed";
    private static final String DONT_ASK_RATE = "dontAskRate";
    private static final String NEXT_RATE_DATE = "nextRateDate";
    private static final String TASKS_BEFORE_RATE = "tasksBeforeRate";
    private static final String FILTER_CATEGORY = "filterCategory";
    private static final String FILTER_URGENCY = "filterUrgency";
    private static final String FILTER_IMPORTANCE = "filterImportance";
    private static final String FILTER_OUTDATED_ONLY = "filterOutdatedOnly";
    private static final String FILTER_SEARCH_TEXT = "filterSearchText";
    /**
     * Like the FILTER_ keys when used for a widget, these are only bases; widgetKey appends the
     * id, e.g. WIDGET_ITEM_SCALE with id "42" gives "widgetItemScale_widget_42".
     */
    private static final String WIDGET_BG_TRANSPARENCY = "widgetBgTransparency";
    private static final String WIDGET_ITEM_TRANSPARENCY = "widgetItemTransparency";
    private static final String WIDGET_ITEM_SCALE = "widgetItemScale";
    private static final String WIDGET_SHOW_ADD_BUTTON = "widgetShowAddButton";
    private static final String WIDGET_HEADER_ADD_BUTTON = "widgetHeaderAddButton";

    // The first rate request comes this many days after the first start, once this many tasks have
    // been completed.
    private static final int RATE_DELAY_DAYS = 3;
    /**
     * Also the countdown's starting value, since getTasksBeforeRate returns it while nothing is
     * stored.
     */
    private static final int RATE_TASKS_COUNT = 5;

    /**
     * The file is looked up on every call rather than cached here; the platform keeps one instance
     * per name, so all methods share the same in-memory data.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    //region Session and user

    /**
     * Null while signed out.
     */
    public static String getSessionId(Context context) {
        return getPrefs(context).getString(SESSION_ID, null);
    }

    public static void setSessionId(Context context, String sessionId) {
        // SharedPreferences treats putString with null as removing the key, so storing null makes
        // getSessionId return null again.
        getPrefs(context).edit().putString(SESSION_ID, sessionId).apply();
    }

    public static String getUserName(Context context) {
        // Name, surname and email default to the empty string, while the avatar, aliceCode and
        // session id default to null.
        return getPrefs(context).getString(USER_NAME, "");
    }

    public static void setUserName(Context context, String name) {
        getPrefs(context).edit().putString(USER_NAME, name).apply();
    }

    public static String getUserSurname(Context context) {
        return getPrefs(context).getString(USER_SURNAME, "");
    }

    public static void setUserSurname(Context context, String surname) {
        getPrefs(context).edit().putString(USER_SURNAME, surname).apply();
    }

    public static String getUserEmail(Context context) {
        return getPrefs(context).getString(USER_EMAIL, "");
    }

    public static void setUserEmail(Context context, String email) {
        getPrefs(context).edit().putString(USER_EMAIL, email).apply();
    }

    public static String getUserAvatar(Context context) {
        return getPrefs(context).getString(USER_AVATAR, null);
    }

    public static void setUserAvatar(Context context, String avatar) {
        getPrefs(context).edit().putString(USER_AVATAR, avatar).apply();
    }

    /**
     * Null until set.
     */
    public static String getAliceCode(Context context) {
        return getPrefs(context).getString(ALICE_CODE, null);
    }

    public static void setAliceCode(Context context, String aliceCode) {
        getPrefs(context).edit().putString(ALICE_CODE, aliceCode).apply();
    }

    public static boolean isSubscriptionPurchased(Context context) {
        // Only a stored flag, false until setSubscriptionPurchased(context, true) runs.
        return getPrefs(context).getBoolean(SUBSCRIPTION_PURCHASED, false);
    }

    public static void setSubscriptionPurchased(Context context, boolean purchased) {
        getPrefs(context).edit().putBoolean(SUBSCRIPTION_PURCHASED, purchased).apply();
    }

    //endregion

    //region Locale

    /**
     * The language is stored once, as its code ("ru", "en", "uk", "de", "es", "it"); every
     * locale getter reads that code.
     */
    public static String getLanguageCodeForEnum(LanguageEnum language) {
        // A null language throws NullPointerException here, because switching on an enum reads its
        // ordinal.
        switch (language) {
            case Russian:
                return "ru";
            case English:
                return "en";
            case Ukraine:
                return "uk";
            case German:
                return "de";
            case Spanish:
                return "es";
            case Italian:
                return "it";
        }
        // Needed because the compiler does not treat an enum switch as exhaustive; any constant
        // not listed above maps to English.
        return "en";
    }

    public static void setSelectedLocale(Context context, LanguageEnum language) {
        // Goes through getLanguageCodeForEnum so both overloads store the same code form.
        setSelectedLocale(context, getLanguageCodeForEnum(language));
    }

    /**
     * Used by LocaleManager.changeLocale, which gets the code rather than the enum.
     */
    public static void setSelectedLocale(Context context, String languageCode) {
        // The code is stored unchecked; getSelectedLocale then returns it even if no LanguageEnum
        // maps to it.
        getPrefs(context).edit().putString(SELECTED_LOCALE, languageCode).apply();
    }

    /**
     * Until a language is chosen, the device language is used when the app has it, English
     * otherwise.
     */
    public static String getSelectedLocale(Context context) {
        String code = getPrefs(context).getString(SELECTED_LOCALE, null);
        if (code != null) {
            return code;
        }
        // Locale.getLanguage gives the lowercase ISO 639 code, so it compares directly with the
        // codes above; a device set to German gives "de", which matches and is returned.
        String deviceLanguage = Locale.getDefault().getLanguage();
        // Tries every LanguageEnum constant; a device language none of them maps to, such as "fr",
        // falls through to English.
        for (LanguageEnum language : LanguageEnum.values()) {
            if (getLanguageCodeForEnum(language).equals(deviceLanguage)) {
                return deviceLanguage;
            }
        }
        // This fallback is not stored, so until a language is chosen the device language is
        // checked again on each call.
        return getLanguageCodeForEnum(LanguageEnum.English);
    }

    public static String getCurrentLocaleString(Context context) {
        return getSelectedLocale(context);
    }

    public static Locale getLocale(Context context) {
        // A language-only Locale with no country, e.g. new Locale("uk").
        return new Locale(getSelectedLocale(context));
    }

    //endregion

    //region Categories

    /**
     * The label picked for a category, or its built-in name until one is stored; "" for none (a
     * draft's row in the drafts list).
     */
    public static String getCategoryText(Context context, CategoryEnum category) {
        // Checked first because category.toString() and the switch in getCategoryName would both
        // throw on null.
        if (category == null) return "";
        // The built-in name is looked up on every call, even when a label is stored, since it is
        // computed as the default argument.
        return getPrefs(context).getString(CATEGORY_TEXT + category.toString(), getCategoryName(context, category));
    }

    public static void setCategoryText(Context context, CategoryEnum category, String text) {
        getPrefs(context).edit().putString(CATEGORY_TEXT + category.toString(), text).apply();
    }

    /**
     * The server's default label for a category, or its built-in name until one is stored.
     */
    public static String getDefaultValueForCategory(Context context, CategoryEnum category) {
        // A separate key from the user's label, so setCategoryText never changes this value.
        return getPrefs(context).getString(CATEGORY_DEFAULT + category.toString(), getCategoryName(context, category));
    }

    public static void setDefaultValueForCategory(Context context, CategoryEnum category, String value) {
        getPrefs(context).edit().putString(CATEGORY_DEFAULT + category.toString(), value).apply();
    }

    /**
     * Uses context.getString, so the name comes in the context's current language, which
     * LocaleManager sets.
     */
    private static String getCategoryName(Context context, CategoryEnum category) {
        switch (category) {
            case Health:
                return context.getString(R.string.category_health);
            case Relations:
                return context.getString(R.string.category_relations);
            case People:
                return context.getString(R.string.category_people);
            case Vocation:
                return context.getString(R.string.category_vocation);
            case Money:
                return context.getString(R.string.category_money);
            case Perfect:
                return context.getString(R.string.category_perfect);
            case Bright:
                return context.getString(R.string.category_bright);
            case Spirit:
                return context.getString(R.string.category_spirit);
        }
        // Only reached for a constant not listed, giving an empty name.
        return "";
    }

    //endregion

    //region Preferences

    public static boolean getShowSuggestion(Context context) {
        // Suggestions and the info icon default to shown; hidden completed tasks and simple circle
        // sort default to off.
        return getPrefs(context).getBoolean(SHOW_SUGGESTION, true);
    }

    public static void setShowSuggestion(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_SUGGESTION, show).apply();
    }

    public static boolean getShowInfoIcon(Context context) {
        return getPrefs(context).getBoolean(SHOW_INFO_ICON, true);
    }

    public static void setShowInfoIcon(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_INFO_ICON, show).apply();
    }

    public static boolean getHideCompletedTasks(Context context) {
        return getPrefs(context).getBoolean(HIDE_COMPLETED_TASKS, false);
    }

    public static void setHideCompletedTasks(Context context, boolean hide) {
        getPrefs(context).edit().putBoolean(HIDE_COMPLETED_TASKS, hide).apply();
    }

    public static boolean getCircleSimpleSort(Context context) {
        return getPrefs(context).getBoolean(CIRCLE_SIMPLE_SORT, false);
    }

    public static void setCircleSimpleSort(Context context, boolean simpleSort) {
        getPrefs(context).edit().putBoolean(CIRCLE_SIMPLE_SORT, simpleSort).apply();
    }

    public static CircleValuesSortEnum getCircleValuesSortEnum(Context context) {
        // The default is written in the same string form the setter stores, so a first read goes
        // through parseCircleSortEnum just like a stored value; formatCircleSortEnum and
        // parseCircleSortEnum must stay inverse for the round trip to hold.
        String value = getPrefs(context).getString(CIRCLE_VALUES_SORT, EnumUtils.formatCircleSortEnum(CircleValuesSortEnum.ValueASC));
        return EnumUtils.parseCircleSortEnum(value);
    }

    public static void setCircleValuesSortEnum(Context context, CircleValuesSortEnum sort) {
        getPrefs(context).edit().putString(CIRCLE_VALUES_SORT, EnumUtils.formatCircleSortEnum(sort)).apply();
    }

    /**
     * True when the week starts on Sunday.
     */
    public static boolean getUsaWeek(Context context) {
        return getPrefs(context).getBoolean(USA_WEEK, false);
    }

    public static void setUsaWeek(Context context, boolean usaWeek) {
        getPrefs(context).edit().putBoolean(USA_WEEK, usaWeek).apply();
    }

    //endregion

    //region Tutorial and hints

    public static boolean getShowingTutorial(Context context) {
        return getPrefs(context).getBoolean(SHOWING_TUTORIAL, false);
    }

    public static void setShowingTutorial(Context context, boolean showing) {
        getPrefs(context).edit().putBoolean(SHOWING_TUTORIAL, showing).apply();
    }

    public static boolean isDraftTutorialShowed(Context context) {
        return getPrefs(context).getBoolean(DRAFT_TUTORIAL_SHOWED, false);
    }

    /**
     * Takes no flag: once set, the hint stays marked as shown, since nothing here clears this key
     * or DRAFTS_BURNOUT_SHOWED.
     */
    public static void setDraftTutorialShowed(Context context) {
        getPrefs(context).edit().putBoolean(DRAFT_TUTORIAL_SHOWED, true).apply();
    }

    public static boolean isDraftsBurnoutShowed(Context context) {
        return getPrefs(context).getBoolean(DRAFTS_BURNOUT_SHOWED, false);
    }

    public static void setDraftsBurnoutShowed(Context context) {
        getPrefs(context).edit().putBoolean(DRAFTS_BURNOUT_SHOWED, true).apply();
    }

    //endregion

    //region Rate

    public static boolean getDontAskRate(Context context) {
        // RateDialog's rate and never buttons set this to true; nothing here resets it.
        return getPrefs(context).getBoolean(DONT_ASK_RATE, false);
    }

    public static void setDontAskRate(Context context, boolean dontAsk) {
        getPrefs(context).edit().putBoolean(DONT_ASK_RATE, dontAsk).apply();
    }

    /**
     * The first call stores a date RATE_DELAY_DAYS from now.
     */
    public static Date getNextRateDate(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // contains() is checked instead of relying on the getLong default, so the first date is
        // stored and later reads return that same moment rather than a date three days past each
        // call.
        if (!prefs.contains(NEXT_RATE_DATE)) {
            // 24L makes the product long; 3 days is 259,200,000 ms, which fits an int, but any
            // delay over 24 days would overflow without it.
            Date date = new Date(System.currentTimeMillis() + RATE_DELAY_DAYS * 24L * 60 * 60 * 1000);
            setNextRateDate(context, date);
            return date;
        }
        // The 0 default is not reached, since the key is known to exist here.
        return new Date(prefs.getLong(NEXT_RATE_DATE, 0));
    }

    public static void setNextRateDate(Context context, Date date) {
        // Stored as epoch milliseconds from date.getTime(); a null date throws.
        getPrefs(context).edit().putLong(NEXT_RATE_DATE, date.getTime()).apply();
    }

    /**
     * How many more tasks must be completed before the rate dialog may appear.
     */
    public static int getTasksBeforeRate(Context context) {
        // Can be zero or negative, because updateTaskCompletedByRequest subtracts with no lower
        // bound: 5 with 7 completed tasks gives -2.
        return getPrefs(context).getInt(TASKS_BEFORE_RATE, RATE_TASKS_COUNT);
    }

    public static void setTasksBeforeRate(Context context, int count) {
        getPrefs(context).edit().putInt(TASKS_BEFORE_RATE, count).apply();
    }

    /**
     * Runs after a successful edit_task: each task sent as completed counts down the rate
     * countdown.
     */
    public static void updateTaskCompletedByRequest(Context context, EditTaskRequest request) {
        int completedCount = 0;
        // Counts every task sent with completed true, so a task sent as completed again counts
        // again; a null request.tasks throws.
        for (TaskModel task : request.tasks) {
            if (task.completed) {
                completedCount++;
            }
        }
        // With no completed task nothing is written; e.g. a stored 5 and a request with two
        // completed tasks leaves 3.
        if (completedCount > 0) {
            setTasksBeforeRate(context, getTasksBeforeRate(context) - completedCount);
        }
    }

    //endregion

    //region Task filter

    /**
     * True when any criterion is set: a category, urgency or importance other than Any, outdated
     * only, or a search text.
     */
    public static boolean isFiltering(Context context) {
        return isFilterSet(getFilterCategory(context), getFilterUrgency(context), getFilterImportance(context),
                getFilterOutdatedOnlyTasks(context), getFilterSearchText(context));
    }

    /**
     * Removes the keys rather than writing defaults, so each getter returns its own default again;
     * the five removals go in one apply, so readers never see a half-cleared filter.
     */
    public static void resetFilter(Context context) {
        getPrefs(context).edit()
                .remove(FILTER_CATEGORY)
                .remove(FILTER_URGENCY)
                .remove(FILTER_IMPORTANCE)
                .remove(FILTER_OUTDATED_ONLY)
                .remove(FILTER_SEARCH_TEXT)
                .apply();
    }

    /**
     * Null means any category.
     */
    public static CategoryEnum getFilterCategory(Context context) {
        // A missing key reads as null, which isFilterSet counts as no category filter.
        return readCategory(context, FILTER_CATEGORY);
    }

    public static void setFilterCategory(Context context, CategoryEnum category) {
        writeCategory(context, FILTER_CATEGORY, category);
    }

    public static UrgencyEnum getFilterUrgency(Context context) {
        // With nothing stored this parses 0, so whatever EnumUtils maps 0 to is the urgency of an
        // unfiltered list.
        return EnumUtils.parseUrgency(getPrefs(context).getInt(FILTER_URGENCY, 0));
    }

    public static void setFilterUrgency(Context context, UrgencyEnum urgency) {
        getPrefs(context).edit().putInt(FILTER_URGENCY, EnumUtils.formatUrgencyInteger(urgency)).apply();
    }

    public static ImportanceEnum getFilterImportance(Context context) {
        return EnumUtils.parseImportance(getPrefs(context).getInt(FILTER_IMPORTANCE, 0));
    }

    public static void setFilterImportance(Context context, ImportanceEnum importance) {
        getPrefs(context).edit().putInt(FILTER_IMPORTANCE, EnumUtils.formatImportanceInteger(importance)).apply();
    }

    public static boolean getFilterOutdatedOnlyTasks(Context context) {
        return getPrefs(context).getBoolean(FILTER_OUTDATED_ONLY, false);
    }

    public static void setFilterOutdatedOnlyTasks(Context context, boolean outdatedOnly) {
        getPrefs(context).edit().putBoolean(FILTER_OUTDATED_ONLY, outdatedOnly).apply();
    }

    public static String getFilterSearchText(Context context) {
        // Empty, not null, when unset; isFilterSet counts only non-empty text.
        return getPrefs(context).getString(FILTER_SEARCH_TEXT, "");
    }

    public static void setFilterSearchText(Context context, String text) {
        getPrefs(context).edit().putString(FILTER_SEARCH_TEXT, text).apply();
    }

    //endregion

    //region Widget filter

    public static boolean isWidgetFiltering(Context context, String widgetId) {
        // The same test as isFiltering, but on this widget's keys only; the app's own filter does
        // not affect the result.
        return isFilterSet(getWidgetFilterCategory(context, widgetId), getWidgetFilterUrgency(context, widgetId),
                getWidgetFilterImportance(context, widgetId), getWidgetFilterOutdatedOnlyTasks(context, widgetId),
                getWidgetFilterSearchText(context, widgetId));
    }

    public static void resetWidgetFilter(Context context, String widgetId) {
        // Clears only this widget's five filter keys; its look settings remain until
        // cleanUpWidgetSettings.
        getPrefs(context).edit()
                .remove(widgetKey(FILTER_CATEGORY, widgetId))
                .remove(widgetKey(FILTER_URGENCY, widgetId))
                .remove(widgetKey(FILTER_IMPORTANCE, widgetId))
                .remove(widgetKey(FILTER_OUTDATED_ONLY, widgetId))
                .remove(widgetKey(FILTER_SEARCH_TEXT, widgetId))
                .apply();
    }

    public static CategoryEnum getWidgetFilterCategory(Context context, String widgetId) {
        return readCategory(context, widgetKey(FILTER_CATEGORY, widgetId));
    }

    public static void setWidgetFilterCategory(Context context, String widgetId, CategoryEnum category) {
        writeCategory(context, widgetKey(FILTER_CATEGORY, widgetId), category);
    }

    public static UrgencyEnum getWidgetFilterUrgency(Context context, String widgetId) {
        return EnumUtils.parseUrgency(getPrefs(context).getInt(widgetKey(FILTER_URGENCY, widgetId), 0));
    }

    public static void setWidgetFilterUrgency(Context context, String widgetId, UrgencyEnum urgency) {
        getPrefs(context).edit().putInt(widgetKey(FILTER_URGENCY, widgetId), EnumUtils.formatUrgencyInteger(urgency)).apply();
    }

    public static ImportanceEnum getWidgetFilterImportance(Context context, String widgetId) {
        return EnumUtils.parseImportance(getPrefs(context).getInt(widgetKey(FILTER_IMPORTANCE, widgetId), 0));
    }

    public static void setWidgetFilterImportance(Context context, String widgetId, ImportanceEnum importance) {
        getPrefs(context).edit().putInt(widgetKey(FILTER_IMPORTANCE, widgetId), EnumUtils.formatImportanceInteger(importance)).apply();
    }

    public static boolean getWidgetFilterOutdatedOnlyTasks(Context context, String widgetId) {
        return getPrefs(context).getBoolean(widgetKey(FILTER_OUTDATED_ONLY, widgetId), false);
    }

    public static void setWidgetFilterOutdatedOnlyTasks(Context context, String widgetId, boolean outdatedOnly) {
        getPrefs(context).edit().putBoolean(widgetKey(FILTER_OUTDATED_ONLY, widgetId), outdatedOnly).apply();
    }

    public static String getWidgetFilterSearchText(Context context, String widgetId) {
        return getPrefs(context).getString(widgetKey(FILTER_SEARCH_TEXT, widgetId), "");
    }

    public static void setWidgetFilterSearchText(Context context, String widgetId, String text) {
        getPrefs(context).edit().putString(widgetKey(FILTER_SEARCH_TEXT, widgetId), text).apply();
    }

    //endregion

    //region Widget look

    /**
     * 0..1; 0 is an opaque background.
     */
    public static float getWidgetBgTransparency(Context context, String widgetId) {
        return getPrefs(context).getFloat(widgetKey(WIDGET_BG_TRANSPARENCY, widgetId), 0f);
    }

    public static void setWidgetBgTransparency(Context context, String widgetId, float transparency) {
        getPrefs(context).edit().putFloat(widgetKey(WIDGET_BG_TRANSPARENCY, widgetId), transparency).apply();
    }

    public static float getWidgetItemTransparency(Context context, String widgetId) {
        return getPrefs(context).getFloat(widgetKey(WIDGET_ITEM_TRANSPARENCY, widgetId), 0f);
    }

    public static void setWidgetItemTransparency(Context context, String widgetId, float transparency) {
        getPrefs(context).edit().putFloat(widgetKey(WIDGET_ITEM_TRANSPARENCY, widgetId), transparency).apply();
    }

    /**
     * Scale type 0..3 as read by UIUtils.scaleWidgetFontSizeForScaleType; 2 is the normal size.
     */
    public static int getWidgetItemScale(Context context, String widgetId) {
        return getPrefs(context).getInt(widgetKey(WIDGET_ITEM_SCALE, widgetId), 2);
    }

    public static void setWidgetItemScale(Context context, String widgetId, int scale) {
        getPrefs(context).edit().putInt(widgetKey(WIDGET_ITEM_SCALE, widgetId), scale).apply();
    }

    public static boolean getWidgetShowAddButton(Context context, String widgetId) {
        // A widget with nothing stored shows the add button, below the list since
        // getWidgetHeaderAddButton defaults to false.
        return getPrefs(context).getBoolean(widgetKey(WIDGET_SHOW_ADD_BUTTON, widgetId), true);
    }

    public static void setWidgetShowAddButton(Context context, String widgetId, boolean show) {
        getPrefs(context).edit().putBoolean(widgetKey(WIDGET_SHOW_ADD_BUTTON, widgetId), show).apply();
    }

    /**
     * True places the add button in the header, false below the list.
     */
    public static boolean getWidgetHeaderAddButton(Context context, String widgetId) {
        return getPrefs(context).getBoolean(widgetKey(WIDGET_HEADER_ADD_BUTTON, widgetId), false);
    }

    public static void setWidgetHeaderAddButton(Context context, String widgetId, boolean inHeader) {
        getPrefs(context).edit().putBoolean(widgetKey(WIDGET_HEADER_ADD_BUTTON, widgetId), inHeader).apply();
    }

    /**
     * Removes everything stored for a deleted widget.
     */
    public static void cleanUpWidgetSettings(Context context, String widgetId) {
        // Reuses resetWidgetFilter for the five filter keys, then removes the five look keys, so
        // no key carrying this widget's suffix remains; the two removals are separate apply calls.
        resetWidgetFilter(context, widgetId);
        getPrefs(context).edit()
                .remove(widgetKey(WIDGET_BG_TRANSPARENCY, widgetId))
                .remove(widgetKey(WIDGET_ITEM_TRANSPARENCY, widgetId))
                .remove(widgetKey(WIDGET_ITEM_SCALE, widgetId))
                .remove(widgetKey(WIDGET_SHOW_ADD_BUTTON, widgetId))
                .remove(widgetKey(WIDGET_HEADER_ADD_BUTTON, widgetId))
                .apply();
    }

    //endregion

    private static String widgetKey(String key, String widgetId) {
        // The id is appended as given, so callers must pass the same string form every time; "7"
        // and "07" give different keys.
        return key + "_widget_" + widgetId;
    }

    /**
     * Categories are stored as their ids "1".."8"; no value means any category.
     */
    private static CategoryEnum readCategory(Context context, String key) {
        String catId = getPrefs(context).getString(key, null);
        // Only a missing key yields null here; a stored id is handed to EnumUtils.parseCategory.
        return catId != null ? EnumUtils.parseCategory(catId) : null;
    }

    private static void writeCategory(Context context, String key, CategoryEnum category) {
        // Writing null removes the key, so a null category reads back as null through
        // readCategory.
        getPrefs(context).edit().putString(key, category != null ? EnumUtils.formatCatIdString(category) : null).apply();
    }

    private static boolean isFilterSet(CategoryEnum category, UrgencyEnum urgency, ImportanceEnum importance, boolean outdatedOnly, String searchText) {
        // Any one criterion makes the filter active: with only the search text "a" set and the
        // rest at their defaults the result is true, while empty or null text adds nothing.
        return category != null
                || urgency != UrgencyEnum.Any
                || importance != ImportanceEnum.Any
                || outdatedOnly
                || (searchText != null && searchText.length() > 0);
    }
}
