// Stand-in for the Play Games Services v2 SDK, which no registry here serves (see README).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GamesSignInClient signIn;

    PlayersClient(GamesSignInClient signIn) {
        this.signIn = signIn;
    }

    public Task<Player> getCurrentPlayer() {
        if (signIn.playerName == null) {
            return Tasks.forException(new IllegalStateException("Player not signed in"));
        }
        return Tasks.forResult(new Player(signIn.playerName));
    }
}
