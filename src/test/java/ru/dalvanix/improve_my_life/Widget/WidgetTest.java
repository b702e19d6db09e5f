/*
 * Drives the home-screen widget under Robolectric as a launcher would: each test signs a user in
 * and adds tasks through Host, places widgets with the shadow AppWidgetManager, then clicks views
 * of the drawn widget and checks what opens, what is drawn and what the test server stored.
 * Robolectric does not bind the widget's list, so rows builds WidgetService's factory by hand and
 * shows its rows in the widget's ListView. A broadcast sent by the filter or settings screen is
 * handed on to a fresh MyWidgetProvider with the app's context by deliverLastBroadcast. Each
 * activity launch is read back by started, one at a time and in order.
 */
package ru.dalvanix.improve_my_life.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import backend.User;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.FilterActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.SplashScreenActivity;

/** The home-screen widget as a launcher places, draws and taps it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AppWidgetManager: createWidget places a widget through the given
     * provider, and getViewFor gives the widget's current RemoteViews applied as a real view tree,
     * so a widget redrawn after an update must be fetched again.
     */
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));

    /** The reload a check starts is answered before the next test begins. */
    @After
    public void waitForCalls() {
        // Without this wait, a request still in flight could be answered during the next test.
        Host.waitForCalls();
    }
    /**
     * The widget's list as the launcher fills it: WidgetService's factory for the widget (the
     * intent the provider hands setRemoteAdapter, which Robolectric does not bind), its rows
     * shown in the widget's list so that taps go through the provider's click template.
     */
    private ListView rows(int widgetId) {
        // The widget id travels in the data URI, so widget 7 gives content:7 and each widget's
        // intent differs.
        Intent intent = new Intent(app, WidgetService.class)
                .setData(Uri.fromParts("content", String.valueOf(widgetId), null));
        RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
        // Same order a launcher's host uses: onCreate, then onDataSetChanged to load the rows, and
        // only then getCount and getViewAt.
        factory.onCreate();
        factory.onDataSetChanged();
        View root = launcher.getViewFor(widgetId);
        ListView list = root.findViewById(R.id.listView);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // Marks the row as a list child, so a fill-in intent set on it merges with the
                // list's pending-intent template when tapped.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
        // A ListView makes its child rows only during layout, so without this measure and layout
        // getChildAt(0) would return null; the box is a fixed 480 by 800 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent started(Class<? extends Activity> expected) {
        // Runs what the click posted to the main looper, so the launch it asks for has been
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the launch off the queue, so the next call sees the one after it; if nothing was
        // started, next is null and the following line throws.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Robolectric hands a broadcast to the receiver with the sender's context, whose
     * AppWidgetManager knows no widget; the system hands it the app's. Delivers the last one so.
     */
    private void deliverLastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // Guards against picking some other broadcast sent later.
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, last.getAction());
        new MyWidgetProvider().onReceive(app, last);
    }

    /** Picks an item of the popup menu on screen (androidx's PopupMenu lists it in its own window). */
    private static void pick(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        // Breadth-first walk: child views are appended to this list while it is iterated, so the
        // loop reaches every view of every window.
        ArrayList<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof ListView) {
                ListView list = (ListView) v;
                for (int k = 0; k < list.getAdapter().getCount(); k++) {
                    // Relies on the adapter item's toString giving the menu item's title.
                    if (title.equals(String.valueOf(list.getAdapter().getItem(k)))) {
                        list.performItemClick(null, k, k);
                        return;
                    }
                }
            } else if (v instanceof ViewGroup) {
                // ListViews are not opened up here, since their items are matched through the
                // adapter above.
                for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) views.add(((ViewGroup) v).getChildAt(k));
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void placedWidgetListsTasksAndTogglesACheck() {
        Host.signIn(app, "widget@example.org", 5, 6, 7, 8, 5, 6, 7, 8);
        String taskId = Host.addTask(app, "Run", 2, 2);
        User user = Host.server().user("widget@example.org");
        int widget = launcher.createWidget(MyWidgetProvider.class, R.layout.widget_layout);

        View row = rows(widget).getChildAt(0);
        assertEquals("Run", text(row, R.id.titleLabel));
        // Tapping the check image goes through the row's fill-in intent to the provider, which
        // saves the completion to the server.
        row.findViewById(R.id.completedImageView).performClick();
        // Waits on the server's copy, so the row is only reread after the save has gone through.
        Host.waitFor(() -> user.tasks.get(taskId).json.get("completed").getAsBoolean());

        // Rows are built afresh, because the factory only reads the data again in rows.
        ListView list = rows(widget);
        row = list.getChildAt(0);
        assertTrue((((TextView) row.findViewById(R.id.titleLabel)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // A tap elsewhere on the row goes through the list's click template and opens the task's
        // details with its id.
        list.performItemClick(row, 0, 0);
        assertEquals(taskId, started(TaskDetailsActivity.class).getStringExtra("taskId"));
    }

    @Test
    public void refusedCheckIsUndoneWithAMessage() {
        Host.signIn(app, "refused@example.org", 5, 6, 7, 8, 5, 6, 7, 8);
        String taskId = Host.addTask(app, "Run", 2, 2);
        int widget = launcher.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        // Replaces the stored session id, so the completion the tap sends is refused by the test
        // server.
        SettingsUtils.setSessionId(app, "expired");

        rows(widget).getChildAt(0).findViewById(R.id.completedImageView).performClick();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_generic_save), ShadowToast.getTextOfLatestToast());
        // Both the local copy and the server's copy must still be unchecked after the refusal.
        assertFalse(DataHelper.getTaskEntityById(taskId).isCompleted());
        assertFalse(Host.server().user("refused@example.org").tasks.get(taskId).json.get("completed").getAsBoolean());
    }

    @Test
    public void headerFilterNarrowsOnlyItsWidgetAndTheAddButtonCarriesIt() {
        Host.signIn(app, "filter@example.org", 5, 6, 7, 8, 5, 6, 7, 8);
        Host.addTask(app, "Run", 2, 2);
        Host.addTask(app, "Rest", 2, 1);
        Host.addTask(app, "Read", 1, 2);
        int widget = launcher.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        int other = launcher.createWidget(MyWidgetProvider.class, R.layout.widget_layout);

        launcher.getViewFor(widget).findViewById(R.id.headerView).performClick();
        Intent open = started(FilterActivity.class);
        // The filter screen is told which widget it narrows, as a string extra.
        assertEquals(String.valueOf(widget), open.getStringExtra("widgetId"));
        Activity filter = Robolectric.buildActivity(FilterActivity.class, open).setup().get();
        filter.findViewById(R.id.urgencyLabel).performClick();
        // The urgency choice opens an androidx PopupMenu in its own window, hence pick.
        pick(filter.getString(R.string.Urgent));
        ((EditText) filter.findViewById(R.id.searchEditText)).setText("re");
        filter.findViewById(R.id.acceptButton).performClick();
        // Accepting the filter sends a widget update broadcast; it is delivered here so the
        // provider redraws with the app's context.
        deliverLastBroadcast();

        View view = launcher.getViewFor(widget);
        assertEquals("(1)", text(view, R.id.filterCountLabel));
        ListView list = rows(widget);
        assertEquals(1, list.getCount());
        // Of the three tasks, only Rest passes both the Urgent filter and the "re" search.
        assertEquals("Rest", text(list.getChildAt(0), R.id.titleLabel));
        // The second widget was placed without a filter and still lists all three tasks.
        assertEquals(3, rows(other).getCount());

        view.findViewById(R.id.addTaskView).performClick();
        Intent add = started(TaskDetailsActivity.class);
        // The add button hands the widget's urgency filter on to the new task; importance was not
        // filtered, so no extra is set.
        assertEquals("Urgent", add.getStringExtra("urgency"));
        assertNull(add.getStringExtra("importance"));
        // The details screen must open with these extras without throwing.
        Robolectric.buildActivity(TaskDetailsActivity.class, add).setup();
    }

    @Test
    public void signedOutWidgetAsksToLogInThroughTheSplash() {
        // No user is signed in here, so the widget hides its content and shows the empty view.
        View view = launcher.getViewFor(launcher.createWidget(MyWidgetProvider.class, R.layout.widget_layout));
        assertEquals(View.GONE, view.findViewById(R.id.contentView).getVisibility());
        view.findViewById(R.id.emptyView).performClick();
        started(SplashScreenActivity.class);
    }

    @Test
    public void settingsAreStoredPerWidgetAndRedrawIt() {
        Host.signIn(app, "look@example.org", 5, 6, 7, 8, 5, 6, 7, 8);
        Host.addTask(app, "Run", 2, 2);
        int widget = launcher.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        int other = launcher.createWidget(MyWidgetProvider.class, R.layout.widget_layout);

        launcher.getViewFor(widget).findViewById(R.id.configButton).performClick();
        Activity settings = Robolectric.buildActivity(WidgetSettingsActivity.class,
                started(WidgetSettingsActivity.class)).setup().get();
        ((SeekBar) settings.findViewById(R.id.bgTransparencySeekBar)).setProgress(40);
        ((SeekBar) settings.findViewById(R.id.itemScaleSeekBar)).setProgress(3);
        ((Switch) settings.findViewById(R.id.headerAddButtonSwitch)).setChecked(true);
        settings.findViewById(R.id.acceptButton).performClick();
        // Accepting closes the settings screen at once.
        assertTrue(settings.isFinishing());
        deliverLastBroadcast();

        View view = launcher.getViewFor(widget);
        assertEquals(153, ((ColorDrawable) view.findViewById(R.id.mainRootView).getBackground()).getAlpha());
        assertEquals(View.VISIBLE, view.findViewById(R.id.addTaskButton).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.addTaskView).getVisibility());
        view.findViewById(R.id.addTaskButton).performClick();
        Intent add = started(TaskDetailsActivity.class);
        // This widget has no filter, so the add button passes neither urgency nor importance.
        assertNull(add.getStringExtra("urgency"));
        assertNull(add.getStringExtra("importance"));
        View otherView = launcher.getViewFor(other);
        // The other widget keeps full opacity (255) and its default add view, which shows that
        // settings are kept per widget.
        assertEquals(255, ((ColorDrawable) otherView.findViewById(R.id.mainRootView).getBackground()).getAlpha());
        assertEquals(View.VISIBLE, otherView.findViewById(R.id.addTaskView).getVisibility());
        TextView title = rows(widget).getChildAt(0).findViewById(R.id.titleLabel);
        TextView otherTitle = rows(other).getChildAt(0).findViewById(R.id.titleLabel);
        // An item scale of 3 makes this widget's row title 1.25 times the size of the untouched
        // widget's.
        assertEquals(1.25f, title.getTextSize() / otherTitle.getTextSize(), 0.01f);
    }
}
