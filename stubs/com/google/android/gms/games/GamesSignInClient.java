// Stand-in for the Play Games Services v2 SDK, which no registry here serves (see README).
// It starts signed out; signIn() signs in the player named by the system property kalaha.player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    public static final String PLAYER_PROPERTY = "kalaha.player";
    public static final String DEFAULT_PLAYER = "Player";

    String playerName;

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(playerName != null));
    }

    public Task<AuthenticationResult> signIn() {
        playerName = System.getProperty(PLAYER_PROPERTY, DEFAULT_PLAYER);
        return isAuthenticated();
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (playerName == null) {
            return Tasks.forException(new IllegalStateException("Player not signed in"));
        }
        return Tasks.forResult(serverClientId + ":" + playerName);
    }
}
