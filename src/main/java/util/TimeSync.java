/*
 * Keeps the offset from device uptime to a reference time and stores it in preferences, so later
 * times follow elapsed time rather than changes to the wall clock.
 */
package util;

import android.os.SystemClock;

import util.ui.PreferenceUtil;

/**
 * Clock based on [SystemClock.elapsedRealtime()] plus a stored base offset.
 */
public class TimeSync {

	private static long baseTimeOffset;
	private static boolean baseTimeSet;
	private static String BASE_TIME_KEY = "base_time";

	public static long currentTime() {
		// Zero means not yet loaded; the stored offset is used, or, if absent, the wall clock
		// minus uptime.
		if (baseTimeOffset == 0) {
			baseTimeOffset = PreferenceUtil.getLongPref(BASE_TIME_KEY, System.currentTimeMillis() - SystemClock.elapsedRealtime());
		}

		return SystemClock.elapsedRealtime() + baseTimeOffset;
	}

	public static void setBaseTime(String time) {
		// Only the first call in a process takes effect; later calls are ignored.
		if (baseTimeSet) {
			return;
		}
		baseTimeSet = true;

		long sntpTime = System.currentTimeMillis();
		try {
			sntpTime = Long.parseLong(time);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		baseTimeOffset = sntpTime - SystemClock.elapsedRealtime();

		// for next use
		PreferenceUtil.putLongPref(BASE_TIME_KEY, baseTimeOffset);
	}
}
