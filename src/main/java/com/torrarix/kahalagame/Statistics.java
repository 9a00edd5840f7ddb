/*
 * Keeps the player's game statistics and rating. After each finished game it classifies the
 * result, updates the elo, computes a score with a written breakdown, unlocks achievements and
 * submits scores through activity.signIn, then shows a result dialog. analyzeBoard scans the move
 * history for series and captures, while analyzeEndingBoard handles the final result, reversals,
 * elo and score. restoreState loads counters and records and saveState writes them back. Per-game
 * records queue in gameData between saves and are written under keys numbered from the game count.
 */
package com.torrarix.kahalagame;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.torrarix.kahalagame.base.Board;
import com.torrarix.utils.Util;

import java.util.Vector;

public class Statistics {

    /**
     * Offline opponent elo by AI level: aiLevel 1 to 10 maps to index 0 to 9. This table applies
     * when the player moves first; ELO_AI_STARTS applies when the AI does.
     */
    private static final int ELO_PLAYER_STARTS[] = new int[]{340, 600, 900,
            1160, 1400, 1540, 1640, 1720, 1800, 1880};

    private static final int ELO_AI_STARTS[] = new int[]{500, 760, 1100, 1400,
            1640, 1820, 1920, 2000, 2080, 2160};

    /**
     * Offline score multipliers, indexed the same way and halved for four balls or fewer.
     */
    private static final int SCORE_PLAYER_STARTS[] = new int[]{50, 200, 400,
            600, 800, 1000, 1300, 1600, 1900, 2200};

    private static final int SCORE_AI_STARTS[] = new int[]{100, 300, 500, 700,
            900, 1200, 1500, 1800, 2100, 2400};

    /**
     * In eloChange, an elo gap of 800 changes the expected odds by a factor of 10.
     */
    private static final int ELO_DIFF_X_10 = 800;
    /**
     * eloChange clamps the rating gap to ±1200, so larger gaps count as 1200.
     */
    private static final int MAX_ELO_DIFFERENCE = 1200;
    /**
     * Base points at stake per game; the stone margin is added to it.
     */
    private static final int ELO_POINTS_FOR_WIN = 40;
    private static final int SCORE_GAIN_FOR_DEUCE = 5;
    /**
     * Added to an online opponent's elo when player B moves first.
     */
    private static final int ELO_NOT_STARTING = 200;

    /**
     * Each row pairs a threshold with an achievement string id. When a new record is set, every
     * row whose threshold is met is unlocked, lower rows included.
     */
    final private static int[][] MAX_SERIES = new int[][]{
            {4, R.string.achievement_series},
            {6, R.string.achievement_big_series},
            {8, R.string.achievement_great_series},
            {10, R.string.achievement_huge_series},
            {12, R.string.achievement_magic_series}};

    /**
     * Thresholds are negative: a lower board value before a win means a bigger comeback.
     */
    final private static int[][] MIN_REVERSAL = new int[][]{
            {-5, R.string.achievement_big_reversal},
            {-10, R.string.achievement_great_reversal},
            {-15, R.string.achievement_huge_reversal}};

    final private static int[][] MAX_CAPTURE = new int[][]{
            {5, R.string.achievement_big_capture},
            {10, R.string.achievement_great_capture},
            {15, R.string.achievement_huge_capture}};

    final private static int[][] BEST_ELO = new int[][]{
            {300, R.string.achievement_good_player},
            {600, R.string.achievement_very_good_player},
            {900, R.string.achievement_master},
            {1200, R.string.achievement_grand_master}
    };

    private int maxSeries;
    private int maxCapture;
    /**
     * Record for the lowest board value seen in a won game; it stays 0 or negative and only
     * decreases.
     */
    private int minReversal;

    private int bestScore;
    private int sumScore;

    private int bestElo;
    /**
     * While false, the next testBestElo call unlocks the best-elo achievements even without a new
     * best.
     */
    private boolean bestEloUploaded;

