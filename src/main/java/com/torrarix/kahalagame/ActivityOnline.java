/*
 * Runs a Kalaha board game app in one activity that stacks several inflated layouts in a single
 * FrameLayout and switches screens by toggling their visibility through showScreen, with screenId
 * driving back-key navigation. Clicks on the buttons flagged in TEXTVIEWS go through onClick,
 * which holds leaderboard and achievement clicks until sign-in succeeds and then dispatches them,
 * passing unknown ids to OnlineUI. The setting widgets are mirrored into playerSettings, which is
 * saved to and restored from SharedPreferences around onStart and onStop and copied into a fresh
 * gameSettings each time a game starts. Dialogs, move sends and timeout abandons travel as Bundle
 * messages to a main-looper Handler, while Firebase callbacks reach roomGameStart and
 * onMoveReceived to start online games and feed opponent moves into the renderer's game.
 */
package com.torrarix.kahalagame;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrarix.kahalagame.base.Board;
import com.torrarix.kahalagame.online.Firebase;
import com.torrarix.kahalagame.online.GameOnline;
import com.torrarix.kahalagame.online.OnlineUI;
import com.torrarix.kahalagame.online.SignInV2;
import com.torrarix.utils.CustomExceptionHandler;
import com.torrarix.utils.Util;

import java.lang.ref.WeakReference;

/**
 * Receives sign-in callbacks from SignInV2, clicks from the buttons registered in onCreate, and
 * the button chosen in each GeneralDialog through onFinishGeneralDialog.
 */
