/*
 * Drives the OwnBGMPlayer singleton under Robolectric. The tests start tracks and sound effects,
 * then move the main looper's clock with play so that the one-second media end. They inspect the
 * MediaPlayer objects in players through their shadows, reading the first eight as the effect pool
 * and index 8 as the first music player.
 */
package com.dratatec.ownengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.dratatec.ownengine.sound.OwnBGMPlayer;

import org.junit.Test;

import java.time.Duration;

/** Every track and sound plays for one second (the test's MediaInfo). */
public class SoundTest extends EngineTest {
    /**
     * idleFor advances the paused main looper's clock and runs every message due by then, so
     * completion callbacks fire without real waiting.
     */
    private static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static long playingSfx() {
        return players.subList(0, 8).stream().filter(MediaPlayer::isPlaying).count();
    }

    @Test
    public void musicPlaysChangesAndStops() {
        OwnBGMPlayer music = OwnBGMPlayer.getInstance();
        int once = music.addNotLoopMusic("song.mp3");
        int loop = music.addMusicSpecialLoop("song.mp3");
        music.setBGMVolume(0.7f);
        music.changeMusic(once);
        assertFalse(music.isFinish(once));
        assertEquals(0.7f, shadowOf(players.get(8)).getLeftVolume(), 0f);
        // 1100 ms passes the one-second length by a margin, so the track that does not loop has
        // completed.
        play(Duration.ofMillis(1100));
        assertTrue(music.isFinish(once));

        music.changeMusic(new int[] {loop});
        play(Duration.ofMillis(2500));
        assertFalse(music.isFinish(loop));
        music.setVolume(loop, 0.1f);
        assertEquals(0.1f, shadowOf(players.get(players.size() - 1)).getLeftVolume(), 0f);
        music.stopMusic(loop);
        assertTrue(music.isFinish(loop));
    }

    @Test
    public void chainedMusicStartsTheNextPlayerAtEachEnd() {
        OwnBGMPlayer music = OwnBGMPlayer.getInstance();
        int id = music.addMusic("song.mp3");
        music.playMusic(id, 0.5f);
        // Each one-second step ends one track length while the id must stay unfinished, so the
        // chain has to hand playback to another player at every end.
        for (int i = 0; i < 5; i++) {
            play(Duration.ofMillis(1000));
            assertFalse(music.isFinish(id));
        }
    }

    @Test
    public void pauseAndResumeReachTheMusic() {
        OwnBGMPlayer music = OwnBGMPlayer.getInstance();
        int id = music.addMusicSpecialLoop("song.mp3");
        music.playMusic(new int[] {id});
        // Pause and resume go through the game, not OwnBGMPlayer, so this checks that the game's
        // lifecycle reaches the music.
        game.pause();
        assertTrue(music.isFinish(id));
        game.resume();
        assertFalse(music.isFinish(id));
    }

    @Test
    public void soundEffectsPlayOnThePool() {
        OwnBGMPlayer music = OwnBGMPlayer.getInstance();
        int sfx = music.addSFX("song.mp3");
        music.updateSfx(sfx, "song.mp3");
        music.playSFX(sfx);
        waitUntil(() -> playingSfx() == 1);
        play(Duration.ofMillis(1000));
        assertEquals(0, playingSfx());

        // The three effects in a sequence play one at a time: one pool player plays in each
        // second, and none plays after the third.
        music.playSFXSequence(new int[] {sfx, sfx, sfx});
        play(Duration.ofMillis(1000));
        waitUntil(() -> playingSfx() == 1);
        play(Duration.ofMillis(1000));
        waitUntil(() -> playingSfx() == 1);
        play(Duration.ofMillis(1000));
        assertEquals(0, playingSfx());

        music.playSFXSpecial(sfx);
        waitUntil(() -> playingSfx() == 1);
        play(Duration.ofMillis(1000));
        music.playSFX(sfx);
        waitUntil(() -> playingSfx() == 1);
        music.playSFXSpecial(sfx);
        // With the plain effect still playing, playSFXSpecial starts a second one on another pool
        // player rather than replacing it.
        assertEquals(2, playingSfx());
    }

    @Test
    public void aFullPoolOrAPausedGameDropsSoundEffects() {
        OwnBGMPlayer music = OwnBGMPlayer.getInstance();
        int sfx = music.addSFX("song.mp3");
        // Nine plays and a one-item sequence ask for ten effects, but the count stops at the eight
        // pool players, so the extra requests are dropped.
        for (int i = 0; i < 9; i++) music.playSFX(sfx);
        music.playSFXSequence(new int[] {sfx});
        waitUntil(() -> playingSfx() == 8);
        play(Duration.ofMillis(1000));

        game.pause();
        music.playSFX(sfx);
        play(Duration.ofMillis(100));
        assertEquals(0, playingSfx());
    }

    @Test
    public void aTrackFromAUriLoops() {
        OwnBGMPlayer.getInstance().playFromURI(activity, new Intent().setData(Uri.parse("content://media/track/7")), 0);
        assertTrue(players.get(8).isPlaying());
        // Invoking the second-to-last player's completion listener ends the current track at once,
        // with no clock time; six such ends must leave 16 players in all.
        for (int i = 0; i < 6; i++)
            shadowOf(players.get(players.size() - 2)).invokeCompletionListener();
        assertEquals(16, players.size());
    }
}
