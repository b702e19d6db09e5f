/*
 * Drives the account screens end to end under Robolectric against Host's stub server. The tests
 * cover splash routing, failed start loads, password reset, first-run and redo circle rating, and
 * the profile page's name, avatar, log-out, deletion and assistant code. Screens are reached
 * through the UserScreens helpers and Host.follow, which moves to the activity the current one
 * started. Assertions then read the stub's live User records and the SettingsUtils preferences.
 * The app changes server state asynchronously, so checks on it poll with Host.waitFor.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.dialog;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.dialogWith;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.main;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.open;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.page;
import static ru.dalvanix.improve_my_life.View_Controllers.TaskScreens.pick;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.press;
import static ru.dalvanix.improve_my_life.View_Controllers.UserScreens.splash;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.StubServer;
import backend.User;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.dalvanix.improve_my_life.Classes.AppController;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.ProfileFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksContainerFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.ForgetPwdActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.InitCircleActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.UnregisteredActivity;

/** Start, password reset, circle rating and profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The User objects here are the server's own records, changed in place by the app's requests;
     * tests read their fields after waiting for those requests.
     */
    private final StubServer server = Host.server();

    /** No answer to a call a test started reaches the next test. */
    @After
    public void waitForCalls() {
        Host.waitForCalls();
    }

    private static ProfileFragment profile(MainActivity main) {
        // Goes through the drawer entry nav_profile; the tests take the fragment's view from the
        // result.
        return open(main, R.id.nav_profile, ProfileFragment.class);
    }

    // Start

    @Test
    public void returningUserIsRoutedToMainScreenAndItsLocaleSynced() {
        Host.signIn(app, "back@acct.example", 5, 6, 7, 8, 5, 6, 7, 8);
        User user = server.user("back@acct.example");
        // The server is set to "ru" first, so a change to "en" can only come from the restart
        // below sending the device language.
        user.settings.addProperty("locale", "ru");
        // The app starts again with the session kept: the device language goes to the server.
        ((AppController) app).onCreate();
        Host.waitFor(() -> user.settings.get("locale").getAsString().equals("en"));

        // With the session kept, the splash screen goes straight to MainActivity.
        Host.follow(splash(), MainActivity.class);
    }

    @Test
    public void failedStartLoadOffersRepeatAndCancel() {
        Host.signIn(app, "flaky@acct.example", 5, 6, 7, 8, 5, 6, 7, 8);
        // The valid session is set aside so that it can be restored between the failure and the
        // retry.
        String session = SettingsUtils.getSessionId(app);

        // The server refuses the stored session for the first round only.
        SettingsUtils.setSessionId(app, "expired");
        // The "expired" session makes the splash load fail with the generic load dialog.
        Activity splash = splash();
        Dialog failed = dialog(app.getString(R.string.error_generic_load));
        // The good session goes back before Repeat (button1), so the retried load succeeds.
        SettingsUtils.setSessionId(app, session);
        press(failed, android.R.id.button1);
        Host.follow(splash, MainActivity.class);

        SettingsUtils.setSessionId(app, "expired");
        splash = splash();
        Dialog again = dialog(app.getString(R.string.error_generic_load));
        // A second failure brings a new dialog, not the first one shown again.
        assertNotEquals(failed, again);
        // The negative button gives up: the session is dropped and the unregistered screen starts.
        press(again, android.R.id.button2);
        Host.follow(splash, UnregisteredActivity.class);
        assertNull(SettingsUtils.getSessionId(app));
    }

    // Password reset

    @Test
    public void passwordResetIsSentForTheTypedEmail() {
        Host.signIn(app, "forgot@acct.example");
        // The email extra fills the form, so pressing done without typing sends the reset for that
        // address; on success the input group is hidden and the success group shown.
        Activity screen = Robolectric.buildActivity(ForgetPwdActivity.class,
                new Intent(app, ForgetPwdActivity.class).putExtra("email", "forgot@acct.example")).setup().get();
        screen.findViewById(R.id.doneButton).performClick();
        Host.waitFor(() -> screen.findViewById(R.id.successGroup).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.inputGroup).getVisibility());
    }

    @Test
    public void passwordResetRefusesEmptyAndUnknownEmail() {
        Activity screen = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        // With the field empty no request is made, and the input layout shows need_email.
        screen.findViewById(R.id.doneButton).performClick();
        assertEquals(app.getString(R.string.need_email),
                ((TextInputLayout) screen.findViewById(R.id.emailInputLayout)).getError().toString());

        ((EditText) screen.findViewById(R.id.emailEditText)).setText("nobody@acct.example");
        // The stub does not know this address, so the generic send error dialog appears and the
        // success group stays hidden.
        screen.findViewById(R.id.doneButton).performClick();
        dialog(app.getString(R.string.error_generic_send));
        assertEquals(View.GONE, screen.findViewById(R.id.successGroup).getVisibility());
    }

    // Circle rating

    private static ViewGroup rows(Activity circle) {
        ViewGroup rows = circle.findViewById(R.id.rootLinearLayout);
        // Rows are added asynchronously; waiting for all eight and for the loading view to go
        // keeps rate from touching children that do not exist yet.
        Host.waitFor(() -> rows.getChildCount() == 8 && circle.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return rows;
    }

    /** Touches the n-th (1..10) circle of a row, as a finger does. */
    private static void rate(ViewGroup rows, int row, int value) {
        // Circles sit in progressContainerView in order, so value n is child n-1: rate(rows, 0, 3)
        // touches the third circle of the first row.
        View button = ((ViewGroup) rows.getChildAt(row).findViewById(R.id.progressContainerView)).getChildAt(value - 1);
        // Only ACTION_DOWN is sent, and the rating already takes effect from it, as the saved
        // balance shows.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void firstRunRatesTheCircleAndSavesIt() {
        Host.signIn(app, "first@acct.example");
        Activity circle = Host.follow(splash(), InitCircleActivity.class);
        ViewGroup rows = rows(circle);
        for (int row = 0; row < 8; row++) {
            // Row r gets r+3, so rows 0 to 7 get 3 to 10, which is exactly the balance array
            // asserted below.
            rate(rows, row, row + 3);
        }
        circle.findViewById(R.id.saveButton).performClick();
        Host.follow(circle, MainActivity.class);

        User user = server.user("first@acct.example");
        assertTrue(user.circleFilled);
        assertEquals("[3, 4, 5, 6, 7, 8, 9, 10]", java.util.Arrays.toString(user.balance));
        // Saving the first circle also turns on the tutorial flag.
        assertTrue(SettingsUtils.getShowingTutorial(app));
    }

    /** The circle page's "redo": the rating screen in main mode. */
    private static InitCircleActivity redo(MainActivity main) {
        // mainMode true is what puts the rating screen into its redo form.
        return Robolectric.buildActivity(InitCircleActivity.class,
                new Intent(main, InitCircleActivity.class).putExtra("mainMode", true)).setup().get();
    }

    @Test
    public void categoryLabelsAreChosenOnRedoByPaidUsersOnly() {
        InitCircleActivity circle = redo(main("labels@acct.example"));
        ViewGroup rows = rows(circle);
        // For an unpaid user a title tap opens nothing: after the wait, no fragment has been
        // added.
        rows.getChildAt(0).findViewById(R.id.titleLabel).performClick();
        Host.waitFor(() -> true);
        assertTrue(circle.getSupportFragmentManager().getFragments().isEmpty());

        server.user("labels@acct.example").paidSub = true;
        // The paid flag is set on the server, so it takes effect only after a fresh start through
        // splash loads the user again.
        circle = redo(Host.follow(splash(), MainActivity.class));
        rows = rows(circle);
        // Titles read "<label> <rating> of 10"; before any change the first row is Health at 5.
        assertEquals("Health 5 of 10", ((TextView) rows.getChildAt(0).findViewById(R.id.titleLabel)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.titleLabel).performClick();
        Dialog labels = dialogWith(R.id.acceptButton);
        RecyclerView list = labels.findViewById(R.id.recyclerView);
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
        // Choosing the list item at adapter position 2 and accepting relabels row 0 as Fitness;
        // rating it 9 then gives "Fitness 9 of 10".
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        press(labels, R.id.acceptButton);
        rate(rows(circle), 0, 9);
        assertEquals("Fitness 9 of 10", ((TextView) rows(circle).getChildAt(0).findViewById(R.id.titleLabel)).getText().toString());

        circle.findViewById(R.id.saveButton).performClick();
        Host.follow(circle, MainActivity.class);
        // The choice is saved as synonym "1-3" for category "1", and the new rating 9 lands at
        // balance index 0.
        assertEquals("1-3", server.user("labels@acct.example").synonymIds.get("1"));
        assertEquals(9, server.user("labels@acct.example").balance[0]);
    }

    // Profile

    @Test
    public void profileNameAndAvatarArePickedCroppedSavedAndRemoved() {
        MainActivity main = main("face@acct.example");
        View view = profile(main).getView();
        ((EditText) view.findViewById(R.id.nameEditText)).setText("Ann");
        ((EditText) view.findViewById(R.id.surnameEditText)).setText("Lee");

        // Gallery pick, then the crop screen: both answer the main screen.
        view.findViewById(R.id.imageView).performClick();
        // The avatar tap starts ACTION_PICK for a result on the main activity; the answer is fed
        // back with receiveResult as the system would deliver it.
        ShadowActivity shadow = shadowOf(main);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The content resolver serves an 8x8 JPEG for the picked URI, so the app reads real image
        // bytes.
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // After the pick the app starts the uCrop screen for a result; building UCropActivity from
        // that intent and returning its result code and data completes the crop.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Activity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadow.receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        view.findViewById(R.id.saveButton).performClick();
        // Saving sends the main screen back to the tasks page, and reaching that page is the sign
        // the save has finished.
        Host.waitFor(() -> page(main) instanceof TasksContainerFragment);
        User user = server.user("face@acct.example");
        assertEquals("Ann Lee", user.name + " " + user.surname);
        // The stub stores uploaded avatars under baseUrl + "avatars/", and the app keeps the same
        // URL in its settings.
        assertTrue(user.img.startsWith(server.baseUrl() + "avatars/"));
        assertEquals(user.img, SettingsUtils.getUserAvatar(app));

        view = profile(main).getView();
        view.findViewById(R.id.imageView).performClick();
        // Choosing remove in the image menu and saving sets the avatar to the empty string both on
        // the server and in the settings.
        pick(R.id.remove);
        view.findViewById(R.id.saveButton).performClick();
        Host.waitFor(() -> page(main) instanceof TasksContainerFragment);
        assertEquals("", user.img);
        assertEquals("", SettingsUtils.getUserAvatar(app));
    }

    @Test
    public void profileWithEmptyNameIsNotSent() {
        MainActivity main = main("noname@acct.example");
        View view = profile(main).getView();
        ((EditText) view.findViewById(R.id.nameEditText)).setText("");
        ((EditText) view.findViewById(R.id.surnameEditText)).setText("Lee");
        view.findViewById(R.id.saveButton).performClick();
        // With an empty name the field shows need_name and nothing is sent, so the surname stays
        // "" even though Lee was typed.
        Host.waitFor(() -> true);
        assertEquals(app.getString(R.string.need_name),
                ((TextInputLayout) view.findViewById(R.id.nameInputLayout)).getError().toString());
        assertEquals("", server.user("noname@acct.example").surname);
    }

    @Test
    public void logOutClearsTheSession() {
        MainActivity main = main("bye@acct.example");
        profile(main).getView().findViewById(R.id.logoutButton).performClick();
        // Confirming with button1 clears the session, starts the unregistered screen and finishes
        // main.
        press(dialog(app.getString(R.string.confirm_logout)), android.R.id.button1);
        Host.follow(main, UnregisteredActivity.class);
        assertNull(SettingsUtils.getSessionId(app));
        assertTrue(main.isFinishing());
    }

    @Test
    public void deletedAccountIsGoneAndSignedOut() {
        MainActivity main = main("gone@acct.example");
        profile(main).getView().findViewById(R.id.deleteAccountButton).performClick();
        press(dialog(app.getString(R.string.confirm_delete_account)), android.R.id.button1);
        // The stub user is already gone while the account-deleted dialog is shown; only pressing
        // its OK leads on to the unregistered screen.
        Dialog done = dialog(app.getString(R.string.account_deleted_text));
        assertNull(server.user("gone@acct.example"));
        press(done, android.R.id.button1);
        Host.follow(main, UnregisteredActivity.class);
        assertNull(SettingsUtils.getSessionId(app));
    }

    @Test
    public void accountDeletedAfterTheUserLeftThePageIsStillDeleted() {
        MainActivity main = main("leaving@acct.example");
        profile(main).getView().findViewById(R.id.deleteAccountButton).performClick();
        // the confirmation and the move to another page run before the server answers
        press(dialog(app.getString(R.string.confirm_delete_account)), android.R.id.button1);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Moving to the settings page right after confirming does not stop the deletion: the wait
        // still sees the user removed.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_settings));
        Host.waitFor(() -> server.user("leaving@acct.example") == null);
    }

    @Test
    public void paidUserRefreshesTheVoiceAssistantCode() {
        Host.signIn(app, "alice@acct.example", 5, 6, 7, 8, 5, 6, 7, 8);
        // The paid flag is set before the splash start, so MainActivity loads a paid user and the
        // profile shows the code view.
        server.user("alice@acct.example").paidSub = true;
        MainActivity main = Host.follow(splash(), MainActivity.class);
        View view = profile(main).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.aliceCodeView).getVisibility());
        User user = server.user("alice@acct.example");
        // The old code is kept so the wait can tell when the server has issued a new one.
        String before = user.aliceCode;
        view.findViewById(R.id.refreshAlicCode).performClick();
        Host.waitFor(() -> !before.equals(user.aliceCode));
        // Each of the nine cells shows one character; joined in order they must equal the server's
        // new code.
        int[] cells = {R.id.aliceSign1, R.id.aliceSign2, R.id.aliceSign3, R.id.aliceSign4, R.id.aliceSign5,
                R.id.aliceSign6, R.id.aliceSign7, R.id.aliceSign8, R.id.aliceSign9};
        Host.waitFor(() -> {
            StringBuilder shown = new StringBuilder();
            for (int cell : cells) {
                shown.append(((TextView) view.findViewById(cell)).getText());
            }
            return shown.toString().equals(user.aliceCode);
        });
    }
}
