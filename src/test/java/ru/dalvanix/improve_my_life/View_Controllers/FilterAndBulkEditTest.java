/*
 * Robolectric tests, run end to end against the Host test server and the local Realm store, for
 * selecting several tasks to edit or delete together and for the filter screen that narrows the
 * task list. Each test seeds a user and server tasks through the TaskScreens helpers, then opens
 * MainActivity and waits for the list to fill before it clicks through the screens. The results
 * are checked on both copies of the data: the server copy through onServer and Host.server(), and
 * the local copy through Realm. Loads and saves finish asynchronously, so every check sits behind
 * a Host.waitFor poll.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvanix.improve_my_life.View_Controllers.TaskScreens.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.EditTasksActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.FilterActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksFragment;

@RunWith(RobolectricTestRunner.class)
public class FilterAndBulkEditTest {

    /**
     * Reads the local Realm copy of a task by its id; findFirst gives null when no row matches,
     * which is how a deleted task shows here.
     */
    private static TaskEntity stored(String taskId) {
        return Realm.getDefaultInstance().where(TaskEntity.class).equalTo(TaskEntity.TASK_ID, taskId).findFirst();
    }

    @Test
    public void selectedTasksAreEditedTogetherThenDeletedTogether() {
        String email = user("tasks-b9@example.org");
        String mail = serverTask("Email boss", "4", 1, 1, inDays(1), false);
        String plan = serverTask("Plan week", "4", 1, 1, inDays(2), false);
        String stretch = serverTask("Stretch", "1", 1, 1, inDays(3), false);
        MainActivity main = main();
        TasksFragment tasks = container(main).getTasksFragment();
        RecyclerView list = list(tasks);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Every load the screen started is answered first: one answered during the selection
        // would replace the rows that hold it.
        Host.waitForCalls();

        // The edit menu item turns the list into a selection; the assertions below expect rows 0
        // and 1 to be the two tasks due soonest, mail and plan, so stretch stays unselected.
        shadowOf(main).clickMenuItem(R.id.edit);
        row(list, 0).performClick();
        row(list, 1).performClick();
        tasks.getView().findViewById(R.id.editButton).performClick();
        // The editor is built from the intent the list sent rather than followed, so that the same
        // intent can open a second editor for the delete step further down.
        Intent selection = shadowOf(main).getNextStartedActivity();
        EditTasksActivity edit = Robolectric.buildActivity(EditTasksActivity.class, selection).setup().get();
        // Accepting before any field is changed must only show the "nothing changed" toast and
        // keep the editor open.
        edit.findViewById(R.id.acceptButton).performClick();
        assertEquals(edit.getString(R.string.error_edit_tasks_nothing_changed), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        edit.findViewById(R.id.categoryLabel).performClick();
        pick(R.id.money);
        edit.findViewById(R.id.urgencyLabel).performClick();
        pick(R.id.urgent);
        edit.findViewById(R.id.acceptButton).performClick();

        Host.waitFor(edit::isFinishing);
        // Both selected tasks must now carry category "5" and urgency 2 on the server, with the
        // Realm copies showing Money and Urgent. Their importance stays at the seeded 1, because
        // only category and urgency were picked.
        for (String id : new String[] {mail, plan}) {
            assertEquals("5", onServer(email, id).get("catId").getAsString());
            assertEquals(2, onServer(email, id).get("urgency").getAsInt());
            assertEquals(1, onServer(email, id).get("importance").getAsInt());
            assertEquals(CategoryEnum.Money, stored(id).getCategory());
            assertEquals(UrgencyEnum.Urgent, stored(id).getUrgency());
        }
        // The unselected task keeps its seeded category "1".
        assertEquals("1", onServer(email, stretch).get("catId").getAsString());

        EditTasksActivity delete = Robolectric.buildActivity(EditTasksActivity.class, selection).setup().get();
        delete.findViewById(R.id.deleteButton).performClick();
        // The delete button asks for confirmation first; YES confirms it for both selected tasks.
        press(YES);

        Host.waitFor(delete::isFinishing);
        // Only the unselected task is left, both on the server and as the single row in Realm.
        assertEquals(Collections.singleton(stretch), Host.server().user(email).tasks.keySet());
        assertEquals(1, Realm.getDefaultInstance().where(TaskEntity.class).count());
    }

    @Test
    public void eachFilterFieldNarrowsTheListAndResetShowsAllAgain() {
        user("tasks-b10@example.org");
        // "Buy milk" is the only task that passes every filter field. Each other task fails one
        // field: "Call the bank" lacks "buy", "Buy shoes" has category "1", "Buy bonds" and "Buy a
        // car" each differ in one of the two numbers, and "Buy a gift" is due in two days, so it
        // is not outdated.
        serverTask("Buy milk", "5", 2, 2, inDays(-2), false);
        serverTask("Call the bank", "5", 2, 2, inDays(-2), false);
        serverTask("Buy shoes", "1", 2, 2, inDays(-2), false);
        serverTask("Buy bonds", "5", 1, 2, inDays(-2), false);
        serverTask("Buy a car", "5", 2, 1, inDays(-2), false);
        serverTask("Buy a gift", "5", 2, 2, inDays(2), false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TasksFragment tasks = container(main.get()).getTasksFragment();
        RecyclerView list = list(tasks);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 6);

        shadowOf(main.get()).clickMenuItem(R.id.filter);
        FilterActivity filter = Host.follow(main.get(), FilterActivity.class);
        ((EditText) filter.findViewById(R.id.searchEditText)).setText("buy");
        filter.findViewById(R.id.categoryLabel).performClick();
        pick(R.id.money);
        filter.findViewById(R.id.urgencyLabel).performClick();
        pick(R.id.urgent);
        filter.findViewById(R.id.importanceLabel).performClick();
        pick(R.id.important);
        filter.findViewById(R.id.outdatedTasksCheckbox).performClick();
        filter.findViewById(R.id.acceptButton).performClick();
        // Pausing and resuming the main screen makes the list reload with the saved filter; the
        // wait below depends on that reload.
        main.pause().resume();

        Host.waitFor(() -> titles(list).equals(Collections.singletonList("Buy milk")));
        // An active filter shows the filter panel above the list, with the search term quoted in
        // it.
        assertEquals(View.VISIBLE, tasks.getView().findViewById(R.id.filterPanelView).getVisibility());
        assertEquals("Search: \"buy\"", text(tasks.getView(), R.id.searchTextLabel));

        shadowOf(main.get()).clickMenuItem(R.id.filter);
        // Reset clears every field, so after the next resume all six tasks return and the panel is
        // hidden.
        Host.follow(main.get(), FilterActivity.class).findViewById(R.id.resetButton).performClick();
        main.pause().resume();

        Host.waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, tasks.getView().findViewById(R.id.filterPanelView).getVisibility());
    }
}
