// Stand-in for Play Games (a game server that cannot be had here). The server is kept in memory:
// the snapshots by name, the names of those opened and not yet closed, the unlocked achievements
// and the best score on each leaderboard. While it is not online, opening a snapshot fails.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Games {
    public static final Map<String, byte[]> snapshots = new HashMap<>();
    public static final Set<String> opened = new HashSet<>();
    public static boolean online = true;
    public static final Set<String> unlocked = new HashSet<>();
    public static final Map<String, Long> scores = new HashMap<>();

    /**
     * Activity and account are ignored; the real client is tied to that account.
     */
    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }
}
