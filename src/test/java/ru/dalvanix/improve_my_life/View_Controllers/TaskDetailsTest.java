/*
 * Fills the task details form, a RecyclerView whose rows are addressed by position, and checks
 * what is sent to the stub server and what is kept in the local Realm store. The TaskScreens
 * helpers create users and server tasks, open the main and details screens, choose options in a
 * row's popup and save. title(), onlyTask() and stored() are shortcuts for the title row, the
 * single server task of an account and a local task by title. Some tests move the default time
 * zone to one where today is a Saturday, so weekday labels are fixed; the zone read at class load
 * is restored after every test.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvanix.improve_my_life.View_Controllers.TaskScreens.*;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.dalvanix.improve_my_life.Classes.Dialogs.NeedSubscriptionDialog;
import ru.dalvanix.improve_my_life.Classes.SwipeToDeleteCallback;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.SubscriptionActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.ChecklistAdapter;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailsTest {

    /**
     * Read once when the class loads, before any test has changed the default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /**
     * The title is the edit field in form row 0.
     */
    private static void title(RecyclerView form, String text) {
        ((EditText) row(form, 0).findViewById(R.id.editText)).setText(text);
    }

    /**
     * Asserts the account has exactly one task before taking it, so a duplicate or missing save
     * fails here.
     */
    private static JsonObject onlyTask(String email) {
        assertEquals(1, Host.server().user(email).tasks.size());
        return Host.server().user(email).tasks.values().iterator().next().json;
    }

    /**
     * Returns the first match, or null when no stored task has this title.
     */
    private static TaskEntity stored(String title) {
        return Realm.getDefaultInstance().where(TaskEntity.class).equalTo(TaskEntity.TITLE, title).findFirst();
    }

    @Test
    public void newTaskWithChecklistKeyWeightRepeatAndReminderIsSaved() {
        String email = user("tasks-b2@example.org");
        TaskDetailsActivity details = newTask(main());
        RecyclerView form = form(details);

        title(form, "Morning run");
        // For a new task the checklist sits in form row 10; position 1 of that nested list is the
        // entry field, and the done action adds its text as an item.
        EditText newItem = row(row(form, 10).findViewById(R.id.recyclerView), 1).findViewById(R.id.editText);
        newItem.setText("Shoes");
        newItem.onEditorAction(EditorInfo.IME_ACTION_DONE);
        row(form, 1).findViewById(R.id.checkBox).performClick();
        ((SeekBar) row(form, 1).findViewById(R.id.weightSeekbar)).setProgress(4);
        choose(form, 3, R.id.health);
        choose(form, 4, R.id.urgent);
        choose(form, 5, R.id.important);
        choose(form, 6, R.id.daily);
        choose(form, 7, R.id.periodic);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 30);
        press(YES);
        save(form);

        Host.waitFor(details::isFinishing);
        JsonObject task = onlyTask(email);
        assertEquals("Morning run", task.get("title").getAsString());
        // Health, urgent, important and daily go out as catId "1", urgency 2, importance 2 and
        // repeat type "Day".
        assertEquals("1", task.get("catId").getAsString());
        assertEquals(2, task.get("urgency").getAsInt());
        assertEquals(2, task.get("importance").getAsInt());
        assertTrue(task.get("keyTask").getAsBoolean());
        assertEquals(4, task.get("keyTaskWeight").getAsInt());
        assertEquals("Day", task.getAsJsonObject("periodicInfo").get("type").getAsString());
        assertEquals("07:30", task.get("notifyDate").getAsString());
        assertEquals("Shoes", task.getAsJsonArray("checkList").get(0).getAsJsonObject().get("text").getAsString());
        assertTrue(stored("Morning run").isPeriodicNotify());
        assertFalse(stored("Morning run").isDraft());
    }

    @Test
    public void incompleteNewTaskIsRefusedOnceThenSavedAsDraft() {
        String email = user("tasks-draft@example.org");
        TaskDetailsActivity details = newTask(main());
        RecyclerView form = form(details);

        title(form, "Someday: learn to sail");
        // Without a category the first save is refused: nothing reaches the server, the category
        // row asks for one and the save button becomes a draft save; the second save stores the
        // task as a draft.
        save(form);

        assertFalse(details.isFinishing());
        assertTrue(Host.server().user(email).tasks.isEmpty());
        assertEquals(details.getString(R.string.need_category), text(row(form, 3), R.id.valueLabel));
        assertEquals(details.getString(R.string.draft_save), text(row(form, 11), R.id.saveButton));

        save(form);

        Host.waitFor(details::isFinishing);
        assertEquals("Someday: learn to sail", onlyTask(email).get("title").getAsString());
        assertTrue(stored("Someday: learn to sail").isDraft());
    }

    @Test
    public void checklistItemsAreAddedCheckedEditedSwipedAndReordered() {
        String email = user("tasks-b6@example.org");
        String id = serverTask("Pack for trip", "7", 1, 1, inDays(4), false, "Tent", "Map", "Stove");
        MainActivity main = main();
        RecyclerView list = list(container(main).getTasksFragment());
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        TaskDetailsActivity details = Host.follow(main, TaskDetailsActivity.class);
        RecyclerView form = form(details);
        // For an existing task the checklist is in form row 2, with Tent, Map and Stove at adapter
        // positions 1 to 3.
        RecyclerView checklist = row(form, 2).findViewById(R.id.recyclerView);

        row(checklist, 1).findViewById(R.id.checkBox).performClick();
        ((EditText) row(checklist, 2).findViewById(R.id.editText)).setText("Paper map");
        // The swipe callback is built on the checklist's own adapter and called directly, so no
        // touch gestures are needed.
        SwipeToDeleteCallback gestures = new SwipeToDeleteCallback((ChecklistAdapter) checklist.getAdapter());
        // Tent is checked, Map becomes Paper map and Stove is swiped left away. Tent and Paper map
        // then swap, and Torch is added at position 3 and swiped right. This leaves Paper map,
        // Tent and Torch, with Tent and Torch checked.
        gestures.onSwiped(holder(checklist, 3), ItemTouchHelper.LEFT);
        gestures.onMove(checklist, holder(checklist, 1), holder(checklist, 2));
        EditText newItem = row(checklist, 3).findViewById(R.id.editText);
        newItem.setText("Torch");
        newItem.onEditorAction(EditorInfo.IME_ACTION_DONE);
        gestures.onSwiped(holder(checklist, 3), ItemTouchHelper.RIGHT);
        save(form);

        Host.waitFor(details::isFinishing);
        JsonArray items = onServer(email, id).getAsJsonArray("checkList");
        assertEquals(3, items.size());
        assertItem(items, 0, "Paper map", false);
        assertItem(items, 1, "Tent", true);
        assertItem(items, 2, "Torch", true);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position with no laid-out holder, so row
     * is called first and its view dropped.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        row(list, position);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * orderId must equal the index, so saved items are numbered from 0 in the order shown.
     */
    private static void assertItem(JsonArray items, int index, String text, boolean checked) {
        JsonObject item = items.get(index).getAsJsonObject();
        assertEquals(text, item.get("text").getAsString());
        assertEquals(checked, item.get("checked").getAsBoolean());
        assertEquals(index, item.get("orderId").getAsInt());
    }

    @Test
    public void unpaidUserWithFiveKeyTasksIsOfferedTheSubscriptionInstead() {
        user("tasks-b7@example.org");
        for (int i = 0; i < 5; i++) {
            serverTask("Key " + i, "4", 2, 2, inDays(1), true);
        }
        MainActivity main = main();
        // The five key tasks are in Realm before the new task opens, so the limit check sees them.
        // The key box then springs back, the weight bar stays GONE and a NeedSubscriptionDialog
        // fragment is added.
        Host.waitFor(() -> Realm.getDefaultInstance().where(TaskEntity.class).count() == 5);
        TaskDetailsActivity details = newTask(main);
        View key = row(form(details), 1);

        key.findViewById(R.id.checkBox).performClick();
        idle();

        assertFalse(((CheckBox) key.findViewById(R.id.checkBox)).isChecked());
        assertEquals(View.GONE, key.findViewById(R.id.weightSeekbar).getVisibility());
        assertTrue(details.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof NeedSubscriptionDialog));
    }

    @Test
    public void reopenedKeyTaskShowsItsWeight() {
        String email = user("tasks-b7-weight@example.org");
        String id = serverTask("Light key task", "4", 2, 2, inDays(1), true);
        // The server copy gets a weight of 0 before loading, and the reopened form must label it
        // very low.
        onServer(email, id).addProperty("keyTaskWeight", 0);
        MainActivity main = main();
        RecyclerView list = list(container(main).getTasksFragment());
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);

        row(list, 0).performClick();
        TaskDetailsActivity details = Host.follow(main, TaskDetailsActivity.class);
        assertEquals(details.getString(R.string.task_weight_very_low), text(row(form(details), 1), R.id.weightLabel));
    }

    @Test
    public void paidUserRepeatsATaskEveryTwoWeeksOnTwoDays() {
        String email = user("tasks-b8-custom@example.org");
        Host.server().user(email).paidSub = true;
        // The profile is synced after paidSub is set, so the custom repeat option is available to
        // this user.
        syncProfile();
        TimeZone.setDefault(saturday());
        TaskDetailsActivity details = newTask(main());
        RecyclerView form = form(details);
        title(form, "Swim");
        choose(form, 3, R.id.health);
        choose(form, 4, R.id.urgent);
        choose(form, 5, R.id.important);

        choose(form, 6, R.id.custom);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.countEditText)).setText("2");
        ((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(1);
        idle();
        // Week starts on Monday; today (Saturday) is flagged when the week type is chosen.
        dialog.findViewById(R.id.weekDay_1).performClick();
        // Days 1 and 3 are switched on and day 6, the Saturday flagged in advance, is switched off
        // again, which is why weekDays comes out as "13".
        dialog.findViewById(R.id.weekDay_3).performClick();
        dialog.findViewById(R.id.weekDay_6).performClick();
        dialog.findViewById(R.id.saveButton).performClick();
        save(form);

        Host.waitFor(details::isFinishing);
        JsonObject repeat = onlyTask(email).getAsJsonObject("periodicInfo");
        assertEquals("Week", repeat.get("type").getAsString());
        assertEquals(2, repeat.get("count").getAsInt());
        assertEquals("13", repeat.get("weekDays").getAsString());
    }

    @Test
    public void repeatDialogClosesWhenTheScreenIsRecreated() {
        String email = user("tasks-recreate@example.org");
        Host.server().user(email).paidSub = true;
        syncProfile();
        // The activity is built on its own through a controller so it can be recreated while the
        // custom repeat dialog is open.
        ActivityController<TaskDetailsActivity> screen = Robolectric.buildActivity(TaskDetailsActivity.class).setup();
        choose(form(screen.get()), 6, R.id.custom);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.recreate();
        Host.waitForCalls();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void repeatReminderAndDueDateComeFromThePickers() {
        String email = user("tasks-b8@example.org");
        // With usaWeek set before the profile sync, the weekly repeat names today, which is
        // Saturday in the forced zone.
        Host.server().user(email).settings.addProperty("usaWeek", true);
        syncProfile();
        TimeZone.setDefault(saturday());
        TaskDetailsActivity details = newTask(main());
        RecyclerView form = form(details);
        title(form, "Water plants");
        choose(form, 3, R.id.bright);
        choose(form, 4, R.id.not_urgent);
        choose(form, 5, R.id.important);

        choose(form, 6, R.id.weekly);
        assertEquals("Saturday", text(row(form, 6), R.id.subtitleLabel));
        choose(form, 7, R.id.periodic);
        press(YES);
        // Setting the reminder back to none restores the row's placeholder; the repeat is then
        // cleared too, so no periodicInfo is sent.
        choose(form, 7, R.id.none);
        assertEquals(details.getString(R.string.notify_date), text(row(form, 7), R.id.valueLabel));
        choose(form, 6, R.id.none);
        choose(form, 8, R.id.custom);
        // The due date is ten days ahead, and the same calendar day feeds both the due date picker
        // and the reminder picker.
        Date due = inDays(10);
        Calendar day = Calendar.getInstance();
        day.setTime(due);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(YES);
        choose(form, 7, R.id.custom);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The custom reminder dialog holds both a DatePicker and a TimePicker, found by type and
        // set directly.
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        find(picker.getWindow().getDecorView(), TimePicker.class).setHour(18);
        find(picker.getWindow().getDecorView(), TimePicker.class).setMinute(45);
        press(YES);
        save(form);

        Host.waitFor(details::isFinishing);
        JsonObject task = onlyTask(email);
        // Dates go out as dd.MM.yy, and the reminder adds the time after a space.
        String dueText = new SimpleDateFormat("dd.MM.yy").format(due);
        assertEquals(dueText, task.get("date").getAsString());
        assertEquals(dueText + " 18:45", task.get("notifyDate").getAsString());
        assertFalse(task.has("periodicInfo"));
    }

    /** A zone whose local day is a Saturday right now (offsets of whole days: only the weekday moves). */
    private static TimeZone saturday() {
        // Each pass adds one more whole day to today's offset, which moves the local weekday
        // forward by one, so a Saturday is reached within seven passes; from a Wednesday, days = 3
        // gives it.
        for (int days = 0; ; days++) {
            TimeZone zone = new SimpleTimeZone(ZONE.getOffset(System.currentTimeMillis()) + days * 86_400_000, "Saturday");
            if (Calendar.getInstance(zone).get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) return zone;
        }
    }

    @Test
    public void refusedSavesOpenTheSubscriptionOrWarnAndKeepTheStore() {
        String email = user("tasks-refused@example.org");
        for (int i = 0; i < 5; i++) {
            serverTask("Key on other phone " + i, "4", 2, 2, inDays(1), true);
        }
        // The widget's "add" opens the details screen before this device has loaded them.
        TaskDetailsActivity details = Robolectric.buildActivity(TaskDetailsActivity.class).setup().get();
        RecyclerView form = form(details);
        title(form, "One more key task");
        row(form, 1).findViewById(R.id.checkBox).performClick();
        choose(form, 3, R.id.vocation);
        choose(form, 4, R.id.urgent);
        choose(form, 5, R.id.important);
        choose(form, 8, R.id.tomorrow);
        save(form);

        // The five key tasks exist only on the server, so the local check lets a sixth through and
        // the server's refusal opens the subscription screen. peek waits without consuming the
        // intent, and get then takes it.
        Host.waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, Host.server().user(email).tasks.size());
        // A refused save writes nothing to Realm.
        assertEquals(0, Realm.getDefaultInstance().where(TaskEntity.class).count());

        // The task is loaded locally and then deleted on the server only, so saving an edit by its
        // taskId extra fails. A generic error dialog appears, the screen stays open and the local
        // title is left unchanged.
        String gone = serverTask("Deleted on the other phone", "4", 1, 1, inDays(1), false);
        loadTasks();
        serverDelete(gone);
        Intent open = new Intent(app(), TaskDetailsActivity.class).putExtra("taskId", gone);
        TaskDetailsActivity edit = Robolectric.buildActivity(TaskDetailsActivity.class, open).setup().get();
        title(form(edit), "Renamed");
        Dialog before = ShadowDialog.getLatestDialog();
        save(form(edit));

        assertEquals(edit.getString(R.string.error_generic_save), Host.message(Host.nextDialog(before)));
        assertFalse(edit.isFinishing());
        assertEquals("Deleted on the other phone", Realm.getDefaultInstance().where(TaskEntity.class)
                .equalTo(TaskEntity.TASK_ID, gone).findFirst().getTitle());
    }
}
