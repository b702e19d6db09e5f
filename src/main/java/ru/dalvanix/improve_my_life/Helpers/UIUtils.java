/*
 * Static UI helpers shared across screens: screen and dp sizing, dialogs and snackbars, soft
 * keyboard control, and color lookups for the priority matrix and value circles. Further helpers
 * cover the device name, localized weekday and Russian plural text, widget font scaling and a
 * subscription gate. The methods are mostly independent. The one piece of shared state is the
 * static snackbar, which showSnackBar sets and hideSnackBar dismisses, so hiding affects only the
 * most recently shown one. checkForSubscription combines the stored subscription flag with a Realm
 * count of key tasks and may show a dialog as a side effect.
 */
package ru.dalvanix.improve_my_life.Helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.dalvanix.improve_my_life.Classes.Dialogs.NeedSubscriptionDialog;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.NeedSubscriptionEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Interfaces.SnackDelegate;
import ru.dalvanix.improve_my_life.R;

import timber.log.Timber;

public class UIUtils
    {
    /**
     * Holds the last snackbar from showSnackBar so hideSnackBar can dismiss it. A new show
     * replaces the reference without dismissing the earlier one.
     */
    private static Snackbar mySnackbar;

    public static Point getScreenSize(Context context)
        {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Fills size with the default display's dimensions in pixels.
        display.getSize(size);

        return size;
        }

    public static int getPixelsInDp(Context context, int valueInDp)
        {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 15 dp gives
        // 22.5 + 0.5 = 23; at density 2.0, 10 dp gives 20.
        return (int) (valueInDp * scale + 0.5f);
        }

    public static void showAlertDialog(final Activity activity, final String titleStr, final String messageStr)
        {
        // Showing a dialog on a finishing activity is skipped.
        if (activity.isFinishing())
            return;

        // Posting to the UI thread lets callers invoke this from background threads.
        activity.runOnUiThread(new Runnable()
            {
            @Override
            public void run()
                {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
                builder.setTitle(titleStr);
                builder.setMessage(messageStr);
                builder.setPositiveButton("ОК", null);
                AlertDialog dialog = builder.create();
                dialog.show();
                }
            });
        }

    // Request soft keyboard for the editing field
    public static void requestKeyboardFocus(final Context context, final EditText editText)
        {
        //show keyboard and set focus
        if (context != null && editText != null && !editText.hasFocus())
            {
            editText.requestFocus();
            // The keyboard is shown 50 ms after requestFocus is posted on the view, so the focus
            // change can take effect first. Nothing happens if the field already has focus or
            // either argument is null.
            editText.postDelayed(new Runnable()
                {
                @Override
                public void run()
                    {
                    // Show the keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(editText, 0);
                    }
                }, 50);
            }
        }

    public static void hideKeyboardForActivity(Activity activity)
        {
        if (activity == null)
            return;

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View view = activity.getCurrentFocus();
        // With no focused view, a new unattached View is used; its window token is null.
        if (view == null)
            view = new View(activity);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    public static void hideKeyboardForView(Context ctx, View view)
        {
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    /**
     * Urgent plus important gives red, urgent plus not important gives yellow, and not urgent plus
     * not important gives blue. Any other combination, or a null argument, keeps green.
     */
    public static int getMatrixColor(UrgencyEnum urgency, ImportanceEnum importance)
        {
        int resColor = R.color.matrix_green;
        if (urgency != null && importance != null)
            {
            if (urgency == UrgencyEnum.Urgent)
                {
                if (importance == ImportanceEnum.Important)
                    resColor = R.color.matrix_red;
                if (importance == ImportanceEnum.NotImportant)
                    resColor = R.color.matrix_yellow;
                }
            if (urgency == UrgencyEnum.NotUrgent && importance == ImportanceEnum.NotImportant)
                resColor = R.color.matrix_blue;
            }
        return resColor;
        }

    public static int getCircleValueColor(Context ctx, Integer value)
        {
        int resColor = R.color.circle_gray;

        // value is unboxed here, so a null throws NullPointerException. Values 0 to 9 map to
        // circle_value_1 to circle_value_10, and anything else stays gray.
        switch (value)
            {
                case 0:
                    resColor = R.color.circle_value_1;
                    break;
                case 1:
                    resColor = R.color.circle_value_2;
                    break;
                case 2:
                    resColor = R.color.circle_value_3;
                    break;
                case 3:
                    resColor = R.color.circle_value_4;
                    break;
                case 4:
                    resColor = R.color.circle_value_5;
                    break;
                case 5:
                    resColor = R.color.circle_value_6;
                    break;
                case 6:
                    resColor = R.color.circle_value_7;
                    break;
                case 7:
                    resColor = R.color.circle_value_8;
                    break;
                case 8:
                    resColor = R.color.circle_value_9;
                    break;
                case 9:
                    resColor = R.color.circle_value_10;
                    break;
            }

        return ContextCompat.getColor(ctx, resColor);
        }

    public static boolean isAppInForeground()
        {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // Fills myProcess with the state of the calling process. Foreground and visible importance
        // both count as in the foreground.
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        }

    public static void resetActivityTitle(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            // A labelRes of 0 means the manifest entry has no label resource, so the title is left
            // as it is.
            if (info.labelRes != 0) {
                activity.setTitle(info.labelRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            }
        }

    public static String formatTutorialStepString(Context ctx, int stage)
        {
        String stepString = ctx.getString(R.string.step);
        String fromString = ctx.getResources().getString(R.string.from);
        // stage fills the %d, between the localized "step" and "from" strings; the trailing number
        // is fixed in the format.
        return String.format("%s %d %s 7", stepString, stage, fromString);
        }

    public static void showSnackBarForTutorialStage(Context ctx, View anchorView, int stage, final SnackDelegate delegate) {
        UIUtils.showSnackBar(ctx, anchorView, UIUtils.formatTutorialStepString(ctx, stage), ctx.getString(R.string.skip_tutorial), delegate);
        }

    public static void showSnackBar(Context ctx, View anchorView, String text, String actionString, final SnackDelegate delegate) {
        int buttonTextColor = ContextCompat.getColor(ctx, R.color.main_foreground);
        int snackBarBackgroundColor = ContextCompat.getColor(ctx, R.color.tutorial_snackbar);

        // LENGTH_INDEFINITE keeps the bar up until the action is tapped or hideSnackBar is called.
        mySnackbar = Snackbar.make(anchorView, text, Snackbar.LENGTH_INDEFINITE);

        mySnackbar.setActionTextColor(buttonTextColor);
        mySnackbar.getView().setBackgroundColor(snackBarBackgroundColor);
        TextView tv = mySnackbar.getView().findViewById(R.id.snackbar_text);
        // Allows long tutorial text to wrap instead of being cut off at the default line limit.
        tv.setMaxLines(5);
        mySnackbar.setAction(actionString, new View.OnClickListener()
            {
            @Override
            public void onClick(View v) {
                // The action only forwards the tap to the delegate; the snackbar's own dismissal
                // on action is left to the library.
                delegate.skipClicked();
                }
            });
        mySnackbar.show();
        }

    public static void hideSnackBar()
        {
        if (mySnackbar != null)
            mySnackbar.dismiss();
        }


    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-insensitive and avoids repeating the maker. Manufacturer "acme"
        // with model "acme X1" gives "Acme X1", while model "Z2" gives "Acme Z2".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns "" for null or empty input and upper-cases only the first character. For example,
     * "acme" gives "Acme" and "ACME" is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static boolean checkForSubscription(AppCompatActivity activity){
        // A purchased subscription skips the key-task limit entirely.
        if (SettingsUtils.isSubscriptionPurchased(activity))
            return true;

        boolean bRes = false;
        Realm realm = Realm.getDefaultInstance();
        try {
            // Counts tasks whose KEY_TASK flag is true. For example, 4 key tasks returns true,
            // while 5 shows the KeyTasks dialog and returns false.
            RealmQuery<TaskEntity> query = realm.where(TaskEntity.class).findAll().where().equalTo(TaskEntity.KEY_TASK, true);
            long count = query.count();
            Timber.v("keyTasks: %d", count);
            if (count < 5) {
                bRes = true;
            }
            else{
                NeedSubscriptionDialog needSubscriptionDialog = new NeedSubscriptionDialog();
                needSubscriptionDialog.mode = NeedSubscriptionEnum.KeyTasks;
                needSubscriptionDialog.show(activity.getSupportFragmentManager(), null);
            }
        }
        finally {
            // The instance from getDefaultInstance is closed in finally, so it is released even if
            // the query or dialog throws.
            realm.close();
        }

        return bRes;
    }

    public static String getDayOfWeekText(Context context, final int day, boolean bLong){
        Locale locale = SettingsUtils.getLocale(context);
        Calendar cal = new GregorianCalendar();
        // day is a Calendar.DAY_OF_WEEK value such as Calendar.MONDAY. Only the weekday changes,
        // and the name comes from the app's locale setting rather than the device default.
        cal.set(Calendar.DAY_OF_WEEK, day);

        int style = bLong ? Calendar.LONG : Calendar.SHORT;
        String weekDayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, style, locale);

        return weekDayName;
    }

    /**
     * Picks the Russian plural form. Endings 11 to 19 take formFiveOrMore; otherwise a last digit of
     * 1 takes formOne, 2 to 4 take formTwoToFour, and the rest take formFiveOrMore. For example, 21
     * gives formOne, 12 gives formFiveOrMore, 23 gives formTwoToFour. For negative nNum the
     * remainders are negative and always give formFiveOrMore.
     */
    public static String formatRussianNumerical(final int nNum, String formOne, String formTwoToFour, String formFiveOrMore, boolean bOmitNumber){
        String res = "";

        // Java's % keeps the sign, so a negative nNum yields negative remainders.
        int lastTwoDigits = nNum % 100;
        if (lastTwoDigits > 10 && lastTwoDigits < 20)
            res = formFiveOrMore;
        else {
            int lastDigit = nNum % 10;

            if (lastDigit == 1)
                res = formOne;
            else if (lastDigit == 2 || lastDigit == 3 || lastDigit == 4)
                res = formTwoToFour;
            else
                res = formFiveOrMore;
        }

        if (!bOmitNumber)
            res = String.format("%d %s", nNum, res);

        return res;
    }

    public static float scaleWidgetFontSizeForScaleType(float size, int scaleType){
        float fontSizeScale = 1f;
        // Types 0 to 3 scale by 0.5, 0.75, 1 and 1.25; any other type keeps 1. For example, size
        // 20 with type 1 gives 15.
        if (scaleType == 0)
            fontSizeScale = 0.5f;
        else if (scaleType == 1)
            fontSizeScale = 0.75f;
        else if (scaleType == 2)
            fontSizeScale = 1;
        else if (scaleType == 3)
            fontSizeScale = 1.25f;

        size = size * fontSizeScale;
        return size;
    }
}