    private int cursorGames;

    /**
     * Counted games since the counter was last stored; it is multiplied by sqrt(score) for the
     * rating invitation.
     */
    int sinceRatingGames;
    /**
     * Only read and persisted in this class; it is added to totalGames in the games-played total
     * and the participation score.
     */
    int oldTotalGames;
    int totalGames;
    /**
     * Key index for the next game record written by saveState. It starts at the restored
     * totalGames.
     */
    private int totalGamesAtStart;
    int wonGames;
    private int lostGames;
    private int deuceGames;

    boolean ratingInvitation;

    /**
     * The rating invitation triggers when sqrt(score) × sinceRatingGames exceeds this value; it
     * defaults to 3000.
     */
    int thresholdRating;
    static final int INITIAL_RATING_THRESHOLD = 3000;
    static final int ELO_BEGINNER = 100;

    private final ActivityOnline activity;

    /**
     * Game records not yet written by saveState.
     */
    private final Vector<String> gameData;

    Statistics(ActivityOnline activity) {
        this.activity = activity;
        gameData = new Vector<String>();
    }

    private void unlockAchievement(int idString) {
        final String id = activity.getResources().getString(idString);
        activity.signIn.unlockAchievement(id);
    }

    private void submitScore(int score) {
        final String id = activity.getResources().getString(R.string.leaderboard_score);
        activity.signIn.submitScore(id, score);
    }

    /**
     * Walks the boards in order, with lastPlayer holding the player of the previous board. Each
     * board that follows a KALAHA_PLAYER_A board extends the series. Any other board first checks
     * the series as a record, then resets it.
     */
    void analyzeBoard(Vector<Board> boards) {
        int minReversal = 0;

        int series = 0;
        int lastPlayer = 0;
        for (Board b : boards) {

            final int value = b.value(Board.KALAHA_PLAYER_A);
            if (value < minReversal) {
                minReversal = value;
            }

            if (lastPlayer == Board.KALAHA_PLAYER_A) {
                series += 1;
            } else {
                testMaxSeries(series);
                series = 0;
            }

            // Only captures on boards that follow a player A board are considered.
            if ((lastPlayer == Board.KALAHA_PLAYER_A) && (b.nbCaptured > maxCapture)) {
                maxCapture = b.nbCaptured;
                for (int threshold[] : MAX_CAPTURE) {
                    if (maxCapture >= threshold[0]) {
                        unlockAchievement(threshold[1]);
                    }
                }
            }
            lastPlayer = b.player;
        }
        // A series still running on the last board counts too.
        testMaxSeries(series);
    }

    private void testMaxSeries(int series) {
        if (series > maxSeries) {
            maxSeries = series;
            for (int threshold[] : MAX_SERIES) {
                if (maxSeries >= threshold[0]) {
                    unlockAchievement(threshold[1]);
                }
            }
        }
    }

    private void testBestElo(int elo) {
        // Runs on a new best, or once while the flag is false. For example, a best of 650 unlocks
        // the 300 and 600 achievements.
        if ((elo > bestElo) || (!bestEloUploaded)) {
            Util.log(Log.VERBOSE, this, "Analyze bestElo achievements");
            if (elo > bestElo) {
                bestElo = elo;
            }
            for (int threshold[] : BEST_ELO) {
                if (bestElo >= threshold[0]) {
                    unlockAchievement(threshold[1]);
                }
            }
            bestEloUploaded = true;
        }
    }

