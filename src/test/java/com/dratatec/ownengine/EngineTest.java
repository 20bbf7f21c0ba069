/*
 * Base for the engine tests. Before each test it clears static state, hooks MediaPlayer creation,
 * and starts a Game activity that builds a 720x1280 Controller. The Robolectric shadows replace
 * the engine's native callbacks. Like the Controller's touch overrides, they append {name,
 * args...} arrays to one shared list. Tests read that list with await, which removes the first
 * matching entry while running the main looper, so engine threads and posted callbacks can still
 * deliver. Every read and write of the list holds its lock, since records arrive from other
 * threads.
 */
package com.dratatec.ownengine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.dratatec.ownengine.sdk.iap.IAPManager;
import com.dratatec.ownengine.sdk.ownconnectsdk.OwnConWrapper;
import com.dratatec.ownengine.sdk.playservice.PlayServiceManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts a small game as a game would: an OwnActivity subclass that builds an OwnGameController
 * subclass. The shadows stand for the game's native side and keep what the engine hands it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineTest.NativeController.class, EngineTest.NativeUtilities.class, EngineTest.NativeIAP.class,
        EngineTest.NativeConWrapper.class, EngineTest.NativePlayService.class})
public abstract class EngineTest {
    // Each entry is {name, args...}. An entry is removed once taken, so awaiting the same name
    // twice yields two separate calls.
    private static final List<Object[]> calls = new ArrayList<>();
    /** Every MediaPlayer made since the game started, in order. */
    protected static final List<MediaPlayer> players = new ArrayList<>();
    // Tests that rebuild the activity replace game and activity, as AccountTest does.
    protected ActivityController<Game> game;
    protected Game activity;

    // super.onCreate must run first so the engine's parts exist before the controller is built.
    public static class Game extends OwnActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No reference is kept; tests reach the controller through OwnGameController.Instance.
            new Controller(this);
        }
    }

    public static class Controller extends OwnGameController {
        Controller(OwnActivity activity) {
            super(activity, 720, 1280);
        }

        /**
         * The touch callbacks are overridden in the subclass itself, so they are recorded as
         * "begin", "dragged" and "ended" rather than under the callback names.
         */
        @Override public void onJavaTouchBegin(int pointerId, int x, int y) { record("begin", pointerId, x, y); }
        @Override public void onJavaTouchDragged(int pointerId, int x, int y) { record("dragged", pointerId, x, y); }
        @Override public void onJavaTouchEnded(int pointerId, int x, int y) { record("ended", pointerId, x, y); }
    }

    @Before
    public void startGame() {
        // Cleared under the same lock that record and take use.
        synchronized (calls) {
            calls.clear();
        }
        players.clear();
        // These static stores outlive each test, so each one is emptied here. Games starts online
        // and no account starts signed in.
        BillingClient.products.clear();
        BillingClient.purchases.clear();
        FirebaseRemoteConfig.server.clear();
        GoogleSignIn.lastSignedIn = null;
        Games.snapshots.clear();
        Games.opened.clear();
        Games.online = true;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Each MediaPlayer created is added to players in creation order, with its
            // invalid-state behavior set to EMULATE.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup runs create, start and resume, so onCreate has built the controller before any
        // test body runs.
        game = Robolectric.buildActivity(Game.class).setup();
        activity = game.get();
    }

    // Can be called from any thread.
    static void record(Object... call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    // Scans from the oldest entry and removes the first call with this name. It returns null when
    // no such call is queued.
    private static Object[] take(String name) {
        synchronized (calls) {
            for (Iterator<Object[]> it = calls.iterator(); it.hasNext(); ) {
                Object[] call = it.next();
                if (call[0].equals(name)) {
                    it.remove();
                    return call;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; engine threads deliver meanwhile. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds returns without
        // idling. Otherwise the loop idles the looper and sleeps 10 ms per round, and fails after
        // 500 rounds, about five seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first call to name that the game's side got and no test has taken yet, as {name, args...}. */
    protected static Object[] await(String name) {
        // A one-element array lets the lambda store the call it took, so the match is removed the
        // moment it is found.
        Object[][] call = new Object[1][];
        waitUntil(() -> (call[0] = take(name)) != null);
        return call[0];
    }

    /** Whether the game's side got name by now, after the main looper ran. */
    protected static boolean got(String name) {
        // The looper runs first so posted callbacks count. A match found here is also removed.
        shadowOf(Looper.getMainLooper()).idle();
        return take(name) != null;
    }

    @Implements(OwnGameController.class)
    public static class NativeController {
        @Implementation public void setBesarCanvas(int w, int h) { record("setBesarCanvas", w, h); }
        /**
         * Copies of the matrices are kept, so later writes to the engine's arrays don't change
         * what a test reads.
         */
        @Implementation public void onSurfaceCreated(float[] view, int w, int h) { record("onSurfaceCreated", view.clone()); }
        @Implementation public void onSurfaceChanged(int w, int h, float[] p, float[] pv) { record("onSurfaceChanged", p.clone(), pv.clone()); }
        @Implementation public void glPaused() { record("glPaused"); }
        @Implementation public void glResume() { record("glResume"); }
        /**
         * data uses loadImage's {width, height} then pixels layout; glyphs holds one rect per
         * character.
         */
        @Implementation public void finishLoadAtlas(int id, int[][] data, int[][] glyphs) { record("finishLoadAtlas", id, data, glyphs); }
        @Implementation public void finishLoadOneImageAtlas(int id, int[][] data) { record("finishLoadOneImageAtlas", id, data); }
        @Implementation public void finishLoadAllImageAtlas(int id) { record("finishLoadAllImageAtlas", id); }
    }

    @Implements(OwnUtilities.class)
    public static class NativeUtilities {
        @Implementation public void onSuccessDownloadImage(String url, int[][] data) { record("onSuccessDownloadImage", url, data); }
        @Implementation public void onSuccessDownloadImage2(String url, int[][] data) { record("onSuccessDownloadImage2", url, data); }
        @Implementation public void onSuccessDownloadImage3(String url, int[][] data) { record("onSuccessDownloadImage3", url, data); }
        @Implementation public void onFailedDownloadImage() { record("onFailedDownloadImage"); }
        @Implementation public void onFailedDownloadImage2(String url) { record("onFailedDownloadImage2", url); }
        @Implementation public void onFailedDownloadImage3(String url) { record("onFailedDownloadImage3", url); }
    }

    @Implements(IAPManager.class)
    public static class NativeIAP {
        @Implementation public void IAPDataBought() { record("IAPDataBought"); }
        @Implementation public void IAPDataFinish(String id, String price) { record("IAPDataFinish", id, price); }
    }

    @Implements(OwnConWrapper.class)
    public static class NativeConWrapper {
        @Implementation public void onSuccessLogin(String player) { record("onSuccessLogin", player); }
        @Implementation public void onFailedLogin(String error) { record("onFailedLogin", error); }
        @Implementation public void onSuccessUserCode(String code) { record("onSuccessUserCode", code); }
        @Implementation public void onFailedUserCode(String error) { record("onFailedUserCode", error); }
        @Implementation public void onSuccessSetName(String player) { record("onSuccessSetName", player); }
        @Implementation public void onFailedSetName(String error) { record("onFailedSetName", error); }
    }

    @Implements(PlayServiceManager.class)
    public static class NativePlayService {
        @Implementation public void onLoadCloudFinish(String data) { record("onLoadCloudFinish", data); }
    }
}
