/*
 * Starts the main activity under Robolectric in a landscape 640x360 dp window with native
 * graphics, then checks the main menu and the first-start greeting dialog. After the dialog is
 * closed, it checks that the main looper has nothing left scheduled. Finally it renders the whole
 * window into a bitmap and writes it as a PNG under target/screenshots, so each run also leaves a
 * picture of the menu.
 */
package com.torrarix.kahalagame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The app starts as its users start it, to the main menu; the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppStartTest {
    @Test
    public void startShowsMainMenuAndWelcome() throws Exception {
        // setup() drives create, start and resume; idling the main looper then runs posted work,
        // such as showing the greeting dialog, before anything is checked.
        ActivityOnline activity = Robolectric.buildActivity(ActivityOnline.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The App singleton must be the very Application object the activity runs in.
        assertTrue(App.getApp() == activity.getApplication());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutMain).getVisibility());
        for (int id : new int[]{R.id.buttonNewGame, R.id.buttonTutorial, R.id.buttonCredits,
                R.id.buttonStats, R.id.buttonExit, R.id.toggleButtonSound}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // No saved game yet: Resume stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonResume).getVisibility());
        // The start screen's layout stays gone while the main menu is shown.
        assertTrue(activity.findViewById(R.id.linearLayoutStart).getVisibility() == View.GONE);

        // A first start greets the player.
        Fragment dialog = activity.getSupportFragmentManager().getFragments().get(0);
        // On a first start the greeting is the only fragment, so index 0 is it.
        assertTrue(dialog instanceof GeneralDialog);
        // button1 closes the dialog; the idle lets the fragment transaction run, after which the
        // dialog is removing or detached.
        dialog.requireView().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
        // Once closed, the dialog leaves nothing running on the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Duration.ZERO here means no task is queued, so a minute of simulated time leaves no
        // repeating timer or animation behind.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        View root = activity.getWindow().getDecorView();
        // The window's size comes from the qualifiers, and native graphics mode is what makes
        // draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/main-menu.png");
        // mkdirs creates the folder when it is missing; try-with-resources closes the stream even
        // if compress throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
