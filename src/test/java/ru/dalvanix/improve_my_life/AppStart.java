/*
 * Runs the app's launch path under Robolectric. It starts the stub server, builds the splash
 * activity and waits until it asks for its next screen. It then builds that screen from the same
 * intent, prints its class name and visible texts, and draws it into a PNG. Native graphics mode
 * gives the drawing real pixels, and the qualifier fixes the screen size and density it is drawn
 * at.
 */
package ru.dalvanix.improve_my_life;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.dalvanix.improve_my_life.View_Controllers.SplashScreenActivity;

/**
 * The start command (see README): the stand-in server, AppController from the manifest, the
 * launcher SplashScreenActivity, then the screen it opens: its name, visible texts and a
 * screenshot in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.server();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class comes from the intent rather than being fixed, so whichever screen the splash
        // routes to gets built. The intent is passed along so that screen sees the same extras.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // A second for what the screen loads in the background (images through Glide).
        long settled = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> System.currentTimeMillis() > settled);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out width and height, so it covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first walk that prints each TextView with non-empty text, button labels included. A
     * view that is not visible returns at once, so nothing beneath a hidden or gone parent is
     * printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
