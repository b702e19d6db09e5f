/*
 * Robolectric tests of the task list and task details against Host's fake server. Each test signs
 * in a different user and seeds tasks through TaskScreens, then opens MainActivity, acts on the
 * screens and waits until both the server's JSON and the Realm TaskEntity store match. Loads that
 * finish asynchronously are awaited with Host.waitFor before any assertion.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvanix.improve_my_life.View_Controllers.TaskScreens.*;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksFragment;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /**
     * The tasks page inside the main screen's container fragment.
     */
    private static TasksFragment tasks(MainActivity main) {
        return container(main).getTasksFragment();
    }

    @Test
    public void listShowsTheServersTasksInPlaceOfTheLocalStore() {
        user("tasks-b1@example.org");
        // This task is loaded into Realm and then deleted only on the server, so the local store
        // holds a stale row when the screen opens.
        String gone = serverTask("Deleted on the other phone", "3", 1, 1, inDays(1), false);
        loadTasks();
        serverDelete(gone);
        serverTask("Call mum", "2", 2, 2, inDays(1), false);
        serverTask("Pay rent", "5", 1, 2, inDays(2), false);

        MainActivity main = main();
        RecyclerView list = list(tasks(main));

        // Waits for exactly these two titles in this order; the stale task must not be among them.
        Host.waitFor(() -> titles(list).equals(Arrays.asList("Call mum", "Pay rent")));
        // A count of 2 shows the stale task was removed from Realm, not just hidden from the list.
        assertEquals(2, Realm.getDefaultInstance().where(TaskEntity.class).count());
        assertEquals(View.GONE, tasks(main).getView().findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void openedTaskIsEditedOnServerAndLocally() {
        String email = user("tasks-b3@example.org");
        String id = serverTask("Read a book", "6", 1, 2, inDays(3), false);
        MainActivity main = main();
        RecyclerView list = list(tasks(main));
        // The list fills asynchronously after the screen opens.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);

        row(list, 0).performClick();
        TaskDetailsActivity details = Host.follow(main, TaskDetailsActivity.class);
        RecyclerView form = details.findViewById(R.id.recyclerView);
        ((EditText) row(form, 0).findViewById(R.id.editText)).setText("Read two books");
        // Leaving with back is what sends the edit; the test waits for the screen to finish, then
        // checks the server and Realm.
        details.onBackPressed();

        Host.waitFor(details::isFinishing);
        assertEquals("Read two books", onServer(email, id).get("title").getAsString());
        assertEquals("Read two books", Realm.getDefaultInstance().where(TaskEntity.class)
                .equalTo(TaskEntity.TASK_ID, id).findFirst().getTitle());
    }

    @Test
    public void longPressDeletesOnServerAndLocally() {
        String email = user("tasks-b4@example.org");
        serverTask("Old plan", "4", 1, 1, inDays(1), false);
        MainActivity main = main();
        RecyclerView list = list(tasks(main));
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Every load the screen started is answered first: one answered during the delete
        // would replace the row the dialog holds.
        Host.waitForCalls();

        // a real long press: the delete is asked for, and the release opens nothing
        View row = row(list, 0);
        // Down, then a second of looper time past the long-press timeout, then up with the same
        // down time, so the long click fires instead of a tap.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // No activity started, so the release after the long press did not also count as a tap.
        assertNull(shadowOf(main).getNextStartedActivity());
        press(YES);

        // The delete must reach the server, then Realm, then the empty view, each awaited in turn.
        Host.waitFor(() -> Host.server().user(email).tasks.isEmpty());
        Host.waitFor(() -> Realm.getDefaultInstance().where(TaskEntity.class).count() == 0);
        Host.waitFor(() -> tasks(main).getView().findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void completingHidesTheTaskAndUndoBringsItBack() {
        String email = user("tasks-b5@example.org");
        String id = serverTask("Run 5 km", "1", 2, 2, inDays(1), false);
        // The setting is changed on the server; syncProfile brings it into the local store before
        // the main screen opens, so completed tasks are hidden.
        Host.server().user(email).settings.addProperty("hideCompletedTasks", true);
        syncProfile();
        MainActivity main = main();
        RecyclerView list = list(tasks(main));
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);

        row(list, 0).findViewById(R.id.completedImageView).performClick();

        Host.waitFor(() -> onServer(email, id).get("completed").getAsBoolean());
        Host.waitFor(() -> list.getAdapter().getItemCount() == 0);
        // The snackbar's action button undoes the completion.
        main.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        Host.waitFor(() -> !onServer(email, id).get("completed").getAsBoolean());
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void completedRepeatingTaskComesBackOnItsNextDate() {
        String email = user("tasks-b5-repeat@example.org");
        // The task is due today, and the repeat rule is added straight to the server's JSON before
        // the app loads it.
        String id = serverTask("Water plants", "7", 2, 2, inDays(0), false);
        // Type Day with count 3: completing it on day 0 should move its date to day 3, the value
        // inDays(3) gives.
        JsonObject everyThreeDays = new JsonObject();
        everyThreeDays.addProperty("type", "Day");
        everyThreeDays.addProperty("count", 3);
        onServer(email, id).add("periodicInfo", everyThreeDays);
        MainActivity main = main();
        RecyclerView list = list(tasks(main));
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);

        row(list, 0).findViewById(R.id.completedImageView).performClick();

        // The server's date is compared as a dd.MM.yy string, so only the day matters, not the
        // time.
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yy");
        String next = day.format(inDays(3));
        Host.waitFor(() -> next.equals(onServer(email, id).get("date").getAsString()));
        assertFalse(onServer(email, id).get("completed").getAsBoolean());
        Host.waitFor(() -> next.equals(day.format(Realm.getDefaultInstance()
                .where(TaskEntity.class).equalTo(TaskEntity.TASK_ID, id).findFirst().getDate())));
        // The task stays in the list under its one title instead of leaving it.
        assertEquals(Arrays.asList("Water plants"), titles(list));
        assertEquals(app().getString(R.string.complete_periodic_task), ShadowToast.getTextOfLatestToast());
    }
}
