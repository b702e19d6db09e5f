package ru.dalvanix.improve_my_life.View_Controllers;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.dalvanix.improve_my_life.Host;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;

/** What the account, settings and subscription tests do on screen, as a user does it. */
public final class UserScreens {

    private UserScreens() {
    }

    public static Activity splash() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    /** A signed-in user with a rated circle, on the main screen the splash routes to. */
    public static MainActivity main(String email) {
        Host.signIn(RuntimeEnvironment.getApplication(), email, 5, 6, 7, 8, 5, 6, 7, 8);
        return Host.follow(splash(), MainActivity.class);
    }

    public static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    /** Opens a drawer entry and waits until its page has loaded. */
    public static <T extends Fragment> T open(MainActivity main, int drawerItem, Class<T> type) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(drawerItem));
        Host.waitFor(() -> type.isInstance(page(main))
                && page(main).getView().findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return type.cast(page(main));
    }

    /** The newest dialog, once it is showing with this message. */
    public static Dialog dialog(String message) {
        Host.waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView text = latest == null ? null : latest.findViewById(android.R.id.message);
            return text != null && latest.isShowing() && message.equals(text.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The newest dialog, once it is showing and holds this view. */
    public static Dialog dialogWith(int viewId) {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    public static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
    }
}
