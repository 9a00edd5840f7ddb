package com.torrarix.kahalagame;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torrarix.gl.GlShapeTexture;
import com.torrarix.kahalagame.base.Board;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * Plays the GPU's part for the board under Robolectric, where GLSurfaceView never gets a surface:
 * a GL10 that does nothing is handed to the renderer's surface calls and frames, and taps are given
 * at a pit's screen point.
 */
final class GameDriver {
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == float.class) return 0f;
                return null;
            });
    static final int WIDTH = 1280, HEIGHT = 720;

    final SpecRenderer renderer;

    GameDriver(SpecRenderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, WIDTH, HEIGHT);
    }

    /** Draws frames in real time until the game on screen is a new one, running. */
    Game start() {
        Game old = renderer.game;
        for (int i = 0; i < 400 && (renderer.game == old || renderer.game.getState() != Game.State.RUNNING); i++) {
            frame();
        }
        return renderer.game;
    }

    void frame() {
        renderer.onDrawFrame(GL);
        sleep(2);
    }

    /** Steps the game's own time by 50 ms a call, faster than the clock, until done or 600 s. */
    boolean stepUntil(BooleanSupplier done) {
        for (int i = 0; i < 12000; i++) {
            if (done.getAsBoolean()) return true;
            renderer.game.animate(0.05f);
            renderer.game.draw(GL);
            if (i % 20 == 0) sleep(1); // lets a computer's search thread run
        }
        return done.getAsBoolean();
    }

    void step(float seconds) {
        for (float t = 0; t < seconds; t += 0.05f) renderer.game.animate(0.05f);
    }

    /** Taps the screen where the layout places the given box (0-13). */
    void tap(int box) {
        PointF point = screenPoint(box);
        renderer.onTouchEvent(point.x, point.y);
    }

    /** A screen point where the layout places the given box (0-13). */
    PointF screenPoint(int box) {
        for (int y = 0; y < HEIGHT; y += 4) {
            for (int x = 0; x < WIDTH; x += 4) {
                if (renderer.game.layout.findBoxIndex(renderer.toX(x), renderer.toY(y)) == box) {
                    return new PointF(x, y);
                }
            }
        }
        throw new AssertionError("box " + box + " not on screen");
    }

    Board board() {
        return renderer.game.boards.lastElement();
    }

    /** True when every move of the last stroke is shown and the given side is to play. */
    boolean waitsFor(int player) {
        Board b = board();
        return b.ended || (b.moveIndex == b.moves.size() && b.player == player && renderer.game.playIndex == Game.NONE);
    }

    /** Player A taps its first non-empty pit until the computer has answered or the game ended. */
    void playRound() {
        int first = renderer.game.boards.size();
        while (!board().ended && !computerMovedSince(first)) {
            Board b = board();
            for (int pit = 0; pit < 6; pit++) {
                if (b.boxes[pit] > 0) {
                    tap(pit);
                    break;
                }
            }
            int strokes = renderer.game.boards.size();
            if (!stepUntil(() -> renderer.game.boards.size() > strokes && waitsFor(6))) {
                throw new AssertionError("no answer on " + board());
            }
        }
    }

    private boolean computerMovedSince(int first) {
        for (int n = first; n < renderer.game.boards.size(); n++) {
            if (renderer.game.boards.get(n - 1).player == 13) return true;
        }
        return false;
    }

    /** New Game, the start screen's choices, Start: the board of the new game, running. */
    static GameDriver newGame(ActivityOnline activity, boolean pvp, int firstPlayerButton, int aiLevel, int balls) {
        click(activity, R.id.buttonNewGame);
        ((RadioGroup) activity.findViewById(R.id.radioGroupPlayers)).check(pvp ? R.id.radioButtonPvP : R.id.radioButtonPvA);
        ((RadioGroup) activity.findViewById(R.id.radioGroupFP)).check(firstPlayerButton);
        ((SeekBar) activity.findViewById(R.id.seekBarLevel)).setProgress(aiLevel - 1);
        ((SeekBar) activity.findViewById(R.id.SeekBarNbByBox)).setProgress(balls - 3);
        click(activity, R.id.buttonStart);
        GameDriver driver = new GameDriver(activity.mGlRenderer);
        driver.start();
        return driver;
    }

    /** Ends a game against the computer with the given kalahas, as Game does through Statistics. */
    static void endGame(ActivityOnline activity, int aiLevel, int balls, int mine, int theirs, int durationMs) {
        GameSettings settings = new GameSettings();
        settings.aiLevel = aiLevel;
        settings.crit.balls = balls;
        settings.configure(false); // the player starts
        Vector<Board> boards = new Vector<>();
        Board end = new Board(0, 0, false, 6, false);
        end.boxes[6] = mine;
        end.boxes[13] = theirs;
        boards.add(end);
        activity.statistics.analyzeEndingBoard(boards, settings, Game.End.NORMAL, durationMs);
    }

    /** The dialog on screen, if any. */
    static GeneralDialog dialog(AppCompatActivity activity) {
        GeneralDialog last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GeneralDialog && f.isAdded()) last = (GeneralDialog) f;
        }
        return last;
    }

    static String dialogText(AppCompatActivity activity) {
        GeneralDialog d = dialog(activity);
        return d == null ? null : ((TextView) d.requireView().findViewById(R.id.textMessage)).getText().toString();
    }

    static void clickDialog(AppCompatActivity activity, int buttonId) {
        dialog(activity).requireView().findViewById(buttonId).performClick();
        idle();
    }

    static void back(ActivityOnline activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Centre of a quad of a shape, in game units. */
    static PointF quadCenter(GlShapeTexture shape, int quad) {
        FloatBuffer first = shape.getFloatBuffer(quad * 4, 0);
        float x0 = first.get(first.position()), y0 = first.get(first.position() + 1);
        FloatBuffer last = shape.getFloatBuffer(quad * 4 + 3, 0);
        return new PointF((x0 + last.get(last.position())) / 2, (y0 + last.get(last.position() + 1)) / 2);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(ActivityOnline activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) {
        try {
            Class<?> c = object.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(object);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
