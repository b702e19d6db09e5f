/*
 * Drives the settings screen of a signed-in user under Robolectric and checks what reaches the
 * stub server, the local preferences and the screen after a restart. Each test makes a main screen
 * for its own account and opens settings through the drawer with settings(). It then clicks views,
 * picks options in the popups and reads the results back through text() and on() or from
 * server.user(...). The server and the application context are shared fields. The JVM default
 * locale is saved per test and restored after it, since saving a German locale changes it.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.dialog;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.dialogWith;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.main;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.open;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.page;
import static ru.dalvanix.improve_my_life.View_Controllers.TaskScreens.pick;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.press;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.splash;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.StubServer;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.SettingsFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksContainerFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.InitCircleActivity;

/** Settings and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final StubServer server = Host.server();
    /**
     * JUnit builds a new instance for each test, so this holds the locale that was in force before
     * that test ran.
     */
    private final Locale startLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // LocaleManager sets the JVM's default locale.
        Locale.setDefault(startLocale);
    }

    /**
     * Opens the settings page through its drawer item and returns the fragment's root view, which
     * the tests search by id.
     */
    private static View settings(MainActivity main) {
        return open(main, R.id.nav_settings, SettingsFragment.class).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Works for any Checkable, so switches and check boxes are read the same way.
     */
    private static boolean on(View screen, int id) {
        return ((Checkable) screen.findViewById(id)).isChecked();
    }

    @Test
    public void settingsAreSavedAndReadBackAfterRestart() {
        MainActivity main = main("prefs@acct.example");
        View screen = settings(main);
        // Each switch is clicked once, which flips it from its loaded state; the saved JSON below
        // shows the result, e.g. sendRecommendations ends false and hideCompletedTasks ends true.
        for (int toggle : new int[] {R.id.autorizePrioritySwitch, R.id.sendRecommendationsSwitch,
                R.id.showInfoIconsSwitch, R.id.hideCompletedTasksSwitch, R.id.circleSimpleSortSwitch}) {
            screen.findViewById(toggle).performClick();
        }
        screen.findViewById(R.id.usaWeekLabel).performClick();
        pick(R.id.sunday);
        screen.findViewById(R.id.draftLifetimeView).performClick();
        pick(R.id.week);
        screen.findViewById(R.id.draftNotifyTypeView).performClick();
        pick(R.id.weekly);
        screen.findViewById(R.id.draftNotifyTimeView).performClick();
        // The time dialog is found by its positive button; hour 7 and minute 5 come back
        // zero-padded as "07:05".
        TimePickerDialog time = (TimePickerDialog) dialogWith(android.R.id.button1);
        time.updateTime(7, 5);
        press(time, android.R.id.button1);
        screen.findViewById(R.id.categoryLabel).performClick();
        pick(R.id.de);
        screen.findViewById(R.id.saveButton).performClick();
        // A new locale brings up the restart notice, and the test then waits until the main screen
        // shows the tasks page again.
        dialog(app.getString(R.string.change_locale_requiers_app_restart));
        Host.waitFor(() -> page(main) instanceof TasksContainerFragment);

        JsonObject saved = server.user("prefs@acct.example").settings;
        // Compared as one string, so the field order and every value must match; the weekly
        // reminder choice is stored as "week".
        assertEquals("{\"draftLifetime\":\"week\",\"draftNotifyType\":\"week\",\"draftNotifyTime\":\"07:05\","
                + "\"autorizePriority\":true,\"sendRecommendations\":false,\"usaWeek\":true,\"showInfoIcons\":false,"
                + "\"hideCompletedTasks\":true,\"lifeCircleSimpleSort\":true,\"locale\":\"de\"}", saved.toString());
        // Besides the server copy, the same choices land in local preferences, read here through
        // SettingsUtils.
        assertTrue(SettingsUtils.getUsaWeek(app));
        assertFalse(SettingsUtils.getShowSuggestion(app));

        // The screen again, after a restart of the app's main screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly built main screen picks up the saved locale: its configuration reports de and
        // the drawer titles come out in German.
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Menu drawer = ((NavigationView) again.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Entwürfe", drawer.findItem(R.id.nav_drafts).getTitle().toString());
        screen = settings(again);
        assertEquals("Deutsch", text(screen, R.id.categoryLabel));
        assertEquals(again.getString(R.string.sunday), text(screen, R.id.usaWeekLabel));
        assertEquals(again.getString(R.string.draft_lifetime_week), text(screen, R.id.draftLifetimeLabel));
        assertEquals(again.getString(R.string.draft_notify_type_weekly), text(screen, R.id.draftNotifyTypeLabel));
        // The label has text before the time, so only its ending is checked.
        assertTrue(text(screen, R.id.draftNotifyTimeLabel).endsWith(" 07:05"));
        assertFalse(on(screen, R.id.autorizePrioritySwitch));
        assertFalse(on(screen, R.id.sendRecommendationsSwitch));
        assertFalse(on(screen, R.id.showInfoIconsSwitch));
        assertTrue(on(screen, R.id.hideCompletedTasksSwitch));
        assertTrue(on(screen, R.id.circleSimpleSortSwitch));
    }

    @Test
    public void draftReminderCannotOutlastTheDraft() {
        // A one-day draft lifetime caps the reminder, so a weekly pick falls back to daily;
        // choosing none hides the time row with INVISIBLE rather than GONE, so it keeps its space.
        View screen = settings(main("short@acct.example"));
        screen.findViewById(R.id.draftLifetimeView).performClick();
        pick(R.id.day);
        screen.findViewById(R.id.draftNotifyTypeView).performClick();
        pick(R.id.weekly);
        assertEquals(app.getString(R.string.draft_notify_type_daily), text(screen, R.id.draftNotifyTypeLabel));
        screen.findViewById(R.id.draftNotifyTypeView).performClick();
        pick(R.id.none);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.draftNotifyTimeView).getVisibility());
    }

    @Test
    public void failedLoadEndsTheWaitAndLeavesTheDraftChoicesWorking() {
        MainActivity main = main("expired@acct.example");
        // The session id is replaced only after the main screen exists, so the load made when the
        // settings page opens goes out with the bad session. The draft lifetime picker must still
        // update its label, and waitForCalls keeps the failed call inside this test.
        SettingsUtils.setSessionId(app, "expired");
        View screen = settings(main);
        screen.findViewById(R.id.draftLifetimeView).performClick();
        pick(R.id.day);
        assertEquals(app.getString(R.string.draft_lifetime_day), text(screen, R.id.draftLifetimeLabel));
        Host.waitForCalls();
    }

    @Test
    public void tutorialRestartsAtTheCircle() {
        MainActivity main = main("again@acct.example");
        settings(main).findViewById(R.id.tutorialButton).performClick();
        // Confirming the tutorial alert with its positive button starts the circle screen with
        // tutorialMode set and raises the tutorial flag in local settings.
        press(dialog(app.getString(R.string.settings_tutorial_alert)), android.R.id.button1);
        InitCircleActivity circle = Host.follow(main, InitCircleActivity.class);
        assertTrue(circle.getIntent().getBooleanExtra("tutorialMode", false));
        assertTrue(SettingsUtils.getShowingTutorial(app));
    }

    @Test
    public void paidUserChoosesCategoryLabels() {
        Host.signIn(app, "custom@acct.example", 5, 6, 7, 8, 5, 6, 7, 8);
        // The paid flag is set on the server before the splash screen runs, so the profile it
        // loads already counts as paid.
        server.user("custom@acct.example").paidSub = true;
        MainActivity main = Host.follow(splash(), MainActivity.class);
        View screen = settings(main);
        screen.findViewById(R.id.customCategoriesSwitch).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.customCategoriesView).getVisibility());
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        // Rows are bound after loading, so the test waits for the holder at position 2 before
        // clicking it; position 1 in the label dialog is waited for the same way.
        Host.waitFor(() -> rows.findViewHolderForAdapterPosition(2) != null);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        Dialog labels = dialogWith(R.id.acceptButton);
        RecyclerView choices = labels.findViewById(R.id.recyclerView);
        Host.waitFor(() -> choices.findViewHolderForAdapterPosition(1) != null);
        choices.findViewHolderForAdapterPosition(1).itemView.performClick();
        press(labels, R.id.acceptButton);
        screen.findViewById(R.id.saveButton).performClick();

        Host.waitFor(() -> page(main) instanceof TasksContainerFragment);
        // Category row 2 with label choice 1 is saved as the mapping "2" to "2-2".
        assertEquals("2-2", server.user("custom@acct.example").synonymIds.get("2"));
    }

    // Feedback

    @Test
    public void feedbackIsSent() {
        MainActivity main = main("talk@acct.example");
        settings(main).findViewById(R.id.supportLabel).performClick();
        // A send with an empty text box posts nothing and leaves the dialog open; only a non-empty
        // text is sent, followed by a success notice and the dialog closing.
        Dialog feedback = dialogWith(R.id.sendButton);
        int before = server.feedback.size();
        press(feedback, R.id.sendButton);
        Host.waitFor(() -> true);
        assertEquals(before, server.feedback.size());
        assertTrue(feedback.isShowing());

        ((EditText) feedback.findViewById(R.id.editText)).setText("Please add a dark theme");
        press(feedback, R.id.sendButton);
        dialog(app.getString(R.string.feedback_success));
        assertFalse(feedback.isShowing());
        // The list is not assumed empty, so the newest entry is read from its end.
        JsonObject sent = server.feedback.get(server.feedback.size() - 1);
        assertEquals("talk@acct.example", sent.get("email").getAsString());
        assertEquals("Please add a dark theme", sent.get("text").getAsString());
        assertTrue(sent.get("version").getAsString().startsWith("Android v2.0.1"));
    }
}
