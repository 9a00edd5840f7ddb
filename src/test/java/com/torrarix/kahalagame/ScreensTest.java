/*
 * Checks the Stats, History, Tutorial and Credits screens started from ActivityOnline's menu. Game
 * records are made through GameDriver.endGame and persisted by stopping the activity, so a freshly
 * built activity reads them back from preferences; these records add up across calls within one
 * test. The history graph is drawn into a plain bitmap through a proxy SurfaceHolder and checked
 * by scanning for the curve's color. Tutorial tests start ActivityTutorial from the menu's intent
 * and advance its renderer with GameDriver, reading the step and legend texts after idling the
 * looper.
 */
package com.torrarix.kahalagame;

import static com.torrarix.kahalagame.GameDriver.click;
import static com.torrarix.kahalagame.GameDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;

/** The Stats, History, Tutorial and Credits screens, each reached from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class ScreensTest {
    /**
     * The exact ARGB color a curve pixel must have; drawn() looks for it pixel by pixel, so any
     * blending would miss it.
     */
    private static final int CURVE = 0xffa0ffa0;

    /** Records games with Statistics, as the end of a game does, and saves them on stop. */
    private static ActivityOnline playedGames(int... diffs) {
        // Each diff ends a game at 24 + diff against 24 - diff: 4 gives 28 to 20, a win, and -2
        // gives 22 to 26, a loss.
        ActivityController<ActivityOnline> controller = Robolectric.buildActivity(ActivityOnline.class).setup();
        ActivityOnline activity = controller.get();
        for (int diff : diffs) {
            GameDriver.endGame(activity, 2, 4, 24 + diff, 24 - diff, 300000);
        }
        // Stopping the activity is what saves the records, so they must be saved before the new
        // activity reads them.
        controller.pause().stop().destroy();
        ActivityOnline restarted = Robolectric.buildActivity(ActivityOnline.class).setup().get();
        idle();
        return restarted;
    }

    @Test
    public void statsShowTheRecordsAndHistoryOpensAfterThreeWins() {
        ActivityOnline activity = playedGames(4, -2);
        // Two games, only one won: the History button stays invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonHistory).getVisibility());
        // The records add up: with 2 and 6 there are 4 games, 3 of them won, so History becomes
        // reachable.
        activity = playedGames(2, 6);
        click(activity, R.id.buttonStats);
        String stats = ((TextView) activity.findViewById(R.id.textViewStats)).getText().toString();
        assertTrue(stats, stats.contains("Games played : 4"));
        // 3 won of 4 is 75 %, 1 lost is 25 %, no draw.
        assertTrue(stats, stats.contains("- Won : 75 %\n- Lost : 25 %\n- Deuce : 0 %"));
        assertTrue(stats, stats.contains("Current elo : " + activity.playerSettings.elo));
        assertTrue(stats, stats.contains("Best score : "));
        assertTrue(activity.findViewById(R.id.buttonHistory).isShown());
        click(activity, R.id.buttonHistory);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityGraph.class.getName(), intent.getComponent().getClassName());
    }

    /** A surface for the graph whose canvas draws into the given bitmap. */
    private static SurfaceHolder holder(Bitmap bitmap) {
        // Only lockCanvas returns something, a canvas over the bitmap; every other call, the
        // canvas's post included, gets null, so what the graph draws stays in the bitmap.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(bitmap) : null);
    }

    private static boolean drawn(Bitmap bitmap, int color) {
        // A full scan, 800 x 480 = 384,000 pixels for the bitmaps used here, stopping at the first
        // match.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    @Test
    public void historyDrawsTheChosenCurveAndKeepsTheChoice() {
        playedGames(4, -2, 6);
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_FILE, 0);
        // The three saved records are joined by a fourth that cannot be parsed, with totalGames
        // raised to 4 to cover it.
        prefs.edit().putString("gameStat3", "unreadable;record").putInt("totalGames", 4).commit();
        ActivityController<ActivityGraph> controller = Robolectric.buildActivity(ActivityGraph.class).setup();
        ActivityGraph graph = controller.get();
        assertEquals(3, graph.size); // the unreadable record is skipped
        // The elo curve is the default when no choice was stored.
        assertEquals(R.id.radioButtonElo, graph.function);
        GraphView view = graph.findViewById(R.id.viewGraph);
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        // The size change makes the view draw at once into the bitmap.
        view.surfaceChanged(holder(bitmap), 0, 800, 480);
        assertTrue(drawn(bitmap, CURVE));
        for (int id : new int[]{R.id.radioButtonSeries, R.id.radioButtonCapture, R.id.radioButtonScoreLinear}) {
            // Clearing to transparent makes sure the curve found is the one drawn for the new
            // choice.
            bitmap.eraseColor(0);
            ((RadioGroup) graph.findViewById(R.id.radioGroupFunction)).check(id);
            assertTrue(drawn(bitmap, CURVE));
        }
        controller.pause().stop().destroy();
        // Stopping stores the choice as 1 for the linear score curve, the value the next test puts
        // in by hand.
        assertEquals(1, prefs.getInt("function", -1));
        graph = Robolectric.buildActivity(ActivityGraph.class).setup().get();
        assertEquals(R.id.radioButtonScoreLinear, ((RadioGroup) graph.findViewById(R.id.radioGroupFunction)).getCheckedRadioButtonId());

        view = graph.findViewById(R.id.viewGraph);
        long now = SystemClock.uptimeMillis();
        // The same tap hides the controls, then shows them again.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, graph.llGraphControl.getVisibility());
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, graph.llGraphControl.getVisibility());
    }

    /** The score curve leaves lost games out: with only lost games it is empty, axes alone. */
    @Test
    public void scoreHistoryOfLostGamesOnlyDrawsNoCurve() {
        playedGames(-2, -4);
        // Stores 1, the value that opens the graph on the linear score curve.
        RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_FILE, 0).edit().putInt("function", 1).commit();
        ActivityGraph graph = Robolectric.buildActivity(ActivityGraph.class).setup().get();
        assertEquals(R.id.radioButtonScoreLinear, graph.function);
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        ((GraphView) graph.findViewById(R.id.viewGraph)).surfaceChanged(holder(bitmap), 0, 800, 480);
        assertFalse(drawn(bitmap, CURVE));
    }

    @Test
    public void creditsShowTheVersionAndRate() {
        ActivityOnline menu = Robolectric.buildActivity(ActivityOnline.class).setup().get();
        click(menu, R.id.buttonCredits);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        ActivityController<ActivityCredits> controller = Robolectric.buildActivity(ActivityCredits.class, intent).setup();
        ActivityCredits credits = controller.get();
        // The title joins the version and the publisher line.
        assertEquals("Kalaha Game 2.1\nby ExampleStudio",
                ((TextView) credits.findViewById(R.id.textTitle)).getText().toString());
        credits.findViewById(R.id.buttonRate).performClick();
        assertEquals("market://details?id=com.torrarix.kahalagame",
                shadowOf(credits).getNextStartedActivity().getData().toString());
        controller.pause();
        // Rating leaves 3000 * 1000 = 3,000,000 in the stored threshold, written when the activity
        // pauses.
        assertEquals(3000 * 1000, credits.getSharedPreferences(App.PREF_FILE, 0).getInt("ratingThreashold", 0));
        credits.findViewById(R.id.buttonBack).performClick();
        assertTrue(credits.isFinishing());
    }

    private static String text(AppCompatActivity activity, int id) {
        // Idles first, so text set by queued work is in place before it is read.
        idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ActivityTutorial tutorial() {
        ActivityOnline menu = Robolectric.buildActivity(ActivityOnline.class).setup().get();
        click(menu, R.id.buttonTutorial);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Built from the intent the menu's button started, as the app itself would.
        return Robolectric.buildActivity(ActivityTutorial.class, intent).setup().get();
    }

    private static boolean legendShows(GameDriver d, ActivityTutorial tutorial, String legend) {
        // Advances the tutorial until the legend shows this exact text; false if it never does.
        return d.stepUntil(() -> text(tutorial, R.id.textLegend).equals(legend));
    }

    @Test
    public void tutorialStepsWaitForThePitAndEnd() {
        ActivityTutorial tutorial = tutorial();
        GameDriver d = new GameDriver(tutorial.mGlRenderer);
        GameTutorial game = (GameTutorial) d.start();
        assertEquals("Tutorial 1 / 6", text(tutorial, R.id.textStep));
        assertTrue(legendShows(d, tutorial, "These are your 6 pits ... and your kalaha."));
        assertTrue(legendShows(d, tutorial, "These are opponent's pits and kalaha."));

        tutorial.findViewById(R.id.buttonStepForward).performClick();
        assertEquals("Tutorial 2 / 6", text(tutorial, R.id.textStep));
        assertTrue(legendShows(d, tutorial, "Simply tap on non empty pit to play."));
        // Lets the legend's time pass, so the step is waiting for the stroke it asks for.
        d.step(2.5f);
        int waiting = game.subStep;
        // Pit 6 is the player's kalaha: the step stays on its sub-step and pit 2 keeps its 7
        // balls.
        d.tap(6); // not the pit asked for
        d.step(5);
        assertEquals(waiting, game.subStep);
        assertEquals(7, d.board().boxes[2]);
        d.tap(2);
        assertTrue(legendShows(d, tutorial, "Tap on your kalaha to undo."));
        assertEquals(0, d.board().boxes[2]);
        // Tapping the kalaha undoes the stroke, putting 7 balls back in pit 2.
        d.tap(6);
        d.stepUntil(() -> d.board().boxes[2] == 7 && text(tutorial, R.id.textLegend).isEmpty());

        // Back restarts a step under way, and goes to the previous one within its first 3 s.
        tutorial.findViewById(R.id.buttonStepBack).performClick();
        // The first Back, more than 3 s into step 2, restarts it; the second, 0.1 s later, goes
        // back to step 1.
        d.step(0.1f);
        assertEquals("Tutorial 2 / 6", text(tutorial, R.id.textStep));
        tutorial.findViewById(R.id.buttonStepBack).performClick();
        assertEquals("Tutorial 1 / 6", text(tutorial, R.id.textStep));
        for (int step = 2; step <= 6; step++) {
            tutorial.findViewById(R.id.buttonStepForward).performClick();
            assertEquals("Tutorial " + step + " / 6", text(tutorial, R.id.textStep));
        }
        assertFalse(tutorial.isFinishing());
        // Forward past step 6 finishes the activity once its queued work has run.
        tutorial.findViewById(R.id.buttonStepForward).performClick();
        idle();
        assertTrue(tutorial.isFinishing());
    }

    /** Plays a pit once every ball has settled, the board waiting for player A. */
    private static void play(GameDriver d, int pit) {
        assertTrue(d.stepUntil(() -> d.renderer.game.layout.movingNb == 0 && d.waitsFor(6)));
        d.tap(pit);
        // Gives the stroke 0.2 s to start, so the next wait does not see the board as still
        // waiting.
        d.step(0.2f);
    }

    @Test
    public void fiveBallsStepRetriesUntilTheGoalIsReached() {
        ActivityTutorial tutorial = tutorial();
        GameDriver d = new GameDriver(tutorial.mGlRenderer);
        d.start();
        // Four steps forward from step 1 reach step 5.
        for (int step = 0; step < 4; step++) {
            tutorial.findViewById(R.id.buttonStepForward).performClick();
        }
        assertEquals("Tutorial 5 / 6", text(tutorial, R.id.textStep));
        assertTrue(legendShows(d, tutorial, "Try to get 5 balls in your kalaha\nbefore opponent turn."));
        d.step(3); // the legend's time, then the step waits for a stroke
        play(d, 0); // ends on its own side: the turn is over with no ball in the kalaha
        assertTrue(legendShows(d, tutorial, "We can get 5 balls before opponent turn.\nPlease try again."));
        // The step puts the board back as it was, 3 balls in pit 0 and none in the kalaha, before
        // the next try.
        assertTrue(d.stepUntil(() -> d.board().boxes[0] == 3 && d.board().boxes[6] == 0));
        // Each stroke of 5, 3, 5, 4, 5 is played on a settled board waiting for player A, and
        // together they bring 5 balls into kalaha 6.
        for (int pit : new int[]{5, 3, 5, 4, 5}) {
            play(d, pit);
        }
        assertTrue(legendShows(d, tutorial, "Congratulations!"));
        assertEquals(5, d.board().boxes[6]);
    }
}
