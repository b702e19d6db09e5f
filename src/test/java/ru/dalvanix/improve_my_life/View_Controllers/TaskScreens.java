/*
 * Shared helpers for the Robolectric task tests: they sign a user in, add or delete tasks on the
 * fake server through the app's own APILoaderHelper, pull tasks and the profile into the local
 * store, and drive the task screens. Each loader call is made to block: its callback sets an
 * AtomicBoolean, and Host.waitFor waits until that flag is true. The screen helpers build
 * MainActivity, reach the tasks list and the details form, scroll rows into view, and tap popup
 * items and dialog buttons. They idle the main looper around each action so that posted work runs
 * before the next check.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.dalvanix.improve_my_life.Classes.Model.ChecklistElementModel;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksContainerFragment;

/** What the task tests share: a signed-in user, tasks on the server, the task screens' views. */
final class TaskScreens {

    /**
     * Never instantiated; every member is static.
     */
    private TaskScreens() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A signed-in user whose circle is rated, on a touch screen (a cleared focus goes nowhere). */
    static String user(String email) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Host.signIn(app(), email, 5, 6, 7, 8, 5, 6, 7, 8);
        return email;
    }

    /**
     * Calendar.add rolls over month and year ends and keeps the current time of day, so 0 gives
     * now and a negative count gives a past day.
     */
    static Date inDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** A task saved through the app's own loader, as the user's other device would. */
    static String serverTask(String title, String catId, int urgency, int importance, Date date, boolean key,
                             String... checklist) {
        // The checklist is always a list, empty when no texts are passed, never null.
        TaskModel model = new TaskModel();
        model.checkList = new ArrayList<>();
        for (String text : checklist) {
            ChecklistElementModel item = new ChecklistElementModel();
            item.text = text;
            // The size is read before the add, so orderId follows the argument order: the first
            // text gets 0 and the second gets 1.
            item.orderId = model.checkList.size();
            model.checkList.add(item);
        }
        // The random id is returned so that tests can find this task on the server and in Realm.
        model.taskId = UUID.randomUUID().toString();
        model.title = title;
        model.comment = "";
        model.catId = catId;
        model.urgency = urgency;
        model.importance = importance;
        model.date = date;
        model.keyTask = key;
        // The weight is 2 whether or not the task is a key task.
        model.keyTaskWeight = 2;
        AtomicBoolean done = new AtomicBoolean();
        // A failed add raises the assertion, with the answer's code in its message; done is set
        // only after the assertion passes.
        APILoaderHelper.addTask(app(), model, (code, ok) -> {
            assertTrue("add_task answered " + code, ok);
            done.set(true);
        });
        // Blocks until the callback has run, so the task is on the server when this returns.
        Host.waitFor(done::get);
        return model.taskId;
    }

    /** Deleted through the app's own loader, as from the user's other device. */
    static void serverDelete(String taskId) {
        AtomicBoolean done = new AtomicBoolean();
        // done takes the answer's ok flag, so the wait ends only when a delete succeeds, unlike
        // loadTasks and syncProfile, which end on any answer.
        APILoaderHelper.deleteTask(app(), Collections.singletonList(taskId), (code, ok) -> done.set(ok));
        Host.waitFor(done::get);
    }

    static JsonObject onServer(String email, String taskId) {
        // Returns the JsonObject the fake server holds for the task, by reference, so a test can
        // also add properties to it before the app reads it.
        return Host.server().user(email).tasks.get(taskId).json;
    }

    static void loadTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // done is set on any answer, ok or not; callers check the outcome themselves.
        APILoaderHelper.loadTasks(app(), (code, ok) -> done.set(true));
        Host.waitFor(done::get);
    }

    /** get_profile, as the splash screen runs it: the server's settings reach the local store. */
    static void syncProfile() {
        AtomicBoolean done = new AtomicBoolean();
        APILoaderHelper.loadProfile(app(), (code, circle, settings, ok) -> done.set(true));
        Host.waitFor(done::get);
    }

    static MainActivity main() {
        // setup() runs the activity through create, start and resume; idle() then runs what those
        // steps posted to the main looper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The FAB of the task list: a new task's details screen. */
    static TaskDetailsActivity newTask(MainActivity main) {
        // Taps the add button of the tasks fragment's view; Host.follow returns the
        // TaskDetailsActivity that the tap started.
        container(main).getTasksFragment().getView().findViewById(R.id.addButton).performClick();
        return Host.follow(main, TaskDetailsActivity.class);
    }

    static RecyclerView form(Activity details) {
        return details.findViewById(R.id.recyclerView);
    }

    /** Opens the menu of a details row (3 category, 4 urgency, 5 importance, 6 repeat, 7 reminder, 8 date) and picks. */
    static void choose(RecyclerView form, int position, int itemId) {
        // The row tap shows a popup menu; pick then finds that popup as the latest one and taps
        // the item.
        row(form, position).performClick();
        pick(itemId);
    }

    static void save(RecyclerView form) {
        // Row 11 of the form holds the save button; the idle lets the save's posted work finish
        // before the test checks.
        row(form, 11).findViewById(R.id.saveButton).performClick();
        idle();
    }

    /**
     * Depth-first search that tests the root before its children and returns the first match in
     * child order, or null if none matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TasksContainerFragment container(MainActivity main) {
        // A different fragment in contentView makes the cast throw ClassCastException.
        return (TasksContainerFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    static RecyclerView list(androidx.fragment.app.Fragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    static void idle() {
        // Runs every task that is due on the main looper now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at the position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // An off-screen position has no view holder until a layout pass binds it, so the code
        // scrolls first and then waits for the holder to appear.
        list.scrollToPosition(position);
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The titles the rows of a task list show. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Every adapter position goes through row, so each row is scrolled in and bound before its
        // title is read; a title that is all spaces trims to "".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(list, i), R.id.titleLabel).trim());
        }
        return titles;
    }

    /** Taps the item with the id in the popup menu that was shown last. */
    static void pick(int itemId) {
        // The idle lets the popup opened by the previous click be shown before it is looked up as
        // the latest one.
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                // Clicks with a null view and the index as both position and id.
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no item in the popup has that id.
        fail("no such menu item");
    }

    /** Presses a button of the dialog shown last (androidx or framework alert). */
    static void press(int which) {
        // Idles so that the dialog is shown first; a dialog of neither alert type makes the cast
        // in the else branch throw.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /**
     * Positive button constant passed to press, as in press(YES).
     */
    static final int YES = DialogInterface.BUTTON_POSITIVE;
}
