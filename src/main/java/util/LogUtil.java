/*
 * Thin wrappers over android.util.Log. The methods e, error and both logError forms write at error
 * level, and log writes at debug level, all under the caller's tag.
 */
package util;

import android.util.Log;

/** Tagged logging to logcat. */
public class LogUtil {

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
