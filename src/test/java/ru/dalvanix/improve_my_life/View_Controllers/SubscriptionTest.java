/*
 * Covers the subscription screen and the upsell dialog that paid features open for unpaid users.
 * Tests set paidSub and comments on the shared stub server and drive the main screen, settings and
 * subscription screen. They then check dialogs, started screens, the server record and the local
 * purchase flag. texts() flattens the texts of a view tree so pager pages and price labels can be
 * searched by substring, and subtitle() reads the upsell's explanation line.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.dialogWith;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.main;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.open;
import static ru.dalvanix.improve_my_life.View_Controllers.TaskScreens.pick;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.press;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.splash;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import backend.StubServer;

import com.google.gson.JsonObject;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.SubscriptionActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.SettingsFragment;

/** The subscription screen, purchase and upsell. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final StubServer server = Host.server();

    private static String subtitle(Dialog upsell) {
        return ((TextView) upsell.findViewById(R.id.subtitleLabel)).getText().toString();
    }

    /** Texts shown in a view and everything inside it. */
    private static String texts(View view) {
        // A TextView is a leaf and gives its text plus a newline, so a group holding "A" and "B"
        // yields "A\nB\n"; views that are neither give an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void subscriptionScreenShowsCommentsAndPricesAndTheStoreRefusesThePurchase() {
        MainActivity main = main("buyer@acct.example");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // a fourth comment: each one gets its page
        JsonObject fourth = server.comments.get(0).deepCopy();
        fourth.addProperty("author", "Ivan");
        server.comments.add(fourth);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_subscription));
        SubscriptionActivity screen = Host.follow(main, SubscriptionActivity.class);
        ViewPager comments = screen.findViewById(R.id.viewPager);
        // Pages fill in after the comments load, so the wait needs both an adapter and an author
        // name on a page; only then is the extra comment taken off the server list.
        Host.waitFor(() -> comments.getAdapter() != null && texts(comments).contains("Anna"));
        server.comments.remove(fourth);
        // The comments already on the server plus the added one come to four pages.
        assertEquals(4, comments.getAdapter().getCount());
        assertTrue(texts(comments).contains("Helps me keep every part of my life in view."));
        assertTrue(texts(screen.findViewById(R.id.subscriptionPriceLabel)).contains("$1.99/"));
        assertTrue(texts(screen.findViewById(R.id.subscriptionYearPriceLabel)).contains("$1.99/"));

        // The billing stand-in answers unpaid: nothing is bought and nothing reaches the server.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.subscribeButton).performClick();
        screen.findViewById(R.id.yearSubscribeButton).performClick();
        Host.waitFor(() -> true);
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
        assertFalse(server.user("buyer@acct.example").paidSub);
        assertFalse(SettingsUtils.isSubscriptionPurchased(app));
    }

    @Test
    public void paidFeatureAskedForOpensTheUpsell() {
        // An unpaid user who tries custom categories gets the upsell with the matching subtitle,
        // and the switch stays off. Its subscribe button closes the dialog and opens the
        // subscription screen. The unlimited draft choice gets another subtitle and leaves the
        // lifetime at three days.
        MainActivity main = main("curious@acct.example");
        View settings = open(main, R.id.nav_settings, SettingsFragment.class).getView();
        settings.findViewById(R.id.customCategoriesSwitch).performClick();
        Dialog upsell = dialogWith(R.id.subscribeButton);
        assertEquals(app.getString(R.string.subscription_custom_categories), subtitle(upsell));
        assertFalse(((Checkable) settings.findViewById(R.id.customCategoriesSwitch)).isChecked());
        press(upsell, R.id.subscribeButton);
        Host.follow(main, SubscriptionActivity.class);
        assertFalse(upsell.isShowing());

        settings.findViewById(R.id.draftLifetimeView).performClick();
        pick(R.id.unlimited);
        upsell = dialogWith(R.id.subscribeButton);
        assertEquals(app.getString(R.string.subscription_unlimited_drafts_not_available), subtitle(upsell));
        assertEquals(app.getString(R.string.draft_lifetime_three_days),
                ((TextView) settings.findViewById(R.id.draftLifetimeLabel)).getText().toString());
    }

    @Test
    public void subscriptionRefusedByTheServerOpensTheUpsell() {
        Host.signIn(app, "lapsed@acct.example", 5, 6, 7, 8, 5, 6, 7, 8);
        // The user starts paid, so the unlimited choice is accepted on the screen; the flag is
        // dropped just before saving, so the refusal comes from the server and the stored lifetime
        // stays three_days.
        server.user("lapsed@acct.example").paidSub = true;
        MainActivity main = Host.follow(splash(), MainActivity.class);
        View settings = open(main, R.id.nav_settings, SettingsFragment.class).getView();
        settings.findViewById(R.id.draftLifetimeView).performClick();
        pick(R.id.unlimited);

        // The subscription ran out while the screen was open: the server answers 310.
        server.user("lapsed@acct.example").paidSub = false;
        settings.findViewById(R.id.saveButton).performClick();
        Dialog upsell = dialogWith(R.id.subscribeButton);
        assertEquals(app.getString(R.string.subscription_unlimited_drafts_not_available), subtitle(upsell));
        assertEquals("three_days", server.user("lapsed@acct.example").settings.get("draftLifetime").getAsString());
    }

    @Test
    @Config(qualifiers = "h900dp") // tall enough for the drawer to lay out its subscription row
    public void drawerHidesSubscriptionForPaidUserOnResume() {
        Host.signIn(app, "drawer@acct.example", 5, 6, 7, 8, 5, 6, 7, 8);
        // The controller is kept so that the same activity can be paused and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_subscription).isVisible());

        server.user("drawer@acct.example").paidSub = true;
        // Opening settings brings the server's paid flag into local settings, as the next
        // assertion shows; the drawer row hides on the resume that follows.
        open(main, R.id.nav_settings, SettingsFragment.class);
        assertTrue(SettingsUtils.isSubscriptionPurchased(app));
        controller.pause().resume();
        assertFalse(drawer.getMenu().findItem(R.id.nav_subscription).isVisible());
    }
}
