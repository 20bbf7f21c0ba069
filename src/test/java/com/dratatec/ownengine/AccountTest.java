/*
 * Drives the connect account wrapper and the Play services manager in a started game and checks
 * what reaches the game's side through EngineTest's recording shadows. Connect calls answer
 * asynchronously, so each result is read with await. Play sign-in, leaderboards and the cloud
 * picker open screens for result. The answer helper replies to each screen as a user would, then
 * runs the main looper so the result handlers post their callbacks before the test reads state.
 */
package com.dratatec.ownengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dratatec.ownengine.sdk.ownconnectsdk.OwnConWrapper;
import com.dratatec.ownengine.sdk.playservice.PlayServiceManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class AccountTest extends EngineTest {
    @Test
    public void accountResultsReachTheGame() throws Exception {
        OwnConWrapper account = OwnConWrapper.getInstance();
        assertFalse(account.isLogin());
        // A non-empty email logs in, and onSuccessLogin gets a JSON array whose first object holds
        // that email.
        account.openLogin("com.example.game", "title1", "ann@example.com", false);
        // Entry 0 of a recorded call is its name, so index 1 is the player string.
        JSONArray player = new JSONArray((String) await("onSuccessLogin")[1]);
        assertEquals("ann@example.com", player.getJSONObject(0).getString("email"));
        assertTrue(account.isLogin());
        account.tryGetUserCode("invite");
        await("onSuccessUserCode");
        account.setPlayerName("7", "Ann", "com.example.game");
        assertEquals("Ann", new JSONArray((String) await("onSuccessSetName")[1]).getJSONObject(0).getString("name"));
    }

    @Test
    public void anEmptyEmailKeyOrNameIsRefused() throws Exception {
        OwnConWrapper account = OwnConWrapper.getInstance();
        // An empty email is refused with onFailedLogin, and isLogin stays false.
        account.openLogin("com.example.game", "title1", "", false);
        await("onFailedLogin");
        assertFalse(account.isLogin());
        account.tryGetUserCode("");
        await("onFailedUserCode");
        account.setPlayerName("7", "", "com.example.game");
        // The failure string parses as a JSON array of two entries.
        assertEquals(2, new JSONArray((String) await("onFailedSetName")[1]).length());
    }

    /** Answers the screen that the engine opened last, as the user would, and returns its request code. */
    private int answer(Intent data) {
        // Precondition: the engine must have started a screen for result.
        // getNextStartedActivityForResult consumes it, so a second answer replies to the next
        // screen.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, data);
        // Runs whatever the result handlers posted to the main looper before the request code is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.requestCode;
    }

    private static Intent account(String id) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id);
    }

    @Test
    public void signInGoesSilentThenThroughTheSignInScreen() {
        PlayServiceManager play = PlayServiceManager.getInstance();
        play.tryConnect();
        // The first try starts the sign-in screen with RC_SIGN_IN. An empty intent carries no
        // account id, so a "Sign-in was cancelled." dialog shows and nothing connects.
        assertEquals(PlayServiceManager.RC_SIGN_IN, answer(new Intent()));
        assertEquals("Sign-in was cancelled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(play.isGoogleAccountConnected());

        play.tryConnect();
        answer(account("player-1"));
        assertEquals("player-1", play.getName());

        // Rebuilding the activity reruns onCreate, but only startGame clears GoogleSignIn's static
        // state. The next tryConnect therefore signs in silently as player-1 with no screen, which
        // the null check below shows.
        game.pause().stop().destroy();
        game = org.robolectric.Robolectric.buildActivity(Game.class).setup();
        activity = game.get();
        play = PlayServiceManager.getInstance();
        play.tryConnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("player-1", play.getName());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        play.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        // After disconnect the name is an empty string, not null.
        assertEquals("", play.getName());
    }

    @Test
    public void leaderboardsAndAchievementsSignInFirstThenOpen() {
        PlayServiceManager play = PlayServiceManager.getInstance();
        // The score and both screens are requested before any sign-in. After one sign-in answer,
        // the next screen started is achievements, and the score was not stored.
        play.submitScoreToLeaderboard("board", 10);
        play.openLeaderboard();
        play.openAchievement();
        answer(account("player-1"));
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(Games.scores.containsKey("board"));

        // Once signed in, a request opens its screen directly after the looper runs, and scores
        // and unlocks are stored at once.
        play.openLeaderboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
        play.submitScoreToLeaderboard("board", 120);
        play.unlockAchievement("first-win");
        assertEquals(120L, (long) Games.scores.get("board"));
        assertTrue(Games.unlocked.contains("first-win"));
    }

    @Test
    public void cloudSaveWritesAtMostOnceAMinuteAndLoadsThroughThePicker() {
        PlayServiceManager play = PlayServiceManager.getInstance();
        play.openLoadCloudData();
        answer(account("player-1"));
        // Signs in, then answers the next screen opened, with no data.
        answer(null);
        play.syncCloudSave("slot", "early", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // "level 9" reaches the slot on a worker thread. "level 10", sent without a minute
        // passing, never lands, since the slot later loads as "level 9".
        play.syncCloudSave("slot", "level 9", "Level 9");
        waitUntil(() -> Games.snapshots.containsKey("slot"));
        play.syncCloudSave("slot", "level 10", "Level 10");
        // With Games offline, the save after the next minute fails and only logs a "SAVE FAILED"
        // line under tag CLOUD.
        Games.online = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        play.syncCloudSave("slot", "lost", "");
        waitUntil(() -> ShadowLog.getLogsForTag("CLOUD").stream().anyMatch(log -> log.msg.startsWith("SAVE FAILED")));
        Games.online = true;

        play.openLoadCloudData();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker returns request code 9009 with the slot's metadata. The loaded data reaches
        // the game and getTheCloudData, and no snapshot is left open.
        assertEquals(9009, answer(new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, new SnapshotMetadata("slot"))));
        assertEquals("level 9", await("onLoadCloudFinish")[1]);
        assertEquals("level 9", play.getTheCloudData());
        assertTrue(Games.opened.isEmpty());
    }
}
