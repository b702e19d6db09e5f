/*
 * Feeds pushes to the app under Robolectric and checks where each one leads. OneSignal opens are
 * built by `opened` and passed to AppController.onNotificationOpened. `started` then takes the
 * next activity the application launched and checks its class. Foreground display goes through
 * MyNotificationExtenderService.onNotificationProcessing and onNotificationReceived, and Firebase
 * messages go through FirebaseNotificationService.onMessageReceived, read back through the shadow
 * NotificationManager. The stored session, set by Host.signIn or SettingsUtils.setSessionId,
 * decides whether a fallback lands on the main screen or the splash screen.
 */
package ru.dalvanix.improve_my_life.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.User;
import ru.dalvanix.improve_my_life.Classes.AppController;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.AchievementDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.RecommendationActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.SplashScreenActivity;

/** Pushes as OneSignal and Firebase hand them to the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Every open handler runs on this application object, so the activities it starts queue on its
     * shadow rather than on any activity's shadow.
     */
    private final AppController app = (AppController) RuntimeEnvironment.getApplication();

    /** A signed-in user with one task made through the app's loaders; gives the task id. */
    private static String signInWithTask(Context context, String email) {
        Host.signIn(context, email, 5, 6, 7, 8, 5, 6, 7, 8);
        return Host.addTask(context, "Call mum", 2, 2);
    }

    /** What OneSignal hands the opened handler: the payload's additional data and the button tapped (null: the body). */
    private static OSNotificationOpenResult opened(String data, String button) throws JSONException {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        // A null string leaves additionalData null, which the routing test uses for a push with no
        // payload at all; text that is not valid JSON throws JSONException out of the test.
        result.notification.payload.additionalData = data == null ? null : new JSONObject(data);
        result.action = new OSNotificationAction();
        // The button decides the action type: null means the body was tapped (Opened), and any id
        // means ActionTaken with that id in actionID, so opened(data, "edit") stands for the edit
        // button.
        result.action.type = button == null ? OSNotificationAction.ActionType.Opened : OSNotificationAction.ActionType.ActionTaken;
        result.action.actionID = button;
        return result;
    }

    private Intent started(Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent from the application's queue, so successive
        // calls check successive starts in order; with nothing started it returns null and the
        // next line fails.
        Intent next = shadowOf(app).getNextStartedActivity();
        // Only the component class is compared; the intent is returned so the caller can check
        // extras or build the screen from it.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void doneButtonCompletesTheTaskAndEditButtonOpensIt() throws JSONException {
        String taskId = signInWithTask(app, "buttons@example.org");
        User user = Host.server().user("buttons@example.org");

        // Building TaskDetailsActivity from the very intent the edit button produced shows that
        // the intent carries what the screen needs to open the task in change mode, as its title
        // confirms.
        app.onNotificationOpened(opened("{\"taskId\":\"" + taskId + "\"}", "edit"));
        TaskDetailsActivity details = Robolectric.buildActivity(TaskDetailsActivity.class, started(TaskDetailsActivity.class)).setup().get();
        assertEquals(details.getString(R.string.change_task), details.getSupportActionBar().getTitle());

        // The done button completes the task without opening a screen: waitFor polls the stub's
        // stored task JSON until "completed" is true, and the start queue stays empty.
        app.onNotificationOpened(opened("{\"taskId\":\"" + taskId + "\"}", "done"));
        Host.waitFor(() -> user.tasks.get(taskId).json.get("completed").getAsBoolean());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eventPushShowsTheAchievementAndMarksItSeen() throws JSONException {
        Host.signIn(app, "event@example.org", 5, 6, 7, 8, 5, 6, 7, 8);
        // With no button, an eventId opens the achievement screen in modal mode; building it loads
        // the "circle" award and marks it seen on the server.
        app.onNotificationOpened(opened("{\"eventId\":\"circle\"}", null));
        Intent open = started(AchievementDetailsActivity.class);
        assertTrue(open.getBooleanExtra("modalMode", false));
        AchievementDetailsActivity screen = Robolectric.buildActivity(AchievementDetailsActivity.class, open).setup().get();
        Host.waitFor(() -> "Self-assessment".equals(String.valueOf(screen.getSupportActionBar().getTitle())));
        Host.waitFor(() -> Host.server().user("event@example.org").awards.get("circle").seen);
    }

    @Test
    public void suggestionPushOpensTheSuggestionAndItsFilteredList() throws JSONException {
        Host.signIn(app, "suggest@example.org", 5, 6, 7, 8, 5, 6, 7, 8);
        // Type "list" routes to RecommendationActivity; the label reads "Plan a task for Health"
        // without the <b> tags, so the markup is rendered rather than shown as text.
        app.onNotificationOpened(opened("{\"type\":\"list\",\"recommendationId\":\"lowest_category\","
                + "\"text\":\"Plan a task for <b>Health</b>\",\"category\":\"1\",\"urgency\":2}", null));
        RecommendationActivity screen = Robolectric.buildActivity(RecommendationActivity.class, started(RecommendationActivity.class)).setup().get();
        assertEquals("Plan a task for Health", ((TextView) screen.findViewById(R.id.textLabel)).getText().toString());

        // Accepting passes the push fields on to MainActivity as push_* extras: category as a
        // string, urgency as an int from the JSON number 2, and nothing for importance, which the
        // payload lacks.
        screen.findViewById(R.id.acceptButton).performClick();
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("list", list.getStringExtra("push_type"));
        assertEquals("1", list.getStringExtra("push_category"));
        assertEquals(2, list.getIntExtra("push_urgency", -1));
        assertFalse(list.hasExtra("push_importance"));
    }

    @Test
    public void openedPushRoutesByButtonThenEventThenTypeThenTaskElseRoot() throws JSONException {
        String taskId = signInWithTask(app, "route@example.org");
        // Every payload below carries a valid taskId, so each step shows which key outranks it.
        String task = "\"taskId\":\"" + taskId + "\"";

        // eventId outranks both type and taskId.
        app.onNotificationOpened(opened("{\"eventId\":\"circle\",\"type\":\"list\"," + task + "}", null));
        assertEquals("circle", started(AchievementDetailsActivity.class).getStringExtra("eventId"));
        // With no eventId, type outranks taskId; "inbox" also goes to RecommendationActivity.
        app.onNotificationOpened(opened("{\"type\":\"inbox\"," + task + "}", null));
        assertEquals("inbox", started(RecommendationActivity.class).getStringExtra("push_type"));
        // A button outranks eventId: edit opens the task.
        app.onNotificationOpened(opened("{\"eventId\":\"circle\"," + task + "}", "edit"));
        assertEquals(taskId, started(TaskDetailsActivity.class).getStringExtra("taskId"));
        // The "snooze" button also opens TaskDetailsActivity with the task's id.
        app.onNotificationOpened(opened("{" + task + "}", "snooze"));
        assertEquals(taskId, started(TaskDetailsActivity.class).getStringExtra("taskId"));

        // An empty taskId counts as none, so with the session still kept the open falls back to
        // MainActivity, as it does for no payload.
        app.onNotificationOpened(opened("{\"taskId\":\"\"}", null));
        started(MainActivity.class);
        app.onNotificationOpened(opened(null, null));
        started(MainActivity.class);
        // Once the session is cleared, the same empty open lands on the splash screen.
        SettingsUtils.setSessionId(app, null);
        app.onNotificationOpened(opened(null, null));
        started(SplashScreenActivity.class);
    }

    @Test
    public void categoryPushInTheForegroundToastsInsteadOfNotifying() throws JSONException {
        // Returning true from onNotificationProcessing tells OneSignal not to display the
        // notification itself; here that happens only for a payload with catId while the app is in
        // the foreground.
        MyNotificationExtenderService extender = Robolectric.buildService(MyNotificationExtenderService.class).get();
        OSNotificationReceivedResult received = new OSNotificationReceivedResult();
        received.payload = new OSNotificationPayload();
        received.payload.additionalData = new JSONObject("{\"catId\":\"2\",\"text\":\"Call a friend\"}");
        OSNotification notification = new OSNotification();
        notification.payload = received.payload;

        assertTrue(extender.onNotificationProcessing(received));
        app.onNotificationReceived(notification);
        // The toast is posted to the main looper, so the looper must be idled before the latest
        // toast can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call a friend", ShadowToast.getTextOfLatestToast());

        received.payload.additionalData = new JSONObject("{\"text\":\"News\"}");
        // Without catId the extender returns false and leaves the display to OneSignal.
        assertFalse(extender.onNotificationProcessing(received));

        // Lists this very process as cached in the shadow ActivityManager, so the app judges
        // itself to be in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = app.getPackageName();
        background.pid = android.os.Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        received.payload.additionalData = new JSONObject("{\"catId\":\"2\",\"text\":\"Later\"}");
        // In the background a catId push is left to OneSignal, and onNotificationReceived shows no
        // toast: the latest toast text is still the earlier one, not "Later".
        assertFalse(extender.onNotificationProcessing(received));
        app.onNotificationReceived(notification);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call a friend", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firebaseMessageNotifiesAndOpensMainOrSplash() {
        FirebaseNotificationService service = Robolectric.buildService(FirebaseNotificationService.class).get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Bundle message = new Bundle();
        // The gcm.n.* keys are how the Firebase SDK carries a message's notification part, so this
        // bundle arrives with a title and body; the data-only bundle below has none.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Your week");
        message.putString("gcm.n.body", "Plan three tasks");

        service.onMessageReceived(new RemoteMessage(message));
        // The service posts under the fixed id 12345, and the improve_my_life_firebase channel
        // must exist afterwards.
        Notification shown = shadowOf(manager).getNotification(12345);
        assertNotNull(manager.getNotificationChannel("improve_my_life_firebase"));
        assertEquals("Your week", shadowOf(shown).getContentTitle());
        assertEquals("Plan three tasks", shadowOf(shown).getContentText());
        // With no session stored in this test, tapping the notification opens the splash screen.
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // With a session stored, the same message replaces the notification under id 12345, and
        // the notification now opens MainActivity.
        SettingsUtils.setSessionId(app, "a-session");
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shadowOf(manager).getNotification(12345).contentIntent).getSavedIntent().getComponent().getClassName());

        // The notifications are cleared first, so the size check counts only what the data-only
        // message posts, which is nothing.
        manager.cancelAll();
        Bundle dataOnly = new Bundle();
        dataOnly.putString("type", "list");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertEquals(0, shadowOf(manager).size());
    }
}