    void analyzeEndingBoard(Vector<Board> boards, GameSettings settings,
                            Game.End end, int duration) {
        Util.log(Log.VERBOSE, this, "analyzeEndingBoard end=" + Game.endToString(end));

        // The lowest value for player A over the whole game, starting from 0.
        int minReversal = 0;
        for (Board b : boards) {

            final int value = b.value(Board.KALAHA_PLAYER_A);
            if (value < minReversal) {
                minReversal = value;
            }
        }

        final Board ending;
        final int nb1;
        final int nb2;

        ending = boards.lastElement();
        // Stone counts in the two kalahas of the final board.
        nb1 = ending.boxes[Board.KALAHA_PLAYER_A];
        nb2 = ending.boxes[Board.KALAHA_PLAYER_B];
        final int diff = nb1 - nb2;

        int diffId;
        // abandoning a game that is not lost counts as a loss
        if ((end == Game.End.ONLINE_ABANDON) && (diff >= 0)) {
            diffId = -1;
        } else {
            diffId = diff;
        }

        // Only a win that sets a new low counts. For example, a low of -12 unlocks the -5 and -10
        // achievements but not -15.
        if ((diffId > 0) && (minReversal < this.minReversal)) {
            this.minReversal = minReversal;
            for (int[] threshold : MIN_REVERSAL) {
                if (this.minReversal <= threshold[0]) {
                    unlockAchievement(threshold[1]);
                }
            }
        }

        // an abandon by the opponent always counts as a win
        if ((end == Game.End.ONLINE_OPPONENT_ABANDON) && (diffId <= 0)) {
            diffId = 1;
        }

        String message;
        switch (end) {
            case NORMAL:
            case UNDO:
                message = ((diffId == 0) ? "Deuce " : (diffId > 0) ? "You win " : (settings.isOnline
                        || settings.reverseDisplayForPlayerB) ? "Opponent wins \n" : "AI wins ")
                        + "(" + nb1 + "/" + nb2 + ")";
                break;
            case ONLINE_ABANDON:
                message = "Game abandoned ";
                break;
            case ONLINE_OPPONENT_ABANDON:
                message = "Game closed by opponent ";
                break;
            default:
                message = null;
                break;
        }

        String you;

        // An undo ending shows its dialog and returns before any counter, elo, score or record
        // changes.
        if (end == Game.End.UNDO) {
            you = (settings.isPractice) ? "Online \n menu " : "    Main    \n    menu    ";
            activity.showDialog(ActivityOnline.RC_DIALOG_BOX_SCORE_OFFLINE,
                    message, 0.08f, null, null, 0.05f, 1.2f,
                    "Undo\nlast move", "Same game \nagain", you);
            return;
        }

        if (diffId > 0)
            wonGames += 1;
        else if (diffId < 0)
            lostGames += 1;
        else
            deuceGames += 1;

        totalGames += 1;
        sinceRatingGames += 1;

        int score = 0;
        int gain = 0;
        int elo = 0;
        // AI level 1 to 10 becomes table index 0 to 9.
        int eloFactor = settings.aiLevel - 1;
        int percentBonus = 0;
        int timeComment = 0;
        int coefficient = 0;
        // bonusHistoric holds the labels, gainHistoric the matching values
        String gainHistoric = null;
        String bonusHistoric = null;
        // With reverseDisplayForPlayerB the game is still counted, but elo, gain and score stay 0.
        if (!settings.reverseDisplayForPlayerB) {

            if (settings.isOnline) {
                elo = settings.opponent.elo;
                // Online games with four balls or fewer count only half the opponent's elo.
                if (settings.crit.balls <= 4) {
                    elo /= 2;
                }
                if (settings.firstPlayer == Board.KALAHA_PLAYER_B)
                    elo += ELO_NOT_STARTING;
            } else {
                if (settings.firstPlayer == Board.KALAHA_PLAYER_B) {
                    elo = ELO_AI_STARTS[eloFactor];
                } else {
                    elo = ELO_PLAYER_STARTS[eloFactor];
                }
            }

            // The gain depends on the margin diffId; the result is floored at ELO_BEGINNER.
            gain = eloChange(elo, diffId);
            activity.playerSettings.elo += gain;
            if (activity.playerSettings.elo < ELO_BEGINNER)
                activity.playerSettings.elo = ELO_BEGINNER;
            testBestElo(activity.playerSettings.elo);
        }

        if ((diffId >= 0) && (!settings.reverseDisplayForPlayerB)) {

            // The base is 5 plus the margin, so a deuce gives 5.
            score = 5 + diffId;

            bonusHistoric = (end != Game.End.ONLINE_OPPONENT_ABANDON ? ("Gain (5 + " + nb1 + " - "
                    + nb2 + ")") : "Gain ")
                    + "\n";
            gainHistoric = " :  " + score + "\n";
            if (settings.isOnline) {
                if (settings.firstPlayer == Board.KALAHA_PLAYER_B) {
                    bonusHistoric += "Opponent elo (starting)\n";
                } else {
                    bonusHistoric += "Opponent elo\n";
                }
                // Online, the adjusted opponent elo (already halved for small games) is the
                // multiplier.
                coefficient = elo;
            } else {
                if (settings.firstPlayer == Board.KALAHA_PLAYER_B) {
                    coefficient = SCORE_AI_STARTS[eloFactor];
                } else {
                    coefficient = SCORE_PLAYER_STARTS[eloFactor];
                }
                if (settings.crit.balls <= 4) {
                    coefficient /= 2;
                }
                bonusHistoric += "AI skill factor\n";
            }
            gainHistoric += " :  x " + coefficient + "\n";

            bonusHistoric += "Number of balls\n";
            gainHistoric += " :  x " + settings.crit.balls + "\n";

            percentBonus = activity.playerSettings.elo / 10;

            if (end == Game.End.ONLINE_OPPONENT_ABANDON) {
                bonusHistoric += "Elo bonus\n";
                gainHistoric += " :  + " + percentBonus + " %\n";
                timeComment = 0;
            } else {
                // Time bonus in percent, with duration in ms: 6 balls in 120000 ms gives 2000000 ×
                // 6 / 120000 = 100.
                timeComment = 2000000 * settings.crit.balls / duration;
                bonusHistoric += "Elo/Time bonus (" + (duration / 1000) + " s)\n";
                gainHistoric += " :  + " + percentBonus + " %  + " + timeComment + " %\n";
            }

            // Example: an offline win by 3 at level 1 with the player starting gives 8 × 50 × 6 =
            // 2400. With elo 500 (50 %) and a 100 % time bonus, 2400 + 2400 × 150 / 100 = 6000.
            score *= coefficient * settings.crit.balls;
            score += score * (percentBonus + timeComment) / 100;

            message += "\nYour score is " + score;
        }

        if (!settings.reverseDisplayForPlayerB) {
            if (bonusHistoric == null)
                bonusHistoric = "";
            else
                bonusHistoric += "\n";

            // Losses and abandons earn a participation score: 12 total games give 120.
            if (score == 0) {
                score = (oldTotalGames + totalGames) * 10;
                bonusHistoric += "Participation score : " + score + "\n";
            }

            bonusHistoric += "Your elo is " + activity.playerSettings.elo;
            if (gain > 0)
                bonusHistoric += " (+" + gain + ")";
        }

        // Participation scores count toward sumScore and bestScore too.
        sumScore += score;
        if (score > bestScore)
            bestScore = score;

        if (score > 0) {
            submitScore(score);
        }


        {
            // Semicolon-separated record: the settings prefix, then current and opponent elo, the
            // end, diffId, both kalahas and the raw diff. These are followed by the timestamp,
            // duration, score, game counters and all records.
            String gameRecord = settings.statString()
                    + activity.playerSettings.elo + ";"
                    + elo + ";"
                    + Game.endToString(end)
                    + ";" + diffId + ";" + nb1 + ";" + nb2 + ";" + diff
                    + ";"
                    + System.currentTimeMillis() + ";" + duration + ";"
                    + score + ";" + oldTotalGames + ";" + totalGames + ";"
                    + wonGames + ";" + lostGames + ";" + deuceGames + ";"
                    + bestElo + ";" + maxSeries + ";" + maxCapture + ";"
                    + this.minReversal + ";" + bestScore + ";" + sumScore + ";";
            gameData.add(gameRecord);
        }

        // The player's own abandon is counted and recorded, but no dialog is shown.
        if (end == Game.End.ONLINE_ABANDON) {
            return;
        }

        if (settings.isOnline) {
            activity.showDialog(ActivityOnline.RC_DIALOG_BOX_SCORE_ONLINE,
                    message, 0.08f, bonusHistoric, gainHistoric, 0.05f,
                    end == Game.End.ONLINE_OPPONENT_ABANDON ? 1.3f : 1.1f, "Main menu");
        } else {

            // Example: a score of 6000 (sqrt ≈ 77.5) after 40 games gives ≈ 3098, which exceeds
            // the default 3000.
            if ((App.isNetworkAvailable())
                    && (Math.sqrt(score) * sinceRatingGames) > thresholdRating) {
                ratingInvitation = true;
            }

            if (settings.isPractice) {
                you = "Online \n menu ";
            } else {
                you = "    Main    \n    menu    ";
            }

            activity.showDialog(ActivityOnline.RC_DIALOG_BOX_SCORE_OFFLINE,
                    message, 0.08f, bonusHistoric, gainHistoric, 0.05f,
                    1.2f, "Undo\nlast move", "Same game \nagain", you);
        }

    }

