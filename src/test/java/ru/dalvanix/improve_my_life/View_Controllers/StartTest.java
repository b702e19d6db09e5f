/*
 * Takes a fresh install from the splash screen to the login form and checks registration, login,
 * input errors and the forgotten-password link against the stub server. submit() is the shared
 * path: it builds the splash screen, follows it to the unregistered screen, fills the e-mail and
 * password fields and clicks the given button. alertMessage() reads alert dialogs in order,
 * keeping the last one seen in a field so each call moves on to the next.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.ForgetPwdActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.InitCircleActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.UnregisteredActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Activity submit(String email, String password, int button) {
        Activity screen = Host.follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(),
                UnregisteredActivity.class);
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
        screen.findViewById(button).performClick();
        return screen;
    }

    /**
     * Kept per test instance, so each test starts with no dialog seen and the first nextDialog
     * call receives null.
     */
    private Dialog lastDialog;

    private String alertMessage() {
        lastDialog = Host.nextDialog(lastDialog);
        return Host.message(lastDialog);
    }

    @Test
    public void newAccountRegistersLogsInAndRatesItsCircle() {
        Activity screen = submit("new@example.org", "secret", R.id.registerButton);
        Activity splash = Host.follow(screen, SplashScreenActivity.class);
        // Registering stores a session, and the splash screen then goes on to the circle setup for
        // the new account.
        assertNotNull(SettingsUtils.getSessionId(splash));
        Host.follow(splash, InitCircleActivity.class);
    }

    @Test
    public void accountWithFilledCircleLogsInToMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Host.signIn(context, "filled@example.org", 5, 6, 7, 8, 5, 6, 7, 8);
        // Clearing the session after signIn keeps the account on the server but sends the app to
        // the login form.
        SettingsUtils.setSessionId(context, null);

        Host.follow(Host.follow(submit("filled@example.org", "secret", R.id.loginButton),
                SplashScreenActivity.class), MainActivity.class);
    }

    @Test
    public void badInputAndRefusedLoginShowAnError() {
        // An empty and a malformed address give the same local message; a well-formed but unknown
        // one reaches the server, shows the login error and stores no session.
        submit("", "secret", R.id.loginButton);
        assertEquals("Enter a valid e-mail", alertMessage());
        submit("not-an-email", "secret", R.id.loginButton);
        assertEquals("Enter a valid e-mail", alertMessage());

        Activity screen = submit("nobody@example.org", "secret", R.id.loginButton);
        assertEquals(screen.getString(R.string.unregistered_login_error), alertMessage());
        assertNull(SettingsUtils.getSessionId(screen));
    }

    @Test
    public void forgotPasswordPassesTheTypedEmail() {
        // The password may be empty here; the typed address travels to the reset screen as the
        // email extra.
        Activity screen = submit("me@example.org", "", R.id.forgetPwdButton);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ForgetPwdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("me@example.org", next.getStringExtra("email"));
    }
}
