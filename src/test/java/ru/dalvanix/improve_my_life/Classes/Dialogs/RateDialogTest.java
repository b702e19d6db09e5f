/*
 * Drives MainActivity under Robolectric with the rate prompt's state in SettingsUtils set
 * directly: the next ask date, the tasks left before asking, and the never-ask flag. It then
 * answers the dialog through its buttons and checks what each answer stores. Each test signs in
 * its own account through Host. The dialog is found by its message text. The last two tests cover
 * the prompt appearing after the activity is already running: on return from task details, and on
 * completing a task in the list.
 */
package ru.dalvanix.improve_my_life.Classes.Dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.dialog;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.press;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksContainerFragment;

/** When the main screen asks for a rating, and what each answer keeps. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    /**
     * One day in milliseconds. It moves the ask date into the past and rounds the stored date to
     * whole days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Makes the prompt due at start: the date lies one day in the past and the task countdown is
     * at zero. Both are set before MainActivity is built so it sees them in onCreate.
     */
    private MainActivity mainWhenDue(String email) {
        Host.signIn(app, email, 5, 6, 7, 8, 5, 6, 7, 8);
        SettingsUtils.setNextRateDate(app, new Date(System.currentTimeMillis() - DAY));
        SettingsUtils.setTasksBeforeRate(app, 0);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The always-true condition idles the main looper once so that posted work runs. The check
     * then looks for a RateDialog among the platform fragment manager's fragments, not the support
     * one.
     */
    private boolean asked(Activity main) {
        Host.waitFor(() -> true);
        return main.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RateDialog);
    }

    @Test
    public void rateOpensTheStoreAndStopsAsking() {
        MainActivity main = mainWhenDue("rate@acct.example");
        // The platform ids button1, button2 and button3 are the dialog's positive, negative and
        // neutral buttons. Here the positive button is the rate answer.
        press(dialog(app.getString(R.string.rate_dialog_text)), android.R.id.button1);
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=ru.dalvanix.improve_my_life", store.getDataString());
        assertTrue(SettingsUtils.getDontAskRate(app));
        // A freshly built MainActivity shows no prompt once the flag is set, even though the date
        // and the countdown are still due.
        assertFalse(asked(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void laterAsksAgainInThreeDaysAndFiveTasks() {
        mainWhenDue("later@acct.example");
        press(dialog(app.getString(R.string.rate_dialog_text)), android.R.id.button3);
        Host.waitFor(() -> SettingsUtils.getTasksBeforeRate(app) == 5);
        // Adding half a day before dividing rounds to the nearest whole day, so small delays
        // between saving and reading do not turn 3 into 2. For example, 3 days minus 50 ms plus 12
        // h is about 3.5 days, which truncates to 3.
        long days = (SettingsUtils.getNextRateDate(app).getTime() - System.currentTimeMillis() + DAY / 2) / DAY;
        assertEquals(3, days);
        assertFalse(SettingsUtils.getDontAskRate(app));
    }

    @Test
    public void neverStopsAskingWithoutTheStore() {
        MainActivity main = mainWhenDue("never@acct.example");
        press(dialog(app.getString(R.string.rate_dialog_text)), android.R.id.button2);
        Host.waitFor(() -> SettingsUtils.getDontAskRate(app));
        // Unlike the rate answer, this one leaves no started activity behind.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void askedOnlyOnceTheDateAndTheTaskCountdownAreReached() {
        Host.signIn(app, "notyet@acct.example", 5, 6, 7, 8, 5, 6, 7, 8);
        // A first start: the date lies three days ahead.
        assertFalse(asked(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // The date is now due but one task is still left in the countdown, so the prompt must stay
        // away.
        SettingsUtils.setNextRateDate(app, new Date(System.currentTimeMillis() - DAY));
        SettingsUtils.setTasksBeforeRate(app, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(asked(main));

        // Back from a task's details after the last task of the countdown was completed there.
        main.navigateToTaskDetails(null, false, false);
        Intent details = shadowOf(main).getNextStartedActivityForResult().intent;
        // The countdown reaches zero only while the details screen is open, so only the result
        // callback can raise the prompt.
        SettingsUtils.setTasksBeforeRate(app, 0);
        shadowOf(main).receiveResult(details, Activity.RESULT_OK, null);
        assertTrue(asked(main));
    }

    @Test
    public void completingTheLastTaskOfTheCountdownInTheListAsksAtOnce() {
        Host.signIn(app, "countdown@acct.example", 5, 6, 7, 8, 5, 6, 7, 8);
        // Once the local store is reloaded, the added task is the list's first row, which the test
        // then taps.
        Host.addTask(app, "Run", 2, 2);
        SettingsUtils.setNextRateDate(app, new Date(System.currentTimeMillis() - DAY));
        SettingsUtils.setTasksBeforeRate(app, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(asked(main));

        TasksContainerFragment tasks = (TasksContainerFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentView);
        RecyclerView list = tasks.getTasksFragment().getView().findViewById(R.id.recyclerView);
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Tapping the completion icon counts down from 1 to 0. That must raise the prompt without
        // leaving the screen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.completedImageView).performClick();
        Host.waitFor(() -> SettingsUtils.getTasksBeforeRate(app) == 0);
        assertTrue(asked(main));
    }
}
