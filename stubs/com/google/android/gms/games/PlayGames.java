// Stand-in for the Play Games Services v2 SDK, which no registry here serves (see README).
// Each activity stands for one device: it has its own sign-in and its own clients.
package com.google.android.gms.games;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public final class PlayGames {
    private static final Map<Activity, GamesSignInClient> SIGN_IN = new WeakHashMap<>();
    private static final Map<Activity, AchievementsClient> ACHIEVEMENTS = new WeakHashMap<>();
    private static final Map<Activity, LeaderboardsClient> LEADERBOARDS = new WeakHashMap<>();

    private PlayGames() {
    }

    public static synchronized GamesSignInClient getGamesSignInClient(Activity activity) {
        return SIGN_IN.computeIfAbsent(activity, a -> new GamesSignInClient());
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(getGamesSignInClient(activity));
    }

    public static synchronized AchievementsClient getAchievementsClient(Activity activity) {
        return ACHIEVEMENTS.computeIfAbsent(activity, a -> new AchievementsClient());
    }

    public static synchronized LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return LEADERBOARDS.computeIfAbsent(activity, a -> new LeaderboardsClient());
    }
}
