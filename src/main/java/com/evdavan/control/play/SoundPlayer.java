/*
 * Singleton wrapper around one MediaPlayer that plays a URI, URL or asset and reports state and
 * progress to registered listeners. Each play call stops and resets the player, sets the source
 * and completion listener, then calls prepareAsync; when preparation ends, startPlayback starts
 * the audio, posts Playing and begins a progress tick that repeats every second. State changes go
 * through statusHandler, which updates playState and notifies StatusListeners on the thread whose
 * looper created the handler. Completion and stopPlayback post Stopped and cancel the tick; an
 * optional LoudnessEnhancer is bound to the player's audio session.
 */
package com.evdavan.control.play;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import util.TaskRunner;

public class SoundPlayer {

	public static final String TAG = "SoundPlayer";
	private static SoundPlayer instance;
	private MediaPlayer mediaPlayer;
	private static final int DEFAULT_FLAG = 0;

	public enum PlayState {
		Stopped, Playing, Paused, Loading, UNKNOWN
	}

	public interface StatusListener {
		void onStatusChanged(PlayState playState);
	}

	public interface PlaybackListener {
		void onProgress(int progress, int total);

		void onCompleted();

		void stop();
	}

	/**
	 * Assigned only inside statusHandler, so it takes only Stopped, Playing or Paused and lags the
	 * player until the posted message is handled.
	 */
	public PlayState playState = PlayState.Stopped;
	public List<StatusListener> statusListeners = new ArrayList<>();
	public List<PlaybackListener> progressListeners = new ArrayList<>();
	LoudnessEnhancer loudnessEnhancer;
	private boolean loudnessEnabled = false;
	public int loudnessGain = 0;

