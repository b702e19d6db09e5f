/*
 * Converts the app's enums to and from stored codes, API strings, display text and drawable, color
 * or string resource IDs, and reads and writes weekly repeat-day selections. Most conversions come
 * in pairs, such as parseUrgency with formatUrgencyInteger or parseCategoryFromSliceNum with
 * formatCategoryToSliceNum, and each pair must stay mutually inverse so saved values read back as
 * written. The class holds no state of its own. Methods that take a Context use it to load string
 * resources or to read the week-start setting through SettingsUtils.getUsaWeek. The week-day digit
 * strings use Monday-first numbering while the boolean arrays follow that setting, so an array
 * must be read under the setting it was built with.
 */
package ru.dalvanix.improve_my_life.Helpers;

import android.content.Context;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.CircleValuesSortEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.DraftLifetimeEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.EventTypeEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.LanguageEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.PeriodicTypeEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.PushActionEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.TaskWeightEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.R;

public class EnumUtils {

    /**
     * formatRecommedationTutorialForArgs uses this for every category it names, so a change in how
     * titles are produced also changes the tutorial text.
     */
    public static String formatCategoryTitle(Context context, CategoryEnum category) {
        return SettingsUtils.getCategoryText(context, category);
    }

    /**
     * Returns a drawable resource ID for the category's circle icon, or 0 for null. The null check
     * has to come first because a switch on a null enum throws NullPointerException.
     */
    public static int formatCategoryImage(CategoryEnum category) {
        if (category == null) return 0;
        switch (category) {
            case Health:
                return R.drawable.circle_health;
            case Relations:
                return R.drawable.circle_relations;
            case People:
                return R.drawable.circle_people;
            case Vocation:
                return R.drawable.circle_vocation;
            case Money:
                return R.drawable.circle_money;
            case Perfect:
                return R.drawable.circle_perfect;
            case Bright:
                return R.drawable.circle_bright;
            case Spirit:
                return R.drawable.circle_spirit;
        }
        // The compiler does not treat a switch statement over an enum as exhaustive, so a trailing
        // return is required. It is reached only for a constant not listed above.
        return 0;
    }

    /**
     * Loads localized text for each urgency value, and a null urgency throws NullPointerException
     * at the switch. formatTaskType reads the same Urgent and NotUrgent resources but lowercases
     * them.
     */
    public static String formatUrgencyString(Context context, UrgencyEnum urgency) {
        switch (urgency) {
            case Any:
                return context.getString(R.string.Any);
            case Urgent:
                return context.getString(R.string.Urgent);
            case NotUrgent:
                return context.getString(R.string.NotUrgent);
        }
        return null;
    }

    /**
     * Mirrors formatUrgencyString for importance and shares the R.string.Any resource, so both
     * "any" labels read the same.
     */
    public static String formatImportanceString(Context context, ImportanceEnum importance) {
        switch (importance) {
            case Any:
                return context.getString(R.string.Any);
            case Important:
                return context.getString(R.string.Important);
            case NotImportant:
                return context.getString(R.string.NotImportant);
        }
        return null;
    }

    /**
     * One localized label per weight level. The five constants match the 0..4 codes used by
     * parseTaskWeight and formatTaskWeightInteger.
     */
    public static String formatTaskWeightString(Context context, TaskWeightEnum taskWeight) {
        switch (taskWeight) {
            case Very_Low:
                return context.getString(R.string.task_weight_very_low);
            case Low:
                return context.getString(R.string.task_weight_low);
            case Medium:
                return context.getString(R.string.task_weight_medium);
            case High:
                return context.getString(R.string.task_weight_hight);
            case Maximum:
                return context.getString(R.string.task_weight_maximum);
        }
        return null;
    }

