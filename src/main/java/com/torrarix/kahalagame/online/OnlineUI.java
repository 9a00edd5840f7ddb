/*
 * Runs the online lobby screen of an ActivityOnline. It shows the sign-in state, pages through the
 * room list held by activity.firebase, and turns state codes from that handler into labels, button
 * states and delayed retries. A Create or Select click starts a progress loop and sends the
 * request to firebase, and updateGameInfo stops the loop when the handler reports back. The loop
 * ticks every 100 ms on activity.handler; if nothing stops it within 100 ticks (about 10 s), it
 * runs the timeout action chosen when it started. initViews must run first, because every other
 * method uses the view fields it fills.
 */
package com.torrarix.kahalagame.online;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrarix.kahalagame.ActivityOnline;
import com.torrarix.kahalagame.R;
import com.torrarix.utils.Util;

public class OnlineUI {

    /**
     * Timeout actions that performTimeoutAction runs when a progress loop reaches its last tick
     * without being stopped.
     */
    private static final int CHECK_NETWORK_SEARCHING = 1;
    private static final int CHECK_NETWORK_CREATE_ROOM = 2;
    private static final int OPPONENT_NOT_RESPONDING = 3;
    /**
     * Actions for performActionAfterDelay; stopProgressLoop takes 0 to mean that no action should
     * follow.
     */
    private static final int UPDATE_ROOM_INFO = 11;
    private static final int RELOAD_ROOMS = 12;

    private final ActivityOnline activity;
    private Button bSignIn, bSignOut;
    private Button bCreateGame, bNextGame, bPreviousGame, bPractice, bSelect;
    private TextView tvSignInInfo, tvGameNumber, tvGameDescription;
    private LinearLayout llOnlineButtons;
    private TableLayout tlGame;
    private ProgressBar pbOnline;

    private TextView tvPlayerName, tvPlayerBalls, tvPlayerEndingRule, tvPlayerEmptyCapture;
    private TextView tvOpponentName, tvOpponentBalls, tvOpponentEndingRule, tvOpponentEmptyCapture;
    /**
     * Becomes true only in firebaseAuthSuccess. Until then, every place that re-enables Create or
     * Select from this flag keeps them disabled.
     */
    private boolean buttonSelectCreateEnabled;

    /**
     * Index into firebase.roomList of the room on show. The arrows can push it out of range, and
     * Create sets it to 10000; updateRoomInfo clamps it before use.
     */
    int gameIndex;
    /**
     * progress is 0 when no loop runs, otherwise the value the next tick will draw (1 to 100).
     */
    private int progress, timeoutAction;
    /** Counts the loops started, so a tick of an earlier loop ends instead of running on. */
    private int progressLoop;
    public EditText etPseudo;
    /**
     * Name seen by the last signed-in updateSignInInfo, used to tell that a different account has
     * signed in.
     */
    private String previousSignInName;

    public OnlineUI(ActivityOnline activity) {
        this.activity = activity;
        previousSignInName = null;
    }

