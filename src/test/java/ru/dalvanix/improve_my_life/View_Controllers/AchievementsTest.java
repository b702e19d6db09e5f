/*
 * Checks achievements and suggestions under Robolectric. The tests cover the drawer's achievements
 * grid, the details screen with its records and sharing, failed loads, and the toolbar bulb that
 * opens the newest event. Helpers open the grid and tap its cells with real touch events. Activity
 * controllers are paused, stopped and resumed to drive reloads and background answers, and
 * ReflectionHelpers reads the private fields eventDetailsCall and lastSuggestioModel. Server-side
 * effects, such as awards seen and suggestions done, are read from Host's stub after polling.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.User;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Model.EventModel;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.AchievementDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.RecommendationActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.DraftsFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksContainerFragment;

/** Achievements and suggestions: the events the server derives from the user's data. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** No answer to a call a test started reaches the next test. */
    @After
    public void waitForCalls() {
        Host.waitForCalls();
    }

    /** The achievements grid, opened from the drawer; its three achievements shown. */
    private static RecyclerView openGrid(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Selecting the drawer item swaps the content fragment, whose view is created later, so
        // both waits are needed before the grid can be read.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_achivements));
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.contentView).getView() != null);
        RecyclerView grid = main.getSupportFragmentManager().findFragmentById(R.id.contentView).getView()
                .findViewById(R.id.recyclerView);
        Host.waitFor(() -> grid.getChildCount() == 3);
        return grid;
    }

    private static void tap(RecyclerView grid, int position) {
        View cell = grid.getChildAt(position);
        // The touch lands at the cell's centre in grid coordinates, for example (50, 50) for a
        // 100x100 cell at the origin; a down and an up 50 ms apart reach the grid as a tap.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tall screen, so that the records list has room under the image. */
    @Test
    @Config(qualifiers = "w360dp-h1100dp")
    public void earnedAchievementShowsItsRecordsAndSharesItsImage() {
        Host.signIn(context, "achiever@example.org", 5, 5, 5, 5, 5, 5, 5, 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = openGrid(main);
        // The first cell is the Self-assessment achievement, the "circle" award checked below.
        assertEquals("Self-assessment", ((TextView) grid.getChildAt(0).findViewById(R.id.titleLabel)).getText().toString());

        tap(grid, 0);
        AchievementDetailsActivity details = Host.follow(main, AchievementDetailsActivity.class);
        Host.waitFor(() -> "Self-assessment".equals(String.valueOf(details.getSupportActionBar().getTitle())));
        User user = Host.server().user("achiever@example.org");
        Host.waitFor(() -> user.awards.get("circle").seen);
        RecyclerView records = details.findViewById(R.id.recordsRecyclerView);
        // Two record rows; the second is titled with today's date in "dd MMMM yyyy" form in the
        // app's locale.
        Host.waitFor(() -> records.getChildCount() == 2);
        String today = new SimpleDateFormat("dd MMMM yyyy", SettingsUtils.getLocale(context)).format(new Date());
        assertEquals(today, ((TextView) records.getChildAt(1).findViewById(R.id.titleLabel)).getText().toString());

        // share: the image is fetched, kept in the cache and handed out through the FileProvider
        details.findViewById(R.id.shareButton).performClick();
        Host.waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.dalvanix.improve_my_life.fileprovider", image.getAuthority());
        assertEquals("image/png", share.getType());
        assertTrue(new File(details.getCacheDir(), "images/achievement-circle-share.png.png").length() > 0);
    }

    @Test
    public void unearnedAchievementHasNoDetailsAndAFailedLoadIsReported() {
        Host.signIn(context, "beginner@example.org", 5, 5, 5, 5, 5, 5, 5, 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = openGrid(main);
        tap(grid, 1);
        // Tapping the second cell starts nothing and toasts event_details_unavailable.
        assertEquals(context.getString(R.string.event_details_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // an achievement the server no longer knows (e.g. an old push)
        Activity details = Robolectric.buildActivity(AchievementDetailsActivity.class,
                new Intent(context, AchievementDetailsActivity.class).putExtra("eventId", "gone")).setup().get();
        // For an unknown eventId the screen reports error_event_load in a dialog and keeps its
        // content hidden.
        assertEquals(context.getString(R.string.error_event_load), Host.message(Host.nextDialog(null)));
        assertFalse(details.findViewById(R.id.contentView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void detailsAnsweredInTheBackgroundShowOnReturnAndAFailedShareEndsItsWait() {
        Host.signIn(context, "away@example.org", 5, 5, 5, 5, 5, 5, 5, 5);
        // not stored here, so the screen asks the server
        DataHelper.updateEvents(new ArrayList<>());
        ActivityController<AchievementDetailsActivity> screen = Robolectric.buildActivity(AchievementDetailsActivity.class,
                new Intent(context, AchievementDetailsActivity.class).putExtra("eventId", "circle")).setup();
        // Stopping the screen must not cancel the details request: the private Call is still live,
        // and it is allowed to finish while the screen is stopped.
        screen.pause().stop();
        Call<?> load = ReflectionHelpers.getField(screen.get(), "eventDetailsCall");
        assertFalse(load.isCanceled());
        Host.waitForCalls();
        // On restart, the answer that arrived in the background is shown.
        screen.start().resume();
        Host.waitFor(() -> screen.get().findViewById(R.id.contentView).getVisibility() == View.VISIBLE);

        // an achievement whose image is gone from the server
        EventModel model = new EventModel();
        model.eventId = "circle";
        model.eventType = "0";
        model.title = "Self-assessment";
        // The href points at a file the stub does not serve, so fetching the image fails.
        model.href = Host.server().baseUrl() + "missing.png";
        model.records = new ArrayList<>();
        Activity details = Robolectric.buildActivity(AchievementDetailsActivity.class,
                new Intent(context, AchievementDetailsActivity.class).putExtra("eventModel", new Gson().toJson(model))).setup().get();
        details.findViewById(R.id.shareButton).performClick();
        Host.waitFor(() -> details.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    private static boolean bulbLit(MainActivity main) {
        android.view.MenuItem light = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.light);
        // The bulb counts as lit only when the light item exists and its icon was made from
        // ic_lightbulb_white_24dp.
        return light != null && shadowOf(light.getIcon()).getCreatedFromResId() == R.drawable.ic_lightbulb_white_24dp;
    }

    @Test
    public void suggestionFromTheBulbOpensTheSuggestedList() {
        // Money ("5") is rated lowest
        Host.signIn(context, "advice@example.org", 6, 7, 8, 4, 2, 9, 5, 3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // the new achievement comes first: seen in its own screen, then closed
        Host.waitFor(() -> bulbLit(main));
        // The first press opens the newest event, the achievement; it is marked seen, and the
        // close item finishes the screen.
        shadowOf(main).clickMenuItem(R.id.light);
        AchievementDetailsActivity achievement = Host.follow(main, AchievementDetailsActivity.class);
        User user = Host.server().user("advice@example.org");
        Host.waitFor(() -> user.awards.get("circle").seen);
        shadowOf(achievement).clickMenuItem(R.id.close);
        assertTrue(achievement.isFinishing());

        // the reload on resume brings the suggestion (what the bulb opens: the page's last new event)
        controller.pause().resume();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.contentView);
        Host.waitFor(() -> {
            // The fragment's private field holds the event the bulb will open; type "1" is the
            // suggestion, as opposed to the achievement's "0".
            EventModel next = ReflectionHelpers.getField(page, "lastSuggestioModel");
            return next != null && next.eventType.equals("1") && bulbLit(main);
        });
        shadowOf(main).clickMenuItem(R.id.light);
        RecommendationActivity suggestion = Host.follow(main, RecommendationActivity.class);
        assertTrue(((TextView) suggestion.findViewById(R.id.textLabel)).getText().toString().contains("Finance"));
        // Opening the suggestion records it as done on the server, exactly once.
        Host.waitFor(() -> user.doneSuggestions.size() == 1);

        suggestion.findViewById(R.id.acceptButton).performClick();
        Intent back = shadowOf(suggestion).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The accept intent is delivered to the same main activity, which sets the category filter
        // to Money and shows the tasks pager at position 1.
        controller.newIntent(back);
        assertEquals(CategoryEnum.Money, SettingsUtils.getFilterCategory(context));
        TasksContainerFragment tasks = (TasksContainerFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentView);
        assertEquals(1, tasks.getCurrentPos());

        // nothing more to suggest
        controller.pause().resume();
        Host.waitFor(() -> !bulbLit(main));
        shadowOf(main).clickMenuItem(R.id.light);
        // With nothing left to show, pressing the bulb only toasts no_suggestions.
        assertEquals(context.getString(R.string.no_suggestions), ShadowToast.getTextOfLatestToast());
    }

    /** A suggestion opened from a push, accepted into the running main screen. */
    private static Fragment accept(ActivityController<MainActivity> main, Intent push) {
        RecommendationActivity suggestion = Robolectric.buildActivity(RecommendationActivity.class, push).setup().get();
        suggestion.findViewById(R.id.acceptButton).performClick();
        main.newIntent(shadowOf(suggestion).getNextStartedActivity());
        Host.waitFor(() -> true);
        // The page now in contentView is what the push's extras led to.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    @Test
    public void suggestionsForOutdatedTasksAndDraftsOpenTheirLists() {
        Host.signIn(context, "pushed@example.org", 5, 5, 5, 5, 5, 5, 5, 5);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A category filter is set first, so the test can show that the outdated push clears it.
        SettingsUtils.setFilterCategory(context, CategoryEnum.Health);

        Intent outdated = new Intent(context, RecommendationActivity.class).putExtra("push_type", "list")
                .putExtra("push_text", "You have outdated tasks").putExtra("push_outdated", true);
        // An outdated list push shows the tasks page with outdated-only on and no category filter.
        Fragment shown = accept(main, outdated);
        assertTrue(shown instanceof TasksContainerFragment);
        assertTrue(SettingsUtils.getFilterOutdatedOnlyTasks(context));
        assertNull(SettingsUtils.getFilterCategory(context));

        // a later intent without a push does not repeat the last one
        SettingsUtils.resetFilter(context);
        // After resetFilter, a plain MainActivity intent leaves outdated-only off, so the earlier
        // push's extras are not applied again.
        main.newIntent(new Intent(context, MainActivity.class));
        assertFalse(SettingsUtils.getFilterOutdatedOnlyTasks(context));

        Intent drafts = new Intent(context, RecommendationActivity.class).putExtra("push_type", "inbox")
                .putExtra("push_text", "Sort your drafts");
        // An "inbox" push opens the drafts page.
        assertTrue(accept(main, drafts) instanceof DraftsFragment);
    }
}