	/**
	 * Message what values are PlayState ordinals, e.g. Playing is 1.
	 */
	private final Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PlayState.Stopped.ordinal()) {
				playState = PlayState.Stopped;
				notifyStatus(PlayState.Stopped);
			}
			else if (msg.what == PlayState.Playing.ordinal()) {
				playState = PlayState.Playing;
				notifyStatus(PlayState.Playing);
			}
			else if (msg.what == PlayState.Paused.ordinal()) {
				playState = PlayState.Paused;
				notifyStatus(PlayState.Paused);
			}
		}
	};
	/**
	 * Each tick schedules the next one 1000 ms ahead before reporting, so the chain runs until
	 * removeCallbacksAndMessages clears it.
	 */
	private final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DEFAULT_FLAG) {
				final Message message = progressHandler.obtainMessage(DEFAULT_FLAG);
				progressHandler.sendMessageDelayed(message, 1000L);
				updateProgress();
			}
		}
	};
	/**
	 * Not called for looping sources; otherwise it notifies onCompleted, stops the tick, sends one
	 * last progress report and posts Stopped.
	 */
	private final MediaPlayer.OnCompletionListener completionListener = mp -> {
		for (int i = 0; progressListeners != null && i < progressListeners.size(); i++) {
			progressListeners.get(i).onCompleted();
		}
		String s = "MP3::mProgressHandler, sProgressListener>>" + progressListeners.size();
		progressHandler.removeCallbacksAndMessages(null);
		updateProgress();
		statusHandler.obtainMessage(PlayState.Stopped.ordinal()).sendToTarget();
	};

	private SoundPlayer() { }

	public static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	private void startWhenPrepared(MediaPlayer mp) {
		startPlayback();
	}

	private void startAssetWhenPrepared(MediaPlayer mp) {
		startPlayback();
	}

	private void playAssetNoRepeat(Context context, String file_name) {
		playAsset(context, file_name, false);
	}

	private void notifyStatus(PlayState playState) {
		if (statusListeners.size() > 0) {
			for (StatusListener listener : statusListeners) {
				listener.onStatusChanged(playState);
			}
		}
	}

	/**
	 * Removing pending messages before posting the first tick keeps a single tick chain; a second
	 * play would otherwise double the report rate.
	 */
	private void startPlayback() {
		getPlayer().start();
		statusHandler.obtainMessage(PlayState.Playing.ordinal()).sendToTarget();
		if (progressHandler != null) {
			progressHandler.removeCallbacksAndMessages(null);
			progressHandler.obtainMessage(DEFAULT_FLAG).sendToTarget();
		}
	}

	/**
	 * Each listener receives position and duration in milliseconds; a failure is logged and ends
	 * that round of reports.
	 */
	private void updateProgress() {
		try {
			for (int i = 0; progressListeners != null && i < progressListeners.size(); i++) {
				if (getPlayer() != null) {
					final int currentPosition = getPlayer().getCurrentPosition();
					final int duration = getPlayer().getDuration();
					progressListeners.get(i).onProgress(currentPosition, duration);
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clearing both handlers keeps a pending tick from calling getPlayer and creating a new
	 * player; the enhancer goes too because it is tied to the old audio session.
	 */
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (loudnessEnhancer != null) {
			loudnessEnhancer.release();
			loudnessEnhancer = null;
		}
		statusHandler.removeCallbacksAndMessages(null);
		progressHandler.removeCallbacksAndMessages(null);
	}

	public MediaPlayer getPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		return mediaPlayer;
	}

	/**
	 * The returned value is false in every case; the outcome reaches callers as a Playing or
	 * Stopped status.
	 */
	public boolean playUri(Context context, Uri contentUri) {
		String s = "MP3::play, uri = " + contentUri;
		try {
			if (getPlayer().isPlaying()) {
				getPlayer().stop();
			}
			getPlayer().reset();
			getPlayer().setDataSource(context, contentUri);
			getPlayer().prepareAsync();
			getPlayer().setOnCompletionListener(completionListener);
			getPlayer().setOnPreparedListener(this::startWhenPrepared);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			statusHandler.obtainMessage(PlayState.Stopped.ordinal()).sendToTarget();
		}
		return false;
	}

	public boolean playUrl(Context context, String path) {
		return playUri(context, Uri.parse(path));
	}

	public void playAssetInBackground(Context context, String file_name) {
		// Runs through TaskRunner under the name "playAsset", without looping.
		TaskRunner.execute("playAsset", () -> playAssetNoRepeat(context, file_name));
	}

	public void playAsset(Context context, String file_name, boolean looping) {
		String s = "MP3::playAsset, file_name = " + file_name;
		try {
			if (getPlayer().isPlaying()) {
				getPlayer().stop();
			}
			getPlayer().reset();
			getPlayer().setOnCompletionListener(completionListener);
			final AssetManager assets = context.getAssets();
			s = "MP3::playAsset, a = " + assets;
			// openFd needs an asset stored uncompressed; a failure lands in the catch, which posts
			// Stopped.
			final AssetFileDescriptor afd = assets.openFd(file_name);
			try {
				getPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally {
				afd.close();
			}
			getPlayer().prepareAsync();
			// reset clears looping, so a non-looping call needs no explicit false.
			if (looping) {
				getPlayer().setLooping(true);
			}
			getPlayer().setOnPreparedListener(this::startAssetWhenPrepared);
		}
		catch (Throwable t) {
			t.printStackTrace();
			statusHandler.obtainMessage(PlayState.Stopped.ordinal()).sendToTarget();
		}
	}

	/**
	 * Gain is in millibels, so 600 raises loudness by 6 dB and 0 disables the effect; the enhancer
	 * is created once for the current session and rebuilt after release.
	 */
	public void setLoudnessGain(int gain) {
		try {
			loudnessGain = gain;
			loudnessEnabled = loudnessGain != 0;
			if (loudnessEnhancer == null) {
				loudnessEnhancer = new LoudnessEnhancer(getPlayer().getAudioSessionId());
			}
			loudnessEnhancer.setTargetGain(loudnessGain);
			loudnessEnhancer.setEnabled(loudnessEnabled);
		}
		catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 停止播放。
	 */
	public void stopPlayback() {
		try {
			if (getPlayer().isPlaying()) {
				getPlayer().stop();
			}
			getPlayer().reset();
			statusHandler.obtainMessage(PlayState.Stopped.ordinal()).sendToTarget();
			progressHandler.removeCallbacksAndMessages(null);
		}
		catch (Throwable t) {
			t.printStackTrace();
			getPlayer().reset();
		}
		// Playback listeners are told to stop even when stopping the player threw.
		for (int i = 0; progressListeners != null && i < progressListeners.size(); i++) {
			progressListeners.get(i).stop();
		}
	}
}
