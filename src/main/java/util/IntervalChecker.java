package util;

import android.content.Context;

import util.ui.PreferenceUtil;

/** Remembers when something last happened (a time under a preference key) and tells when an interval has passed since. */
public class IntervalChecker {

    /** Stores the time (ms) under the key. */
    public static void putLong(Context context, String key, long time) {
        PreferenceUtil.putLongPref(key, time);
    }

    /** True once intervalMs has passed since the time stored under the key (at once when none is stored). */
    public static boolean isIntervalPassed(Context context, String key, long intervalMs) {
        long last = PreferenceUtil.getLongPref(key, 0L);
        return System.currentTimeMillis() - last >= intervalMs;
    }
}
