/*
 * Holds the rules and preferences of one game, which restoreState reads from SharedPreferences and
 * saveState writes back. configure derives the runtime values from them: the computer strategy,
 * the advice strategy, the first player and whether B's side is shown reversed. Game reads these
 * fields when it builds boards and picks strokes, and statString flattens them into one
 * semicolon-separated record.
 */
package com.torrarix.kahalagame;

import android.content.SharedPreferences;

import com.torrarix.kahalagame.base.Board;
import com.torrarix.kahalagame.base.Strategy;
import com.torrarix.kahalagame.base.StrategyBoxGoal;
import com.torrarix.kahalagame.base.StrategySeries;
import com.torrarix.kahalagame.online.Criteria;

public class GameSettings {
    /**
     * Values of playerAOrB; in TOGGLE mode the first player alternates through toggleFirstPlayer
     * and playerAOrBToggle.
     */
    public static final int FIRST_PLAYER_A = 0;
    public static final int FIRST_PLAYER_B = 1;
    public static final int FIRST_PLAYER_TOGGLE = 2;
    // Prefs
    public Criteria crit = new Criteria();
    boolean showCount;
    boolean showAdvice;
    boolean randomMove;
    boolean tutorial;
    public int waitingDuration;
    int playerAOrB; // Player which plays first in the game
    private int playerAOrBToggle; // Used when toggling
    /**
     * Which sides are played by the computer (0: computer plays player B)
     */
    int aiOrPlayer;
    int aiLevel;
    boolean reverseDisplayForPlayerB;
    boolean createNewGame;
    boolean isOnline;
    boolean isPractice;
    /**
     * Board player who plays first (6 or 13)
     */
    int firstPlayer;
    /**
     * Computer player, built by configure offline when aiOrPlayer is 0; set to null for online
     * play.
     */
    Strategy strategy;
    /**
     * Advice source, built by configure offline when showAdvice is set; set to null for online
     * play.
     */
    Strategy adviceStrategy;
    /**
     * Settings of the online opponent, appended to statString when present; configure clears it.
     */
    GameSettings opponent;
    public String name;
    public long dateId;
    public int elo;

    GameSettings() {

    }

    /**
     * Configurations that don't change unless settings manually updated
     */
    void configure(boolean isOnline) {
        // Online play clears both strategies and the reversed display; offline, these are rebuilt
        // from aiOrPlayer, aiLevel and showAdvice.
        this.isOnline = isOnline;
        opponent = null;
        if (isOnline) {
            reverseDisplayForPlayerB = false; // No A/B display in online mode
            strategy = null;
            adviceStrategy = null;
        } else {
            reverseDisplayForPlayerB = aiOrPlayer == 1;
            if (aiOrPlayer == 0) {
                // Levels below 6 use StrategyBoxGoal for 5 or fewer balls per box and Strategy
                // otherwise; from level 6 on, StrategySeries gets the level minus one, e.g. level
                // 7 builds StrategySeries(6).
                if (aiLevel < 6) {
                    if (crit.balls <= 5)
                        strategy = new StrategyBoxGoal(aiLevel, crit.balls);
                    else
                        strategy = new Strategy(aiLevel);
                } else strategy = new StrategySeries(aiLevel - 1);
            }
            // Computer advice
            if (showAdvice) {
                // The advice level grows more slowly than aiLevel: level 4 gives Strategy(2), and
                // level 8 gives Strategy(3).
                adviceStrategy = new Strategy(aiLevel / 3 + 1);
                adviceStrategy.noRandom();
            }
            switch (playerAOrB) {
                case FIRST_PLAYER_B:
                    firstPlayer = Board.KALAHA_PLAYER_B;
                    break;
                case FIRST_PLAYER_TOGGLE:
                    // In toggle mode, playerAOrBToggle 0 means A starts and 1 means B starts.
                    firstPlayer = playerAOrBToggle == 0 ? Board.KALAHA_PLAYER_A : Board.KALAHA_PLAYER_B;
                    break;
                case FIRST_PLAYER_A:
                default:
                    firstPlayer = Board.KALAHA_PLAYER_A;
                    break;
            }
        }
    }

    void toggleFirstPlayer() {
        // Flips only in toggle mode; firstPlayer changes on the next call to configure.
        if (playerAOrB == FIRST_PLAYER_TOGGLE) {
            if (playerAOrBToggle == 0) {
                playerAOrBToggle = 1;
            } else {
                playerAOrBToggle = 0;
            }
        }
    }

