/*
 * Sends messages to logcat under one fixed tag: e logs at error level, the other four at debug
 * level, and String.valueOf turns a null message into the text "null".
 */
package app.logging.core;

import android.util.Log;

/** Untagged logging to logcat, under the tag "Log2". */
public class Log2 {
    private static final String TAG = "Log2";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logMessage(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void print(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
