/*
 * Robolectric tests of the life-circle page, where the user sees category ratings drawn as a
 * circle next to a table of per-category counts. openCircle opens the page from the drawer, then
 * opens the table by touching its bar. It fills the shared controller, main, page and table
 * fields, which every helper after it reads, so each test must call signIn, then optionally
 * addTasks, and then openCircle, in that order. Taps on the circle, drags and table rows lead
 * either to the filtered task list (checked by assertTasksOf, which also goes back) or to a
 * new-task screen (checked by assertNewTaskIn). Sorting is driven through the sort dialog, the
 * simple-sort setting, and direct writes of the sort setting followed by a fresh onResume.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvanix.improve_my_life.View_Controllers.TaskScreens.find;
import static ru.dalvanix.improve_my_life.View_Controllers.TaskScreens.pick;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.CircleValuesSortEnum;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksContainerFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.InitCircleActivity;

/** A tall screen, so that the whole values table fits under the circle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1100dp")
public class LifeCircleTest {

    /**
     * The application context; sign-in, sort settings and filter settings are all read and written
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openCircle and replaced on each call; a helper used before that call would throw a
     * NullPointerException.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View page;
    private RecyclerView table;

    /**
     * The content view holds the pager container; page 0 is the circle, and page 1 is the task
     * list.
     */
    private TasksContainerFragment container() {
        return (TasksContainerFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    /** A signed-in user who rated categories "1".."8" 6 7 8 4 2 9 5 3. */
    private void signIn(String email) {
        Host.signIn(context, email, 6, 7, 8, 4, 2, 9, 5, 3);
    }

    /** The user opens the circle page from the drawer, then its table of values. */
    private void openCircle() {
        // The activity is built fresh, so any settings written before this point (session, sort
        // order) are in place when it first loads.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_circle));
        page = container().getLifeCircleFragment().getView();
        table = page.findViewById(R.id.recyclerView);
        waitForCircle();
        // A down and an up at the same spot of the bar count as a tap, and that tap opens the
        // values table. The wait then needs nine laid-out children: one header row plus one row
        // per category.
        View bar = page.findViewById(R.id.tableTouchView);
        long t = SystemClock.uptimeMillis();
        touch(bar, MotionEvent.ACTION_DOWN, 10, 10, t);
        touch(bar, MotionEvent.ACTION_UP, 10, 10, t);
        Host.waitFor(() -> table.getChildCount() == 9);
    }

    /**
     * The page is ready only when its loading view is hidden and the adapter holds all nine rows;
     * callers use this wait after every reload.
     */
    private void waitForCircle() {
        Host.waitFor(() -> page.findViewById(R.id.loadingView).getVisibility() == View.GONE
                && table.getAdapter().getItemCount() == 9);
    }

    /**
     * Each event gets the shared down time and the current event time, so a down/up pair built
     * from one value of t is a single gesture.
     */
    private static void touch(View view, int action, float x, float y, long down) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private View row(int n) {
        return table.getChildAt(n);
    }

    /**
     * Starts at child 1 to skip the header row. It reads only children that are laid out, which is
     * why the class asks for a tall screen: otherwise rows past the screen edge would be missing.
     */
    private List<String> column(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 1; i < table.getChildCount(); i++) {
            texts.add(((TextView) row(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals the given string exactly.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Follows the task screen that main started, then waits until the category's display label
     * appears somewhere in its window; this proves the new task was preset to that category.
     */
    private void assertNewTaskIn(CategoryEnum category) {
        TaskDetailsActivity details = Host.follow(main, TaskDetailsActivity.class);
        String label = SettingsUtils.getCategoryText(context, category);
        Host.waitFor(() -> hasText(details.getWindow().getDecorView(), label));
    }

    /**
     * A category link must switch the container to page 1 and store its category and outdated-only
     * flag as filter settings. Back then returns to page 0, and the circle reloads before the next
     * step.
     */
    private void assertTasksOf(CategoryEnum category, boolean outdatedOnly) {
        assertEquals(1, container().getCurrentPos());
        assertEquals(category, SettingsUtils.getFilterCategory(context));
        assertEquals(outdatedOnly, SettingsUtils.getFilterOutdatedOnlyTasks(context));
        main.onBackPressed();
        assertEquals(0, container().getCurrentPos());
        waitForCircle();
    }

    @Test
    public void circlePageShowsTheRatingsAndLeadsToTasks() {
        signIn("circle@example.org");
        openCircle();
        View circle = page.findViewById(R.id.lifeCircleView);
        circle.draw(new Canvas(Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888)));
        // The eight ratings given at sign-in are shown in ascending order, formatted as floats.
        assertEquals(Arrays.asList("2.0", "3.0", "4.0", "5.0", "6.0", "7.0", "8.0", "9.0"), column(R.id.valueLabel));

        // a tap on the slice right below the centre lists that category's tasks; back returns
        touch(circle, MotionEvent.ACTION_UP, circle.getWidth() / 2f + 100, circle.getHeight() / 2f + 30, SystemClock.uptimeMillis());
        assertTasksOf(CategoryEnum.Vocation, false);

        // the circle dragged down-left, onto the Bright slice, opens a new task there
        View handle = page.findViewById(R.id.circleView);
        long t = SystemClock.uptimeMillis();
        touch(handle, MotionEvent.ACTION_DOWN, 200, 200, t);
        touch(handle, MotionEvent.ACTION_UP, 140, 225, t);
        assertNewTaskIn(CategoryEnum.Bright);

        // table rows: the category's tasks, its outdated tasks, a new task in it
        row(1).performClick();
        assertTasksOf(CategoryEnum.Money, false);
        row(2).findViewById(R.id.outdatedView).performClick();
        assertTasksOf(CategoryEnum.Spirit, true);
        row(3).findViewById(R.id.addTaskView).performClick();
        assertNewTaskIn(CategoryEnum.Vocation);

        // redo: rated today, so it asks first, then opens the rating in main mode
        shadowOf(main).clickMenuItem(R.id.redo);
        ((AlertDialog) Host.nextDialog(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.follow(main, InitCircleActivity.class).getIntent().getBooleanExtra("mainMode", false));
    }

    /** Some tasks, so that the planned, outdated and total columns differ. */
    private void addTasks() {
        // One week either side of now, so that a task is either planned in the future or already
        // outdated.
        Date lastWeek = new Date(System.currentTimeMillis() - 7L * 24 * 3600 * 1000);
        Date nextWeek = new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
        // Category "1" gets one completed and two open future tasks, category "2" gets one past
        // task, and category "3" gets two past tasks. Totals are therefore 3, 1 and 2, and every
        // other category has 0.
        addTask("1", true, nextWeek);
        addTask("1", false, nextWeek);
        addTask("1", false, nextWeek);
        addTask("2", false, lastWeek);
        addTask("3", false, lastWeek);
        addTask("3", false, lastWeek);
    }

    /**
     * Adds the task through the same API helper the app uses. The wait ends only once the callback
     * reports success, so every task exists on the server before the page is opened.
     */
    private void addTask(String catId, boolean completed, Date date) {
        TaskModel task = new TaskModel();
        task.taskId = UUID.randomUUID().toString();
        task.catId = catId;
        task.title = "Task";
        task.comment = "";
        task.importance = 1;
        task.urgency = 1;
        task.orderId = 0;
        task.keyTaskWeight = 0;
        task.completed = completed;
        task.date = date;
        task.checkList = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        APILoaderHelper.addTask(context, task, (code, ok) -> done.set(ok));
        Host.waitFor(done::get);
    }
    @Test
    public void tableSortsThroughTheSortDialogOrBySimpleFlip() {
        signIn("sort@example.org");
        addTasks();
        openCircle();

        // the sort dialog: opened on the tapped column, field and order chosen, then accepted
        row(0).findViewById(R.id.plannedHeaderView).performClick();
        Dialog dialog = Host.nextDialog(null);
        assertTrue(hasText(dialog.getWindow().getDecorView(), context.getString(R.string.circle_values_field_planned)));
        dialog.findViewById(R.id.sortFieldView).performClick();
        pick(R.id.total);
        dialog.findViewById(R.id.sortOrderView).performClick();
        pick(R.id.desc);
        dialog.findViewById(R.id.acceptButton).performClick();
        // Accepting stores the chosen field and order as one setting, TotalDESC.
        assertEquals(CircleValuesSortEnum.TotalDESC, SettingsUtils.getCircleValuesSortEnum(context));
        // Descending totals from addTasks: category "1" has 3, category "3" has 2, category "2"
        // has 1, and the five untouched categories have 0.
        Host.waitFor(() -> column(R.id.totalCountLabel).equals(Arrays.asList("3", "2", "1", "0", "0", "0", "0", "0")));

        // simple sort (a setting): a tap sorts that column ascending, a second tap flips it
        SettingsUtils.setCircleSimpleSort(context, true);
        row(0).findViewById(R.id.valueHeaderView).performClick();
        assertEquals("Categories sorted by score, ascending", ShadowToast.getTextOfLatestToast());
        row(0).findViewById(R.id.valueHeaderView).performClick();
        assertEquals("Categories sorted by score, descending", ShadowToast.getTextOfLatestToast());
        // Descending by score puts the highest rating, 9, in the first data row.
        Host.waitFor(() -> column(R.id.valueLabel).get(0).equals("9.0"));
        assertEquals(CircleValuesSortEnum.ValueDESC, SettingsUtils.getCircleValuesSortEnum(context));

        // the screen is recreated (a rotation) while the sort dialog is open: the dialog closes
        SettingsUtils.setCircleSimpleSort(context, false);
        row(0).findViewById(R.id.plannedHeaderView).performClick();
        Host.nextDialog(dialog);
        // Recreating the activity while the dialog is open must leave that dialog closed;
        // waitForCalls first lets any server calls still in flight finish.
        controller.recreate();
        Host.waitForCalls();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void everySortOrderSortsItsColumnAndAFailedLoadIsReported() {
        signIn("orders@example.org");
        addTasks();
        openCircle();
        // The test pairs each sort order with a column: index i uses column i / 2, an even index
        // must be ascending, and an odd index descending. For example, i = 5 checks the outdated
        // column for a descending order.
        int[] columns = {R.id.valueLabel, R.id.plannedCountLabel, R.id.outdatedCountLabel, R.id.totalCountLabel};
        CircleValuesSortEnum[] orders = CircleValuesSortEnum.values();
        for (int i = 0; i < orders.length; i++) {
            SettingsUtils.setCircleValuesSortEnum(context, orders[i]);
            // The stored sort order is applied when the fragment resumes, so onResume is called
            // directly instead of rebuilding the activity.
            container().getLifeCircleFragment().onResume();
            waitForCircle();
            // Rows are read only after layout has settled, so the children already show the new
            // order.
            Host.waitFor(() -> !table.isLayoutRequested());
            List<String> cells = column(columns[i / 2]);
            for (int k = 1; k < cells.size(); k++) {
                // Every cell parses as a float, so the counts ("3") and the scores ("9.0") compare
                // the same way.
                int cmp = Float.compare(Float.parseFloat(cells.get(k - 1)), Float.parseFloat(cells.get(k)));
                assertTrue(orders[i] + " " + cells, i % 2 == 0 ? cmp <= 0 : cmp >= 0);
            }
        }

        // the session is gone on the server: the page says it could not load
        SettingsUtils.setSessionId(context, "expired");
        container().getLifeCircleFragment().onResume();
        Dialog alert = Host.nextDialog(null);
        assertEquals(context.getString(R.string.error_generic_load), Host.message(alert));
        // After the failure, the loading view must not be left showing.
        assertFalse(page.findViewById(R.id.loadingView).getVisibility() == View.VISIBLE);
    }
}