    /**
     * The three "any" combinations are checked after importanceText and urgencyText are set, and
     * they take priority over those values. Otherwise the text is urgency, the "and" word, then
     * importance, for example "urgent and important" in lowercase. If only one side is set, only
     * that side is returned. If both sides are null, or the pair is not covered by these cases, the
     * result may be "".
     */
    public static String formatTaskType(Context context, ImportanceEnum importance, UrgencyEnum urgency) {
        // Both texts start empty, so a null or Any side adds nothing to the joined result below.
        // Example: Important with urgency Any passes all three early returns, because importance
        // is neither null nor Any, and returns only the lowercased Important text.
        String importanceText = "";
        String urgencyText = "";

        if (urgency == UrgencyEnum.Urgent) {
            // toLowerCase() without a Locale argument uses the device's default locale, so the
            // casing follows the current system language.
            urgencyText = context.getString(R.string.Urgent).toLowerCase();
        }

        if (urgency == UrgencyEnum.NotUrgent) {
            urgencyText = context.getString(R.string.NotUrgent).toLowerCase();
        }

        if (importance == ImportanceEnum.Important) {
            importanceText = context.getString(R.string.Important).toLowerCase();
        }

        if (importance == ImportanceEnum.NotImportant) {
            importanceText = context.getString(R.string.NotImportant).toLowerCase();
        }

        // Both texts are computed before these checks, even where these branches discard them.
        // Because of the null tests, Any on one side is only summarized when the other side is
        // null. NotImportant with urgency Any matches none of the branches and falls through.
        if (importance == ImportanceEnum.Any && urgency == UrgencyEnum.Any) {
            return context.getString(R.string.UrgencyAndImportanceAny).toLowerCase();
        } else if (importance == null && urgency == UrgencyEnum.Any) {
            return context.getString(R.string.UrgencyAny).toLowerCase();
        } else if (urgency == null && importance == ImportanceEnum.Any) {
            return context.getString(R.string.ImportanceAny).toLowerCase();
        }

            if (importanceText.length() > 0) {
                if (urgencyText.length() > 0) {
                    // With both sides set, urgency comes first: the Urgent text, the localized
                    // "and" word, then the Important text.
                    urgencyText = String.format("%s %s %s", urgencyText, context.getString(R.string.and), importanceText);
                } else {
                    urgencyText = importanceText;
                }
            }

        return urgencyText;
    }

    /**
     * Picks a color resource for each of the four matrix quadrants: red for important and urgent,
     * green for important and not urgent, yellow for not important and urgent, and blue for the
     * rest. The value is an R.color ID, so callers must resolve it through resources before
     * drawing.
     */
    public static int getTypeColor(ImportanceEnum importance, UrgencyEnum urgency) {

        // Any on either side is checked before the quadrant logic. A null side goes to the
        // non-Important or non-Urgent branch, so null with null gives matrix_blue.
        if (importance == ImportanceEnum.Any || urgency == UrgencyEnum.Any) {
            return R.color.gray_155;
        }

        if (importance == ImportanceEnum.Important) {
            if (urgency == UrgencyEnum.Urgent) {
                return R.color.matrix_red;
            } else {
                return R.color.matrix_green;
            }
        } else {
            if (urgency == UrgencyEnum.Urgent) {
                return R.color.matrix_yellow;
            } else {
                return R.color.matrix_blue;
            }
        }
    }

    /**
     * Stored codes are 1 for NotUrgent and 2 for Urgent, and every other number, such as 0, 3 or
     * -1, maps to Any. The Integer is unboxed in the comparison, so a null argument throws
     * NullPointerException.
     */
    public static UrgencyEnum parseUrgency(Integer urgency) {
        if (urgency == 1) {
            return UrgencyEnum.NotUrgent;
        } else if (urgency == 2) {
            return UrgencyEnum.Urgent;
        } else {
            return UrgencyEnum.Any;
        }
    }

    /**
     * Inverse of parseUrgency: Any gives 0, NotUrgent gives 1 and Urgent gives 2. So
     * parseUrgency(formatUrgencyInteger(x)) returns x for each constant.
     */
    public static Integer formatUrgencyInteger(UrgencyEnum urgencyEnum) {
        switch (urgencyEnum) {
            case Any:
                return 0;
            case Urgent:
                return 2;
            case NotUrgent:
                return 1;
        }
        return null;
    }

