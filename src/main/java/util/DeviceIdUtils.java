/*
 * Reads the device's ANDROID_ID only after the privacy dialog has been shown and returns "" before
 * then or on any error. getEncodedDeviceId Base64-encodes that id and wraps it in fixed "acme!"
 * and "!labs" markers.
 */
package util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import util.ui.PreferenceUtil;

public class DeviceIdUtils {

    @SuppressLint("HardwareIds")
	public static String getAndroidId(Context context) {
        String id;
        try {
            // Until the privacy dialog has been shown, the system id is not read at all.
            if (PreferenceUtil.isPrivacyDialogShown()) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                id = "";
            }
        } catch (Exception e) {
            id = "";
            e.printStackTrace();
        }
        return id;
    }
    
    public static String getEncodedDeviceId(Context context) {
        String deviceId = getAndroidId(context);
        try {
            byte[] bytes = deviceId.getBytes();
            // Base64.DEFAULT ends its output with a newline, so the wrapped value contains that
            // newline just before the suffix.
            deviceId = Base64.encodeToString(bytes, Base64.DEFAULT);
            deviceId = "acme!" + deviceId + "!labs";

            return deviceId;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return deviceId;
    }
}
