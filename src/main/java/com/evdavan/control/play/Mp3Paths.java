/*
 * Builds file paths inside the app's private "mp3" and "mix" directories, obtained with
 * Context.getDir, which creates a directory when it is missing. New MP3 names join a formatted
 * start time and a random UUID, so two recordings started in the same second still get different
 * names.
 */
package com.evdavan.control.play;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.UUID;

/**
 * MP3路径助手。
 */
public class Mp3Paths {

	public static final long ONE_MINUTE_MILLIS = 60 * 1000L;
	public static final long FIVE_SECONDS_MILLIS = 5000L;
	public static final long RETRY_DELAY_MILLIS = 5000L;
	/**
	 * The pattern gives names such as _YY_MM_DD_hh_mm_ss_ with two-digit fields; the trailing
	 * underscore separates the UUID.
	 */
	public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat(
			"_yy_MM_dd_HH_mm_ss_");

	/**
	 * @return MP3文件名。
	 */
	private static String createFileName(long startTime) {
		return fileNameFormat.format(startTime) + UUID.randomUUID().toString()
				+ ".mp3";
	}

	/**
	 * @return App私有目录内的一个新MP3文件路径。
	 */
	public static String newMp3Path(Context context, long startTime) {
		final File mp3Dir = context.getDir("mp3", Context.MODE_PRIVATE);
		return mp3Dir.getAbsolutePath() + "/" + createFileName(startTime);
	}

	public static String getMp3Dir(Context context) {
		final File mp3Dir = context.getDir("mp3", Context.MODE_PRIVATE);
		return mp3Dir.getAbsolutePath();
	}

	/**
	 * @return 混合文件路径。给定一个标记字符串。
	 */
	public static String getMixFilePath(Context context, String tag) {
		// The tag is appended as given, so it has to be a plain file name.
		final File mp3Dir = context.getDir("mix", Context.MODE_PRIVATE);
		return new File(mp3Dir.getAbsolutePath() + "/" + tag).getAbsolutePath();
	}

	/**
	 * @return MP3文件路径。
	 */
	public static String findMp3Path(Context context, String fileName) {
		// When the file is missing from the mp3 directory, the fallback path under the package
		// data directory is returned without checking that it exists.
		File file = new File(context.getDir("mp3", Context.MODE_PRIVATE).getAbsolutePath() + "/" + fileName);
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		return "/data/data/" + context.getPackageName() + "/" + fileName;
	}

	/**
	 * @return 混合文件是否存在。
	 */
	public static boolean mixFileExists(Context context, String tag) {
		final File mixDir = context.getDir("mix", Context.MODE_PRIVATE);
		final File file = new File(mixDir.getAbsolutePath() + "/" + tag);
		return file.exists();
	}
}
