/*
 * Robolectric tests of the importance/urgency matrix page and of the drafts page, run against the
 * Host test server. The matrix test seeds two tasks into different quadrants, opens one of them,
 * and then moves the other by sending synthetic drag events to a quadrant list. It checks the new
 * urgency and importance on the server, then follows a quadrant header to the filtered task list.
 * The drafts tests cover three things: drafts past their lifetime are removed at startup, a draft
 * becomes a task once its fields are filled in, and the drafts tutorial starts only if the user
 * stays on the drafts page.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvanix.improve_my_life.View_Controllers.TaskScreens.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.DraftsFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksContainerFragment;

@RunWith(RobolectricTestRunner.class)
public class MatrixAndDraftsTest {

    /**
     * Coordinates are set to -1, and the dragged row view is carried as the event's local state;
     * this is the only thing that links the drop to a task.
     */
    private static DragEvent drag(int action, View dragged) {
        return DragEventBuilder.newBuilder().setAction(action).setX(-1).setY(-1).setLocalState(dragged).build();
    }

    @Test
    public void matrixSortsQuadrantsOpensTasksAndMovesADroppedTask() {
        String email = user("tasks-b11@example.org");
        String roof = serverTask("Fix roof", "5", 2, 2, inDays(1), false);
        serverTask("Learn Go", "6", 1, 2, inDays(5), false);
        MainActivity main = main();
        TasksContainerFragment container = container(main);
        // Page 2 of the container is the matrix.
        container.setCurrentPos(2);
        View matrix = container.getMatrixFragment().getView();
        // The seeded numbers place "Fix roof" (2, 2) in the urgent-and-important list and "Learn
        // Go" (1, 2) in the important-but-later list.
        RecyclerView urgentImportant = matrix.findViewById(R.id.recyclerView11);
        RecyclerView importantLater = matrix.findViewById(R.id.recyclerView12);
        RecyclerView neither = matrix.findViewById(R.id.recyclerView22);
        Host.waitFor(() -> titles(urgentImportant).equals(singletonList("Fix roof"))
                && titles(importantLater).equals(singletonList("Learn Go")));

        row(urgentImportant, 0).performClick();
        assertEquals(roof, Host.follow(main, TaskDetailsActivity.class).getIntent().getStringExtra("taskId"));

        View dragged = row(urgentImportant, 0);
        // A drop is sent only after a drag start on the same list, matching the order in which
        // Android delivers drag events.
        neither.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, dragged));
        neither.dispatchDragEvent(drag(DragEvent.ACTION_DROP, dragged));

        // Dropping into the "neither" quadrant sets both urgency and importance to 1 on the
        // server, and the local lists then move the row.
        Host.waitFor(() -> onServer(email, roof).get("urgency").getAsInt() == 1);
        assertEquals(1, onServer(email, roof).get("importance").getAsInt());
        Host.waitFor(() -> titles(neither).equals(singletonList("Fix roof")) && titles(urgentImportant).isEmpty());

        // A quadrant header switches to the task list (page 1), filtered to that quadrant, so only
        // "Learn Go" shows.
        matrix.findViewById(R.id.NotUrgentImportantHeaderView).performClick();
        assertEquals(1, container.getCurrentPos());
        RecyclerView list = list(container.getTasksFragment());
        Host.waitFor(() -> titles(list).equals(singletonList("Learn Go")));
    }

    private static void openDrafts(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_drafts));
        idle();
    }

    private static DraftsFragment drafts(MainActivity main) {
        return (DraftsFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    @Test
    public void draftsListOpensADraftThatBecomesATaskOnceComplete() {
        String email = user("tasks-b12@example.org");
        // A draft has an empty category, zero urgency and importance, and no date. Backdating the
        // first draft's creation by five days makes startup delete it and report a count of 1.
        String old = serverTask("Old idea", "", 0, 0, null, false);
        Host.server().user(email).tasks.get(old).created = LocalDate.now().minusDays(5);
        String idea = serverTask("Half an idea", "", 0, 0, null, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.waitFor(() -> "Drafts deleted after their lifetime ran out: 1".equals(ShadowToast.getTextOfLatestToast()));
        // Drafts opens while the notice is still to be shown a second time.
        openDrafts(main);
        // Four seconds of looper time let the delayed notice and the deletion run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(Host.server().user(email).tasks.containsKey(old));
        RecyclerView list = list(drafts(main));
        Host.waitFor(() -> titles(list).equals(singletonList("Half an idea")));

        row(list, 0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("fromDraft", false));
        TaskDetailsActivity details = Robolectric.buildActivity(TaskDetailsActivity.class, open).setup().get();
        RecyclerView form = form(details);
        // The form rows 3, 4, 5 and 8 set category, urgency, importance and date; picking spirit
        // stores category "8".
        choose(form, 3, R.id.spirit);
        choose(form, 4, R.id.not_urgent);
        choose(form, 5, R.id.not_iportant);
        choose(form, 8, R.id.today);
        save(form);

        Host.waitFor(details::isFinishing);
        assertEquals("8", onServer(email, idea).get("catId").getAsString());
        // The cancelled result and the resume that follows make the drafts list reload. The draft
        // now counts as a full task, so the list becomes empty.
        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        Host.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void firstDraftAddedFromTheDraftsListStartsTheDraftsTutorial() {
        String email = user("tasks-drafts-tutorial@example.org");
        MainActivity main = main();
        openDrafts(main);

        drafts(main).getView().findViewById(R.id.addButton).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        TaskDetailsActivity details = Robolectric.buildActivity(TaskDetailsActivity.class, add).setup().get();
        RecyclerView form = form(details);
        ((android.widget.EditText) row(form, 0).findViewById(R.id.editText)).setText("Idea for later");
        save(form);
        save(form);
        Host.waitFor(details::isFinishing);
        shadowOf(main).receiveResult(add, Activity.RESULT_CANCELED, null);
        // One second of looper time is enough for the tutorial to start, since the first draft was
        // added from this page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(drafts(main).tutorialMode);
        assertTrue(SettingsUtils.isDraftTutorialShowed(main));
        RecyclerView list = list(drafts(main));
        Host.waitFor(() -> titles(list).equals(singletonList("Idea for later")));
        // The draft saved from the form is the user's only task on the server.
        assertEquals(1, Host.server().user(email).tasks.size());
    }

    @Test
    public void draftsTutorialIsDroppedWhenTheUserLeavesBeforeItShows() {
        user("tasks-drafts-leave@example.org");
        MainActivity main = main();
        // The drafts page is opened with its tutorial requested, and the user switches to tasks
        // before the one-second delay ends. The tutorial must then not bring the drafts page back.
        main.showDraftsFragment(true);
        idle();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_tasks));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.contentView) instanceof DraftsFragment);
        // Pending server calls are allowed to finish so that none outlives the test.
        Host.waitForCalls();
    }
}