public class ActivityOnline extends AppCompatActivity implements
        SignInV2.SignInListener,
        View.OnClickListener,
        GeneralDialog.GeneralDialogListener {

    // Constants
    private static final int UNDEFINED = -1;
    /**
     * Marker in the second column of a TEXTVIEWS row; a row with this value gets this activity as
     * click listener, and a row with 0 does not.
     */
    private static final int IS_BUTTON = 1;

    /**
     * Request codes passed to showDialog travel in the message bundle under "rc" and come back in
     * onFinishGeneralDialog, where they select how the chosen button is handled; RC_NOT_USED
     * dialogs need no follow-up.
     */
    public static final int RC_DIALOG_BOX_TIP_UNDO = 10002;
    public static final int RC_DIALOG_BOX_SCORE_OFFLINE = 10004;
    public static final  int RC_DIALOG_BOX_SCORE_ONLINE = 10005;
    public  static final int RC_DIALOG_BOX_QUIT_ONLINE = 10006;
    public  static final int RC_DIALOG_BOX_QUIT_PRACTICE = 10007;
    private static final int RC_DIALOG_BOX_WELCOME = 10008;
    private static final int RC_DIALOG_BOX_RATING_PROPOSAL = 10009;
    public static final int RC_NOT_USED = 9999;
    public  static final int RC_SIGN_IN = 10100;

    /**
     * Screen ids stored in screenId; showScreen maps each one to the layouts to make visible, and
     * onKeyDown uses them to pick where the back key leads.
     */
    private static final int SCREEN_MAIN = 1;
    private static final int SCREEN_START = 2;
    private static final int SCREEN_OPTIONS = 3;
    private static final int SCREEN_OPTIONS_FROM_ONLINE = 4;
    private static final int SCREEN_ONLINE_MAIN = 5;
    private static final int SCREEN_STATS = 6;
    public static final int SCREEN_GAME = 7;
    private static final int SCREEN_DARK = 8;

    // screen data (last displayed screen id)
    public int screenId;

    // Instances
    public SpecRenderer mGlRenderer;

    /**
     * The GL view and mGlRenderer are created only by initGameView, the first time the game screen
     * is shown, so code that runs before that must check mGlRenderer for null.
     */
    public GlAnimationView mGlAnimationView;
    /**
     * Root container: every layout added by addLayout and the game layout become its children, and
     * showScreen hides all of them before showing the ones the current screen needs.
     */
    private FrameLayout flMainFrame;
    private ScrollView svOptions;
    private RadioButton rbFirstPlayer1;
    private RadioButton rbFirstPlayer2;
    private RadioButton rbFirstPlayer3;

    // settings
    public GameSettings playerSettings;
    /**
     * Per-game copy of playerSettings, rebuilt whenever a game is started, resumed online,
     * replayed or joined online, and handed to the renderer; playerSettings keeps what the widgets
     * show and what is persisted.
     */
    private GameSettings gameSettings;

    // Handler declaration
    public Handler handler;

    // Graphic components
    private SeekBar sbAILevel;
    private SeekBar sbNbByBox;
    private RadioGroup rgFirstPlayer;
    private RadioGroup rgEndingRules;
    private RadioGroup rgPlayers;
    private TextView tvAILevel;
    private TextView tvNbByBox;
    private TextView tvStats;
    private CheckBox cbShowAdvice;
    private CheckBox cbShowCount;
    private CheckBox cbEmptyCapture;
    private CheckBox cbRandomMove;
    public ToggleButton bSound;
    private Button bResume;
    private Button bHistory ;
    private Button bEndingRulesHelp;
    private Button bEmptyCaptureHelp;
    private Button bRandomMoveHelp;
    private TextView tvEndingRulesHelp;
    private TextView tvEmptyCaptureHelp;
    private TextView tvRandomMoveHelp;
    /**
     * Largest of the left and right system insets, or UNDEFINED (-1) until the insets listener has
     * run; it reaches the renderer only when initGameView creates it.
     */
    private int insetsPadding = UNDEFINED;

    // others
    private int versionCode;

    // Google Sign-in data
    public SignInV2 signIn;
    /**
     * Id of the click being processed; it is nonzero only while a click waits for a sign-in to
     * finish, and is reset to 0 by manageButtonsWhenSignedIn and onSignInFailed.
     */
    private int buttonClickedId;
    /**
     * Loaded from preferences in welcomeToNewRelease, set when sign-in succeeds, and written back
     * by savePreferences.
     */
    public boolean alreadySignedIn;

    // Statistics
    public Statistics statistics;

    // Online data
    public Firebase firebase;
    /**
     * Owns the online screen views, including the pseudo text field that hmiToSettings and
     * settingsToHmi read and write.
     */
    public OnlineUI onlineUI;
    /**
     * The history button is shown only when statistics.wonGames reaches this count; with 2 won
     * games it stays invisible, with 3 it appears.
     */
    private static final int MINIMUM_HISTORY_SIZE = 3;

    /**
     * The layouts must be added before the TEXTVIEWS loop and the init*Views calls, because those
     * look the views up by id; the handler built at the end exists before onStart, whose welcome
     * dialog is posted through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable edge-to-edge mode
        EdgeToEdge.enable(this);

        // Window features have to be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Util.logInitialize(this, Log.INFO, false, R.string.app_name);
        CustomExceptionHandler.init(this, false, "Kalaha");
        setContentView(R.layout.activity_online);

        // Update the app size min(height, width) factor
        App.referenceSizePixel(getResources());

        // Apply window insets to root layout
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.frameLayoutGame), (v, insets) -> {
            // Combines system bars, display cutout and system gesture areas, so a cutout or
            // gesture strip wider than the status bar still counts.
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.systemGestures());
            // Only the horizontal value is kept, e.g. left 0 and right 88 give 88; returning
            // CONSUMED stops the insets from reaching child views, and no padding is applied to
            // the root here.
            insetsPadding = Math.max(systemBars.left, systemBars.right);
            return WindowInsetsCompat.CONSUMED;
        });

        // instantiate sign in
        signIn = new SignInV2(this, this, "YOUR_WEB_CLIENT_ID");

        // instantiate statistics
        statistics = new Statistics(this);

        // Create the player settings
        playerSettings = new GameSettings();

        // HMI components
        // ==============
        flMainFrame =  findViewById(R.id.frameLayoutGame);
        // FrameLayout draws later children above earlier ones, so the background layout is added
        // first to sit underneath every other screen.
        addLayout(R.layout.background);
        addLayout(R.layout.main);
        addLayout(R.layout.start);
        addLayout(R.layout.options);
        addLayout(R.layout.online);
        addLayout(R.layout.stats);
        addLayout(R.layout.ad);
        // Each row is {view id, IS_BUTTON or 0, text size in percent, optional margin in percent};
        // size 0 leaves the text size from the layout untouched.
        for (int[] ids : TEXTVIEWS) {
            TextView tv = findViewById(ids[0]);
            int size = ids[2];
            if (size != 0) {
                // The percent becomes a fraction, e.g. size 8 is passed as 0.08F.
                App.setTextSize(tv, 0.01F * size);
            }
            if (ids[1] == IS_BUTTON) {
                tv.setOnClickListener(this);
            }
            // Rows with a fourth value get an equal margin on all sides of App.getRefSizePix() *
            // 0.01 * value, e.g. a reference of 1000 px with 10 gives 100 px; the cast requires
            // such views to sit in a LinearLayout.
            if (ids.length == 4) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
                int param = (int) (App.getRefSizePix() * 0.01F * ids[3]);
                params.setMargins(param, param, param, param);
                tv.setLayoutParams(params);
            }
        }

        flMainFrame =  findViewById(R.id.frameLayoutGame);
        initMainViews();
        initStartViews();
        initOptionsViews();
        initOnlineViews();
        // Starts on the main menu, which hides every other inflated layout.
        showScreen(SCREEN_MAIN);
        // settingsToHmi, run from onResume, sets this button's visibility, so it must be looked up
        // before the first resume.
        bHistory = findViewById(R.id.buttonHistory);

        // instantiate handler
        handler = new MyHandler(this);

        // create out online communication
        firebase = new Firebase(this);
    }

    // HMI views
    // =========
    private void initMainViews() {
        // The sound toggle shows no text in any state; clicking it stores the new state in the
        // app's sound effects and plays a short sound only when switched on.
        bResume = findViewById(R.id.buttonResume);
        bSound = findViewById(R.id.toggleButtonSound);
        bSound.setText(null);
        bSound.setTextOff(null);
        bSound.setTextOn(null);
        bSound.setOnClickListener(view -> {
            App.getApp().soundEffects.setSoundOn(bSound.isChecked());
            if (bSound.isChecked()) {
                App.getApp().soundEffects.play(R.raw.arpege2);
            }
        });
    }

    /**
     * Binds the new-game widgets; the listeners keep the first-player labels and the seek bar
     * captions in step with user changes.
     */
    private void initStartViews() {
        rgPlayers = findViewById(R.id.radioGroupPlayers);
        rgFirstPlayer = findViewById(R.id.radioGroupFP);
        rbFirstPlayer1 = findViewById(R.id.radioButtonFP1);
        rbFirstPlayer2 = findViewById(R.id.radioButtonFP2);
        rbFirstPlayer3 = findViewById(R.id.radioButtonFP3);
        tvAILevel = findViewById(R.id.textViewLevel);
        tvNbByBox = findViewById(R.id.TextViewBalls);
        sbAILevel = findViewById(R.id.seekBarLevel);
        sbNbByBox = findViewById(R.id.SeekBarNbByBox);
        cbShowAdvice = findViewById(R.id.checkBoxAdvice);
        cbShowCount = findViewById(R.id.checkBoxShowCount);

        // init AI level seekbar
        sbAILevel.setMax(9);
        // Progress ranges 0..9 and 0..4 map to AI levels 1..10 and 3..7 balls per pit, the same
        // offsets used by hmiToSettings and settingsToHmi.
        sbNbByBox.setMax(4);

        // Switching between player-vs-AI and player-vs-player relabels the three first-player
        // choices.
        rgPlayers.setOnCheckedChangeListener((group, checkedId) -> updateRadioGroupFirstPlayer());

        // Fires for user drags and for programmatic setProgress that changes the value, so the
        // caption always follows the bar.
        sbAILevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekBarAILevel();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbNbByBox.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekBarNbByBox();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Binds the rule-variant widgets and wires each help button to show or hide its explanation
     * text.
     */
    private void initOptionsViews() {
        svOptions = findViewById(R.id.scrollViewOptions);
        rgEndingRules = findViewById(R.id.radioGroupEndingRules);
        cbEmptyCapture = findViewById(R.id.checkBoxEmptyCapture);
        cbRandomMove = findViewById(R.id.checkBoxRandomMove);
        bEndingRulesHelp = findViewById(R.id.ButtonEndingRulesHelp);
        bEmptyCaptureHelp = findViewById(R.id.ButtonEmptyCaptureHelp);
        bRandomMoveHelp = findViewById(R.id.ButtonRandomMoveHelp);
        tvEndingRulesHelp = findViewById(R.id.textViewEndingRulesHelp);
        tvEmptyCaptureHelp = findViewById(R.id.textViewEmptyCaptureHelp);
        tvRandomMoveHelp = findViewById(R.id.textViewRandomMoveHelp);
        tvStats = findViewById(R.id.textViewStats);
        LinearLayout dbgArea = findViewById(R.id.linearLayoutDbg);

        // Each help text is flipped once at start so the button label agrees with its state: text
        // the layout leaves GONE becomes visible with " ^ ", any other becomes GONE with " ? ".
        toggleDetails(bEndingRulesHelp, tvEndingRulesHelp);
        toggleDetails(bEmptyCaptureHelp, tvEmptyCaptureHelp);
        toggleDetails(bRandomMoveHelp, tvRandomMoveHelp);
        bEndingRulesHelp.setOnClickListener(v -> toggleDetails(bEndingRulesHelp, tvEndingRulesHelp));
        bEmptyCaptureHelp.setOnClickListener(v -> toggleDetails(bEmptyCaptureHelp, tvEmptyCaptureHelp));
        bRandomMoveHelp.setOnClickListener(v -> {
            toggleDetails(bRandomMoveHelp, tvRandomMoveHelp);
            // The scroll is posted so it runs after the layout pass has measured the newly shown
            // text; scrolling immediately would use the old content height.
            svOptions.post(() -> svOptions.fullScroll(View.FOCUS_DOWN));

        });
    }

    /**
     * Only GONE counts as hidden; a VISIBLE or INVISIBLE text is set to GONE and the button reads
     * " ? ".
     */
    protected void toggleDetails(Button button, TextView tv) {
        if (tv.getVisibility() == View.GONE) {
            tv.setVisibility(View.VISIBLE);
            button.setText(" ^ ");
        } else {
            tv.setVisibility(View.GONE);
            button.setText(" ? ");
        }
    }

    /**
     * Must run after the online layout has been added in onCreate, since OnlineUI looks up its
     * views in this activity.
     */
    private void initOnlineViews() {
        // Créer un objet onlineUI
        onlineUI = new OnlineUI(this);
        onlineUI.initViews();
    }

    /**
     * Inflating with a null root drops the root's own layout attributes, so the view joins the
     * FrameLayout with its default parameters, which fill the parent in both directions.
     */
    private void addLayout(int id) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") final View view = inflater.inflate(id, null);
        flMainFrame.addView(view);
    }

    /**
     * In player-vs-player mode the choices name players A and B, otherwise the player and the AI;
     * the third choice reads the same in both modes.
     */
    protected void updateRadioGroupFirstPlayer() {
        if (rgPlayers.getCheckedRadioButtonId() == R.id.radioButtonPvP) {
            rbFirstPlayer1.setText("Player A first");
            rbFirstPlayer2.setText("Player B first");
            rbFirstPlayer3.setText("Toggle player");
        } else {
            rbFirstPlayer1.setText("Player first");
            rbFirstPlayer2.setText("AI first");
            rbFirstPlayer3.setText("Toggle player");
        }
    }

    /**
     * Shows progress + 1, e.g. progress 0 reads "AI level = 1" and progress 9 reads 10.
     */
    private void updateSeekBarAILevel() {
        tvAILevel.setText("\n\n    AI level  =  " + (sbAILevel.getProgress() + 1) + "   ");
    }

    /**
     * Shows progress + 3, e.g. progress 0 reads 3 balls and progress 4 reads 7.
     */
    private void updateSeekBarNbByBox() {
        tvNbByBox.setText("\n  " + (sbNbByBox.getProgress() + 3) + " balls per pit  ");
    }

    /**
     * Also loads alreadySignedIn and versionCode, which savePreferences writes back, so onStart
     * runs this before any save can overwrite them with defaults.
     */
    private void welcomeToNewRelease() {
        SharedPreferences pref = getSharedPreferences(App.PREF_FILE, MODE_PRIVATE);
        int totalGames = pref.getInt(App.KEY_OLD_TOTAL_GAMES, 0);
        int savedVersionCode = pref.getInt(App.KEY_VERSION_CODE, 0);
        alreadySignedIn = pref.getBoolean(App.KEY_ALREADY_SIGNED_IN, false);
        versionCode = App.getVersionCode(this);

        String title = null;
        String text1 = null;

        // No games and no saved version mean a first launch; any saved version below 21 forces a
        // new game, and 18 or below also shows the what's-new text, e.g. 19 only forces the new
        // game while 18 does both.
        if ((totalGames == 0) && (savedVersionCode == 0)) {
            title = "Welcome to Kalaha Game !";
            text1 = "If you want to know Kalaha rules\nand how to play, have a look at\nthe interactive tutorial.\n" +
                    "Rule variants are available\nin 'New Game / Options' window.";
        } else if (savedVersionCode < 21) {
            // Force a new game
            SharedPreferences.Editor editor = pref.edit();
            // apply updates the in-memory preferences at once, so restorePreferences, called next
            // in onStart, already reads the game as over and hides Resume.
            editor.putBoolean(App.KEY_GAME_OVER, true);
            editor.apply();

            if (savedVersionCode <= 18) {
                title = "What's new in Kalaha Game ?";
                text1 = "Possibility to toggle the player that starts.\nSign-in by Google Play Services.";
            }
        }
        // A null title, as for a saved version of 21 or more, shows no dialog.
        if (title != null) {
            // title, sizeTitle, text1, text2, sizeText, width, buttons
            showDialog(RC_DIALOG_BOX_WELCOME, title, 0.06F, text1, null, 0.05F, 1.1F, "Dismiss");
        }
    }

    /**
     * The welcome check runs before restorePreferences so a forced game-over flag is in place when
     * the saved state is read.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // offer game welcoming on new game/release
        welcomeToNewRelease();

        // restore settings and game state
        restorePreferences();

        // Returning to a visible online screen refreshes it, since rooms may have changed while
        // the activity was stopped.
        if (screenId == SCREEN_ONLINE_MAIN) {
            onlineUI.reinit();
        }
    }

    /**
     * The keep-screen-on flag set by the online screen is cleared here, then settings and game are
     * saved before online play is stopped.
     */
    @Override
    protected void onStop() {
        // unhook screen always on
        stopKeepingScreenOn();

        // save settings and game state
        savePreferences();

        // Stop online play
        firebase.onStop();
        // The superclass call comes last so the saves above run while the activity state is still
        // intact.
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * onStart has restored playerSettings, so settingsToHmi here pushes those values into the
     * widgets each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Hide bar on bottom
        App.manageBars(getWindow(), false);

        // Update HMI with settings
        settingsToHmi();

        onlineUI.updateSignInInfo();

        // Attempts sign-in without user interaction; the outcome arrives through the
        // SignInListener callbacks further down.
        signIn.signInSilently();
    }

    // Save
    // ====
    public void savePreferences() {
        // hmiToSettings runs first so widget changes not yet copied into playerSettings are saved
        // too; everything is written through one editor and applied once.
        Util.log(Log.DEBUG, this, "savePreferences()");

        // re-read settings from HMI
        hmiToSettings();

        // write data in preferences
        SharedPreferences pref = getSharedPreferences(App.PREF_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(App.KEY_VERSION_CODE, versionCode);
        editor.putBoolean(App.KEY_ALREADY_SIGNED_IN, alreadySignedIn);
        statistics.saveState(editor);
        playerSettings.saveState(editor);
        // The renderer and its game exist only after the game screen has been shown, so game state
        // is saved only in that case.
        if (mGlRenderer != null) {
            if (mGlRenderer.game != null) {
                mGlRenderer.game.saveState(editor);
            }
        }
        editor.apply();
    }

    /**
     * Keeps the new-game flag and the Resume button in step: true hides Resume, false shows it.
     */
    private void createNewGame(boolean createNewGame) {
        playerSettings.createNewGame = createNewGame;
        bResume.setVisibility(createNewGame ? View.GONE : View.VISIBLE);
    }

    /**
     * KEY_GAME_OVER defaults to true, so with no saved game the next start is a new game and
     * Resume stays hidden.
     */
    private void restorePreferences() {
        SharedPreferences pref = getSharedPreferences(App.PREF_FILE, MODE_PRIVATE);
        playerSettings.restoreState(pref);
        statistics.restoreState(pref);
        createNewGame(pref.getBoolean(App.KEY_GAME_OVER, true));
    }

    // Command
    // =======
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // In case of new click while signing in
        if (buttonClickedId != 0) {
            // A nonzero id means an earlier click is still waiting for sign-in; new clicks are
            // refused until onSignInSucceeded or onSignInFailed clears it.
            Util.toast("Please Wait.\nSign-in in progress.", Toast.LENGTH_SHORT);
            return;
        }

        // Here, no sign-in in progress
        buttonClickedId = v.getId();

        // Only leaderboards and achievements need sign-in; when it is missing the id stays stored
        // and onSignInSucceeded replays it.
        if ((buttonClickedId == R.id.buttonLeaderboards) ||
                (buttonClickedId == R.id.buttonAchievements)) {
            if (!signIn.isSignedIn()) {
                signIn.signIn();
                return;
            }
        }

        // Here, we are signed in or it is unused button
        manageButtonsWhenSignedIn();
    }

    /**
     * The stored id is read and cleared before dispatch so the click gate in onClick is open again
     * once the action runs.
     */
    @SuppressLint("NonConstantResourceId")
    private void manageButtonsWhenSignedIn() {
        int button = buttonClickedId;
        buttonClickedId = 0;
        switch (button) {
            case R.id.buttonNewGame:
                showScreen(SCREEN_START);
                createNewGame(true);
                break;

            // showScreen creates the renderer if needed; an existing offline game is resumed as is
            // with its practice flag cleared, while an online game or no game gets a new settings
            // copy from playerSettings.
            case R.id.buttonResume:
                showScreen(SCREEN_GAME);
                if (mGlRenderer.game != null) { gameSettings.isPractice = false; }
                if ((mGlRenderer.game != null) && (!gameSettings.isOnline)) {
                    break;
                }
                gameSettings = new GameSettings();
                gameSettings.copy(playerSettings);
                gameSettings.configure(false);
                mGlRenderer.gameSettings = gameSettings;

                break;

            case R.id.buttonTutorial:
                this.startActivity(new Intent(this, ActivityTutorial.class));
                break;

            case R.id.buttonCredits:
                this.startActivity(new Intent(this, ActivityCredits.class));
                break;

            case R.id.buttonStats:
                showScreen(SCREEN_STATS);
                statistics.showStats(tvStats);
                break;

            case R.id.buttonSignIn:
                signIn.signIn();
                break;

            case R.id.buttonSignOut:
                signIn.signOut();
                onlineUI.updateSignInInfo();
                break;

            case R.id.buttonAchievements:
                signIn.showAchievements();
                break;

            case R.id.buttonLeaderboards:
                signIn.showLeaderboards();
                break;

            case R.id.buttonOptions:
                showScreen(SCREEN_OPTIONS);
                break;

            // Widget values are copied into playerSettings first so the online screen works with
            // the current name and rule choices.
            case R.id.buttonOnline:
                hmiToSettings();
                showScreen(SCREEN_ONLINE_MAIN);
                onlineUI.reinit();
                break;

            // Saving first brings the persisted preferences up to date before the graph activity
            // starts.
            case R.id.buttonHistory:
                savePreferences();
                this.startActivity(new Intent(this, ActivityGraph.class));
                break;

            // Room watching stops, then toggleFirstPlayer runs on playerSettings before the copy,
            // so the practice game receives the updated first player; isPractice is set after the
            // copy so copy cannot clear it.
            case R.id.buttonPractice:
                showScreen(SCREEN_GAME);
                firebase.stopWatchingRooms();
                createNewGame(true);

                // Configure training game
                gameSettings = new GameSettings();
                playerSettings.toggleFirstPlayer();
                gameSettings.copy(playerSettings);
                gameSettings.configure(false);
                gameSettings.isPractice = true;
                mGlRenderer.gameSettings = gameSettings;
                break;

            case R.id.buttonOnlineOptions:
                showScreen(SCREEN_OPTIONS_FROM_ONLINE);
                break;

            // The dark screen is left through the back key or quitDarkScreen, both of which return
            // to the online screen.
            case R.id.buttonDarkScreen:
                showScreen(SCREEN_DARK);
                App.manageBars(getWindow(), true);
                break;

            case R.id.buttonEloHelp:
                showDialog(RC_NOT_USED, "Elo applied to Kalaha", 0.05F, "The Elo rating system is a method for calculating the relative\n" +
                        "skill levels of players. It is mainly used for chess players.\n" +
                "When you win against a high elo player, your elo is strongly\n" +
                "increased. When you win against a low elo player, your elo\n" +
                "is dimly increased.\n"+
                "For Kalaha, minimum elo is 100, good player elo is typically\n" +
                "between 300 and 900.\n"+
                "AI elo has been evaluated for 6 ball game : from 300 (level 1)\n" +
                "to 1800 (level 10).\n"+
                "The starting advantage corresponds to a bonus of 200.\n",
                        null, 0.04F, 1.3F, "Dismiss");
                break;

            case R.id.buttonLaunchService:
                Util.toast("Service no longer available", Toast.LENGTH_SHORT);
                break;

            // Same setup as practice minus the practice flag: read the widgets, show the game
            // screen, toggle the first player, then copy and hand the settings to the renderer.
            case R.id.buttonStart:
                hmiToSettings();
                showScreen(SCREEN_GAME);

                // instantiate the game settings, and copy mPlayerSettings
                gameSettings = new GameSettings();

                // Toggle first player
                playerSettings.toggleFirstPlayer();

                gameSettings.copy(playerSettings);
                gameSettings.configure(false);
                mGlRenderer.gameSettings = gameSettings;
                break;

            case R.id.buttonExit:
                finish();
                break;

            // Ids not handled above, such as the create-game or game selection buttons, are passed
            // to OnlineUI.
            default:
                onlineUI.manageButtons(button);
                break;
        }
    }

    // Leave activity
    // ==============
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from the main menu uses the default behaviour; on every other screen id, including
        // unknown ones, the key is consumed and navigation happens here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                switch (screenId) {
                    case SCREEN_MAIN:
                        return super.onKeyDown(keyCode, event);

                    case SCREEN_START:
                    case SCREEN_STATS:
                        showScreen(SCREEN_MAIN);
                        break;

                    case SCREEN_OPTIONS:
                    // Leaving the options or online screen returns to the start screen and deletes
                    // this player's rooms when Firebase exists.
                    case SCREEN_ONLINE_MAIN:
                        showScreen(SCREEN_START);
                        if (firebase != null) {
                            firebase.deleteRooms();
                        }
                        break;

                    case SCREEN_OPTIONS_FROM_ONLINE:
                        hmiToSettings();
                        showScreen(SCREEN_ONLINE_MAIN);
                        onlineUI.updateRoomInfo();
                        break;

                    case SCREEN_GAME:
                        // exit from animation
                        if (mGlRenderer.game == null) {
                            // Not in game
                            showScreen(SCREEN_MAIN);
                            break;
                        }

                        // Practice and online games ask for confirmation; the answer arrives in
                        // onFinishGeneralDialog under the matching request code.
                        if (gameSettings.isPractice) {
                            showDialog(RC_DIALOG_BOX_QUIT_PRACTICE, "Do you want to quit game and\nstop waiting for opponent ?", 0.06f, null, null, 0.05F, 0F, "Yes", "No");
                            break;
                        } else if (gameSettings.isOnline) {
                            showDialog(RC_DIALOG_BOX_QUIT_ONLINE, "Do you want to quit online game ?", 0.06f, null, null, 0.05F, 0F, "Yes", "No");
                            break;
                        }
                        // OFFLINE
                        showScreen(SCREEN_MAIN);
                        // An ended game hides Resume, an unfinished one keeps Resume visible so it
                        // can be continued.
                        createNewGame(mGlRenderer.game.isEnded());
                        break;

                    case SCREEN_DARK:
                        App.manageBars(getWindow(), false);
                        showScreen(SCREEN_ONLINE_MAIN);
                        onlineUI.updateRoomInfo();
                        break;
                }
                // The back key is consumed for every screen except the main menu.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs once per activity instance: the game layout is inflated into the frame as its last,
     * topmost child and the renderer is created with the padding known at that moment.
     */
    private void initGameView() {
        if (mGlAnimationView != null) {
            // Already initialized
            return;
        }

        // It is done only once !

        final LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.game, flMainFrame);

        mGlAnimationView =  findViewById(R.id.viewGl);
        mGlAnimationView.setZOrderOnTop(false);
        // Requests 8 bits for each colour and alpha, a 16-bit depth buffer and no stencil; on a
        // GLSurfaceView this must be set before setRenderer.
        mGlAnimationView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        mGlAnimationView.getHolder().setFormat(PixelFormat.RGB_565);
        mGlRenderer = new SpecRenderer(this);
        mGlAnimationView.setRenderer(mGlRenderer);
        mGlRenderer.setHorizontalPadding(insetsPadding);
    }

    /**
     * screenId is set first so later calls see the new screen; the game view is created before the
     * hiding loop, so its layout is hidden with the rest and shown again by id below.
     */
    private void showScreen(int id) {
        screenId = id;

        // Instantiate
        if (id == SCREEN_GAME) {
            initGameView();
        }

        // Clear current screen
        for (int i = 0; i < flMainFrame.getChildCount(); i++) {
            View view =  flMainFrame.getChildAt(i);
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
        }

        // Show current screen
        int bgId = R.id.linearLayoutBackground, linearId = 0;
        boolean bgAudio = false;
        // For example SCREEN_OPTIONS shows the background and options layouts without the volume
        // strip, while an unknown id shows only the volume strip.
        switch (screenId) {
            case SCREEN_MAIN:
                linearId = R.id.linearLayoutMain;
                bgAudio = true;
                break;

            case SCREEN_START:
                linearId = R.id.linearLayoutStart;
                bgAudio = true;
                break;

            case SCREEN_OPTIONS:
            case SCREEN_OPTIONS_FROM_ONLINE:
                linearId = R.id.linearLayoutOptions;
                break;

            case SCREEN_ONLINE_MAIN:
                // The screen stays on from here until onStop clears the flag, since other screens
                // do not clear it.
                keepScreenOn();
                bgId = R.id.linearLayoutOnline;

                // Each visit to the online screen starts the Firebase sign-in again;
                // onSignInSucceeded does the same when the sign-in finishes on this screen.
                signIn.firebaseAuthWithPlayGames();   // initiate Firebase sign-in for online play
                break;

            case SCREEN_STATS:
                linearId = R.id.linearLayoutStats;
                bgAudio = true;
                break;

            case SCREEN_GAME:
                bgId = R.id.linearLayoutGame;
                break;

            case SCREEN_DARK:
                bgId = R.id.linearLayoutDark;
                break;

            default:
                bgId = 0;
                bgAudio = true;
                break;
        }
        if (bgId != 0) {
            findViewById(bgId).setVisibility(View.VISIBLE);
        }
        if (linearId != 0) {
            findViewById(linearId).setVisibility(View.VISIBLE);
        }
        if (bgAudio) {
            findViewById(R.id.linearLayoutVolumeAd).setVisibility(View.VISIBLE);
        }
    }

    // Data definition
    // ===============
    private static final int[][] TEXTVIEWS = {
            // View ID, IsButton, size (via layout percentage)
            // size == 0, not managed
            // If optional 4th arg = margin
            // buttons on main screen
            {R.id.buttonNewGame, IS_BUTTON, 8, 10},
            {R.id.buttonResume, IS_BUTTON, 8, 10},
            {R.id.buttonTutorial, IS_BUTTON, 5, 6},
            {R.id.buttonCredits, IS_BUTTON, 5, 6},
            {R.id.buttonStats, IS_BUTTON, 5, 6},
            {R.id.buttonExit, IS_BUTTON, 5, 6},

            // buttons about options
            {R.id.buttonOptions, IS_BUTTON, 6},
            {R.id.buttonStart, IS_BUTTON, 8},
            {R.id.buttonOnline, IS_BUTTON, 6},
            {R.id.textViewLevel, 0, 5},
            {R.id.TextViewBalls, 0, 5},
            {R.id.radioButtonPvA, 0, 5},
            {R.id.radioButtonPvP, 0, 5},
            {R.id.radioButtonFP1, 0, 5},
            {R.id.radioButtonFP2, 0, 5},
            {R.id.radioButtonFP3, 0, 5},
            {R.id.checkBoxAdvice, 0, 5},
            {R.id.checkBoxShowCount, 0, 5},
            {R.id.radioButtonEnd0, 0, 6},
            {R.id.radioButtonEnd1, 0, 6},
            {R.id.radioButtonEnd2, 0, 6},
            {R.id.checkBoxEmptyCapture, 0, 6},
            {R.id.checkBoxRandomMove, 0, 6},
            {R.id.textViewEndingRules, 0, 7},
            {R.id.textViewOtherVariants, 0, 7},
            {R.id.textViewEndingRulesHelp, 0, 5},
            {R.id.textViewEmptyCaptureHelp, 0, 5},
            {R.id.textViewRandomMoveHelp, 0, 5},

            {R.id.buttonLaunchService, IS_BUTTON, 5},
            {R.id.buttonDarkScreen, IS_BUTTON, 5},

            {R.id.ButtonEndingRulesHelp, IS_BUTTON, 6},
            {R.id.ButtonEmptyCaptureHelp, IS_BUTTON, 6},
            {R.id.ButtonRandomMoveHelp, IS_BUTTON, 6},
            { R.id.textViewSignedInInfo, 0, 5},
            { R.id.textPseudo, 0, 5},
            { R.id.editTextPseudo, 0, 5},
            { R.id.buttonSignIn, IS_BUTTON, 5},
            { R.id.buttonSignOut, IS_BUTTON, 5},
            { R.id.buttonCreateGame, IS_BUTTON, 6},
            { R.id.buttonPractice, IS_BUTTON, 6},
            { R.id.buttonSelect, IS_BUTTON, 8},
            { R.id.buttonOnlineOptions, IS_BUTTON, 6},
            { R.id.buttonPreviousGame, IS_BUTTON, 5},
            { R.id.buttonNextGame, IS_BUTTON, 5},
            { R.id.textViewGameNumber, 0, 6},
            { R.id.textViewGameDescription, 0, 4},

            { R.id.textBalls, 0, 4},
            { R.id.textEndingRule, 0, 4},
            { R.id.textEmptyCapture, 0, 4},

            { R.id.textOpponentName, 0, 4},
            { R.id.textOpponentBalls, 0, 4},
            { R.id.textOpponentEndingRule, 0, 4},
            { R.id.textOpponentEmptyCapture, 0, 4},

            { R.id.textPlayerName, 0, 4},
            { R.id.textPlayerBalls, 0, 4},
            { R.id.textPlayerEndingRule, 0, 4},
            { R.id.textPlayerEmptyCapture, 0, 4},

            {R.id.textViewStats, 0, 5},

            {R.id.buttonHistory, IS_BUTTON, 6},
            {R.id.buttonLeaderboards, IS_BUTTON, 6},
            {R.id.buttonAchievements, IS_BUTTON, 6},

            {R.id.buttonEloHelp, IS_BUTTON, 5},
    };

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Any result returning to this activity cancels a pending rating invitation.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        statistics.ratingInvitation = false;
    }

    // Google services (Sign in, Games, achievements...)
    // =================================================
    @Override
    public void onSignInFailed() {
        // The stored click is dropped rather than retried, which reopens the click gate in
        // onClick.
        onlineUI.signInFailed();

        // Forget pending button click
        buttonClickedId = 0;
    }

    @Override
    public void onSignInSucceeded() {
        // Firebase forgets earlier calls and starts watching rooms, Firebase auth starts only when
        // the online screen is up, and a click that waited for sign-in is then replayed.
        alreadySignedIn = true;
        onlineUI.updateSignInInfo();

        // Inform Firebase
        firebase.forgetOldCalls();
        firebase.startWatchingRooms();

        if (screenId == SCREEN_ONLINE_MAIN) {
            signIn.firebaseAuthWithPlayGames();     // initiate Firebase sign-in for online play
        }

        if (buttonClickedId != 0) {
            manageButtonsWhenSignedIn();
        }
    }

    @Override
    public void onSignOut() {
        // Rooms are deleted before watching stops, then the sign-in display is refreshed.
        firebase.deleteRooms();
        firebase.stopWatchingRooms();
        onlineUI.updateSignInInfo();
    }

    @Override
    public void onFirebaseAuthSucceeded() {
        onlineUI.firebaseAuthSuccess();
    }

    // Handler for communication with background activity for activating dialog
    private static class MyHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding a finished activity; once it is
         * collected, messages are dropped silently.
         */
        private final WeakReference<ActivityOnline> mActivity;
        MyHandler(ActivityOnline activity) {
            // Bound to the main looper so dialog fragments, Firebase sends and screen changes
            // always run on the UI thread, whatever thread posted the message.
            super(Looper.getMainLooper());
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            ActivityOnline activity = mActivity.get();
            if (activity == null) { return; }

            // The "command" key chooses the action: show a GeneralDialog built from the rest of
            // the bundle, send a move index, or abandon after a timeout.
            Bundle bundle = msg.getData();
            CharSequence command = bundle.getCharSequence("command");
            if (command == "showDialog") {
                // instantiate dialog
                FragmentManager fm = activity.getSupportFragmentManager();
                GeneralDialog generalDialog = GeneralDialog.newInstance(activity, bundle);
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(generalDialog, null);
                // Committing with state loss lets a dialog be added even after the activity has
                // saved its state, where a plain commit would throw.
                fragmentTransaction.commitAllowingStateLoss();
            } else if (command == "sendIndex") {
                // send play index to opponent
                activity.firebase.sendIndex(bundle.getInt("index"));
                // finishCmd is a static flag on GeneralDialog, raised once the move has been sent,
                // as onMoveReceived does when a move arrives.
                GeneralDialog.finishCmd = true;
            } else if (command == "timeoutAbandon") {
                // if timeout, forget game as pushbutton abandon
                activity.firebase.sendIndex(Firebase.INDEX_ABANDON);     // like abandon
                // A timeout is sent as the abandon index, like a player quitting, then the online
                // screen is shown and refreshed.
                activity.showScreen(SCREEN_ONLINE_MAIN);
                GeneralDialog.finishCmd = true;
                activity.onlineUI.reinit();
            }
        }
    }

    /**
     * Callable from any thread; the message is handled later on the main looper, so callers return
     * before the action takes place.
     */
    public void sendMessageToActivity(Bundle bundle) {
        Message msg = handler.obtainMessage();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    // Simple wrappers to simplify dialog usage -----------------------------------------------
    public void showDialog(int requestCode, String title, float sizeTitle, String text1, String text2, float sizeText, float width,
                           String... buttons) {
        // Keys match what GeneralDialog.newInstance reads; sizes are fractions such as 0.06F, and
        // the variable button labels become the dialog's buttons.
        Bundle bundle = new Bundle();
        bundle.putCharSequence( "command", "showDialog");
        bundle.putInt("rc", requestCode);
        bundle.putString("mainText", title);
        bundle.putFloat("size", sizeTitle);
        bundle.putString("leftText", text1);
        bundle.putString("rightText", text2);
        bundle.putFloat("sizeSmall", sizeText);
        bundle.putFloat("width", width);
        bundle.putStringArray("buttons", buttons);
        sendMessageToActivity(bundle);
    }

    /**
     * Variant without buttons or second text that also passes a gravity, e.g. Gravity.CENTER from
     * roomGameStart; the gravity is stored as a float.
     */
    public void showDialog(int requestCode, String title, float sizeTitle, String text1, float sizeText, int gravity, float width) {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("command", "showDialog");
        bundle.putInt("rc", requestCode);
        bundle.putString("mainText", title);
        bundle.putFloat("size", sizeTitle);
        bundle.putString("leftText", text1);
        bundle.putFloat("sizeSmall", sizeText);
        bundle.putFloat("gravity", gravity);
        bundle.putFloat("width", width);
        sendMessageToActivity(bundle);
    }
    // End of simple wrappers Dialog ================================================================

    // Dialog to UI
    public void sendIndex(int index) {
        // Posted through the handler so firebase.sendIndex runs on the main looper even when a
        // dialog calls this.
        Bundle bundle = new Bundle();
        bundle.putCharSequence("command", "sendIndex");
        bundle.putInt("index", index);
        sendMessageToActivity(bundle);
    }

    /**
     * Handled in MyHandler as an abandon followed by a return to the online screen.
     */
    public void onlineAbandonOnTimeout() {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("command", "timeoutAbandon");
        sendMessageToActivity(bundle);
    }
    // end of Dialogs =====================================================================================

    @SuppressLint("NonConstantResourceId")
    public void hmiToSettings() {
        // Convert from View HMI to associated settings
        playerSettings.crit.balls = sbNbByBox.getProgress() + 3;
        // Inverse of settingsToHmi: balls are progress + 3, AI level progress + 1, and aiOrPlayer
        // is 1 only for player-vs-player.
        playerSettings.aiLevel = sbAILevel.getProgress() + 1;
        playerSettings.aiOrPlayer = (rgPlayers.getCheckedRadioButtonId() == R.id.radioButtonPvP) ? 1 : 0;
        // Sets a default that the switch below overrides when one of the three first-player
        // choices is checked; with none checked the result is FIRST_PLAYER_A.
        playerSettings.playerAOrB = (rgFirstPlayer.getCheckedRadioButtonId() == R.id.radioButtonFP2) ? GameSettings.FIRST_PLAYER_B : GameSettings.FIRST_PLAYER_A;
        switch (rgFirstPlayer.getCheckedRadioButtonId()) {
            case R.id.radioButtonFP1:
                playerSettings.playerAOrB = GameSettings.FIRST_PLAYER_A;
                break;
            case R.id.radioButtonFP2:
                playerSettings.playerAOrB = GameSettings.FIRST_PLAYER_B;
                break;
            case R.id.radioButtonFP3:
                playerSettings.playerAOrB = GameSettings.FIRST_PLAYER_TOGGLE;
                break;
        }
        playerSettings.showCount = cbShowCount.isChecked();
        playerSettings.showAdvice = cbShowAdvice.isChecked();

        // With no ending rule checked the rule stays 1.
        playerSettings.crit.ending = 1;
        switch (rgEndingRules.getCheckedRadioButtonId()) {
            case R.id.radioButtonEnd0:
                playerSettings.crit.ending = 0;
                break;
            case R.id.radioButtonEnd1:
                playerSettings.crit.ending = 1;
                break;
            case R.id.radioButtonEnd2:
                playerSettings.crit.ending = 2;
                break;
        }
        playerSettings.crit.empty = cbEmptyCapture.isChecked();
        playerSettings.randomMove = cbRandomMove.isChecked();

        // Reads the pseudo field owned by OnlineUI, so initOnlineViews must have run first.
        playerSettings.name = onlineUI.etPseudo.getText().toString();

    }

    /**
     * Pushes playerSettings into the widgets using the reverse offsets, e.g. 6 balls sets progress
     * 3 and AI level 10 sets progress 9.
     */
    private void settingsToHmi() {
        // Convert from associated settings to View HMI
        sbNbByBox.setProgress(playerSettings.crit.balls - 3);
        // Caption updates are called directly because setProgress to an unchanged value does not
        // fire onProgressChanged.
        updateSeekBarNbByBox();
        sbAILevel.setProgress(playerSettings.aiLevel - 1);
        updateSeekBarAILevel();
        rgPlayers.check((playerSettings.aiOrPlayer == 1) ?
                R.id.radioButtonPvP
                : R.id.radioButtonPvA);

        // Called directly for the same reason: check() on an already checked button does not fire
        // the players listener.
        updateRadioGroupFirstPlayer();

        // A first-player value other than the three constants leaves the radio group as it was.
        switch (playerSettings.playerAOrB) {
            case GameSettings.FIRST_PLAYER_A:
                rgFirstPlayer.check(R.id.radioButtonFP1);
                break;
            case GameSettings.FIRST_PLAYER_B:
                rgFirstPlayer.check(R.id.radioButtonFP2);
                break;
            case GameSettings.FIRST_PLAYER_TOGGLE:
                rgFirstPlayer.check(R.id.radioButtonFP3);
                break;
        }
        cbShowAdvice.setChecked(playerSettings.showAdvice);
        cbShowCount.setChecked(playerSettings.showCount);
        // Only ending rules 0, 1 and 2 have radio buttons; any other value leaves the selection
        // unchanged.
        switch (playerSettings.crit.ending) {
            case 0:
                rgEndingRules.check(R.id.radioButtonEnd0);
                break;
            case 1:
                rgEndingRules.check(R.id.radioButtonEnd1);
                break;
            case 2:
                rgEndingRules.check(R.id.radioButtonEnd2);
                break;
        }
        cbEmptyCapture.setChecked(playerSettings.crit.empty);
        cbRandomMove.setChecked(playerSettings.randomMove);
        // INVISIBLE keeps the button's space in the layout while hiding it.
        bHistory.setVisibility((statistics.wonGames >= MINIMUM_HISTORY_SIZE) ? View.VISIBLE : View.INVISIBLE);
        onlineUI.etPseudo.setText(playerSettings.name);
    }

    /**
     * Builds gameSettings from playerSettings plus the room's criteria, with an opponent settings
     * object taken from the other player in the room; connect selects which side of gameOnline
     * this device plays.
     */
    public void roomGameStart(boolean connect, GameOnline gameOnline) {
        // both players have been connected

        // If a game was already started, keep it (and settings)
        String savedText = "";

        // Create settings using Criteria received from network
        // Create players using players name and Elo received from Firebase
        gameSettings = new GameSettings();
        gameSettings.copy(playerSettings);  // reset Criteria and players
        GameSettings opponentSettings = new GameSettings();
        opponentSettings.copy(playerSettings);
        gameSettings.opponent = opponentSettings;

        // True when the game screen is showing an existing game; that game is saved and Resume
        // visibility set from whether it has ended before the online game replaces it.
        boolean firstGame = ((screenId == SCREEN_GAME) &&
                (mGlRenderer != null) &&
                (mGlRenderer.game != null));

        if (firstGame) {
            // Save game via standard preferences
            SharedPreferences pref = getSharedPreferences(App.PREF_FILE, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            mGlRenderer.game.saveState(editor);
            editor.apply();
            createNewGame(mGlRenderer.game.isEnded());
            // Prefixed to the dialog text to tell the player the interrupted game was kept.
            savedText = "Your game has been saved.\n";
        }

        String dialogText2;
        String dialogText;
        if (connect) {
            // FIRST PLAYER (connect)
            gameSettings.firstPlayer = Board.KALAHA_PLAYER_A;
            gameSettings.crit.balls = gameOnline.criteria.balls;            // update criteria
            gameSettings.crit.ending = gameOnline.criteria.ending;
            gameSettings.crit.empty = gameOnline.criteria.empty;
            dialogText2 = "Opponent's elo is " + gameOnline.player2.elo + ", your elo is " + gameOnline.player1.elo + "\n";
            dialogText = savedText + gameOnline.player2.name + " has joined! \nPlease start.";

            opponentSettings.name =  gameOnline.player2.name;             // update players name
            opponentSettings.dateId = gameOnline.player2.id;             // update Id
            opponentSettings.elo =  gameOnline.player2.elo;                      // update elo
            // opponent criteria are unknown
            opponentSettings.crit.balls = -1;
            opponentSettings.crit.ending = -1;
            opponentSettings.crit.empty = false;
        } else {
            // Otherwise this player is player2 and plays as B while the opponent, player1, is
            // given the room's criteria as its own.
            gameSettings.firstPlayer = Board.KALAHA_PLAYER_B;
            gameSettings.crit.balls = gameOnline.criteria.balls;            // update criteria
            gameSettings.crit.ending = gameOnline.criteria.ending;
            gameSettings.crit.empty = gameOnline.criteria.empty;
            dialogText2 = "Opponent's elo is " + gameOnline.player1.elo + ", your elo is " + gameOnline.player2.elo + "\n";
            dialogText = savedText + gameOnline.player1.name + " was \nwaiting for you!";

            opponentSettings.name =  gameOnline.player1.name;             // update players name
            opponentSettings.dateId = gameOnline.player1.id;             // update Id
            opponentSettings.elo =  gameOnline.player1.elo;                      // update elo
            opponentSettings.crit.balls = gameOnline.criteria.balls;            // update criteria
            opponentSettings.crit.ending = gameOnline.criteria.ending;
            opponentSettings.crit.empty = gameOnline.criteria.empty;
        }

        // showScreen runs initGameView when needed, so mGlRenderer exists when the settings are
        // handed to it below.
        showScreen(SCREEN_GAME);
        showDialog(RC_NOT_USED, dialogText, 0.055F, dialogText2, 0.04F, Gravity.CENTER ,1.1F);

        mGlRenderer.gameSettings = gameSettings;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onMoveReceived(int moveIndex) {
        // The flag is raised even when no game exists, ending any wait for the opponent's move.
        GeneralDialog.finishCmd = true;     // finish waiting for move
        if (mGlRenderer != null) {
            if (mGlRenderer.game != null) {
                // The abandon index ends the game as an opponent abandon; any other index is
                // stored as the opponent's move for the game to play.
                if (moveIndex == Firebase.INDEX_ABANDON) {
                    // abandon
                    mGlRenderer.game.analyzeEnd(Game.End.ONLINE_OPPONENT_ABANDON);
                } else {
                    mGlRenderer.game.storeOnlinePlayIndex(moveIndex);
                }
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void  onFinishGeneralDialog(int requestCode, int id) {
        // Each dialog result is handled by its request code; the rating invitation is cleared
        // after every result.
        App.manageBars(getWindow(), false); // Hide bar on bottom

        switch (requestCode) {
            case RC_NOT_USED:
                break;

            // After an online result the game is deleted from Firebase and the main menu is shown.
            case RC_DIALOG_BOX_SCORE_ONLINE:
                firebase.deleteGame();
                showScreen(SCREEN_MAIN);
                break;

            case RC_DIALOG_BOX_SCORE_OFFLINE:
                // Makes sure the renderer exists before the buttons below use it.
                initGameView();
                switch (id) {
                    case R.id.button1: {
                        if (mGlRenderer.game != null) {
                            mGlRenderer.game.playIndex = Board.KALAHA_PLAYER_A;
                        }
                    }
                    break;
                    // Replays with the first player toggled and a fresh copy of playerSettings,
                    // carrying over the practice flag of the game just ended.
                    case R.id.button2: {
                        createNewGame(true);
                        boolean isPractice = gameSettings.isPractice;
                        gameSettings = new GameSettings();
                        playerSettings.toggleFirstPlayer();
                        gameSettings.copy(playerSettings);
                        gameSettings.configure(false);
                        gameSettings.isPractice = isPractice;
                        mGlRenderer.gameSettings = gameSettings;
                        break;
                    }
                    // Id 0 is handled like button3: practice games return to the online screen
                    // after deleting rooms, others go to the main menu.
                    case 0:
                    case R.id.button3: {
                        if (gameSettings.isPractice) {
                            firebase.deleteRooms();
                            showScreen(SCREEN_ONLINE_MAIN);
                            onlineUI.reinit();
                        } else {
                            showScreen(SCREEN_MAIN);
                        }
                        break;
                    }
                }
                // The rating proposal is offered only when statistics raised the invitation and
                // the choice was not button1.
                if (statistics.ratingInvitation && id != R.id.button1) {
                    // yes enabled
                    showDialog(RC_DIALOG_BOX_RATING_PROPOSAL,"Nice Job!\nIf you have not already\nrated Kalaha Game,\nwould you like to rate it now ? \n",
                            0.05F, null, null, 0.05F,0F, "Yes", "Later", "No");
                }
                break;

            case RC_DIALOG_BOX_TIP_UNDO:
                break;

            case RC_DIALOG_BOX_QUIT_ONLINE:
                // Only button1 confirms; an online game then sends the abandon index, is ended as
                // an abandon and the stats are saved before returning to the online screen.
                if (id == R.id.button1) { // OK
                    if ((mGlRenderer.game != null) &&
                            (mGlRenderer.game.settings.isOnline)) {
                        // Send abandon signal
                        sendIndex(Firebase.INDEX_ABANDON);

                        // Force end to take into account abandon
                        mGlRenderer.game.analyzeEnd(Game.End.ONLINE_ABANDON);

                        // Save stats
                        savePreferences();
                    }
                    showScreen(SCREEN_ONLINE_MAIN);
                    onlineUI.reinit();
                }
                break;

            case RC_DIALOG_BOX_QUIT_PRACTICE:
                if (id == R.id.button1) { // OK
                    firebase.deleteRooms();
                    showScreen(SCREEN_ONLINE_MAIN);
                    onlineUI.reinit();
                }
                break;

            // Yes multiplies the rating threshold by 10 and No by 3, e.g. 10 becomes 100 or 30,
            // while Later keeps it; all three reset the games counted since the last proposal.
            case RC_DIALOG_BOX_RATING_PROPOSAL:
                switch (id) {
                    case R.id.button1:  // yes
                        ActivityCredits.startRatingActivity(this);
                        statistics.sinceRatingGames = 0;
                        statistics.thresholdRating *= 10;
                        statistics.ratingInvitation = false;
                        break;

                    case R.id.button2:  // later
                        statistics.sinceRatingGames = 0;     // 1st reduction
                        // no increase of thresholdRating
                        statistics.ratingInvitation = false;
                        break;

                    case R.id.button3:  // no
                        statistics.sinceRatingGames = 0;     // 1st reduction
                        statistics.thresholdRating *= 3;
                        statistics.ratingInvitation = false;
                        break;

                    default:
                        statistics.ratingInvitation = false;
                        break;
                }
                break;

            case RC_DIALOG_BOX_WELCOME:
                break;
        }
        // Cleared for every request code, including ones the switch does not handle.
        statistics.ratingInvitation = false;
    }

    /**
     * Only acts while the dark screen is shown: it plays the same sound as switching sound on and
     * returns to the online screen.
     */
    public void quitDarkScreen() {
        if (screenId == SCREEN_DARK) {
            App.getApp().soundEffects.play(R.raw.arpege2);
            showScreen(SCREEN_ONLINE_MAIN);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