    /**
     * Computes the elo update from the expected result p2 = 1 / (1 + 10^(-gap/800)) and the actual
     * result p1 (1, 0.5 or 0). The stake is 40 plus the absolute margin.
     */
    private int eloChange(int elo2, int score) {
        float eloDif;
        float p1;
        float p2;

        eloDif = activity.playerSettings.elo - elo2;

        if (eloDif > MAX_ELO_DIFFERENCE)
            eloDif = MAX_ELO_DIFFERENCE;
        if (eloDif < -MAX_ELO_DIFFERENCE)
            eloDif = -MAX_ELO_DIFFERENCE;

        p2 = (float) (1. / (1. + Math.pow(10, -eloDif / ELO_DIFF_X_10)));
        p1 = score > 0 ? 1 : (score == 0) ? 0.5f : 0;

        // Example: equal elos and a win by 6 give 46 × (1 - 0.5) = 23. A player at 600 against
        // 1400 has p2 = 1/11, so a win by 4 gives round(44 × 0.909) = 40.
        return Math.round((ELO_POINTS_FOR_WIN + Math.abs(score)) * (p1 - p2));

    }

    void saveState(SharedPreferences.Editor ed) {
        ed.putInt(App.KEY_OLD_TOTAL_GAMES, oldTotalGames);
        ed.putInt(App.KEY_TOTAL_GAMES, totalGames);
        ed.putInt(App.KEY_WON_GAMES, wonGames);
        ed.putInt(App.KEY_LOST_GAMES, lostGames);
        ed.putInt(App.KEY_DEUCE_GAMES, deuceGames);
        ed.putInt(App.KEY_SINCE_RATING_GAMES, sinceRatingGames);
        ed.putInt(App.KEY_CURSOR_GAMES, cursorGames);
        ed.putInt(App.KEY_RATING_THRESHOLD, thresholdRating);
        ed.putInt(App.KEY_BEST_ELO, bestElo);
        ed.putBoolean(App.KEY_BEST_ELO_UPLOADED, bestEloUploaded);
        ed.putInt(App.KEY_BEST_SERIES, maxSeries);
        ed.putInt(App.KEY_BEST_CAPTURE, maxCapture);
        ed.putInt(App.KEY_BEST_SCORE, bestScore);
        ed.putInt(App.KEY_SUM_SCORE, sumScore);
        ed.putInt(App.KEY_BEST_REVERSAL, minReversal);

        ed.putBoolean(App.KEY_TOGGLE_SOUND, App.getApp().soundEffects.getSoundOn());

        // Queued records get consecutive key suffixes starting at totalGamesAtStart. Clearing the
        // queue afterwards stops them from being written twice.
        for (String gameRecord : gameData) {
            ed.putString(App.KEY_GAME_STAT + totalGamesAtStart, gameRecord);
            ++totalGamesAtStart;
        }
        gameData.clear();
    }

