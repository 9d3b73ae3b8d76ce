/*
 * Stores and reads the chosen sound length as an int preference index and loads the matching
 * display names from a string-array resource.
 */
package util;

import android.content.Context;

import com.evdavan.aio.R;

import util.ui.PreferenceUtil;

public class SoundLengthSettings {

    public static final String soundKey = "SoundSettingChooseActivity_key_int_sound";

    /**
     * Filled on the first call to getLengthNames and never reloaded afterwards.
     */
    private static String[] lengthNames;

    public static final String lengthKey = "SoundSettingLengthActivity_key_int_length";

    public static String[] getLengthNames(Context context) {
        if (lengthNames == null) {
            // Uses the first caller's resources, so a later configuration change still returns the
            // names loaded first.
            lengthNames = context.getResources().getStringArray(R.array.df_sound_setting_length_names);
        }
        return lengthNames;
    }

    public static int getSavedLength(Context context) {
        // Returns index 1 when nothing has been saved.
        return PreferenceUtil.getIntPref(lengthKey, 1);
    }

    public static void saveLength(Context context, int position) {
        PreferenceUtil.putIntPref(lengthKey, position);
    }


}
