package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookInitProvider;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.AchievementDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.RecommendationActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksContainerFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.InitCircleActivity;

/** The first-run tutorial: prompts and "Step n of 7" snackbars across the main pages. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A device starts the providers of the manifest with the app; Robolectric does not, so the
     * Facebook SDK's init provider (the app's analytics, logged at the tutorial's end) is started
     * here, with its automatic start-up and event upload off, so that it calls no outside server.
     */
    @Before
    public void startFacebookInitProvider() {
        FacebookSdk.setAutoInitEnabled(false);
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "ru.dalvanix.improve_my_life.FacebookInitProvider");
    }

    /** The user's time passing: delayed steps of the tutorial and the prompts' animations. */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x, float y, long down) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static Intent next(Activity from) {
        Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View find(View view, String className, String text) {
        View found = null;
        if (className != null && view.getClass().getName().endsWith(className)
                || text != null && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), className, text);
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    /** Taps on the prompts shown one after another (away from their targets), each then closing. */
    private static void tapPrompts(Activity activity, int count) {
        for (int i = 0; i < count; i++) {
            View prompt = find(activity.getWindow().getDecorView(), "$PromptView", null);
            touch(prompt, MotionEvent.ACTION_DOWN, 5, prompt.getHeight() - 5, SystemClock.uptimeMillis());
            later(1000);
        }
    }

    private String step(int n) {
        return context.getString(R.string.step) + " " + n + " " + context.getString(R.string.from) + " 7";
    }

    private void assertStep(Activity activity, int n) {
        later(500);
        assertTrue(step(n), find(activity.getWindow().getDecorView(), null, step(n)) != null);
    }

    /** A new user rates the circle for the first time (Health lowest) and lands on the main screen. */
    private MainActivity firstRun(String email) {
        Host.signIn(context, email);
        InitCircleActivity rating = Robolectric.buildActivity(InitCircleActivity.class).setup().get();
        ViewGroup rows = rating.findViewById(R.id.rootLinearLayout);
        Host.waitFor(() -> rows.getChildCount() == 8);
        for (int i = 0; i < 8; i++) {
            ViewGroup buttons = rows.getChildAt(i).findViewById(R.id.progressContainerView);
            touch(buttons.getChildAt(i == 0 ? 2 : 5), MotionEvent.ACTION_DOWN, 1, 1, SystemClock.uptimeMillis());
        }
        rating.findViewById(R.id.saveButton).performClick();
        MainActivity main = open(MainActivity.class, next(rating));
        assertTrue(SettingsUtils.getShowingTutorial(context));
        later(1500);
        return main;
    }

    private static TasksContainerFragment container(MainActivity main) {
        return (TasksContainerFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    @Test
    public void firstRunTutorialLeadsThroughCircleTasksAndMatrixToItsEnd() {
        MainActivity main = firstRun("newbie@example.org");
        assertStep(main, 1);

        // 1-2: the bulb opens a sample suggestion for the lowest area, which the user closes
        shadowOf(main).clickMenuItem(R.id.light);
        later(300);
        Intent sample = next(main);
        RecommendationActivity tip = open(RecommendationActivity.class, sample);
        assertStep(tip, 2);
        String health = SettingsUtils.getCategoryText(context, CategoryEnum.Health);
        assertTrue(((TextView) tip.findViewById(R.id.textLabel)).getText().toString().contains(health));
        shadowOf(tip).clickMenuItem(R.id.cancel);
        shadowOf(main).receiveResult(sample, Activity.RESULT_CANCELED, null);

        // 3: info and redo prompts; then only the lowest area takes the dragged circle
        assertStep(main, 3);
        tapPrompts(main, 2);
        View handle = container(main).getLifeCircleFragment().getView().findViewById(R.id.circleView);
        long t = SystemClock.uptimeMillis();
        touch(handle, MotionEvent.ACTION_DOWN, 200, 200, t);
        touch(handle, MotionEvent.ACTION_UP, 280, 230, t);
        assertEquals(context.getString(R.string.tutorial_wrong_slice_num), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        touch(handle, MotionEvent.ACTION_DOWN, 200, 200, t);
        touch(handle, MotionEvent.ACTION_UP, 170, 125, t);
        Intent add = next(main);
        assertEquals(CategoryEnum.Health, EnumUtils.parseCategoryFromSliceNum(add.getIntExtra("catId", -1)));

        // 4: the task is made (TaskDetailsTest covers its screen), 5: the first achievement
        assertStep(open(TaskDetailsActivity.class, add), 4);
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        later(600);
        Intent achievement = next(main);
        AchievementDetailsActivity first = open(AchievementDetailsActivity.class, achievement);
        assertStep(first, 5);
        shadowOf(first).clickMenuItem(R.id.close);
        shadowOf(main).receiveResult(achievement, Activity.RESULT_OK, null);

        // 6: the task list with its own, filter and edit prompts
        assertStep(main, 6);
        assertEquals(1, container(main).getCurrentPos());
        tapPrompts(main, 4);

        // 7: swiped on to the matrix: its four quadrants, then the burger ends the tutorial
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        assertStep(main, 7);
        tapPrompts(main, 5);
        assertFalse(SettingsUtils.getShowingTutorial(context));
    }

    @Test
    public void skippingTheTutorialGivesTheScreenBack() {
        MainActivity main = firstRun("skipper@example.org");
        shadowOf(main).clickMenuItem(R.id.light);
        later(300);
        Intent sample = next(main);
        RecommendationActivity tip = open(RecommendationActivity.class, sample);
        find(tip.getWindow().getDecorView(), null, context.getString(R.string.skip_tutorial)).performClick();
        assertTrue(tip.isFinishing());
        shadowOf(main).receiveResult(sample, shadowOf(tip).getResultCode(), shadowOf(tip).getResultIntent());
        assertFalse(SettingsUtils.getShowingTutorial(context));

        // the circle answers taps again: a slice lists its tasks
        View circle = container(main).getLifeCircleFragment().getView().findViewById(R.id.lifeCircleView);
        touch(circle, MotionEvent.ACTION_UP, circle.getWidth() / 2f + 100, circle.getHeight() / 2f + 30, SystemClock.uptimeMillis());
        assertEquals(CategoryEnum.Vocation, SettingsUtils.getFilterCategory(context));
        assertEquals(1, container(main).getCurrentPos());
    }
}
