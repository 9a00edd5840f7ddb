/*
 * Drives the online screens of two or more ActivityOnline instances in one Robolectric process,
 * with Play Games and the realtime database reached through the same in-process clients on every
 * device. Each test builds its devices through device() or signedIn(), which register them in the
 * shared DEVICES list, and tearDown destroys them and wipes the whole database so no room or game
 * leaks into the next test. Tests move between devices by clicking, then let queued main-looper
 * work run through idle() or runUntil() before reading views, dialogs or database keys. GameDriver
 * wraps each device's renderer to tap pits and advance the game animation.
 */
package com.torrarix.kahalagame;

import static com.torrarix.kahalagame.GameDriver.back;
import static com.torrarix.kahalagame.GameDriver.click;
import static com.torrarix.kahalagame.GameDriver.clickDialog;
import static com.torrarix.kahalagame.GameDriver.dialog;
import static com.torrarix.kahalagame.GameDriver.dialogText;
import static com.torrarix.kahalagame.GameDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torrarix.kahalagame.base.Board;
import com.torrarix.kahalagame.online.Criteria;
import com.torrarix.kahalagame.online.GameOnline;
import com.torrarix.kahalagame.online.Player;
import com.torrarix.kahalagame.online.Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Online play between two players: two activities of one process meeting through the database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class OnlineTest {
    /**
     * Every controller built by device() lands here so tearDown can pause, stop and destroy it;
     * being static, the list must be cleared after each test or destroyed activities would be torn
     * down again.
     */
    private static final List<ActivityController<ActivityOnline>> DEVICES = new ArrayList<>();
    /**
     * Pre-incremented before use, so a test's first device gets 1001, its second 1002; never
     * reset, so the values keep rising across tests and two devices never share a dateId.
     */
    private static long nextId = 1000;

    @After
    public void tearDown() {
        for (ActivityController<ActivityOnline> device : DEVICES) {
            device.pause().stop().destroy();
        }
        DEVICES.clear();
        // The empty path is the database root, so rooms, games and the "access" entry all go.
        FirebaseDatabase.getInstance().getReference("").removeValue();
        idle();
    }

    public static ActivityOnline device() {
        // setup() takes the activity through create, start and resume, so its layout and listeners
        // exist before the id is set below.
        ActivityController<ActivityOnline> controller = Robolectric.buildActivity(ActivityOnline.class).setup();
        DEVICES.add(controller);
        idle();
        controller.get().playerSettings.dateId = ++nextId;
        return controller.get();
    }

    /** A player's device: the app started, New Game, Online, and signed in under the given name. */
    public static ActivityOnline signedIn(String name) {
        ActivityOnline activity = device();
        click(activity, R.id.buttonNewGame);
        click(activity, R.id.buttonOnline);
        // The sign-in client reports the player named by this property, so it must be set before
        // the click; it stays set for later devices until overwritten.
        System.setProperty(GamesSignInClient.PLAYER_PROPERTY, name);
        click(activity, R.id.buttonSignIn);
        return activity;
    }

    public static String text(ActivityOnline activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    private static boolean runUntil(BooleanSupplier condition) {
        // Capped at 1000 tasks; checking the condition after each single task catches a state,
        // such as a dialog's text, that later queued tasks could replace.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // An idle looper has nothing left to run, so further passes could not change the
            // condition; delayed tasks are not advanced here.
            if (shadowOf(Looper.getMainLooper()).isIdle()) break;
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return condition.getAsBoolean();
    }

    /** The children's keys at a path of the database. */
    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        // The listener fills the list only when its callback runs, and a cancelled read leaves it
        // empty.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) keys.add(child.getKey());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Delivers the single-value event before the list is returned; without it the list would
        // come back empty.
        idle();
        return keys;
    }

    /** Alice creates a game with 4 balls a pit; Bob, who plays 6, joins it: both boards, running. */
    private static GameDriver[] meet(ActivityOnline alice, ActivityOnline bob) {
        click(alice, R.id.buttonCreateGame);
        // The database starts empty after tearDown, so the room shown in the guest's list is the
        // one just created.
        click(bob, R.id.buttonSelect);
        assertEquals(ActivityOnline.SCREEN_GAME, alice.screenId);
        assertEquals(ActivityOnline.SCREEN_GAME, bob.screenId);
        GameDriver a = new GameDriver(alice.mGlRenderer), b = new GameDriver(bob.mGlRenderer);
        a.start();
        b.start();
        return new GameDriver[]{a, b};
    }

    private static ActivityOnline aliceWithFourBalls() {
        ActivityOnline alice = device();
        click(alice, R.id.buttonNewGame);
        ((SeekBar) alice.findViewById(R.id.SeekBarNbByBox)).setProgress(1);
        click(alice, R.id.buttonOnline);
        System.setProperty(GamesSignInClient.PLAYER_PROPERTY, "Alice");
        click(alice, R.id.buttonSignIn);
        return alice;
    }

    @Test
    public void signInOutLeaderboardsAndAchievements() {
        ActivityOnline activity = device();
        click(activity, R.id.buttonNewGame);
        click(activity, R.id.buttonOnline);
        assertEquals("Never Signed in", text(activity, R.id.textViewSignedInInfo));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutOnlineButtons).getVisibility());
        System.setProperty(GamesSignInClient.PLAYER_PROPERTY, "Alice");
        click(activity, R.id.buttonSignIn);
        assertEquals("Signed in as Alice", text(activity, R.id.textViewSignedInInfo));
        assertEquals("Alice", text(activity, R.id.editTextPseudo));
        assertTrue(activity.findViewById(R.id.buttonCreateGame).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSignOut).getVisibility());
        assertEquals("Sign out", text(activity, R.id.buttonSignOut));
        click(activity, R.id.buttonSignOut);
        assertEquals("Not Signed in", text(activity, R.id.textViewSignedInInfo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSignIn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutOnlineButtons).getVisibility());

        // Leaderboards signs in first, then shows them; Achievements shows them at once.
        click(activity, R.id.buttonLeaderboards);
        assertTrue(activity.signIn.isSignedIn());
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, R.id.buttonAchievements);
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivity().getAction());

        // A won game reaching elo 600 unlocks the elo achievements and submits its score.
        activity.playerSettings.elo = 620;
        GameDriver.endGame(activity, 1, 6, 40, 32, 300000);
        assertTrue(PlayGames.getAchievementsClient(activity).unlocked.containsAll(List.of(
                "achievement_good_player", "achievement_very_good_player")));
        assertFalse(PlayGames.getAchievementsClient(activity).unlocked.contains("achievement_master"));
        // The first score submitted to the leaderboard must be positive.
        assertTrue(PlayGames.getLeaderboardsClient(activity).submitted.get("leaderboard_score").get(0) > 0);
    }

    @Test
    public void roomsListedWithCriteriaThenJoined() {
        ActivityOnline alice = aliceWithFourBalls();
        ActivityOnline bob = signedIn("Bob");
        // Read before the room exists, so the guest's list is empty.
        assertEquals("No game", text(bob, R.id.textViewGameNumber));
        click(alice, R.id.buttonCreateGame);
        assertEquals(View.VISIBLE, alice.findViewById(R.id.buttonPractice).getVisibility());
        assertEquals(View.GONE, alice.findViewById(R.id.buttonCreateGame).getVisibility());
        assertTrue(text(alice, R.id.textViewGameDescription).startsWith("Your game created"));
        // The creator's own room is listed on its device but cannot be selected there.
        assertFalse(alice.findViewById(R.id.buttonSelect).isEnabled());

        // Shown as index over count: first of one room.
        assertEquals("1 / 1", text(bob, R.id.textViewGameNumber));
        assertTrue(text(bob, R.id.textViewGameDescription).startsWith("Created by Alice (elo 100)"));
        // The room's ball count (4) differs from the guest's own setting and shows red; the ending
        // rule matches and shows green.
        assertEquals(Color.RED, ((TextView) bob.findViewById(R.id.textOpponentBalls)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) bob.findViewById(R.id.textOpponentEndingRule)).getCurrentTextColor());
        assertEquals("4", text(bob, R.id.textOpponentBalls));

        // performClick leaves the queued work to runUntil, which stops as soon as the creator's
        // dialog shows the join text, before later tasks replace it.
        bob.findViewById(R.id.buttonSelect).performClick();
        assertTrue(runUntil(() -> "Bob has joined! \nPlease start.".equals(dialogText(alice))));
        assertEquals("Opponent's elo is 100, your elo is 100\n",
                ((TextView) dialog(alice).requireView().findViewById(R.id.textLeft)).getText().toString());
        // Runs the remaining tasks so the guest's own dialog is up.
        idle();
        assertEquals("Alice was \nwaiting for you!", dialogText(bob));
        assertTrue(((TextView) dialog(bob).requireView().findViewById(R.id.textLeft)).getText().toString().startsWith("Opponent's elo is 100"));
        GameDriver a = new GameDriver(alice.mGlRenderer), b = new GameDriver(bob.mGlRenderer);
        a.start();
        b.start();
        // 6 and 13 are the kalaha indices of the two sides: each device sees its own side as 6, so
        // the creator's 6 and the guest's 13 both name the creator as the side to move.
        assertEquals(6, a.board().player); // Alice, who created the game, moves first
        assertEquals(13, b.board().player);
        // The guest plays with the room's 4 balls a pit, not its own setting.
        assertEquals(4, b.board().boxes[0]); // the room's criteria
    }

    @Test
    public void movesTravelBothWaysToTheResult() {
        GameDriver[] players = meet(aliceWithFourBalls(), signedIn("Bob"));
        // The activities are taken back from the renderers so each side's dialogs can be read.
        ActivityOnline[] activities = {(ActivityOnline) players[0].renderer.mActivity, (ActivityOnline) players[1].renderer.mActivity};
        idle();
        boolean[] done = new boolean[2];
        String[] results = new String[2];
        // At most 40000 passes of 0.05 s each, that is 2000 s of game time, until both sides have
        // seen their result.
        for (int i = 0; i < 40000 && !(done[0] && done[1]); i++) {
            for (int p = 0; p < 2; p++) {
                GameDriver d = players[p];
                if (done[p]) continue;
                // A side plays only on its own turn with no ball moving, always tapping its lowest
                // non-empty pit, so the game is deterministic and both devices advance in the same
                // loop.
                if (!d.board().ended && d.waitsFor(6) && d.renderer.game.layout.movingNb == 0) {
                    for (int pit = 0; pit < 6; pit++) {
                        if (d.board().boxes[pit] > 0) {
                            d.tap(pit);
                            break;
                        }
                    }
                }
                // Each pass advances the animation by 0.05 s, then idle() lets database events and
                // dialogs reach the devices.
                d.renderer.game.animate(0.05f);
                idle();
                String text = dialogText(activities[p]);
                // A result dialog is told apart from others by a "/" in its text (the score pair)
                // and a shown Main menu button.
                if (text != null && text.contains("/") && dialog(activities[p]).requireView().findViewById(R.id.button1).isShown()) {
                    results[p] = text;
                    done[p] = true;
                    // While the other side still plays, "games" holds two children: the access
                    // entry and the running game.
                    if (!done[1 - p]) assertEquals(2, keys("games").size()); // access and the game
                    clickDialog(activities[p], R.id.button1); // Main menu deletes the game
                }
            }
        }
        Board a = players[0].board(), b = players[1].board();
        assertTrue(a.ended && b.ended);
        for (int i = 0; i < 14; i++) {
            // Pit i on one device is pit (i + 7) % 14 on the other: kalaha 6 maps to 13, and 13 to
            // 20 % 14 = 6.
            assertEquals(a.boxes[i], b.boxes[(i + 7) % 14]); // the same game, seen from both sides
        }
        // The creator's text gives its own kalaha, then the opponent's: 30 and 18 would read
        // "(30/18)".
        assertTrue(results[0], results[0].contains("(" + a.boxes[6] + "/" + a.boxes[13] + ")"));
        assertNotNull(results[1]);
        // Once both sides clicked Main menu, only the access entry is left.
        assertEquals(List.of("access"), keys("games"));
        assertEquals(View.VISIBLE, activities[1].findViewById(R.id.linearLayoutMain).getVisibility());
    }

    @Test
    public void quittingOrTimingOutAbandonsForTheOpponent() {
        ActivityOnline alice = aliceWithFourBalls(), bob = signedIn("Bob");
        meet(alice, bob);
        // Back during an online game asks for confirmation, and button1 confirms the quit.
        back(alice);
        assertEquals("Do you want to quit online game ?", dialogText(alice));
        clickDialog(alice, R.id.button1);
        assertEquals(5, alice.screenId);
        assertTrue(dialogText(bob), dialogText(bob).startsWith("Game closed by opponent"));
        // The quitter's game is counted as played, and the opponent gets the win.
        assertEquals(1, bob.statistics.wonGames);
        assertEquals(1, alice.statistics.totalGames);
        // The guest leaves through Main menu and walks back to the online screen for a second
        // meeting with the same creator.
        clickDialog(bob, R.id.button1); // Main menu, then back to the online screen
        click(bob, R.id.buttonNewGame);
        click(bob, R.id.buttonOnline);

        GameDriver a = meet(alice, bob)[0];
        // The creator's turn runs on without a move: the first toast is checked after 20 + 20.1 =
        // 40.1 s, the final warning after 55.1 s, and the game is ended after 70.1 s.
        a.renderer.game.animate(20);
        a.renderer.game.animate(20.1f);
        assertEquals("Hurry up! Opponent is waiting.", ShadowToast.getTextOfLatestToast());
        a.renderer.game.animate(15);
        assertEquals("Hurry up or game ended in 15 seconds...", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityOnline.SCREEN_GAME, alice.screenId);
        a.renderer.game.animate(15);
        // Lets the abandon reach the guest's device before its dialog is read.
        idle();
        assertEquals(5, alice.screenId);
        assertTrue(dialogText(bob), dialogText(bob).startsWith("Game closed by opponent"));
        // A timeout counts as a second win for the guest, like the quit above.
        assertEquals(2, bob.statistics.wonGames);
    }

    @Test
    public void roomGoneBeforeSelectIsNoLongerAvailable() {
        ActivityOnline alice = aliceWithFourBalls(), bob = signedIn("Bob");
        click(alice, R.id.buttonCreateGame);
        assertEquals("1 / 1", text(bob, R.id.textViewGameNumber));
        // Alice leaves the online screen, deleting her room, while Bob selects it.
        alice.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        bob.findViewById(R.id.buttonSelect).performClick();
        idle();
        // The message replaces the room count, and the guest stays off the game screen.
        assertEquals("Oops! This game is no longer available.", text(bob, R.id.textViewGameNumber));
        assertEquals(ActivityOnline.SCREEN_GAME - 2, bob.screenId);
        // Advances 6 s of looper time so the delayed reload of the room list runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("No game", text(bob, R.id.textViewGameNumber)); // the list reloaded
    }

    @Test
    public void eloHelpOptionsAndDarkScreen() {
        ActivityOnline activity = signedIn("Alice");
        click(activity, R.id.buttonEloHelp);
        assertEquals("Elo applied to Kalaha", dialogText(activity));
        click(activity, R.id.buttonOnlineOptions);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutOptions).getVisibility());
        back(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutOnline).getVisibility());
        click(activity, R.id.buttonDarkScreen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutDark).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutOnline).getVisibility());
        back(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutOnline).getVisibility());
    }

    /**
     * A room with only player1 and fixed criteria; player2 and the game link are left unset, as in
     * a room still waiting for a guest.
     */
    private static Room room(String name, int elo, long id, long date) {
        Room room = new Room();
        room.player1 = new Player();
        room.player1.name = name;
        room.player1.elo = elo;
        room.player1.id = id;
        room.criteria = new Criteria(6, 1, false);
        room.date = date;
        return room;
    }

    @Test
    public void dayOldRoomsPurgedAndGameTakenByAnotherGuest() {
        long now = System.currentTimeMillis();
        DatabaseReference rooms = FirebaseDatabase.getInstance().getReference("rooms");
        // Dated 2 * 24 * 3600 * 1000 = 172,800,000 ms back, more than a day, so loading the list
        // removes it.
        rooms.push().setValue(room("Old", 500, 1, now - 2 * 24 * 3600 * 1000L));
        DatabaseReference carol = rooms.push();
        // 300 * 1000 ms is the 5 minutes shown in the description below.
        Room carolRoom = room("Carol", 300, 2, now - 300 * 1000L);
        carol.setValue(carolRoom);
        ActivityOnline bob = signedIn("Bob");
        // Only the recent room survives the purge done when the guest's list loads.
        assertEquals(List.of(carol.getKey()), keys("rooms"));
        assertEquals("1 / 1", text(bob, R.id.textViewGameNumber));
        assertEquals("Created by Carol (elo 300) 5 mn ago", text(bob, R.id.textViewGameDescription));

        click(bob, R.id.buttonSelect);
        // Selecting writes the guest as player2 into the room.
        assertTrue(keys("rooms/" + carol.getKey()).contains("player2"));
        // Carol's device had seen another guest: the game it links is Dave's.
        GameOnline game = new GameOnline();
        game.player1 = carolRoom.player1;
        game.player2 = room("Dave", 100, 3, now).player1;
        game.criteria = carolRoom.criteria;
        game.date = now;
        FirebaseDatabase.getInstance().getReference("games").child("g1").setValue(game);
        carol.child("game").setValue("g1");
        // Stepped task by task until the guest's list shows the message, then idled to let the
        // screen change.
        assertTrue(runUntil(() -> text(bob, R.id.textViewGameNumber).equals("Oops! This game is no longer available.")));
        idle();
        assertEquals(5, bob.screenId);

        // A game is obsolete after an hour.
        game.date = now - 3590 * 1000L;
        assertFalse(game.obsolete());
        game.date = now - 3610 * 1000L;
        assertTrue(game.obsolete());
    }
}