    /**
     * Same code scheme as parseUrgency: 1 is NotImportant, 2 is Important and anything else is
     * Any. A null argument throws on unboxing.
     */
    public static ImportanceEnum parseImportance(Integer importance) {
        if (importance == 1) {
            return ImportanceEnum.NotImportant;
        } else if (importance == 2) {
            return ImportanceEnum.Important;
        } else {
            return ImportanceEnum.Any;
        }
    }

    /**
     * Codes 0 through 4 run from Very_Low to Maximum. Unlike the urgency and importance parsers
     * this one has no default, so an out-of-range code returns null and callers must handle it. A
     * null Integer throws NullPointerException on unboxing.
     */
    public static TaskWeightEnum parseTaskWeight(Integer weight) {
        if (weight == 0) {
            return TaskWeightEnum.Very_Low;
        } else if (weight == 1) {
            return TaskWeightEnum.Low;
        } else if (weight == 2) {
            return TaskWeightEnum.Medium;
        } else if (weight == 3) {
            return TaskWeightEnum.High;
        } else if (weight == 4) {
            return TaskWeightEnum.Maximum;
        } else {
            return null;
        }
    }

    /**
     * Matching ignores case because the input is lowercased first. An unknown action or a null
     * action returns null.
     */
    public static PushActionEnum parsePushAction(String action) {
        if (action == null) return null;

        action = action.toLowerCase();
        if (action.equals("list")) {
            return PushActionEnum.List;
        } else if (action.equals("matrix")) {
            return PushActionEnum.Matrix;
        } else if (action.equals("circle")) {
            return PushActionEnum.Circle;
        } else if (action.equals("new_task")) {
            return PushActionEnum.Circle;
        } else if (action.equals("settings")) {
            return PushActionEnum.Settings;
        } else if (action.startsWith("url|")) {
            return PushActionEnum.Url;
        } else if (action.equals("inbox")) {
            return PushActionEnum.Inbox;
        } else {
            return null;
        }
    }

    /**
     * The prefix check ignores case, but substring(4) runs on the original string, so the rest
     * keeps its case: "Url|Path/X" yields "Path/X". Unlike parsePushAction there is no null guard,
     * so a null action throws NullPointerException.
     */
    public static String parsePushUrl(String action) {
        if (action.toLowerCase().startsWith("url|")) {
            return action.substring(4);
        } else {
            return null;
        }
    }

    /**
     * Uses the same 0/1/2 codes as formatUrgencyInteger and is the inverse of parseImportance.
     */
    public static Integer formatImportanceInteger(ImportanceEnum importanceEnum) {
        switch (importanceEnum) {
            case Any:
                return 0;
            case Important:
                return 2;
            case NotImportant:
                return 1;
        }
        return null;
    }

    /**
     * Category IDs are the strings "1" through "8", and anything else returns null. A null string
     * throws NullPointerException at the switch. formatCatIdString is the inverse.
     */
    public static CategoryEnum parseCategory(String category) {
        switch (category) {
            case "1":
                return CategoryEnum.Health;
            case "2":
                return CategoryEnum.Relations;
            case "3":
                return CategoryEnum.People;
            case "4":
                return CategoryEnum.Vocation;
            case "5":
                return CategoryEnum.Money;
            case "6":
                return CategoryEnum.Perfect;
            case "7":
                return CategoryEnum.Bright;
            case "8":
                return CategoryEnum.Spirit;
        }
        return null;
    }

    /**
     * Each case must stay in step with parseCategory so that an ID written here reads back as the
     * same category.
     */
    public static String formatCatIdString(CategoryEnum category) {
        switch (category) {
            case Health:
                return "1";
            case Relations:
                return "2";
            case People:
                return "3";
            case Vocation:
                return "4";
            case Money:
                return "5";
            case Perfect:
                return "6";
            case Bright:
                return "7";
            case Spirit:
                return "8";
        }
        return null;
    }

    public static Integer formatTaskWeightInteger(TaskWeightEnum taskWeightEnum) {
        switch (taskWeightEnum) {
            case Very_Low:
                return 0;
            case Low:
                return 1;
            case Medium:
                return 2;
            case High:
                return 3;
            case Maximum:
                return 4;
        }
        return null;
    }