    void restoreState(SharedPreferences preferences) {

        oldTotalGames = preferences.getInt(App.KEY_OLD_TOTAL_GAMES, 0);
        // Both start at the stored count, so the next record key follows the last stored one.
        totalGamesAtStart = totalGames = preferences.getInt(App.KEY_TOTAL_GAMES, 0);
        wonGames = preferences.getInt(App.KEY_WON_GAMES, 0);
        lostGames = preferences.getInt(App.KEY_LOST_GAMES, 0);
        deuceGames = preferences.getInt(App.KEY_DEUCE_GAMES, 0);
        sinceRatingGames = preferences.getInt(App.KEY_SINCE_RATING_GAMES, 0);
        cursorGames = preferences.getInt(App.KEY_CURSOR_GAMES, 0);
        thresholdRating = preferences.getInt(App.KEY_RATING_THRESHOLD, INITIAL_RATING_THRESHOLD);
        // With nothing stored, the best elo starts at ELO_BEGINNER.
        bestElo = preferences.getInt(App.KEY_BEST_ELO, ELO_BEGINNER);
        maxSeries = preferences.getInt(App.KEY_BEST_SERIES, 0);
        maxCapture = preferences.getInt(App.KEY_BEST_CAPTURE, 0);
        minReversal = preferences.getInt(App.KEY_BEST_REVERSAL, 0);
        bestScore = preferences.getInt(App.KEY_BEST_SCORE, 0);
        sumScore = preferences.getInt(App.KEY_SUM_SCORE, 0);
        bestEloUploaded = preferences.getBoolean(App.KEY_BEST_ELO_UPLOADED, false);

        // The stored sound setting is applied both to the app's sound effects and to the toggle
        // button.
        final boolean soundOn = preferences.getBoolean(App.KEY_TOGGLE_SOUND, false);

        App.getApp().soundEffects.setSoundOn(soundOn);
        activity.bSound.setChecked(soundOn);

    }

