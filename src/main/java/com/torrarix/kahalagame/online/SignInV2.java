/*
 * Wraps Play Games sign-in and the Firebase login built on it, and reports outcomes through
 * SignInListener. The constructor checks for an existing session at once, and signIn starts an
 * interactive one. Both lead to playerAuthenticated, which creates the leaderboard and achievement
 * clients and, once the display name arrives, sets name and calls onSignInSucceeded. isSignedIn
 * tests name, so the player counts as signed in only after that callback.
 * firebaseAuthWithPlayGames trades a server auth code for a Firebase credential and sets a flag on
 * success so later calls return at once.
 */
package com.torrarix.kahalagame.online;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.torrarix.utils.Util;

public class SignInV2 {

    public interface SignInListener {
        void onSignInFailed();
        void onSignInSucceeded();
        void onFirebaseAuthSucceeded();
        void onSignOut();
    }

    private final AppCompatActivity activity;

    /**
     * Null until playerAuthenticated and again after signOut. The show, unlock and submit methods
     * do nothing while their client is null.
     */
    private AchievementsClient achievementsClient;
    private LeaderboardsClient leaderboardsClient;

    private final GamesSignInClient gamesSignInClient;
    /**
     * Registered in the constructor, since AndroidX requires registerForActivityResult before the
     * activity is started. Its result is ignored.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher;
    private final SignInListener listener;

    public String name;
    public String authClientId;
    /**
     * Set when Firebase sign-in succeeds and cleared by signOut; it makes
     * firebaseAuthWithPlayGames a no-op while true.
     */
    private boolean authentifiedInFirebase;

    public SignInV2(@NonNull AppCompatActivity activity, @NonNull SignInListener listener, String authClientId) {
        this.activity = activity;
        this.listener = listener;
        this.authClientId = authClientId;
        authentifiedInFirebase = false;
        name = null;

        // The SDK is initialized before the sign-in client is fetched from it.
        PlayGamesSdk.initialize(activity);
        this.gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        // A failed check and a player who is not authenticated both report onSignInFailed.
        gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
            if (isAuthenticatedTask.isSuccessful() &&
                    isAuthenticatedTask.getResult().isAuthenticated()) {
                playerAuthenticated();
            } else {
                this.listener.onSignInFailed();
            }
        });
        activityResultLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        });
    }

    /**
     * name is set only in the success callback. If fetching the current player fails, no listener
     * is called and name keeps its old value.
     */
    private void playerAuthenticated() {
        leaderboardsClient = PlayGames.getLeaderboardsClient(activity);
        achievementsClient = PlayGames.getAchievementsClient(activity);
        PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnSuccessListener(
            player -> {
                name = player.getDisplayName();
                listener.onSignInSucceeded();
            }
        );
    }

    public boolean isSignedIn() {
        return name != null;
    }

    public void signInSilently() {
    }

    public void signIn() {
        gamesSignInClient.signIn().addOnCompleteListener(task -> {
            if (task.isSuccessful() &&
                    task.getResult().isAuthenticated()) {
                playerAuthenticated();
            } else {
                listener.onSignInFailed();
            }
        });
    }

    /**
     * Clears only local state and calls onSignOut; a second call while signed out logs a warning
     * and returns.
     */
    public void signOut() {
        if (!isSignedIn()) {
            Util.log(Log.WARN, this, "Sign out while not signed in!");
            return;
        }

        leaderboardsClient = null;
        achievementsClient = null;
        name = null;
        authentifiedInFirebase = false;
        listener.onSignOut();
    }

    /**
     * Opens the leaderboard screen through the launcher when the intent arrives. Nothing happens
     * if the player is not signed in or the intent request fails.
     */
    public void showLeaderboards() {
        if (leaderboardsClient == null) return;
        leaderboardsClient
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activityResultLauncher.launch(intent);
                    }
                });
    }

    public void showAchievements() {
        if (achievementsClient == null) return;
        achievementsClient
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activityResultLauncher.launch(intent);
                    }
                });
    }

    /**
     * Nothing is sent while the player is not signed in.
     */
    public void unlockAchievement(String achievementId) {
        if (achievementsClient == null) return;
        achievementsClient.unlock(achievementId);
    }

    public void submitScore(String leaderboardId, int score) {
        if (leaderboardsClient == null) return;
        leaderboardsClient.submitScore(leaderboardId, score);
    }

    /**
     * Returns at once after a successful Firebase login. A failed server-access request calls no
     * listener.
     */
    public void firebaseAuthWithPlayGames() {
        if (authentifiedInFirebase) return;
        gamesSignInClient.requestServerSideAccess(authClientId, /* forceRefreshToken= */ false)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        firebaseAuthWithPlayGamesPart2(task.getResult());
                    }
                });
    }

    /**
     * The completion listener is tied to the activity, so the callback is dropped once the
     * activity stops.
     */
    private void firebaseAuthWithPlayGamesPart2(String serverAuthCode) {
        // Need to sign-in to Firebase with the Google Play Games token
        AuthCredential credential = PlayGamesAuthProvider.getCredential(serverAuthCode);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseAuth.getInstance().getCurrentUser();
                            authentifiedInFirebase = true;
                            listener.onFirebaseAuthSucceeded();
                        } else {
                            // On failure the flag stays false, so the next call tries again.
                            Util.toast("Access to online server denied", Toast.LENGTH_LONG);
                        }
                    }
                });
    }

}
