/*
 * Runs one Kalah game frame by frame: boards holds one Board per stroke, each with a list of
 * animation moves. animate() replays those moves through layout with delays, and nextStroke then
 * picks the following stroke. A stroke comes from one of three sources: a tap stored in playIndex
 * by actionPointerDown, an online opponent index queued by storeOnlinePlayIndex, or a Strategy
 * searched on a worker thread that reports through the volatile strategyStatus. Tapping a Kalaha
 * offline makes nextMove choose a board to go back to, and undoMove then plays moves backwards and
 * drops boards. Offline games are written by saveState and rebuilt by restoreOldGame, which
 * replays the stored stroke indexes.
 */
package com.torrarix.kahalagame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;
import android.widget.Toast;

import com.torrarix.kahalagame.base.Board;
import com.torrarix.kahalagame.base.SimpleMove;
import com.torrarix.kahalagame.base.Strategy;
import com.torrarix.utils.Util;

import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Game {
    /**
     * Values of strategyStatus: -1 while a search runs, -2 when idle, and any value from 0 up is
     * the stroke found; 0 is also written to reducedDepth to abort a search.
     */
    private static final int STRATEGY_ABORT_SEARCHING = 0;
    private static final int STRATEGY_STATUS_SEARCHING = -1;
    private static final int STRATEGY_STATUS_IDLE = -2;
    /**
     * Delays are in the same unit as the elapsed time animate receives; UNDO_ACCELERATOR makes
     * undo play 2.5 times faster.
     */
    private static final float DELAY_BETWEEN_STROKES = 1.5f;
    private static final float DELAY_BETWEEN_MOVEMENTS = 0.4f;
    private static final float UNDO_ACCELERATOR = 2.5f;
    /**
     * Thinking-time thresholds for the local player online; 70 - 55 gives the 15 seconds announced
     * by the second warning.
     */
    private static final float ONLINE_THINKING_TIME_WARNING1 = 40;
    private static final float ONLINE_THINKING_TIME_WARNING2 = 55;
    private static final float ONLINE_THINKING_TIME_LIMIT = 70;
    public GameSettings settings;
    Vector<Board> boards;

    SpecRenderer renderer;
    public BoardLayout layout;
    static final int NONE = -1;
    /**
     * Box suggested by the advice strategy, or NONE until one is found for the current board.
     */
    private int advice;
    /**
     * Index of the box where the ball path starts, with 6 = playerA / 13 = playerB
     */
    int playIndex;
    /**
     * Filled by storeOnlinePlayIndex and drained one index per frame by getOnlinePlayIndex, both
     * under a lock on the list.
     */
    private final LinkedList<Integer> onlinePlayIndex; // stores indexes received online
    /**
     * -1: no undo / other: index of the stroke to undo back to
     */
    int undoStroke;
    /**
     * Written by the search thread and read by the frame loop, hence volatile.
     */
    private volatile int strategyStatus;
    /**
     * Bitmask of pickable boxes, bit n for box n; NONE (-1) has every bit set, so any box passes
     * the check in actionPointerDown.
     */
    int playMask;
    Play playIndication;
    /**
     * Player of the stroke being displayed, -1 when none
     */
    int strokePlayer;
    /**
     * Time left before the next animation step; steps add to it, so an overshoot below zero is
     * carried into the next wait.
     */
    private float moveDelay;
    private float delayBetweenStrokes;
    private long lastDate;
    /**
     * Playing time in milliseconds, saved and restored with the game.
     */
    private int duration;
    /**
     * endAnalyzed stays true once statistics have recorded an end; endToastShown stops nextMove
     * from analyzing again until an undo clears it.
     */
    private boolean endToastShown;
    private boolean endAnalyzed;
    /**
     * Time the local player has spent on the current online stroke.
     */
    private float onlineThinkingTime;
    Point animationViewPosition;
    /**
     * Board the running or finished search was started for, compared by identity to drop stale
     * results.
     */
    private Board currentBoard;
    private Strategy currentStrategy;
    /**
     * Initial random boxes, two per side, or -1 each when no random move was made; saved and
     * restored so the opening can be rebuilt.
     */
    private final int[] randomBoxes = {-1, -1, -1, -1};
    private ActivityOnline activity;
    private State state;
    /**
     * Set for a new offline game so the computer's first stroke comes from findFirstStroke instead
     * of a search.
     */
    private boolean firstStroke;

    public Game(SpecRenderer renderer, GameSettings settings) {
        this.renderer = renderer;
        this.settings = settings;
        setState(State.STARTING);
        boards = new Vector<Board>();
        final Board board = new Board(this.settings.crit.balls, this.settings.crit.ending, this.settings.crit.empty,
          this.settings.firstPlayer, true);
        // The initial board starts with one stroke-length wait, so the first stroke begins after
        // delayBetweenStrokes.
        board.moves.add(new SimpleMove(SimpleMove.Type.WAIT_BETWEEN_STROKES, 1f));
        boards.add(board);
        advice = NONE;
        playIndex = NONE;
        onlinePlayIndex = new LinkedList<Integer>();
        undoStroke = NONE;
        strategyStatus = STRATEGY_STATUS_IDLE;

        // Online games neither make a random opening nor restore a saved game.
        if (this.settings.isOnline) {
            layout = new BoardLayout(board, this);
        } else {
            if (this.settings.createNewGame) {
                firstStroke = true;
                if (this.settings.randomMove) {
                    Random random = new Random();
                    // 5 - nextInt(6) yields a box from 0 to 5 on A's side; 12 - nextInt(6) yields
                    // one from 7 to 12 on B's side.
                    randomBoxes[0] = 5 - random.nextInt(6);
                    randomBoxes[1] = 5 - random.nextInt(6);
                    randomBoxes[2] = 12 - random.nextInt(6);
                    randomBoxes[3] = 12 - random.nextInt(6);
                    board.initialRandomMove(randomBoxes);
                }
                layout = new BoardLayout(board, this);
            } else {
                restoreOldGame();
            }
        }
        strokePlayer = boards.lastElement().player;
        computePlayIndication();
        playMask = NONE;
        delayBetweenStrokes = DELAY_BETWEEN_STROKES;
        // activity stays null for any other activity class. With the formula below, a player with
        // no games gets a factor of 0.4, giving 0.6; after 10 games it is 0.25, giving 0.375.
        if (this.renderer.mActivity.getClass() == ActivityOnline.class) {
            activity = (ActivityOnline) this.renderer.mActivity;
            // Online, the delay between strokes gets shorter as the player has played more games
            delayBetweenStrokes *= .1f + .3f / (.1f * activity.statistics.totalGames + 1);
        }
    }

    /**
     * Builds a game with fixed default settings (six balls, level 1) and no renderer, boards or
     * layout.
     */
    Game() {
        settings = new GameSettings();
        settings.crit.balls = 6;
        settings.aiLevel = 1;
        settings.aiOrPlayer = 1;
        settings.playerAOrB = GameSettings.FIRST_PLAYER_A;
        settings.showAdvice = true;
        settings.showCount = false;
        settings.crit.ending = 1;
        settings.crit.empty = false;
        settings.randomMove = false;
        advice = NONE;
        playIndex = NONE;
        onlinePlayIndex = new LinkedList<Integer>();
        undoStroke = NONE;
        strategyStatus = STRATEGY_STATUS_IDLE;
        playMask = NONE;
        playIndication = Play.NO_PLAY;
        delayBetweenStrokes = DELAY_BETWEEN_STROKES;
    }

    /**
     * Maps an end reason to its short statistics code, e.g. ONLINE_OPPONENT_ABANDON to "OA".
     */
    static String endToString(End end) {
        switch (end) {
            case NORMAL:
                return "N";
            case UNDO:
                return "U";
            case ONLINE_ABANDON:
                return "A";
            case ONLINE_OPPONENT_ABANDON:
                return "OA";
        }
        return "";
    }

    /**
     * Rebuilds a saved offline game by replaying each stored stroke on a copy of the previous
     * board. strokes[0] stays unused because boards already holds the initial board, so strokesNb
     * counts boards, not strokes.
     */
    private void restoreOldGame() {
        if (settings.strategy != null) {
            settings.strategy.limitRandom();
        }
        SharedPreferences prefs = renderer.mActivity.getSharedPreferences(App.PREF_FILE, Context.MODE_PRIVATE);
        duration = prefs.getInt(App.KEY_GAME_DURATION, 100000);
        int strokesNb = prefs.getInt(App.KEY_STROKES_NB, 0);
        int[] strokes = new int[strokesNb];
        for (int n = 1; n < strokesNb; n++) {
            strokes[n] = prefs.getInt(App.KEY_STROKE + n, 0);
        }
        for (int i = 0; i < randomBoxes.length; i++) {
            randomBoxes[i] = prefs.getInt(App.KEY_RANDOM_BOXES + i, -1);
        }
        firstStroke = false;
        setState(State.RESTORED);
        // The random opening is replayed first so that later strokes start from the same position
        // as before.
        boards.lastElement().initialRandomMove(randomBoxes);
        layout = new BoardLayout(boards.lastElement(), this);
        for (int n = 1; n < strokesNb; n++) {
            Board b = new Board(true);
            b.copyFrom(boards.lastElement(), true);
            b.play(strokes[n]);
            b.moveIndex = 0;
            // MOVE steps are applied to the layout at once, without animation; moveIndex ends at
            // moves.size(), so nextMove finds nothing pending and goes on to the next stroke.
            while (b.moveIndex < b.moves.size()) {
                SimpleMove move = b.moves.get(b.moveIndex);
                if (move.type == SimpleMove.Type.MOVE) {
                    layout.moveBall(move.from, move.to);
                }
                b.moveIndex++;
            }
            boards.add(b);
        }
        if (activity != null) activity.statistics.analyzeBoard(boards);
        // The next stroke waits one full stroke delay after the restored position appears.
        moveDelay = DELAY_BETWEEN_STROKES;
    }

    State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    public void initAnimationViewPosition() {
        animationViewPosition = App.getTopLeft(activity.mGlAnimationView);
    }

    /**
     * Chooses the banner for strokePlayer, using the AGAIN form when the board before the last had
     * the same player to move. Player B only gets a banner when reverseDisplayForPlayerB is set;
     * NONE or any other value gives NO_PLAY.
     */
    private void computePlayIndication() {
        playIndication = Play.NO_PLAY;
        int oldPlayer = -1; // No previous player at first stroke
        if (boards.size() >= 2) {
            oldPlayer = boards.get(boards.size() - 2).player;
        }
        switch (strokePlayer) {
            case Board.KALAHA_PLAYER_A:
                playIndication = strokePlayer == oldPlayer ? Play.PLAYER_A_AGAIN : Play.PLAYER_A;
                break;
            case Board.KALAHA_PLAYER_B:
                if (settings.reverseDisplayForPlayerB) {
                    playIndication = strokePlayer == oldPlayer ? Play.PLAYER_B_AGAIN : Play.PLAYER_B;
                }
                break;
        }
    }

    public void draw(GL10 gl) {
        layout.draw(gl);
    }

    public void animate(float elapsed) {
        long currentDate = System.currentTimeMillis();
        int interval = (int) (currentDate - lastDate);
        lastDate = currentDate;
        // Gaps of 1000 ms or more are not counted, such as the first frame while lastDate is still
        // 0, or a pause.
        if (interval > 0 && interval < 1000) {
            duration += interval;
        }
        if (settings.isOnline) {
            getOnlinePlayIndex();
            // Reset online thinking time upon new stroke, it could have been manually set to negative value
            if (boards.lastElement().player == Board.KALAHA_PLAYER_B)
                onlineThinkingTime = 0;
            float lastThinkingTime = onlineThinkingTime;
            float newThinkingTime = lastThinkingTime + elapsed;
            // The else-if chain fires at most one threshold per frame, and only on the frame that
            // crosses it; analyzeEnd then sets the time far negative so no threshold is reached
            // again.
            if (lastThinkingTime < ONLINE_THINKING_TIME_WARNING1 && newThinkingTime >= ONLINE_THINKING_TIME_WARNING1) {
                Util.toast("Hurry up! Opponent is waiting.", Toast.LENGTH_LONG);
            } else if (lastThinkingTime < ONLINE_THINKING_TIME_WARNING2 && newThinkingTime >= ONLINE_THINKING_TIME_WARNING2) {
                Util.toast("Hurry up or game ended in 15 seconds...", Toast.LENGTH_LONG);
            } else if (lastThinkingTime < ONLINE_THINKING_TIME_LIMIT && newThinkingTime >= ONLINE_THINKING_TIME_LIMIT) {
                analyzeEnd(End.ONLINE_ABANDON);
                if (activity != null) activity.onlineAbandonOnTimeout();
            }
            onlineThinkingTime = newThinkingTime;
        }
        // During undo, both the layout and the backward replay run UNDO_ACCELERATOR times faster.
        if (undoStroke == NONE) {
            layout.animate(elapsed);
            nextMove(elapsed);
        } else {
            layout.animate(elapsed * UNDO_ACCELERATOR);
            undoMove(elapsed * UNDO_ACCELERATOR);
        }
    }

    /**
     * Plays the pending moves of the newest board one at a time, each gated by moveDelay and by
     * how many balls the layout still moves. Once all moves are played, it asks nextStroke for the
     * next stroke or records the end. A Kalaha in playIndex is an undo request instead.
     */
    private void nextMove(float elapsed) {
        if (playIndex != Board.KALAHA_PLAYER_A && playIndex != Board.KALAHA_PLAYER_B) {
            if (moveDelay > 0) {
                moveDelay -= elapsed;
            }
            // Board which moves animations are currently computed from
            Board board = boards.lastElement();
            if (board.moveIndex < board.moves.size()) { // If moves are pending
                if (moveDelay <= 0) {
                    // Two moves before the end of a stroke, the banner switches to the next player
                    // and a tap made during the animation is dropped; online, playIndex is kept
                    // when it holds an opponent box above KALAHA_PLAYER_A.
                    if (board.moveIndex == board.moves.size() - 2) {
                        strokePlayer = board.ended ? NONE : board.player;
                        computePlayIndication();
                        if ((!settings.isOnline || playIndex < Board.KALAHA_PLAYER_A) && playIndex != NONE) {
                            playIndex = NONE;
                        }
                    }
                    SimpleMove move = board.moves.get(board.moveIndex);
                    switch (move.type) {
                        case WAIT_BETWEEN_STROKES:
                            // A pending tap skips this wait; otherwise it waits until at most one
                            // ball is still moving.
                            if (layout.movingNb <= 1 || playIndex != NONE) {
                                board.moveIndex++;
                                moveDelay += delayBetweenStrokes * move.relativeDelay;
                            }
                            break;
                        case WAIT_BETWEEN_MOVES:
                            // Here every ball must have stopped, unless a tap is pending.
                            if (layout.movingNb == 0 || playIndex != NONE) {
                                board.moveIndex++;
                                moveDelay += DELAY_BETWEEN_STROKES * move.relativeDelay;
                            }
                            break;
                        case CAPTURE:
                            // A capture does not advance until no ball is moving.
                            if (layout.movingNb == 0) {
                                moveDelay += DELAY_BETWEEN_STROKES * move.relativeDelay;
                                layout.startCaptureAnimation(move.from, move.to);
                                board.moveIndex++;
                            }
                            break;
                        case MOVE:
                            layout.moveBall(move.from, move.to);
                            board.moveIndex++;
                            moveDelay += DELAY_BETWEEN_MOVEMENTS * move.relativeDelay;
                            break;
                        case BEEP:
                            // Sounds play outside the online activity, or on its game screen; the
                            // step is consumed either way.
                            if (activity == null || activity.screenId == ActivityOnline.SCREEN_GAME) {
                                switch (move.subType) {
                                    case 0:
                                        App.getApp().soundEffects.play(R.raw.waterdrop1);
                                        break;
                                    case 1:
                                        App.getApp().soundEffects.play(R.raw.waterdrop01);
                                        break;
                                    case 2:
                                        App.getApp().soundEffects.play(R.raw.play_again);
                                        break;
                                }
                            }
                            board.moveIndex++;
                            break;
                    }
                }
            } else /* Board.moveIndex == board.moves.size() */ {
                // Reaching the end again after an undo records End.UNDO, because endAnalyzed is
                // already set.
                if (!board.ended)
                    nextStroke(board);
                else if (!endToastShown && activity != null)
                    if (endAnalyzed) analyzeEnd(End.UNDO);
                    else analyzeEnd(End.NORMAL);
            }
        } else /* playIndex is a Kalaha: undo request */ {
            // Find the stroke to undo
            undoStroke = boards.size() - 2;
            // Goes back to the newest earlier board where the tapping player is to move. For
            // example, with 5 boards, board 3 to B and board 2 to A, tapping A's Kalaha gives
            // undoStroke 2, and undoMove drops boards until 3 remain; it stops at 0 if no such
            // board exists.
            while (undoStroke > 0 && boards.get(undoStroke).player != playIndex) {
                undoStroke--;
            }
            // Don't undo but start animation
            endToastShown = false;
            // Clearing playIndex and advice keeps later frames from acting on the tap; a running
            // search is told to abort.
            playIndex = NONE;
            advice = NONE;
            if (strategyStatus == STRATEGY_STATUS_SEARCHING) {
                currentStrategy.reducedDepth = STRATEGY_ABORT_SEARCHING;
            }
        }
    }

    /**
     * For the abandon reasons, records the end in statistics at most once: after any analysis,
     * ONLINE_ABANDON and ONLINE_OPPONENT_ABANDON are ignored, while NORMAL and UNDO are always
     * recorded. The large negative thinking time keeps the online warnings from firing again.
     */
    void analyzeEnd(End end) {
        if (!endAnalyzed || (end != End.ONLINE_ABANDON && end != End.ONLINE_OPPONENT_ABANDON)) {
            activity.statistics.analyzeEndingBoard(boards, settings, end, duration);
            endAnalyzed = true;
            endToastShown = true;
            onlineThinkingTime = -100000;
        }
    }

    /**
     * Picks the stroke that follows board from one of three sources, checked in order: the
     * computer strategy on B's turn, a tap on a box of the side to move, or the advice strategy.
     * Nothing happens until one of them yields a stroke; searches are polled each frame through
     * computeBestStroke.
     */
    private void nextStroke(Board board) {
        int stroke = NONE;
        if (board.player == Board.KALAHA_PLAYER_B && settings.strategy != null) {
            if (firstStroke) {
                stroke = settings.strategy.findFirstStroke(board);
                firstStroke = false;
            } else {
                computeBestStroke(settings.strategy, board);
                if (strategyStatus >= 0) {
                    // A result at or below KALAHA_PLAYER_A is treated as no stroke, and the status
                    // is reset so a new search starts on the next frame.
                    stroke = strategyStatus <= Board.KALAHA_PLAYER_A ? NONE : strategyStatus;
                    strategyStatus = STRATEGY_STATUS_IDLE;
                }
            }
        } else if (playIndex >= board.player - Board.BOXES_PLAYER_NB && playIndex < board.player) {
            stroke = playIndex;
            playIndex = NONE;
            advice = NONE;
            playIndication = Play.NO_PLAY;
            if (settings.showAdvice) {
                layout.updateAdvice(advice);
            }
            // Zero delay starts the stroke's animation at once; an advice search that is still
            // running is aborted.
            moveDelay = 0;
            if (strategyStatus == STRATEGY_STATUS_SEARCHING) {
                currentStrategy.reducedDepth = STRATEGY_ABORT_SEARCHING;
            }
        } else if (advice == NONE && settings.adviceStrategy != null
          && (board.player == Board.KALAHA_PLAYER_A || !settings.isOnline)) {
            // Advice is searched once per board, for A's turn, or for either side offline.
            computeBestStroke(settings.adviceStrategy, board);
            if (strategyStatus >= 0) {
                advice = strategyStatus;
                strategyStatus = STRATEGY_STATUS_IDLE;
                // Online, the found stroke is played directly rather than shown.
                if (settings.isOnline) {
                    stroke = advice;
                    advice = NONE;
                }
                layout.updateAdvice(advice);
            }
        }
        if (stroke != NONE) {
            // The undo tip shows for a first-time player offline, on B's turn with at least six
            // boards; bumping oldTotalGames keeps it from showing again.
            if (activity != null && activity.statistics.oldTotalGames == 0
              && boards.size() >= 6 && board.player == Board.KALAHA_PLAYER_B && !settings.isOnline) {
                activity.showDialog(ActivityOnline.RC_DIALOG_BOX_TIP_UNDO, "Tip: To undo, simply tap\non your Kalaha\n(oval pit on the right)",
                  .08f, null, null, .05f, 0, "Dismiss");
                activity.statistics.oldTotalGames++;
            }
            // Only strokes from A's side are sent, shifted by 7: box 2 goes out as 9.
            if (settings.isOnline && activity != null && stroke <= Board.KALAHA_PLAYER_A) {
                activity.sendIndex(stroke + 7);
            }
            Board nextBoard = new Board(true);
            nextBoard.copyFrom(board, true);
            nextBoard.play(stroke);
            // The new board is appended after playing, so nextMove animates its moves from the
            // next frame on; the online timer restarts.
            onlineThinkingTime = 0;
            boards.add(nextBoard);
            if (activity != null)
                activity.statistics.analyzeBoard(boards);
        }
    }

    private void computeBestStroke(final Strategy strategy, final Board board) {
        // Only one search runs at a time; callers poll strategyStatus each frame until it turns
        // non-negative. A result found for another board, such as one undone meanwhile, is
        // dropped and a new search starts.
        if (strategyStatus >= 0 && currentBoard != board) {
            strategyStatus = STRATEGY_STATUS_IDLE;
        }
        if (strategyStatus == STRATEGY_STATUS_IDLE) {
            strategyStatus = STRATEGY_STATUS_SEARCHING;
            currentStrategy = strategy;
            currentBoard = board;
            // The worker reads the fields rather than the parameters, and only a search that was
            // not aborted through reducedDepth publishes its stroke.
            final Runnable r = new Runnable() {
                public void run() {
                    int stroke = currentStrategy.findBestStroke(currentBoard);
                    // We've been aborted
                    if (currentStrategy.reducedDepth == STRATEGY_ABORT_SEARCHING) {
                        strategyStatus = STRATEGY_STATUS_IDLE;
                    } else {
                        strategyStatus = stroke;
                    }
                }
            };
            new Thread(r).start();
        }
    }

    /**
     * Replays the newest board's moves backwards, moving each ball from to back to from with a
     * delay; other steps are passed over with no delay. A board with no moves left is removed, and
     * undo stops once boards holds undoStroke + 1 boards, after which the banner is restored.
     */
    private void undoMove(float elapsed) {
        if (moveDelay > 0) {
            moveDelay -= elapsed;
        } else {
            // No banner is shown while undoing.
            strokePlayer = NONE;
            computePlayIndication();
            Board board = boards.lastElement();
            if (board.moves == null || board.moveIndex <= 0) { // If no more moves to this board, delete it and continue to next
                boards.remove(boards.size() - 1);
                if (boards.size() <= undoStroke + 1) {
                    undoStroke = NONE;
                    strokePlayer = boards.lastElement().player;
                    computePlayIndication();
                }
            } else {
                SimpleMove move = board.moves.get(board.moveIndex - 1);
                switch (move.type) {
                    case WAIT_BETWEEN_STROKES:
                    case WAIT_BETWEEN_MOVES:
                    case CAPTURE:
                    case BEEP:
                        board.moveIndex--;
                        break;
                    case MOVE:
                        layout.moveBall(move.to, move.from);
                        board.moveIndex--;
                        moveDelay += DELAY_BETWEEN_MOVEMENTS * move.relativeDelay;
                        break;
                }
            }
        }
    }

    /**
     * Turns a tap into playIndex when its box's bit is set in playMask; nextMove and nextStroke
     * act on it in later frames.
     */
    void actionPointerDown(float xPixel, float yPixel) {
        int pickedBox = layout.findBoxIndex(xPixel, yPixel);
        if (settings.isOnline && (pickedBox == Board.KALAHA_PLAYER_A || pickedBox == Board.KALAHA_PLAYER_B)) {
            if (activity != null) activity.statistics.displayOnlineInfosUponUndo(settings);
            // Tapping the own Kalaha while no search is running removes the advice strategy
            if (pickedBox == Board.KALAHA_PLAYER_A && strategyStatus == STRATEGY_STATUS_IDLE) {
                settings.adviceStrategy = null;
            }
        } else if (!settings.isOnline || pickedBox <= Board.KALAHA_PLAYER_A) // Never allow picking online opponent box
        {
            // The shift binds before &, so this tests bit pickedBox of playMask.
            if ((1 << pickedBox & playMask) != 0) {
                playIndex = pickedBox;
            }
        }
    }

    /**
     * Queues a received box index under the lock shared with getOnlinePlayIndex.
     */
    void storeOnlinePlayIndex(int index) {
        synchronized (onlinePlayIndex) {
            onlinePlayIndex.add(index);
        }
    }

    /**
     * Takes the oldest queued index only when it isn't A's turn and no opponent box is already
     * pending in playIndex.
     */
    private void getOnlinePlayIndex() {
        if (boards.lastElement().player == Board.KALAHA_PLAYER_A) return;
        if (playIndex > Board.KALAHA_PLAYER_A) return;

        synchronized (onlinePlayIndex) {
            if (!onlinePlayIndex.isEmpty()) {
                playIndex = onlinePlayIndex.removeFirst();
            }
        }
    }

    boolean isEnded() {
        return boards.lastElement().ended;
    }

    /**
     * Stores duration, the end flag, and the box index that produced each board from index 1 on. A
     * last board whose moves are still playing is left out, so it is played afresh after a
     * restore; e.g. 5 boards with the last one mid-animation store a count of 4 and three strokes.
     */
    void saveState(SharedPreferences.Editor editor) {
        // Online games are not saved.
        if (settings.isOnline) return;
        Util.log(Log.DEBUG, this, "savePreferences()");
        editor.putInt(App.KEY_GAME_DURATION, duration);
        int length = boards.size();
        Board lastBoard = boards.lastElement();
        editor.putBoolean(App.KEY_GAME_OVER, lastBoard.ended);
        if (lastBoard.moves != null && lastBoard.moveIndex < lastBoard.moves.size()) {
            length--;
        }
        editor.putInt(App.KEY_STROKES_NB, length);
        for (int n = 1; n < length; n++) {
            editor.putInt(App.KEY_STROKE + n, boards.get(n).boxIndex);
        }
        for (int i = 0; i < randomBoxes.length; i++) {
            editor.putInt(App.KEY_RANDOM_BOXES + i, randomBoxes[i]);
        }
    }

    /**
     * Set to STARTING by the constructor and to RESTORED when a saved game is rebuilt.
     */
    public enum State {STARTING, RUNNING, ENDING, ENDED, RESTORED}

    /**
     * Reason passed to analyzeEnd; endToString maps it to a short code.
     */
    public enum End {NORMAL, UNDO, ONLINE_ABANDON, ONLINE_OPPONENT_ABANDON}

    /**
     * Banner chosen by computePlayIndication; the AGAIN forms mark a player moving twice in a row.
     */
    public enum Play {NO_PLAY, PLAYER_A, PLAYER_A_AGAIN, PLAYER_B, PLAYER_B_AGAIN}
}
