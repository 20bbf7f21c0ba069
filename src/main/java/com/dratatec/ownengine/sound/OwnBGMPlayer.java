/*
 * Manages music and sound effects through one shared instance created by initialize. Tracks and
 * effects are registered by path and addressed by their list index. Music is loaded into an
 * OwnBGMFile only when first played, cached by path in activeMusic, and released by stopMusic.
 * Sound effects use a fixed pool of eight MediaPlayers with running flags; each channel is
 * prepared asynchronously, started in onPrepared, and either freed or given the next sound of its
 * sequence in onCompletion. onPause and onResume pause and restart the music that was playing and
 * block one-shot effects in between.
 */
package com.dratatec.ownengine.sound;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.support.annotation.Keep;
import android.util.Log;

import com.dratatec.ownengine.OwnActivity;
import com.dratatec.ownengine.io.AssetsLoader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Keep
public class OwnBGMPlayer implements OnPreparedListener, OnCompletionListener, OnErrorListener {
	private OwnActivity activity;
	/**
	 * Track ids that changeMusic, stopCurTrack and setBGMVolume treat as current; starts empty.
	 */
	private int[] curTrack;
	/**
	 * Keyed by path rather than id, so ids registered with the same path share one file. A null
	 * value means stopped, and the file is reloaded on the next play.
	 */
	private HashMap<String, OwnBGMFile> activeMusic;
	private List<String> musicPaths;
	private List<String> sfxes;
	/**
	 * Loop type per music id, in the form loadMusic takes.
	 */
	private HashMap<Integer, Integer> bgmLoop;
	private boolean isGamePaused;
	private static OwnBGMPlayer instance;
	private AssetManager assetManager;
	private float sfxGeneralVolume;
	private float bgmGeneralVolume;
	private MediaPlayer[] sfxPool;
	/**
	 * Channels that playSFXSpecial has reserved permanently, one per sound id.
	 */
	HashMap<Integer, MediaPlayer> specialPoolSFXPlayer = new HashMap<Integer, MediaPlayer>();

	/**
	 * Parallel to sfxPool; true while a channel is reserved, preparing or playing.
	 */
	private boolean[] sfxIsRunning;
	/**
	 * Sound ids still to play on a channel after its current sound ends.
	 */
	private HashMap<MediaPlayer, int[]> sfxSequenceMap;
	private List<OwnBGMFile> pausedMusic = new LinkedList<OwnBGMFile>();

	private OwnBGMPlayer(AssetManager am, OwnActivity activity) {
		this.activity = activity;
		activeMusic = new HashMap<String, OwnBGMFile>();
		musicPaths = new LinkedList<String>();
		sfxes = new LinkedList<String>();
		bgmLoop = new HashMap<Integer, Integer>();
		sfxSequenceMap = new HashMap<MediaPlayer, int[]>();
		assetManager = am;
		curTrack = new int[] {};
		sfxPool = new MediaPlayer[8];
		sfxIsRunning = new boolean[8];

		for (int i = 0; i < sfxPool.length; i++) {
			sfxPool[i] = new MediaPlayer();
			sfxIsRunning[i] = false;
			sfxPool[i].setOnPreparedListener(this);
			sfxPool[i].setOnCompletionListener(this);
		}

		sfxGeneralVolume = 0.2f;
		bgmGeneralVolume = 0.3f;
	}

	/**
	 * Marks the first free channel busy before returning it; returns null when all eight are busy.
	 */
	private MediaPlayer getAChannelForSFX() {
		for (int i = 0; i < sfxPool.length; i++) {
			if (sfxPool[i] == null || !sfxIsRunning[i]) {
				sfxIsRunning[i] = true;
				return sfxPool[i];
			}
		}
		return null;
	}

	public static OwnBGMPlayer getInstance() {
		return instance;
	}

	public static void initialize(AssetManager am, OwnActivity activity) {
		// getInstance returns null until this runs; each call replaces the instance with a new
		// pool.
		instance = new OwnBGMPlayer(am, activity);
	}