    void showStats(TextView textStat) {
        String history;

        history = "Games played : " + (oldTotalGames + totalGames) + "\n";

        // Percentages appear only after 3 counted games and use totalGames alone, while the header
        // adds oldTotalGames. Rounding can keep them from summing to 100: one of each gives 33 %
        // three times.
        if (totalGames > 2) {
            history += "- Won : " + Math.round(wonGames * 100f / totalGames) + " %\n";
            history += "- Lost : " + Math.round(lostGames * 100f / totalGames) + " %\n";
            history += "- Deuce : " + Math.round(deuceGames * 100f / totalGames) + " %\n";
        }

        history += "\n";

        history += "Max moves : " + maxSeries + "\n";
        history += "Max capture : " + maxCapture + "\n";
        history += "\n";
        history += "Best score : " + bestScore + "\n";
        history += "Cumulated : " + sumScore + "\n";
        history += "\n";
        history += "Current elo : " + activity.playerSettings.elo + "\n";
        history += "Best elo : " + bestElo;

        textStat.setText(history + "\n");
    }

    void displayOnlineInfosUponUndo(GameSettings settings) {
        String opponent = settings.opponent.name;

        // Undo is unavailable online, so this shows both elos in a long toast instead.
        Util.toast("Undo disabled in online\n"
                + "Elo : " + settings.opponent.elo
                + " (" + opponent + ") vs "
                + settings.elo + " (you)", Toast.LENGTH_LONG);
    }

}
