/*
 * Plays one music file from a path, either once or in a loop. Looping uses MediaPlayer's own
 * looping, or, on Jelly Bean and later when only setupForLoop is set, two players that swap when
 * the current one completes. The finished player is reset, reloaded with the same path and
 * prepared asynchronously while the other one plays. nextIsPrepared and playAfterPrepared pass
 * state between onCompletion and onPrepared, so a player that finishes preparing late still
 * starts.
 */
package com.dratatec.ownengine.sound;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.support.annotation.Keep;

@Keep
public class OwnBGMFile implements OnCompletionListener, OnPreparedListener {
	private AssetManager am;
	private MediaPlayer mCurrentPlayer;
	private MediaPlayer mNextPlayer;
	private String path;
	/**
	 * Stored so that each reloaded player gets the same volume.
	 */
	private float volume;
	/**
	 * True when mNextPlayer can start at once; cleared while it is reloaded asynchronously.
	 */
	private boolean nextIsPrepared;
	/**
	 * Set when the current player ended before the next one was prepared, so onPrepared starts
	 * that player instead.
	 */
	private boolean playAfterPrepared;

	public OwnBGMFile(AssetManager am, boolean setupForLoop, String path) {
		this(am, setupForLoop, path, false);
	}

	@SuppressLint("NewApi")
	public OwnBGMFile(AssetManager am, boolean setupForLoop, String path, boolean doLooping) {
		this.am = am;
		this.path = path;
		this.volume = 0.5f;
		mCurrentPlayer = new MediaPlayer();
		
		// Any failure while loading is printed, leaving an unprepared player whose later calls
		// may throw.
		try {
			mCurrentPlayer.setDataSource(path);
			mCurrentPlayer.prepare();
			mCurrentPlayer.setVolume(volume, volume);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// doLooping takes priority over setupForLoop. With neither set, the file plays once and no
		// listener is registered, so onCompletion never runs for it.
		if (doLooping) {
			mCurrentPlayer.setLooping(true);
		} else if (setupForLoop) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				mCurrentPlayer.setOnCompletionListener(this);
				mCurrentPlayer.setOnPreparedListener(this);
				createFirstNextMediaPlayer();
			} else {
				mCurrentPlayer.setLooping(true);
			}
		}
	}

	/**
	 * The first spare player is prepared synchronously, so it is ready before the first pass ends.
	 */
	private void createFirstNextMediaPlayer() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				mNextPlayer = new MediaPlayer();
				mNextPlayer.setDataSource(path);
				mNextPlayer.prepare();
				nextIsPrepared = true;
				mNextPlayer.setVolume(volume, volume);
				mNextPlayer.setOnCompletionListener(this);
				mNextPlayer.setOnPreparedListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createNextMediaPlayer() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// mNextPlayer is the player that onCompletion has just reset, so it can take a
				// data source again.
				mNextPlayer.setDataSource(path);
				nextIsPrepared = false;
				// When preparation ends, onPrepared either marks this player ready or starts it at
				// once.
				mNextPlayer.prepareAsync();
				mNextPlayer.setVolume(volume, volume);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public float getVolume() {
		return volume;
	}

	/**
	 * Also true while paused or before start, because it only checks isPlaying.
	 */
	public boolean isFinish() {
		return !mCurrentPlayer.isPlaying();
	}

	public boolean isPlaying() {
		return mCurrentPlayer.isPlaying();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Example: A plays and B is ready. When A ends, A is reset and becomes the next player, B
		// starts, and A is reloaded in the background.
		player.reset();
		mCurrentPlayer = mNextPlayer;
		mNextPlayer = player;
		if (nextIsPrepared) {
			mCurrentPlayer.start();
			playAfterPrepared = false;
			createNextMediaPlayer();
		} else {
			// B is still preparing, so onPrepared will start it.
			playAfterPrepared = true;
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		if (playAfterPrepared) {
			player.start();
			playAfterPrepared = false;
			createNextMediaPlayer();
		} else {
			nextIsPrepared = true;
		}
	}

	public void pause() {
		mCurrentPlayer.pause();
	}

	public void release() {
		mCurrentPlayer.release();
		// After release, start does nothing and setVolume only stores the value.
		mCurrentPlayer = null;
		if (mNextPlayer != null) {
			mNextPlayer.release();
			mNextPlayer = null;
		}
	}

	public void reset() {
		mCurrentPlayer.reset();
		if (mNextPlayer != null) {
			mNextPlayer.reset();
		}
	}

	public void setVolume(float _v) {
		this.volume = _v;
		try {
			if (mCurrentPlayer != null) {
				mCurrentPlayer.setVolume(volume, volume);
				if (mNextPlayer != null) {
					mNextPlayer.setVolume(volume, volume);
				}
			}
		} catch (Exception e) {

		}
	}

	public void start() {
		if (mCurrentPlayer != null)
			mCurrentPlayer.start();
	}

	public void stop() {
		mCurrentPlayer.stop();
		if (mNextPlayer != null) {
			mNextPlayer.stop();
		}
	}
}