    /**
     * Looks up every view once; the progress bar starts hidden until startProgressLoop shows it.
     */
    public void initViews() {
        bSignIn  = activity.findViewById(R.id.buttonSignIn);
        bSignOut = activity.findViewById(R.id.buttonSignOut);
        bPreviousGame = activity.findViewById(R.id.buttonPreviousGame);
        bNextGame = activity.findViewById(R.id.buttonNextGame);
        bCreateGame = activity.findViewById(R.id.buttonCreateGame);
        bPractice = activity.findViewById(R.id.buttonPractice);
        bSelect = activity.findViewById(R.id.buttonSelect);
        tlGame = activity.findViewById(R.id.tableLayoutGame);
        tvSignInInfo = activity.findViewById(R.id.textViewSignedInInfo);
        tvGameNumber = activity.findViewById(R.id.textViewGameNumber);
        tvGameDescription = activity.findViewById(R.id.textViewGameDescription);

        tvPlayerName = activity.findViewById(R.id.textPlayerName);
        tvPlayerBalls = activity.findViewById(R.id.textPlayerBalls);
        tvPlayerEndingRule = activity.findViewById(R.id.textPlayerEndingRule);
        tvPlayerEmptyCapture = activity.findViewById(R.id.textPlayerEmptyCapture);

        tvOpponentName = activity.findViewById(R.id.textOpponentName);
        tvOpponentBalls = activity.findViewById(R.id.textOpponentBalls);
        tvOpponentEndingRule = activity.findViewById(R.id.textOpponentEndingRule);
        tvOpponentEmptyCapture = activity.findViewById(R.id.textOpponentEmptyCapture);

        llOnlineButtons = activity.findViewById(R.id.linearLayoutOnlineButtons);
        etPseudo = activity.findViewById(R.id.editTextPseudo);
        pbOnline = activity.findViewById(R.id.progressBarOnline);
        pbOnline.setVisibility(View.GONE);
        bPreviousGame.setText(" < ");
        bNextGame.setText(" > ");
    }

    /**
     * Copies the account name into the pseudo field only when the field is empty or the account
     * has changed since the last call, so a pseudo typed for the same account is kept. Each copy
     * is pushed with hmiToSettings. When the player is signed in but the name is null, nothing
     * changes.
     */
    public void updateSignInInfo() {
        if (activity.signIn.isSignedIn()) {
            String newName = activity.signIn.name;
            if (newName == null) return;
            if (etPseudo.getText().toString().isEmpty()) {
                etPseudo.setText(newName);
                activity.hmiToSettings();
            } else {
                // On the first signed-in call previousSignInName is still null, so a pseudo
                // already in the field is left as it is.
                if (previousSignInName != null && !newName.equals(previousSignInName)) {
                    etPseudo.setText(newName);
                    activity.hmiToSettings();
                }
            }
            previousSignInName = newName;
            // A name over 20 characters is left out of the label.
            if (newName.length() > 20)
                tvSignInInfo.setText("Signed in");
            else
                tvSignInInfo.setText("Signed in as " + newName);
            bSignIn.setVisibility(View.GONE);
            bSignOut.setVisibility(View.VISIBLE);
            llOnlineButtons.setVisibility(View.VISIBLE);
        } else { // Sign out
            // alreadySignedIn only chooses between the two signed-out labels.
            if (activity.alreadySignedIn)
                tvSignInInfo.setText("Not Signed in");
            else
                tvSignInInfo.setText("Never Signed in");
            bSignOut.setVisibility(View.GONE);
            bSignIn.setVisibility(View.VISIBLE);
            // Hides the room table, the arrows and the online buttons until sign-in.
            showOnlyText("Please first sign in to see online games ...", null);
        }
    }

    public void signInFailed() {
        if (activity.alreadySignedIn)
            tvSignInInfo.setText( "Signed in failed");
        else
            tvSignInInfo.setText( "Never Signed in");
        bSignIn.setText("Sign in");
    }

    /**
     * Ignores clicks until activity.firebase exists. The arrows only move gameIndex and leave the
     * bounds to updateRoomInfo. Create and Select disable both buttons, which stay off until
     * updateRoomInfo, reinit or an error code turns them back on.
     */
    public void manageButtons(int id) {
        if (activity.firebase == null) return;
        switch (id) {
            case R.id.buttonPreviousGame:
                gameIndex--;
                updateRoomInfo();
                break;
            case R.id.buttonNextGame:
                gameIndex++;
                updateRoomInfo();
                break;
            case R.id.buttonCreateGame:
                bSelect.setEnabled(false);
                bCreateGame.setEnabled(false);
                // After clamping, 10000 shows the last room in any list of up to 10000 rooms.
                gameIndex = 10000;
                activity.hmiToSettings();
                // The loop starts before the request. If a result came back before the loop
                // started, a loop started afterwards would run on to its timeout.
                startProgressLoop("Creating game", CHECK_NETWORK_CREATE_ROOM);
                activity.firebase.changeState(Firebase.CREATING_ROOM);
                break;
            case R.id.buttonSelect:
                bSelect.setEnabled(false);
                bCreateGame.setEnabled(false);
                startProgressLoop("Connecting", OPPONENT_NOT_RESPONDING);
                activity.firebase.selectRoom(gameIndex);
                break;
        }
    }