    /**
     * Slice numbers put Vocation at 0 and run round to People at 7, which is a different order
     * from the category IDs: Health is ID "1" but slice 5. parseCategoryFromSliceNum reverses this
     * mapping.
     */
    public static Integer formatCategoryToSliceNum(CategoryEnum category) {
        switch (category) {
            case Health:
                return 5;
            case Relations:
                return 6;
            case People:
                return 7;
            case Vocation:
                return 0;
            case Money:
                return 1;
            case Perfect:
                return 2;
            case Bright:
                return 3;
            case Spirit:
                return 4;
        }
        return null;
    }

    /**
     * Any slice outside 0..7 returns null. Round trip example: Money gives slice 1, and slice 1
     * gives Money.
     */
    public static CategoryEnum parseCategoryFromSliceNum(int sliceNum) {
        switch (sliceNum) {
            case 5:
                return CategoryEnum.Health;
            case 6:
                return CategoryEnum.Relations;
            case 7:
                return CategoryEnum.People;
            case 0:
                return CategoryEnum.Vocation;
            case 1:
                return CategoryEnum.Money;
            case 2:
                return CategoryEnum.Perfect;
            case 3:
                return CategoryEnum.Bright;
            case 4:
                return CategoryEnum.Spirit;
        }
        return null;
    }

    /**
     * Event types are stored as "0" for Achievement and "1" for Suggestion. Other strings return
     * null, and null throws at the switch.
     */
    public static EventTypeEnum parseEventTypeEnum(String type) {
        switch (type) {
            case "0":
                return EventTypeEnum.Achievement;
            case "1":
                return EventTypeEnum.Suggestion;
        }
        return null;
    }

    /**
     * Both null and "" mean no repetition. Matching is case-sensitive, so "day" returns null
     * rather than Day.
     */
    public static PeriodicTypeEnum parsePeriodicTypeEnum(String type) {
        if (type == null) {
            return PeriodicTypeEnum.None;
        }

        switch (type) {
            case  "":
                return PeriodicTypeEnum.None;
            case "Day":
                return PeriodicTypeEnum.Day;
            case "Week":
                return PeriodicTypeEnum.Week;
            case "Month":
                return PeriodicTypeEnum.Month;
            case "Year":
                return PeriodicTypeEnum.Year;
        }
        return null;
    }

