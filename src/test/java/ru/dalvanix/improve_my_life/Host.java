package ru.dalvanix.improve_my_life;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;

/**
 * What the device gives the app, for tests and the start command: the stand-in backend (one per
 * JVM) with the app's api.base_url pointed at it, and Retrofit's callbacks on the main looper.
 */
public final class Host {

    private static StubServer server;

    static {
        // Any use of Host starts the server first, before a loader can fix the base URL.
        server();
    }

    private Host() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            // Retrofit posts callbacks to the main looper only when it sees Dalvik; OkHttp is
            // loaded first so that it keeps its plain JVM platform.
            String vm = System.getProperty("java.vm.name");
            try {
                Class.forName("okhttp3.internal.platform.Platform");
                System.setProperty("java.vm.name", "Dalvik");
                Class.forName("retrofit2.Platform");
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } finally {
                System.setProperty("java.vm.name", vm);
            }
            server = StubServer.start(0);
            System.setProperty("api.base_url", server.baseUrl());
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until every call the app started has been answered, then runs the main looper. */
    public static void waitForCalls() {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("OkHttp http")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for, once it has asked. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Waits for a dialog other than the given one and returns it. */
    public static Dialog nextDialog(Dialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A signed-in user, made through the app's own loaders: register, log in (which stores the
     * session), and with values the circle rated (circle_filled on the server).
     */
    public static void signIn(Context context, String email, Integer... circle) {
        server();
        AtomicBoolean done = new AtomicBoolean();
        APILoaderHelper.register(context, email, "secret", "en", (code, ok) ->
                APILoaderHelper.login(context, email, "secret", "device", "en", (code2, ok2) -> {
                    if (circle.length == 0) {
                        done.set(true);
                    } else {
                        APILoaderHelper.initBalance(context, new ArrayList<>(Arrays.asList(circle)),
                                (code3, ok3) -> done.set(true));
                    }
                }));
        waitFor(done::get);
    }

    /** Adds a task of category 1 through the app's loaders and reloads the local store; gives its id. */
    public static String addTask(Context context, String title, int urgency, int importance) {
        TaskModel task = new TaskModel();
        task.taskId = UUID.randomUUID().toString();
        task.catId = "1";
        task.title = title;
        task.comment = "";
        task.urgency = urgency;
        task.importance = importance;
        task.keyTaskWeight = 2;
        task.date = new Date();
        task.checkList = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        APILoaderHelper.addTask(context, task, (code, ok) -> APILoaderHelper.loadTasks(context, (c, ok2) -> done.set(ok2)));
        waitFor(done::get);
        return task.taskId;
    }
}
