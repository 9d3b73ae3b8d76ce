/*
 * Wraps one process-wide default SharedPreferences instance with typed get and put helpers and
 * listener registration. The instance is cached in a static field: init always replaces it, while
 * getPrefs creates it only on first use, so a context passed later is ignored. All get, put,
 * remove and listener helpers go through App.context, and writes use apply, which updates memory
 * at once and persists asynchronously.
 */
package util.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evdavan.aio.App;

public class PreferenceUtil {
    /**
     * Shared by every helper; null until init or the first getPrefs call.
     */
    private static SharedPreferences prefs = null;
    public final static String PRIVACY_DIALOG_KEY = "privacy_dialog_showed";

    public static boolean getBooleanPref(String key, Boolean defaultValue) {
        // Unboxes defaultValue, so passing null throws NullPointerException.
        return getPrefs(App.context).getBoolean(key, defaultValue);
    }

    public static float getFloatPref(String key, float defaultValue) {
        float tempValue = defaultValue;
        try {
            // Only the float helpers catch exceptions: reading a key stored with another type
            // throws ClassCastException, which here yields defaultValue, whereas the int, long,
            // string and boolean getters let it propagate.
            tempValue = getPrefs(App.context).getFloat(key, defaultValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tempValue;
    }

    public static int getIntPref(String key, int defaultValue) {
        return getPrefs(App.context).getInt(key, defaultValue);
    }

    public static long getLongPref(String key, long defaultValue) {
        return getPrefs(App.context).getLong(key, defaultValue);
    }

    public static boolean isPrivacyDialogShown() {
        return getBooleanPref(PRIVACY_DIALOG_KEY, false);
    }

    public static SharedPreferences getPrefs(Context context) {
        // Created on the first call only; later calls return the cached instance whichever context
        // they pass.
        if (null == prefs) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    public static String getStringPref(String key, String defaultValue) {
        return getPrefs(App.context).getString(key, defaultValue);
    }

    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putBooleanPref(String key, Boolean flag) {
        getPrefs(App.context).edit().putBoolean(key, flag).apply();
    }

    public static void putFloatPref(String key, float value) {
        try {
            getPrefs(App.context).edit().putFloat(key, value).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void putIntPref(String key, int value) {
        getPrefs(App.context).edit().putInt(key, value).apply();
    }

    public static void putLongPref(String key, long value) {
        getPrefs(App.context).edit().putLong(key, value).apply();
    }

    public static void putStringPref(String key, String value) {
        getPrefs(App.context).edit().putString(key, value).apply();
    }

    public static void removePref(String key) {
        getPrefs(App.context).edit().remove(key).apply();
    }

    public static void setPrivacyDialogShown(boolean isShown) {
        putBooleanPref(PRIVACY_DIALOG_KEY, isShown);
    }

    public static void registerSpListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds listeners weakly, so the caller must keep its own reference to
        // the listener or it may stop being called.
        getPrefs(App.context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterSpListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs(App.context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