    /**
     * None and null are both written as "", which parsePeriodicTypeEnum reads back as None, so a
     * missing type round-trips to None.
     */
    public static String formatPeriodicTypeForAPI(PeriodicTypeEnum type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case None:
                return "";
            case Day:
                return "Day";
            case Week:
                return "Week";
            case Month:
                return "Month";
            case Year:
                return "Year";
        }
        return null;
    }

    /**
     * Inverse of parseEventTypeEnum, using the same "0" and "1" codes.
     */
    public static String formatEventTypeString(EventTypeEnum type) {
        switch (type) {
            case Achievement:
                return "0";
            case Suggestion:
                return "1";
        }
        return null;
    }

    /**
     * Each language is shown by its own native name from fixed literals, so the label does not
     * change with the app's display language.
     */
    public static String formatLanguageEnum(Context context, LanguageEnum type) {
        switch (type) {
            case Russian:
                return "Русский";
            case English:
                return "English";
            case Ukraine:
                return "Українська мова";
            case German:
                return "Deutsch";
            case Spanish:
                return "Español";
            case Italian:
                return "Italiano";
        }
        return null;
    }

    /**
     * tipNum 0 puts the first category title into a format resource and needs at least one
     * element, since args.get(0) throws on an empty list. tipNum 1 lists every category in args,
     * tipNum 2 ignores args, and any other number returns "".
     */
    public static String formatRecommedationTutorialForArgs(Context context, int tipNum, List<CategoryEnum> args) {
        if (tipNum == 0) {
            return String.format(context.getString(R.string.tutorial_recommendation_1), formatCategoryTitle(context, args.get(0)));
        } else if (tipNum == 2) {
            return context.getString(R.string.tutorial_recommendation_3);
        } else if (tipNum == 1) {
            String tipText = context.getString(R.string.tutorial_recommendation_2);
            int idx = 0;
            // Each title is wrapped in «» and followed by ", ", or by ". " after the last one.
            // Example with Health and Money: the prefix, then «Health title», «Money title». and
            // then the ending resource. An empty list yields only the prefix and the ending.
            for (CategoryEnum category : args) {
                tipText = tipText.concat(String.format("«%s»", formatCategoryTitle(context, category)));
                if (idx < args.size() - 1) {
                    tipText = tipText.concat(", ");
                } else {
                    tipText = tipText.concat(". ");
                }
                idx++;
            }
            return  tipText.concat(context.getString(R.string.tutorial_recommendation_2_end));
        }
        return "";
    }

    /**
     * The four image and text helpers split a sort value in two: the field helpers group each
     * ASC/DESC pair, and the order helpers group by direction. Each returns a resource ID, or 0
     * only when no case matches.
     */
    public static int getSortEnumFieldImage(CircleValuesSortEnum sort) {
        switch (sort) {
            case ValueASC:
            case ValueDESC:
                return R.drawable.circle_values_value;
            case PlannedASC:
            case PlannedDESC:
                return R.drawable.circle_values_planned;
            case OutdatedASC:
            case OutdatedDESC:
                return R.drawable.circle_values_outdated;
            case TotalASC:
            case TotalDESC:
                return R.drawable.circle_values_total;
        }
        return 0;
    }

    /**
     * Direction counterpart of getSortEnumFieldImage: all four ASC values share one arrow drawable
     * and all four DESC values share the other.
     */
    public static int getSortEnumOrderImage(CircleValuesSortEnum sort) {
        switch (sort) {
            case ValueASC:
            case PlannedASC:
            case OutdatedASC:
            case TotalASC:
                return R.drawable.circle_values_sort_asc;
            case ValueDESC:
            case PlannedDESC:
            case OutdatedDESC:
            case TotalDESC:
                return R.drawable.circle_values_sort_desc;
        }
        return 0;
    }

    /**
     * Text counterpart of getSortEnumFieldImage. It returns an R.string ID, not the text, so
     * callers must resolve it.
     */
    public static int getSortEnumFieldText(CircleValuesSortEnum sort) {
        switch (sort) {
            case ValueASC:
            case ValueDESC:
                return R.string.circle_values_field_value;
            case PlannedASC:
            case PlannedDESC:
                return R.string.circle_values_field_planned;
            case OutdatedASC:
            case OutdatedDESC:
                return R.string.circle_values_field_outdated;
            case TotalASC:
            case TotalDESC:
                return R.string.circle_values_field_total;
        }
        return 0;
    }

    /**
     * Text counterpart of getSortEnumOrderImage, grouped by direction in the same way.
     */
    public static int getSortEnumOrderText(CircleValuesSortEnum sort) {
        switch (sort) {
            case ValueASC:
            case PlannedASC:
            case OutdatedASC:
            case TotalASC:
                return R.string.circle_values_sort_asc;
            case ValueDESC:
            case PlannedDESC:
            case OutdatedDESC:
            case TotalDESC:
                return R.string.circle_values_sort_desc;
        }
        return 0;
    }

    /**
     * Produces the exact names parseCircleSortEnum accepts, so a stored sort reads back unchanged.
     */
    public static String formatCircleSortEnum(CircleValuesSortEnum sort) {
        switch (sort) {
            case ValueASC:
                return "ValueASC";
            case ValueDESC:
                return "ValueDESC";
            case PlannedASC:
                return "PlannedASC";
            case PlannedDESC:
                return "PlannedDESC";
            case OutdatedASC:
                return "OutdatedASC";
            case OutdatedDESC:
                return "OutdatedDESC";
            case TotalASC:
                return "TotalASC";
            case TotalDESC:
                return "TotalDESC";
        }
        return "";
    }

    /**
     * Exact, case-sensitive match. Anything unrecognized falls back to ValueASC, and a null value
     * throws NullPointerException at the first equals call.
     */
    public static CircleValuesSortEnum parseCircleSortEnum(String value) {
        if (value.equals("ValueASC")) {
            return CircleValuesSortEnum.ValueASC;
        }
        if (value.equals("PlannedASC")) {
            return CircleValuesSortEnum.PlannedASC;
        }
        if (value.equals("OutdatedASC")) {
            return CircleValuesSortEnum.OutdatedASC;
        }
        if (value.equals("TotalASC")) {
            return CircleValuesSortEnum.TotalASC;
        }
        if (value.equals("ValueDESC")) {
            return CircleValuesSortEnum.ValueDESC;
        }
        if (value.equals("PlannedDESC")) {
            return CircleValuesSortEnum.PlannedDESC;
        }
        if (value.equals("OutdatedDESC")) {
            return CircleValuesSortEnum.OutdatedDESC;
        }
        if (value.equals("TotalDESC")) {
            return CircleValuesSortEnum.TotalDESC;
        }
        return CircleValuesSortEnum.ValueASC;
    }

    /**
     * Unrecognized text falls back to Three_days rather than null. The match is case-sensitive,
     * and a null value throws at the first equals call.
     */
    public static DraftLifetimeEnum parseDraftLifetimeEnum(String value) {
        if (value.equals("none")) {
            return DraftLifetimeEnum.None;
        }
        if (value.equals("day")) {
            return DraftLifetimeEnum.Day;
        }
        if (value.equals("three_days")) {
            return DraftLifetimeEnum.Three_days;
        }
        if (value.equals("week")) {
            return DraftLifetimeEnum.Week;
        }
        if (value.equals("unlim")) {
            return DraftLifetimeEnum.Unlimited;
        }
        return DraftLifetimeEnum.Three_days;
    }

    /**
     * Produces the stored strings parseDraftLifetimeEnum expects, including the short form "unlim"
     * for Unlimited.
     */
    public static String formatDraftLifetimeString(DraftLifetimeEnum item) {
        switch (item) {
            case None:
                return "none";
            case Day:
                return "day";
            case Three_days:
                return "three_days";
            case Week:
                return "week";
            case Unlimited:
                return "unlim";
        }
        return null;
    }

    /**
     * Encodes selected days as a digit string, one digit per selected day in array order. With a
     * Monday-first week index 0 is Monday, so [true, true, false...] gives "12". With a
     * Sunday-first week index 0 becomes 7 and index 1 becomes 1, giving "71". The array needs at
     * least seven elements.
     */
    public static String formatPeriodicWeekDays(Context context, boolean[] weekDays) {
        String result = "";
        boolean usaWeek = SettingsUtils.getUsaWeek(context);

        for (int dayIndex=0; dayIndex<7; dayIndex++) {
            if (weekDays[dayIndex]) {
                int item = dayIndex + 1;
                // shift a Sunday-first index back to the Monday-first numbering
                if (usaWeek) {
                    if (--item < 1) {
                        item = 7;
                    }
                }
                result = result.concat(String.format("%d", item));
            }
        }

        return result;
    }

    /**
     * Reverses formatPeriodicWeekDays: each digit d becomes index d-1, and with a Sunday-first
     * week it moves up one, with 7 wrapping round to index 0. Example: "71" under a Sunday-first
     * week sets indexes 0 and 1.
     */
    public static boolean[] parsePeriodicWeekDays(Context context, String value) {
        boolean[] weekDays = new boolean[7];
        boolean usaWeek = SettingsUtils.getUsaWeek(context);

        int charIndex = 0;
        // An empty string returns an array with no day selected.
        while (charIndex < value.length()) {
            // Digits 1..7 land inside the seven-slot array. Integer.parseInt throws
            // NumberFormatException on a non-digit character.
            int day = Integer.parseInt(value.substring(charIndex, charIndex+1)) - 1;
            if (usaWeek) {
                if (++day > 6) {
                    day = 0;
                }
            }
            weekDays[day] = true;
            charIndex++;
        }

        return weekDays;
    }

    /**
     * Localized repeat label. Unlike the other enum switches here, this one has a default branch,
     * so no trailing return is needed. A null type still throws at the switch.
     */
    public static String formatPeriodicTypeString(Context context, PeriodicTypeEnum type) {
        switch (type) {
            case None:
                return context.getString(R.string.periodic_none);
            case Day:
                return context.getString(R.string.periodic_daily);
            case Week:
                return context.getString(R.string.periodic_weekly);
            case Month:
                return context.getString(R.string.periodic_monthly);
            case Year:
                return context.getString(R.string.periodic_yearly);
            default:
                return "";
        }
    }

    /**
     * Builds a comma-separated list of day names in array order. It passes dayIndex+1 to
     * getDayOfWeekText, or dayIndex+2 when the week starts on Monday. An empty selection
     * returns "".
     */
    public static String formatPeriodicWeekDaysString(Context context, boolean[] weekDays) {
        String result = "";

        for (int dayIndex=0; dayIndex<7; dayIndex++) {
            if (weekDays[dayIndex]) {
                int nameNum = dayIndex + 1;
                if (!SettingsUtils.getUsaWeek(context)) {
                    nameNum += 1;
                }
                String name = UIUtils.getDayOfWeekText(context, nameNum, true);
                // The first name is used as is and each later one gets a leading ", ", so there is
                // no separator left to trim at the end.
                if (result.length() == 0) {
                    result = name;
                } else {
                    result = result.concat(String.format(", %s", name));
                }
            }
        }

        return result;
    }

    /**
     * Returns the current day as a 1..7 position. Calendar numbers days SUNDAY=1 through
     * SATURDAY=7. With a Sunday-first week the value is shifted up by one before the switch, so
     * Sunday (1) matches MONDAY and yields 1, and Saturday (7) wraps round to SUNDAY and yields 7.
     */
    public static int getCurrentDayOfWeek(Context context) {
        // 1 is only a starting value. Calendar.DAY_OF_WEEK is always 1..7 and the shift keeps it
        // in that range, so one of the cases sets the result.
        int result = 1;

        // Calendar.getInstance() reads the current time in the device's default time zone, so
        // "today" follows the device clock.
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        boolean usaWeek = SettingsUtils.getUsaWeek(context);

        if (usaWeek) {
            day = day % 7 + 1;
        }

        // map to a 1..7 position within the user's week
        switch (day) {
            case Calendar.SUNDAY:
                result = 7;
                break;
            case Calendar.MONDAY:
                result = 1;
                break;
            case Calendar.TUESDAY:
                result = 2;
                break;
            case Calendar.WEDNESDAY:
                result = 3;
                break;
            case Calendar.THURSDAY:
                result = 4;
                break;
            case Calendar.FRIDAY:
                result = 5;
                break;
            case Calendar.SATURDAY:
                result = 6;
                break;
        }

        return result;
    }

    /**
     * Builds a title of the form prefix, number, unit for a custom repeat interval. The unit
     * resource for the type is read first, and None leaves it empty.
     */
    public static String formatPeriodicTitleString(Context context, PeriodicTypeEnum type, int num) {
        String plural = "";
        switch (type) {
            case None:
                plural = "";
                break;
            case Day:
                plural = context.getString(R.string.periodic_type_day);
                break;
            case Week:
                plural = context.getString(R.string.periodic_type_week);
                break;
            case Month:
                plural = context.getString(R.string.periodic_type_month);
                break;
            case Year:
                plural = context.getString(R.string.periodic_type_year);
                break;
        }

        // "#"-separated resources hold the three plural forms
        if (plural.contains("#")) {
            // A resource such as "A#B#C" splits into three forms, which go to
            // UIUtils.formatRussianNumerical together with num. A split into any other count
            // leaves plural as the raw resource text, "#" marks included and with no prefix.
            String[] items = plural.split("#");
            if (items.length == 3) {
                plural = String.format("%s %s", context.getString(R.string.custom_periodic_prefix), UIUtils.formatRussianNumerical(num, items[0], items[1], items[2], false));
            }
        } else {
            // Without "#", the number goes between the prefix and the unit: num 3 gives the
            // prefix, "3", then the unit. For None the unit is empty, so the result ends in a
            // trailing space.
            plural = String.format("%s %d %s", context.getString(R.string.custom_periodic_prefix), num, plural);
        }

        return plural;
    }

}
