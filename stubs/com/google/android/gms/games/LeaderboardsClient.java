// Stand-in for Play Games' leaderboards client (see Games).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public void submitScore(String leaderboardId, long score) {
        Long best = Games.scores.get(leaderboardId);
        // Higher wins here; Play Games leaderboards may prefer lower.
        if (best == null || score > best) Games.scores.put(leaderboardId, score);
    }
}
