// Stand-in for the Play Games Services v2 SDK, which no registry here serves (see README).
// It keeps the scores submitted to each leaderboard; the leaderboards screen is not rebuilt.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public final Map<String, List<Long>> submitted = new HashMap<>();

    LeaderboardsClient() {
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public void submitScore(String leaderboardId, long score) {
        submitted.computeIfAbsent(leaderboardId, id -> new ArrayList<>()).add(score);
    }
}
