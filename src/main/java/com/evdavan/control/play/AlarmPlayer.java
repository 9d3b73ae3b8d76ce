/*
 * Plays a looping alarm or music sound, from a file path or a raw resource, through one lazily
 * created MediaPlayer, with an optional repeating vibration. playFile and playRaw stop and reset
 * the player, pick the audio stream, set the source and call prepareAsync, and the shared prepared
 * listener turns on looping and starts playback once preparation finishes. Volume is kept as a
 * fraction of maxVolume, clamped to 0..1, and sent to the player as equal left and right gain.
 * Most failures are caught and logged, and many paths then reset the player and cancel vibration
 * so the next play starts from the idle state.
 */
package com.evdavan.control.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import androidx.annotation.RawRes;

import androidx.core.math.MathUtils;

/**
 * 闹钟播放器。
 */
public class AlarmPlayer {

	public static final String TAG = "AlarmPlayer";
	/**
	 * The instance keeps the application context of the first getInstance call, and later
	 * contexts are ignored.
	 */
	@SuppressLint("StaticFieldLeak")
	private static AlarmPlayer instance = null;
	/**
	 * Holds the application context, taken in the constructor, so the static instance does not
	 * keep an activity alive.
	 */
	private final Context context;
	private MediaPlayer mediaPlayer;
	/**
	 * Fixed at 1 by initVolume, so the gain sent to the player equals volumePercent.
	 */
	private float maxVolume = 1.0f;  // 最大闹钟音量
	/**
	 * Starts at 0.5, but it reaches the player only when setVolumePercent or adjustVolume runs.
	 */
	private float volumePercent;  // 当前播放器的音量与最大值的百分比
	private static final int ALARM_STREAM = AudioManager.STREAM_ALARM;
	/**
	 * Runs when prepareAsync finishes; looping here makes the sound repeat until stop, pause,
	 * reset or release.
	 */
	private final MediaPlayer.OnPreparedListener preparedListener = mp -> {
		mp.setLooping(true);
		mp.start();
	};

	public static AlarmPlayer getInstance(Context context) {
		if (instance == null) {
			instance = new AlarmPlayer(context);
		}
		return instance;
	}

	public AlarmPlayer(Context context) {
		this.context = context.getApplicationContext();
		initVolume();
	}

	/**
	 * Same instance on every call until release sets the field to null; a new one defaults to the
	 * alarm stream and the shared prepared listener.
	 */
	private MediaPlayer getMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(ALARM_STREAM);
			mediaPlayer.setOnPreparedListener(preparedListener);
		}
		return mediaPlayer;
	}

	private void initVolume() {
		try {
			maxVolume = 1f;
			volumePercent = 0.5f;
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Brings the player back to the idle state that setDataSource requires, creating it first if
	 * needed, and ends any vibration with the sound.
	 */
	private void resetPlayer() {
		getMediaPlayer().reset();

		cancelVibration();
	}

	private void applyVolume(float volume) {
		getMediaPlayer().setVolume(volume, volume);
	}

	/**
	 * Relative change of the stored fraction, clamped by setVolumePercent: 0.5 plus 0.7 gives 1.0,
	 * and 0.5 minus 0.2 gives 0.3.
	 */
	public void adjustVolume(float byPercent) {
		try {
			this.setVolumePercent(this.getVolumePercent() + byPercent);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void release() {
		try {
			cancelVibration();
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public float getMaxVolume() {
		return maxVolume;
	}

	/**
	 * Returns 0 when the query throws, and resets the player in that case.
	 */
	public int getCurrentPosition() {
		int currentPosition = 0;
		try {
			currentPosition = getMediaPlayer().getCurrentPosition();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			resetPlayer();
		}
		return currentPosition;
	}

	public float getVolumePercent() {
		return volumePercent;
	}

	/**
	 * 暂停播放。
	 */
	public void pause() {
		try {
			cancelVibration();
			if (getMediaPlayer() != null) {
				getMediaPlayer().pause();
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			resetPlayer();
		}
	}

	public void resume() {
		try {
			if (getMediaPlayer() != null) {
				getMediaPlayer().start();
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			resetPlayer();
		}
	}

	/**
	 * Only a player that already exists is stopped and reset here; a newly created one is already
	 * idle.
	 */
	public void playFile(String filePath, boolean isAlarm) {
		try {
			if (mediaPlayer != null) {
				if (getMediaPlayer().isPlaying()) {
					getMediaPlayer().stop();
				}
				getMediaPlayer().reset();
			}
		}
		catch (Throwable ex) {
			resetPlayer();
		}
		try {
			if (isAlarm) {
				// The stream type has to be chosen before preparing, so it is set on every call.
				getMediaPlayer().setAudioStreamType(ALARM_STREAM);
			}
			else {
				getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			getMediaPlayer().setDataSource(filePath);
			getMediaPlayer().setOnPreparedListener(preparedListener);
			try {
				// Returns at once; playback starts later in preparedListener.
				getMediaPlayer().prepareAsync();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				resetPlayer();
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			resetPlayer();
		}
	}

	public void playRaw(@RawRes int resid, boolean isAlarm) {
		try {
			if (mediaPlayer != null) {
				if (getMediaPlayer().isPlaying()) {
					getMediaPlayer().stop();
				}
				getMediaPlayer().reset();
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			resetPlayer();
		}
		try {
			if (isAlarm) {
				getMediaPlayer().setAudioStreamType(ALARM_STREAM);
			}
			else {
				getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			// A null descriptor ends the call without playing anything.
			final AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid);
			if (afd == null) {
				return;
			}
			try {
				getMediaPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally {
				// Closing the descriptor right after setDataSource is allowed, since MediaPlayer
				// keeps its own reference.
				afd.close();
			}
			try {
				getMediaPlayer().setOnPreparedListener(preparedListener);
				getMediaPlayer().prepareAsync();
			}
			catch (Throwable ex) {
				ex.printStackTrace();
				resetPlayer();
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			resetPlayer();
		}
	}

	public void setVolumePercent(float percent) {
		try {
			// An out-of-range value is clamped, so 1.4 stores 1.0 and the gain applied is
			// maxVolume times 1.0.
			volumePercent = MathUtils.clamp(percent, 0f, 1f);
			applyVolume(maxVolume * volumePercent);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void vibrate() {
		try {
			// Wait 700 ms, vibrate 1000 ms; repeat index 0 loops the whole pattern until
			// cancelVibration.
			final long[] pattern = new long[] {700L, 1000L};
			final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(pattern, 0);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 停止播放。
	 */
	public void stop() {
		try {
			cancelVibration();
			final boolean playing = getMediaPlayer().isPlaying();
			if (playing) {
				getMediaPlayer().stop();
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			resetPlayer();
		}
	}

	/**
	 * Called from pause, stop, release and resetPlayer, so the vibration ends whenever the sound
	 * does.
	 */
	public void cancelVibration() {
		try {
			final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.cancel();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}
