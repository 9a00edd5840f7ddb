/*
 * Plays the offline game through ActivityOnline's real menus under Robolectric, with GameDriver
 * standing in for the GL surface. Each test gets a freshly set-up activity, chooses on the start
 * screen, then taps pits and steps game time until the computer answers or the game ends. Checks
 * read Game's boards vector, holding one Board per stroke with the last one on screen, along with
 * private fields read by reflection, dialog text and saved shared preferences. Boxes 0-5 are A's
 * pits, 6 A's kalaha, 7-12 B's pits and 13 B's kalaha; a board's player is the kalaha index of the
 * side to play.
 */
package com.torrarix.kahalagame;

import static com.torrarix.kahalagame.GameDriver.back;
import static com.torrarix.kahalagame.GameDriver.click;
import static com.torrarix.kahalagame.GameDriver.clickDialog;
import static com.torrarix.kahalagame.GameDriver.dialogText;
import static com.torrarix.kahalagame.GameDriver.field;
import static com.torrarix.kahalagame.GameDriver.idle;
import static com.torrarix.kahalagame.GameDriver.newGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrarix.gl.GlShapeTexture;

import com.torrarix.kahalagame.base.Board;
import com.torrarix.kahalagame.base.Strategy;
import com.torrarix.kahalagame.base.StrategyBoxGoal;
import com.torrarix.kahalagame.base.StrategySeries;