	// _type: 0 = native looping, 1 = looping through a chained next player, -1 = play once
	private OwnBGMFile loadMusic(String _id, Integer _type) {
		OwnBGMFile bgmFile = null;
		if (_type == 0) {
			bgmFile = new OwnBGMFile(assetManager, true, AssetsLoader.getInstance().getFullPathForDoc(_id), true);
		} else if (_type == 1) {
			bgmFile = new OwnBGMFile(assetManager, true, AssetsLoader.getInstance().getFullPathForDoc(_id));
		} else if (_type == -1) {
			bgmFile = new OwnBGMFile(assetManager, false, AssetsLoader.getInstance().getFullPathForDoc(_id));
		}
		activeMusic.put(_id, bgmFile);
		return bgmFile;
	}

	private String loadSFX(String _id) {
		return AssetsLoader.getInstance().getFullPathForDoc(_id);
	}

	/**
	 * The pool's onPrepared listener starts the player once asynchronous preparation ends. A null
	 * channel, as when the pool is full, is ignored.
	 */
	private void playSFX(MediaPlayer player, int soundID) {
		if (player == null) {
			return;
		}
		try {
			Log.d("Play SFX Seq", "soundID: " + soundID);
			player.setDataSource(sfxes.get(soundID));
			player.prepareAsync();
			player.setVolume(sfxGeneralVolume, sfxGeneralVolume);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Ids are list indexes that count from 0 and are never reused; nothing is loaded until the
	 * track is played.
	 */
	public int addMusic(String path) {
		musicPaths.add(path);
		int id = musicPaths.size() - 1;
		bgmLoop.put(id, 1);
		return id;
	}

	public int addMusicSpecialLoop(String path) {
		musicPaths.add(path);
		int id = musicPaths.size() - 1;
		bgmLoop.put(id, 0);
		return id;
	}

	public int addNotLoopMusic(String path) {
		musicPaths.add(path);
		int id = musicPaths.size() - 1;
		bgmLoop.put(id, -1);
		return id;
	}

	/**
	 * The path is resolved here, so later plays only set a data source.
	 */
	public int addSFX(String path) {
		sfxes.add(loadSFX(path));
		return sfxes.size() - 1;
	}

	public void changeMusic(int track) {
		stopCurTrack();
		Log.d("CHANGE MUSIC", "MUSIC: " + track);
		curTrack = new int[] { track };
		playMusic(curTrack);
	}

	public float getBGMVolume() {
		return bgmGeneralVolume;
	}

	public float getSFXVolume() {
		return sfxGeneralVolume;
	}

	/**
	 * True for a track never loaded or already stopped, and also while it is paused.
	 */
	public boolean isFinish(int _id) {
		OwnBGMFile bgm = activeMusic.get(musicPaths.get(_id));
		return (bgm == null || bgm.isFinish());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// A special channel stays prepared and busy so playSFXSpecial can replay it.
			if (specialPoolSFXPlayer.containsValue(mp))
				return;
			mp.stop();
			// Example: playSFXSequence({4,7,9}) plays 4 and stores {7,9}. When 4 ends, 7 plays on
			// the same channel with {9} stored. When 7 ends, the channel is freed first, so
			// playSFX(int) can pick any free channel for 9, this one included, and that call
			// respects the pause flag.
			for (int i = 0; i < sfxPool.length; i++) {
				if (sfxPool[i] == mp) {
					mp.reset();
					int[] sfxSequence = sfxSequenceMap.get(mp);

					// Empty means the channel has just played a single sound or the last sound of
					// a sequence.
					if (sfxSequence == null || sfxSequence.length == 0) {
						sfxSequenceMap.put(mp, null);
						sfxIsRunning[i] = false;
						break;
					}
					if (sfxSequence.length > 1) {

						sfxSequenceMap.put(mp, Arrays.copyOfRange(sfxSequence, 1, sfxSequence.length));
						playSFX(mp, sfxSequence[0]);
					} else {
						sfxSequenceMap.put(mp, null);
						sfxIsRunning[i] = false;
						playSFX(sfxSequence[0]);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("MEDIA PLAYER ERROR: ", what + " " + extra);
		mp.release();
		return false;
	}

	/**
	 * Only files playing at this moment are recorded, so onResume restarts those and not ones
	 * already paused or finished.
	 */
	public void onPause() {
		Iterator<Map.Entry<String, OwnBGMFile>> it = activeMusic.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, OwnBGMFile> pairs = it.next();
			if (pairs.getValue() != null && pairs.getValue().isPlaying()) {
				pairs.getValue().pause();
				pausedMusic.add(pairs.getValue());
			}
		}
		isGamePaused = true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Runs for the pool channels once prepareAsync ends.
		mp.start();
	}

	public void onResume() {
		Iterator<Map.Entry<String, OwnBGMFile>> it = activeMusic.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, OwnBGMFile> pairs = it.next();
			if (pairs.getValue() != null && pausedMusic.contains(pairs.getValue())) {
				pairs.getValue().start();
			}
		}
		pausedMusic.clear();
		isGamePaused = false;
	}

	MediaPlayer mp2;
	MediaPlayer mPlayer;
	Uri uri;

	@SuppressLint("NewApi")
	public void playFromURI(final OwnActivity activity, Intent i, int id) {
		// Players from an earlier call are released first.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
		if (mp2 != null)
			mp2.release();

		mPlayer = new MediaPlayer();
		mPlayer.setOnErrorListener(this);

		try {
			this.uri = i.getData();
			mPlayer.setDataSource(activity, i.getData());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				mp2 = new MediaPlayer();
				mp2.setDataSource(activity, i.getData());
				mp2.prepare();
				mp2.setVolume(0.5f, 0.5f);

				mp2.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							mp.release();
							mp2 = new MediaPlayer();
							mp2.setOnCompletionListener(this);
							try {
								mp2.setDataSource(activity, uri);
								mp2.prepare();
							} catch (Exception e) {
								e.printStackTrace();
							}
							mp2.setVolume(0.5f, 0.5f);
							mPlayer.setNextMediaPlayer(mp2);
						}
					}
				});
				mPlayer.setNextMediaPlayer(mp2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mPlayer.prepare();
			mPlayer.setVolume(0.5f, 0.5f);
			mPlayer.start();

			mPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						mp.release();
						mPlayer = new MediaPlayer();
						mPlayer.setOnCompletionListener(this);
						try {
							mPlayer.setDataSource(activity, uri);
							mPlayer.prepare();
						} catch (Exception e) {
							e.printStackTrace();
						}
						mPlayer.setVolume(0.5f, 0.5f);
						mp2.setNextMediaPlayer(mPlayer);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each track is loaded on first use with its registered loop type, set to the general volume
	 * and started. A track that is already playing ends the loop with return, so the tracks after
	 * it in the array are not started.
	 */
	public void playMusic(int[] tracks) {
		for (int i = 0; i < tracks.length; i++) {
			int track = tracks[i];
			OwnBGMFile bgm = activeMusic.get(musicPaths.get(track));
			Integer loopType = bgmLoop.get(track);
			if (loopType == null)
				loopType = 0;
			if (bgm == null) {
				bgm = loadMusic(musicPaths.get(track), loopType);
			}
			if (bgm.isPlaying()) {
				return;
			}
			try {
				bgm.setVolume(bgmGeneralVolume);
				bgm.start();
				Log.d("PLAYING SOUND", "ID: " + track);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * _vol applies to this file only. bgmGeneralVolume and curTrack stay unchanged, so
	 * setBGMVolume and stopCurTrack skip this track unless it is current.
	 */
	public void playMusic(int _id, float _vol) {
		OwnBGMFile bgm = activeMusic.get(musicPaths.get(_id));
		Integer loopType = bgmLoop.get(_id);
		if (loopType == null)
			loopType = 0;
		if (bgm == null) {
			bgm = loadMusic(musicPaths.get(_id), loopType);
		}
		if (bgm.isPlaying()) {
			return;
		}
		try {
			bgm.setVolume(_vol);
			bgm.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playSFX(final int soundID) {
		if (isGamePaused) {
			return;
		}

		try {
			for (int i = 0; i < sfxPool.length; i++) {
				// The slot is marked busy on the calling thread before the worker starts, so an
				// immediate second call picks another slot. When all eight slots are busy, the
				// sound is dropped.
				if (sfxPool[i] == null || !sfxIsRunning[i]) {
					sfxIsRunning[i] = true;
					final int id = i;
					new Thread(new Runnable() {
						public void run() {
							try {
								sfxPool[id].setDataSource(sfxes.get(soundID));
								sfxPool[id].prepareAsync();
								sfxPool[id].setVolume(sfxGeneralVolume, sfxGeneralVolume);
							} catch (Exception e) {
								Log.d("FAILED TO PLAY", "" + sfxes.get(soundID));
								e.printStackTrace();
								// Resetting returns the channel to idle so it can take a new data
								// source later.
								sfxPool[id].reset();
								sfxIsRunning[id] = false;
							}
						}
					}).start();
					break;
				}
			}
		} catch (Exception e) {
			Log.d("FAILED TO PLAY", "" + sfxes.get(soundID));
			e.printStackTrace();
		}
	}

	public void playSFXSequence(int[] sequence) {
		MediaPlayer mp = getAChannelForSFX();

		if (mp != null) {
			// The sequence needs at least one entry. Its first sound plays now, and the rest wait
			// in sfxSequenceMap for onCompletion.
			sfxSequenceMap.put(mp, Arrays.copyOfRange(sequence, 1, sequence.length));
			playSFX(mp, sequence[0]);
		}
	}

	/**
	 * The first call for a sound id reserves a channel permanently, and onCompletion leaves that
	 * channel prepared and busy. Later calls rewind and restart it, or do nothing while it still
	 * plays. If no channel was free, null is stored and the next call tries again.
	 */
	public void playSFXSpecial(final int soundID) {
		if (specialPoolSFXPlayer.get(soundID) == null) {
			specialPoolSFXPlayer.put(soundID, getAChannelForSFX());
			playSFX(specialPoolSFXPlayer.get(soundID), soundID);
		} else {
			MediaPlayer mp = specialPoolSFXPlayer.get(soundID);
			if (!mp.isPlaying()) {
				mp.pause();
				mp.seekTo(0);
				mp.start();
			}
		}
	}

	/**
	 * Loaded current tracks take the new volume now; other tracks get it when played through
	 * playMusic(int[]). Ids beyond musicPaths are skipped.
	 */
	public void setBGMVolume(float volume) {
		bgmGeneralVolume = volume;
		if (curTrack.length > 0) {
			for (int i = 0; i < curTrack.length; i++) {
				int track = curTrack[i];
				if (track < musicPaths.size()) {
					OwnBGMFile bgm = activeMusic.get(musicPaths.get(track));
					if (bgm != null) {
						bgm.setVolume(bgmGeneralVolume);
					}
				}
			}
		}
	}

	public void setSFXVolume(float volume) {
		// Takes effect on the next sound effect; channels already playing keep their volume.
		sfxGeneralVolume = volume;
	}

	/**
	 * A track not loaded yet is ignored, and playMusic sets its own volume when it loads the
	 * track.
	 */
	public void setVolume(int _id, float _vol) {
		OwnBGMFile bgm = activeMusic.get(musicPaths.get(_id));
		if (bgm == null)
			return;
		bgm.setVolume(_vol);
	}

	/**
	 * Ids outside musicPaths are skipped.
	 */
	public void stopCurTrack() {
		if (curTrack.length > 0) {
			for (int i = 0; i < curTrack.length; i++) {
				int track = curTrack[i];
				if (track < musicPaths.size()) {
					stopMusic(track);
				}
			}
		}
	}

	public void stopMusic(int _id) {
		// Any exception, including one for a track that was never loaded, is ignored so the entry
		// below is still cleared.
		OwnBGMFile bgm = activeMusic.get(musicPaths.get(_id));
		try {
			bgm.pause();
			bgm.stop();
			bgm.reset();
			bgm.release();
		} catch (Exception e) {

		}
		// Storing null instead of removing the key makes the next playMusic load a fresh file with
		// the track's loop type.
		activeMusic.put(musicPaths.get(_id), null);
	}

	/**
	 * Only later plays use the new path; List.set throws for an idx that addSFX never returned.
	 */
	public void updateSfx(int idx, String pathWithoutDir) {
		String newSfx = loadSFX(pathWithoutDir);
		sfxes.set(idx, newSfx);
	}
	
	/**
	 * The given array itself becomes curTrack, so stopCurTrack later stops all of its tracks.
	 */
	public void changeMusic(int[] track) {
		stopCurTrack();
		Log.d("CHANGE MUSIC", "MUSIC: " + Arrays.toString(track));
		curTrack = track;
		playMusic(curTrack);
	}
}