    /**
     * Copies rules, preferences, identity and createNewGame, but not name, tutorial or strategies,
     * and then configures for online play, which also clears the strategies and the opponent.
     */
    void copy(GameSettings copy) {
        crit.balls = copy.crit.balls;
        aiOrPlayer = copy.aiOrPlayer;
        aiLevel = copy.aiLevel;
        playerAOrB = copy.playerAOrB;
        playerAOrBToggle = copy.playerAOrBToggle;
        showCount = copy.showCount;
        showAdvice = copy.showAdvice;
        crit.ending = copy.crit.ending;
        crit.empty = copy.crit.empty;
        randomMove = copy.randomMove;
        waitingDuration = copy.waitingDuration;
        dateId = copy.dateId;
        elo = copy.elo;
        createNewGame = copy.createNewGame;
        configure(true);
    }

    /**
     * Builds an 18-field record with each field followed by ';': 13 own values, with booleans as
     * 0/1 and one fixed 0, then the opponent's id, a fixed 0, balls, ending rule and empty flag,
     * or five empty fields when there is no opponent, so field positions never shift.
     */
    String statString() {
        StringBuilder sb = new StringBuilder();
        sb.append(dateId);
        sb.append(';');
        sb.append(aiOrPlayer);
        sb.append(';');
        sb.append(playerAOrB);
        sb.append(';');
        sb.append(aiLevel);
        sb.append(';');
        sb.append(booleanToInt(showCount));
        sb.append(';');
        sb.append(booleanToInt(showAdvice));
        sb.append(';');
        sb.append(booleanToInt(randomMove));
        sb.append(';');
        sb.append(booleanToInt(isOnline));
        sb.append(';');
        sb.append(0);
        sb.append(';');
        sb.append(crit.balls);
        sb.append(';');
        sb.append(crit.ending);
        sb.append(';');
        sb.append(booleanToInt(crit.empty));
        sb.append(';');
        sb.append(waitingDuration);
        sb.append(';');
        if (opponent != null) {
            sb.append(opponent.dateId);
            sb.append(';');
            sb.append(0);
            sb.append(';');
            sb.append(opponent.crit.balls);
            sb.append(';');
            sb.append(opponent.crit.ending);
            sb.append(';');
            sb.append(booleanToInt(opponent.crit.empty));
            sb.append(';');
        } else {
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * Persists rules, preferences and identity; isOnline, waitingDuration and createNewGame are
     * not written here.
     */
    void saveState(SharedPreferences.Editor editor) {
        editor.putInt(App.KEY_NB_BY_BOX, crit.balls);
        editor.putInt(App.KEY_AI_LEVEL, aiLevel);
        editor.putInt(App.KEY_PLAYERS, aiOrPlayer);
        editor.putInt(App.KEY_FIRST_PLAYER, playerAOrB);
        editor.putInt(App.KEY_TOGGLE_FIRST_PLAYER, playerAOrBToggle);
        editor.putBoolean(App.KEY_SHOW_ADVICE, showAdvice);
        editor.putBoolean(App.KEY_SHOW_COUNT, showCount);
        editor.putInt(App.KEY_ENDING_RULE, crit.ending);
        editor.putBoolean(App.KEY_EMPTY_CAPTURE, crit.empty);
        editor.putBoolean(App.KEY_RANDOM_MOVE, randomMove);
        editor.putLong(App.KEY_DATE_ID, dateId);
        editor.putInt("elo", elo);
        editor.putString(App.KEY_PSEUDO, name);
    }

    /**
     * Missing keys fall back to app defaults; a missing dateId becomes the current time, and a
     * missing toggle becomes 1. strategy and firstPlayer are derived only by configure.
     */
    void restoreState(SharedPreferences save) {
        crit.balls = save.getInt(App.KEY_NB_BY_BOX, App.NB_BALLS_BY_BOX_DEFAULT);
        aiLevel = save.getInt(App.KEY_AI_LEVEL, App.AI_LEVEL_DEFAULT);
        aiOrPlayer = save.getInt(App.KEY_PLAYERS, 0);
        playerAOrB = save.getInt(App.KEY_FIRST_PLAYER, FIRST_PLAYER_A);
        playerAOrBToggle = save.getInt(App.KEY_TOGGLE_FIRST_PLAYER, 1);
        showAdvice = save.getBoolean(App.KEY_SHOW_ADVICE, App.SHOW_ADVICE_DEFAULT);
        showCount = save.getBoolean(App.KEY_SHOW_COUNT, App.SHOW_COUNT_DEFAULT);
        crit.ending = save.getInt(App.KEY_ENDING_RULE, App.ENDING_RULE_DEFAULT);
        crit.empty = save.getBoolean(App.KEY_EMPTY_CAPTURE, App.EMPTY_CAPTURE_DEFAULT);
        randomMove = save.getBoolean(App.KEY_RANDOM_MOVE, App.RANDOM_MOVE_DEFAULT);
        dateId = save.getLong(App.KEY_DATE_ID, System.currentTimeMillis());
        elo = save.getInt("elo", Statistics.ELO_BEGINNER);
        name = save.getString(App.KEY_PSEUDO, "");
    }

    private int booleanToInt(boolean b) {
        return b ? 1 : 0;
    }
}