    // code is the state reported by the online game handler
    void updateGameInfo(int code) {
        // Creation errors return to the room list after 5 s. Join errors restart the room watch
        // after 5 s. Codes not listed change nothing.
        if (activity.firebase == null) return;
        // Every stopProgressLoop call sets progress to 0, so the tick already posted returns
        // without drawing.
        switch(code) {
            // A room of ours is open and waiting: Create is hidden and Practice is shown instead.
            case Firebase.ROOM_WAITING_FOR_CONNECTION:
                stopProgressLoop(null, 0);
                bCreateGame.setVisibility(View.GONE);
                bPractice.setVisibility(View.VISIBLE);
                break;
            case Firebase.GAME_RUNNING:
                stopProgressLoop("Game running", 0);
                break;
            case Firebase.ERROR_CREATING_ROOM:
                stopProgressLoop("Error during game creation", UPDATE_ROOM_INFO);
                break;
            case Firebase.ERROR_ACTIVATING_ROOM:
                stopProgressLoop("Error during game creation", UPDATE_ROOM_INFO);
                break;
            case Firebase.ROOM_NOT_READY:
                stopProgressLoop("Oops! This game is no longer available.", RELOAD_ROOMS);
                break;
            case Firebase.ERROR_CONNECTING_TO_ROOM:
                stopProgressLoop("Error during connection to game.", RELOAD_ROOMS);
                break;
            case Firebase.ERROR_CREATING_GAME:
            // Errors after an opponent joined bring Create back, enabled only once Firebase auth
            // has succeeded.
            case Firebase.ERROR_SENDING_GAME:
                Util.toast("Error during opponent connection.\nPlease create a new game", Toast.LENGTH_LONG);
                bCreateGame.setEnabled(buttonSelectCreateEnabled);
                bCreateGame.setVisibility(View.VISIBLE);
                bPractice.setVisibility(View.GONE);
                break;
            case Firebase.ERROR_SENDING_INDEX:
                Util.toast("Error sending stroke. Online game may be stuck.", Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Runs when a loop passes 100 ticks. It shows a network or opponent message and schedules the
     * follow-up: a room redraw after 5000 ms for create, 4000 ms for search, or a reload of the
     * room watch after 5001 ms.
     */
    private void performTimeoutAction() {
        switch(timeoutAction) {
            case CHECK_NETWORK_CREATE_ROOM:
                tvGameNumber.setText("Check network connection");
                performActionAfterDelay(UPDATE_ROOM_INFO, 5000);
                break;
            case CHECK_NETWORK_SEARCHING:
                tvGameNumber.setText("Check network connection");
                performActionAfterDelay(UPDATE_ROOM_INFO, 4000);
                break;
            case OPPONENT_NOT_RESPONDING:
                tvGameNumber.setText("Opponent is not responding");
                performActionAfterDelay(RELOAD_ROOMS, 5001);
                break;
        }
    }

    /**
     * Posts the action on activity.handler. RELOAD_ROOMS stops the room watch and calls
     * forgetOldCalls between the stop and the restart.
     */
    private void performActionAfterDelay(int action, long delay) {
        activity.handler.postDelayed(() -> {
            switch (action) {
                case UPDATE_ROOM_INFO:
                    updateRoomInfo();
                    break;
                case RELOAD_ROOMS:
                    activity.firebase.stopWatchingRooms();
                    activity.firebase.forgetOldCalls();
                    activity.firebase.startWatchingRooms();
            }
        }, delay);
    }

    /**
     * Raising progressLoop makes any tick still posted by an earlier loop return, so only the
     * newest loop moves the bar. The arrows are hidden while it waits.
     */
    private void startProgressLoop(CharSequence text, int timeoutAction) {
        progress = 1;
        progressLoop++;
        this.timeoutAction = timeoutAction;
        tvGameNumber.setText(text);
        bPreviousGame.setVisibility(View.GONE);
        bNextGame.setVisibility(View.GONE);
        pbOnline.setProgress(0);
        pbOnline.setVisibility(View.VISIBLE);
        progressUpdate();
    }

    /**
     * A null text keeps the current label. A nonzero action runs 5000 ms later.
     */
    private void stopProgressLoop(CharSequence text, int actionAfterDelay) {
        progress = 0;
        pbOnline.setVisibility(View.GONE);
        if (text != null)
            tvGameNumber.setText(text);
        if (actionAfterDelay != 0)
            performActionAfterDelay(actionAfterDelay, 5000);
    }

    /**
     * Each tick keeps the loop number it was posted under and stops if a newer loop has started or
     * the loop was stopped.
     */
    private void progressUpdate() {
        final int loop = progressLoop;
        activity.handler.postDelayed(() -> {
            // Example: a tick of loop 3 is pending when startProgressLoop raises progressLoop to
            // 4, so the old tick sees 3 != 4 and returns.
            if (progress == 0 || loop != progressLoop) return;
            pbOnline.setProgress(progress);
            progress++;
            // The tick that draws 100 leaves progress at 101, so the bar is hidden and the timeout
            // action runs: 100 ticks of 100 ms, about 10 s after the start.
            if (progress <= 100) progressUpdate();
            else {
                progress = 0;
                pbOnline.setVisibility(View.GONE);
                performTimeoutAction();
            }
        }, 100);
    }

    /**
     * Without optText, the arrows and online buttons are GONE. With optText, the arrows are only
     * INVISIBLE so the row keeps its space, and the online buttons stay visible so Create can be
     * pressed.
     */
    private void showOnlyText(CharSequence textInCenter, CharSequence optText) {
        tlGame.setVisibility(View.GONE);
        if (optText == null) {
            bPreviousGame.setVisibility(View.GONE);
            bNextGame.setVisibility(View.GONE);
            tvGameNumber.setText(textInCenter);
            tvGameDescription.setText("");
            llOnlineButtons.setVisibility(View.GONE);
        } else {
            bPreviousGame.setVisibility(View.INVISIBLE);
            bNextGame.setVisibility(View.INVISIBLE);
            tvGameNumber.setText(textInCenter);
            tvGameDescription.setText(optText);
            llOnlineButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null roomList means the list has not arrived yet. The searching loop then times out and
     * calls this method again 4000 ms later, so it polls about every 14 s until the list is there.
     */
    public void updateRoomInfo() {
        activity.quitDarkScreen();
        if (activity.firebase.roomList == null) {
            showOnlyText("", null);
            startProgressLoop("Searching for online games", CHECK_NETWORK_SEARCHING);
            return;
        }
        // A loaded list ends any loop still running, including a create or connect wait.
        stopProgressLoop(null, 0);
        int nb = activity.firebase.roomList.size();
        if (nb == 0) {
            showOnlyText("No game", "Please create your game.\nYou can then practice\nwhile waiting for opponent.");
            bCreateGame.setEnabled(buttonSelectCreateEnabled);
            bSelect.setEnabled(false);
            return;
        }
        llOnlineButtons.setVisibility(View.VISIBLE);
        bPreviousGame.setVisibility(View.VISIBLE);
        bNextGame.setVisibility(View.VISIBLE);
        // Example with 3 rooms: 10000 becomes 2 and -1 becomes 0, and index 2 is shown as "3 / 3".
        if (gameIndex < 0) gameIndex = 0;
        if (gameIndex >= nb) gameIndex = nb - 1;
        bPreviousGame.setEnabled(gameIndex > 0);
        bNextGame.setEnabled(gameIndex < (nb - 1));
        Room room = activity.firebase.roomList.get(gameIndex).second;
        tvGameNumber.setText((gameIndex + 1) + " / " + nb);
        // A room whose creator id equals our dateId is our own. Select stays off and our own
        // criteria column is hidden.
        if (room.player1.id == activity.playerSettings.dateId) {
            tvGameDescription.setText("Your game created " + room.ageStr() + " ago");
            tvPlayerName.setVisibility(View.INVISIBLE);
            tvPlayerBalls.setVisibility(View.INVISIBLE);
            tvPlayerEndingRule.setVisibility(View.INVISIBLE);
            tvPlayerEmptyCapture.setVisibility(View.INVISIBLE);
            bSelect.setEnabled(false);
        } else {
            tvGameDescription.setText("Created by " + room.player1.name + " (elo " + room.player1.elo + ") " + room.ageStr() + " ago");
            tvPlayerName.setVisibility(View.VISIBLE);
            tvPlayerBalls.setVisibility(View.VISIBLE);
            tvPlayerEndingRule.setVisibility(View.VISIBLE);
            tvPlayerEmptyCapture.setVisibility(View.VISIBLE);
            bCreateGame.setEnabled(buttonSelectCreateEnabled);
            bSelect.setEnabled(buttonSelectCreateEnabled);
        }
        // Our criteria from playerSettings are shown next to the room's. ENDING_RULES is indexed
        // by ending, so both values must be valid indexes.
        Criteria crit =  activity.playerSettings.crit;
        tvPlayerBalls.setText("" + crit.balls);
        tvPlayerEndingRule.setText(Criteria.ENDING_RULES[crit.ending]);
        tvPlayerEmptyCapture.setText(crit.empty?"yes":"no");

        tvOpponentName.setText(room.player1.name);
        tvOpponentBalls.setText("" + room.criteria.balls);
        tvOpponentEndingRule.setText(Criteria.ENDING_RULES[room.criteria.ending]);
        tvOpponentEmptyCapture.setText(room.criteria.empty?"yes":"no");
        // Colours appear only when Select is enabled: green where a criterion matches ours, red
        // where it differs. Otherwise all three are white.
        if (bSelect.isEnabled()) {
            tvOpponentBalls.setTextColor(crit.balls == room.criteria.balls ? Color.GREEN : Color.RED);
            tvOpponentEndingRule.setTextColor(crit.ending == room.criteria.ending ? Color.GREEN : Color.RED);
            tvOpponentEmptyCapture.setTextColor(crit.empty == room.criteria.empty ? Color.GREEN : Color.RED);
        } else {
            tvOpponentBalls.setTextColor(Color.WHITE);
            tvOpponentEndingRule.setTextColor(Color.WHITE);
            tvOpponentEmptyCapture.setTextColor(Color.WHITE);
        }

        // The table is hidden and shown again 100 ms later on the handler after each redraw.
        tlGame.setVisibility(View.INVISIBLE);
        activity.handler.postDelayed(() -> {
            tlGame.setVisibility(View.VISIBLE);
        }, 100);
    }


    /**
     * Stops any loop and brings Create back in place of Practice, then restarts the room watch if
     * signed in. Otherwise it redraws the signed-out state.
     */
    public void reinit() {
        if (activity.firebase == null) return;
        stopProgressLoop(null, 0);
        if (activity.signIn.isSignedIn()) {
            bCreateGame.setEnabled(buttonSelectCreateEnabled);
            bCreateGame.setVisibility(View.VISIBLE);
            bPractice.setVisibility(View.GONE);
            activity.firebase.startWatchingRooms();
        } else
            updateSignInInfo();
    }

    /**
     * Unlocks Create and Select for every later redraw, then redraws at once.
     */
    public void firebaseAuthSuccess() {
        buttonSelectCreateEnabled = true;
        updateRoomInfo();
    }

}