import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The offline game, played from the app's start through its menus, as a user plays it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class OfflineGameTest {
    /**
     * The controller is kept so a test can pause, stop and destroy the activity, then build a new
     * one to act as an app restart.
     */
    private ActivityController<ActivityOnline> controller;
    private ActivityOnline activity;

    @Before
    public void setUp() {
        // Built anew before each test; idling runs the posted startup work so the menu is ready.
        controller = Robolectric.buildActivity(ActivityOnline.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * The same preference file the app writes its statistics, settings and saved game to.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences(App.PREF_FILE, 0);
    }

    @Test
    public void computerAnswersWithEachStrategy() {
        // Each row holds an AI level, the balls per pit, and the strategy class the settings must
        // pick for that pair.
        Object[][] levels = {{3, 4, StrategyBoxGoal.class}, {3, 6, Strategy.class}, {7, 4, StrategySeries.class}};
        for (Object[] level : levels) {
            GameDriver d = newGame(activity, false, R.id.radioButtonFP1, (int) level[0], (int) level[1]);
            Game game = d.renderer.game;
            assertEquals(level[2], game.settings.strategy.getClass());
            // Pit 0 of the first board holds exactly the chosen number of balls.
            assertEquals((int) level[1], d.board().boxes[0]);
            // The first answer is the computer's opening stroke, the second comes from its search.
            d.playRound();
            d.playRound();
            int computerStrokes = 0;
            // Each board n was produced by playing pit boxIndex on board n-1, so that pit must
            // have held balls and lie on the mover's side: 7-12 when B (13) moved, 0-5 otherwise.
            for (int n = 1; n < game.boards.size(); n++) {
                Board before = game.boards.get(n - 1), after = game.boards.get(n);
                assertTrue(before.boxes[after.boxIndex] > 0);
                if (before.player == 13) {
                    assertTrue(after.boxIndex >= 7 && after.boxIndex <= 12);
                    computerStrokes++;
                } else {
                    assertTrue(after.boxIndex >= 0 && after.boxIndex <= 5);
                }
            }
            // One computer stroke at least per round played.
            assertTrue(computerStrokes >= 2);
            // Back to the menu so the next row starts a new game.
            back(activity);
        }
    }

    /** Plays player A's first non-empty pit until the game ends; its result dialog is then shown. */
    private Board playToTheEnd(GameDriver d) {
        // The 200-round cap keeps a stuck game from looping forever; each round plays at least one
        // stroke of A.
        for (int round = 0; round < 200 && !d.board().ended; round++) {
            d.playRound();
        }
        Board end = d.board();
        assertTrue(end.ended);
        // The result dialog comes only after the end animation, so game time is stepped until a
        // dialog whose text holds the "mine/theirs" pair appears.
        d.stepUntil(() -> dialogText(activity) != null && dialogText(activity).contains("/"));
        idle();
        return end;
    }

    @Test
    public void finishedGameShowsResultAndSavesStatistics() {
        GameDriver d = newGame(activity, false, R.id.radioButtonFP1, 1, 3);
        Board end = playToTheEnd(d);
        String text = dialogText(activity);
        // For an end of 20 against 16, the text holds "(20/16)" and starts with "You win".
        assertTrue(text, text.contains("(" + end.boxes[6] + "/" + end.boxes[13] + ")"));
        assertTrue(text, text.startsWith(end.boxes[6] > end.boxes[13] ? "You win" : end.boxes[6] < end.boxes[13] ? "AI wins" : "Deuce"));

        // The statistics are read from preferences once the activity has been paused and stopped.
        controller.pause().stop();
        SharedPreferences prefs = prefs();
        assertEquals(1, prefs.getInt("totalGames", 0));
        assertEquals(end.boxes[6] > end.boxes[13] ? 1 : 0, prefs.getInt("wonGames", -1));
        assertEquals(end.boxes[6] < end.boxes[13] ? 1 : 0, prefs.getInt("lostGames", -1));
        // The per-game record is split on ";"; index 18 must equal the stored elo and index 24 the
        // kalaha difference.
        String[] record = prefs.getString("gameStat0", "").split(";");
        assertEquals(prefs.getInt("elo", 0), Integer.parseInt(record[18]));
        assertEquals(end.boxes[6] - end.boxes[13], Integer.parseInt(record[24]));
        // gameOver marks the saved game as finished, which is what keeps Resume hidden later.
        assertTrue(prefs.getBoolean("gameOver", false));
    }

    @Test
    public void twoPlayersPlayBothSidesByTaps() {
        // Two players: no strategy is set, so no side is played by the computer.
        GameDriver d = newGame(activity, true, R.id.radioButtonFP1, 1, 4);
        Game game = d.renderer.game;
        assertNull(game.settings.strategy);
        // A press on pit 0 through the board's view, handled on the GL thread after the framework
        // has already reused the event for a point on pit 3.
        GlAnimationView view = activity.mGlAnimationView;
        // The latch keeps the GL thread busy, so the queued touch is handled only after the event
        // object has been recycled and reused.
        CountDownLatch glBusy = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                glBusy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        PointF pit0 = d.screenPoint(0), pit3 = d.screenPoint(3);
        MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pit0.x, pit0.y, 0);
        assertTrue(view.onTouchEvent(press));
        press.recycle();
        // The pool hands back the same object, now at pit 3, so a playIndex of 0 proves the view
        // copied the coordinates before queueing the work.
        assertSame(press, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pit3.x, pit3.y, 0));
        glBusy.countDown();
        // Waits up to about two seconds of real time for the GL thread to take the touch.
        for (int i = 0; i < 2000 && game.playIndex == Game.NONE; i++) GameDriver.sleep(1);
        assertEquals(0, game.playIndex);
        // Four balls from pit 0 land in pits 1 to 4; the last does not reach the kalaha, so B is
        // to play.
        d.stepUntil(() -> d.waitsFor(13));
        assertEquals(Game.Play.PLAYER_B, game.playIndication);
        d.step(20);
        // Twenty seconds of game time still leave only the first board and A's stroke.
        assertEquals(2, game.boards.size()); // nobody plays B but a player
        d.tap(8);
        d.stepUntil(() -> d.waitsFor(6));
        assertEquals(8, d.board().boxIndex);
        // B's side is drawn reversed: its digits are turned half a turn, A's are not.
        GlShapeTexture counts = field(game.layout, "mainGl1");
        // Quad 2 + 2 x box + 1 of mainGl1 belongs to that box's count; comparing the x of its
        // vertices 0 and 2 shows whether the quad is mirrored, on B's pit 9 but not on A's pit 1.
        assertTrue(x(counts, 2 + 2 * 9 + 1, 0) > x(counts, 2 + 2 * 9 + 1, 2));
        assertTrue(x(counts, 2 + 2 * 1 + 1, 0) < x(counts, 2 + 2 * 1 + 1, 2));
    }

    /**
     * A quad's four vertices are consecutive entries of the shape, and the buffer's position
     * points at the vertex's x.
     */
    private static float x(GlShapeTexture shape, int quad, int vertex) {
        FloatBuffer buffer = shape.getFloatBuffer(quad * 4 + vertex, 0);
        return buffer.get(buffer.position());
    }

    /** A board of the game on screen, after A's only ball, pit 5, was sown into its kalaha. */
    private static Board lastBallSown(GameDriver d) {
        // Copies the game's first board, then clears it so only pit 5 (1 ball) and pit 7 (2 balls)
        // hold any. A's single ball goes into kalaha 6, and A's side is then empty, so the game
        // ends.
        Board board = new Board(true);
        board.copyFrom(d.renderer.game.boards.get(0), true);
        java.util.Arrays.fill(board.boxes, 0);
        board.boxes[5] = 1;
        board.boxes[7] = 2;
        board.player = 6;
        board.play(5);
        return board;
    }

    @Test
    public void optionsReachTheBoard() {
        int[] rules = {R.id.radioButtonEnd0, R.id.radioButtonEnd1, R.id.radioButtonEnd2};
        // With three balls in all, rule 0 gives B its own 2, rule 1 gives all 3 to A, and rule 2
        // leaves B's 2 in pit 7.
        int[][] expected = {{1, 2, 0}, {3, 0, 0}, {1, 0, 2}}; // kalaha A, kalaha B, pit 7
        for (int rule = 0; rule < 3; rule++) {
            click(activity, R.id.buttonNewGame);
            click(activity, R.id.buttonOptions);
            ((RadioGroup) activity.findViewById(R.id.radioGroupEndingRules)).check(rules[rule]);
            // Back leaves the options and returns to the start screen with the choice kept.
            back(activity);
            click(activity, R.id.buttonStart);
            GameDriver d = new GameDriver(activity.mGlRenderer);
            d.start();
            Board end = lastBallSown(d);
            assertTrue(end.ended);
            assertEquals(expected[rule][0], end.boxes[6]);
            assertEquals(expected[rule][1], end.boxes[13]);
            assertEquals(expected[rule][2], end.boxes[7]);
            back(activity);
        }

        click(activity, R.id.buttonNewGame);
        click(activity, R.id.buttonOptions);
        ((CheckBox) activity.findViewById(R.id.checkBoxEmptyCapture)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkBoxRandomMove)).setChecked(true);
        back(activity);
        click(activity, R.id.buttonStart);
        GameDriver d = new GameDriver(activity.mGlRenderer);
        Game game = d.start();
        // Random opening: one ball of each side moved from a pit to another.
        int[] moved = field(game, "randomBoxes");
        // Starts from a fresh board, then adds or removes one ball at each of the four recorded
        // boxes.
        int[] expectedBoxes = new Board(6, 1, false, 6, false).boxes.clone();
        expectedBoxes[moved[0]]++;
        expectedBoxes[moved[1]]--;
        expectedBoxes[moved[2]]++;
        expectedBoxes[moved[3]]--;
        // Indices 0 and 1 are the receiving and giving pits on A's side; indices 2 and 3 are the
        // same on B's side.
        assertTrue(moved[0] <= 5 && moved[1] <= 5 && moved[2] >= 7 && moved[3] >= 7);
        assertArrayEquals(expectedBoxes, game.boards.get(0).boxes);
        // Empty capture: the last ball, in an empty pit of its own facing an empty pit, is taken.
        Board board = new Board(true);
        board.copyFrom(game.boards.get(0), true);
        // Every box holds 1, and pit 1 is emptied together with pit 11, which faces it. Playing
        // pit 0 puts its ball in the empty pit 1, so with empty capture that ball goes to kalaha
        // 6, which then holds 1 + 1 = 2.
        java.util.Arrays.fill(board.boxes, 1);
        board.boxes[1] = 0;
        board.boxes[11] = 0;
        board.player = 6;
        board.play(0);
        assertEquals(0, board.boxes[1]);
        assertEquals(2, board.boxes[6]);
    }

    @Test
    public void helpButtonsToggleTheirText() {
        click(activity, R.id.buttonNewGame);
        click(activity, R.id.buttonOptions);
        // Each pair links a help button to the text it shows and hides.
        int[][] helps = {{R.id.ButtonEndingRulesHelp, R.id.textViewEndingRulesHelp},
                {R.id.ButtonEmptyCaptureHelp, R.id.textViewEmptyCaptureHelp},
                {R.id.ButtonRandomMoveHelp, R.id.textViewRandomMoveHelp}};
        for (int[] help : helps) {
            Button button = activity.findViewById(help[0]);
            View text = activity.findViewById(help[1]);
            // " ? " marks closed help and " ^ " open help.
            assertEquals(" ? ", button.getText().toString());
            assertEquals(View.GONE, text.getVisibility());
            click(activity, help[0]);
            assertEquals(" ^ ", button.getText().toString());
            assertEquals(View.VISIBLE, text.getVisibility());
            click(activity, help[0]);
            assertEquals(View.GONE, text.getVisibility());
        }
    }

    @Test
    public void adviceCircleOnTheAdvisedPitAndCountsHidden() {
        click(activity, R.id.buttonNewGame);
        ((CheckBox) activity.findViewById(R.id.checkBoxAdvice)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkBoxShowCount)).setChecked(false);
        // The check boxes ticked earlier stay as set through newGame's own click on New Game.
        GameDriver d = newGame(activity, false, R.id.radioButtonFP1, 3, 6);
        Game game = d.renderer.game;
        // The advice is computed while the game runs, so time is stepped until it is set.
        d.stepUntil(() -> (int) field(game, "advice") != Game.NONE);
        int advice = field(game, "advice");
        assertTrue(advice >= 0 && advice <= 5);
        // Quad 2 of mainGl2 is the advice circle; its centre must fall inside the advised pit.
        PointF circle = GameDriver.quadCenter(field(game.layout, "mainGl2"), 2);
        assertEquals(advice, game.layout.findBoxIndex(circle.x, circle.y));
        GlShapeTexture counts = field(game.layout, "mainGl1");
        // Only the kalahas' count quads keep a centre x below 1.
        for (int box = 0; box < 14; box++) {
            PointF digit = GameDriver.quadCenter(counts, 2 + 2 * box + 1);
            // Pit digits are off the board (10, 10), the kalahas' counts stay.
            assertEquals(box == 6 || box == 13, digit.x < 1);
        }
    }

    @Test
    public void tapOnOwnKalahaUndoesAndTipShowsOnce() {
        GameDriver d = newGame(activity, false, R.id.radioButtonFP1, 1, 4);
        Game game = d.renderer.game;
        // Counted over six rounds; the tip dialog must appear exactly once and is dismissed so
        // play goes on.
        int tips = 0;
        for (int round = 0; round < 6; round++) {
            d.playRound();
            idle();
            String text = dialogText(activity);
            if (text != null && text.startsWith("Tip")) {
                tips++;
                GameDriver.dialog(activity).dismiss();
                idle();
            }
        }
        assertEquals(1, tips);
        assertEquals(1, activity.statistics.oldTotalGames);

        int before = game.boards.size();
        // Back to the board on which A last played.
        int last = before - 2;
        while (game.boards.get(last).player != 6) last--;
        // Walks back from the board before the last one to the latest board on which A was to
        // play, and keeps its boxes.
        int[] previous = game.boards.get(last).boxes.clone();
        // A tap on A's own kalaha asks for an undo; the wait ends when undoStroke is back to NONE
        // and the stroke list has shrunk.
        d.tap(6);
        d.stepUntil(() -> game.undoStroke == Game.NONE && game.boards.size() < before);
        assertEquals(6, d.board().player);
        assertArrayEquals(previous, d.board().boxes);
    }

    /** An undo tapped once the computer's search has ended, before its stroke is played. */
    @Test
    public void undoDropsTheComputersPendingStroke() {
        click(activity, R.id.buttonNewGame);
        ((CheckBox) activity.findViewById(R.id.checkBoxAdvice)).setChecked(true);
        GameDriver d = newGame(activity, false, R.id.radioButtonFP1, 1, 4);
        Game game = d.renderer.game;
        d.playRound(); // the computer's opening stroke needs no search
        // A's advised strokes are played until the computer's search is running.
        assertTrue(d.stepUntil(() -> {
            if (d.waitsFor(6) && (int) field(game, "advice") != Game.NONE) d.tap(field(game, "advice"));
            return field(game, "currentStrategy") == game.settings.strategy && (int) field(game, "strategyStatus") == -1;
        }));
        while ((int) field(game, "strategyStatus") < 0) GameDriver.sleep(1);
        d.tap(6);
        // After the undo it is A's turn again, with fresh advice naming one of A's non-empty pits,
        // so the pending stroke was dropped.
        assertTrue(d.stepUntil(() -> (int) field(game, "advice") != Game.NONE));
        int advice = field(game, "advice");
        assertEquals(6, d.board().player);
        assertTrue(advice >= 0 && advice <= 5 && d.board().boxes[advice] > 0);
    }

    @Test
    public void resultDialogButtonsAndRatingProposal() {
        GameDriver d = newGame(activity, false, R.id.radioButtonFP1, 1, 3);
        Game first = d.renderer.game;
        // A threshold of 1 makes the rating proposal follow this first finished game.
        activity.statistics.thresholdRating = 1;
        playToTheEnd(d);
        // Same game again: a new game with the same settings, then the rating proposal; Yes.
        clickDialog(activity, R.id.button2);
        assertTrue(dialogText(activity).startsWith("Nice Job!"));
        // Yes raises the threshold to 10 and starts an activity that opens the app's rating page.
        clickDialog(activity, R.id.button1);
        assertEquals(10, activity.statistics.thresholdRating);
        assertEquals("market://details?id=com.torrarix.kahalagame",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        // start() draws frames until a new running game is on screen.
        Game second = d.start();
        assertNotSame(first, second);
        assertEquals(first.settings.crit.balls, second.settings.crit.balls);
        // The new game keeps the first game's balls and level, so the same strategy class is
        // chosen.
        assertEquals(StrategyBoxGoal.class, second.settings.strategy.getClass());

        // Undo last move: the game goes on, and no rating is proposed.
        activity.statistics.thresholdRating = 1;
        playToTheEnd(d);
        // button1 undoes the last move, so the game is no longer ended and A plays again.
        clickDialog(activity, R.id.button1);
        d.stepUntil(() -> !d.board().ended && d.waitsFor(6));
        // No rating proposal comes after an undo.
        assertFalse(dialogText(activity) != null && dialogText(activity).startsWith("Nice"));
        playToTheEnd(d);
        clickDialog(activity, R.id.button2);
        d.start();

        // Later leaves the threshold; Main menu, then No, triples it.
        activity.statistics.thresholdRating = 1;
        playToTheEnd(d);
        // Same game again, then Later: the threshold is left at 1.
        clickDialog(activity, R.id.button2);
        clickDialog(activity, R.id.button2);
        assertEquals(1, activity.statistics.thresholdRating);
        d.start();
        playToTheEnd(d);
        // button3 on the result dialog goes to the main menu; on the proposal that follows, it is
        // No, which takes the threshold from 1 to 3.
        clickDialog(activity, R.id.button3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutMain).getVisibility());
        clickDialog(activity, R.id.button3);
        assertEquals(3, activity.statistics.thresholdRating);
        // No dialog is left open.
        assertNull(dialogText(activity));
    }

    @Test
    public void resumeShowsTheSameGameAndRestoresItAfterARestart() {
        GameDriver d = newGame(activity, false, R.id.radioButtonFP1, 1, 4);
        Game game = d.renderer.game;
        d.playRound();
        back(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonResume).getVisibility());
        click(activity, R.id.buttonResume);
        // Resume shows the very same Game object, not a copy.
        assertSame(game, activity.mGlRenderer.game);
        int[] boxes = d.board().boxes.clone();

        // Destroying the activity and building a new one acts as a restart; the game comes back
        // from what was saved, with the same boxes and stroke count.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ActivityOnline.class).setup();
        activity = controller.get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonResume).getVisibility());
        click(activity, R.id.buttonResume);
        GameDriver restored = new GameDriver(activity.mGlRenderer);
        restored.start();
        assertArrayEquals(boxes, restored.board().boxes);
        assertEquals(game.boards.size(), restored.renderer.game.boards.size());

        // A finished game can't be resumed.
        playToTheEnd(restored);
        // The result dialog is dismissed before going back; a finished game leaves Resume hidden.
        GameDriver.dialog(activity).dismiss();
        back(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonResume).getVisibility());
    }

    @Test
    public void soundToggleKeptAcrossRestart() {
        ToggleButton sound = activity.findViewById(R.id.toggleButtonSound);
        // Sound is off on a first start.
        assertFalse(sound.isChecked());
        click(activity, R.id.toggleButtonSound);
        assertTrue(App.getApp().soundEffects.getSoundOn());
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(ActivityOnline.class).setup().get();
        // The new activity reads the stored choice back into both the button and the sound
        // effects.
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButtonSound)).isChecked());
        assertTrue(App.getApp().soundEffects.getSoundOn());
    }

    @Test
    public void launchServiceAnswersAndExitFinishes() {
        click(activity, R.id.buttonLaunchService);
        // The service button only shows a toast with this text.
        assertEquals("Service no longer available", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.buttonExit);
        assertTrue(activity.isFinishing());
    }

    /** Elo and score of a won and of a lost game at AI level 3, 6 balls, the player starting. */
    @Test
    public void eloAndScoreRules() {
        Statistics statistics = activity.statistics;
        // 900 is the rating counted for AI level 3.
        activity.playerSettings.elo = 900;
        GameDriver.endGame(activity, 3, 6, 30, 18, 600000);
        // Even elo against level 3 (900): 52 x 0.5 = 26 won; score 17 x 400 x 6 x (1 + 92 % + 20 %).
        assertEquals(926, activity.playerSettings.elo);
        idle();
        assertTrue(dialogText(activity), dialogText(activity).endsWith("Your score is 86496"));

        GameDriver.endGame(activity, 3, 6, 18, 30, 600000);
        // The player is now 26 above 900, so the loss costs 27, one more than the even win gained.
        assertEquals(926 - 27, activity.playerSettings.elo);
        assertEquals(1, statistics.wonGames);
        // showStats writes the summary into the given text view.
        statistics.showStats(activity.findViewById(R.id.textViewStats));
        String stats = ((TextView) activity.findViewById(R.id.textViewStats)).getText().toString();
        // The loss scores the participation: 10 per game played.
        assertTrue(stats, stats.contains("Cumulated : " + (86496 + 20)));
        assertTrue(stats, stats.contains("Best elo : 926"));
    }
}
