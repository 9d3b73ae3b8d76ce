/*
 * Maps a numeric sound category code to its localized title string, returning an empty string for
 * any code outside 1 to 13.
 */
package util.ui;

import android.content.Context;

import com.evdavan.aio.R;

public class SoundLabels {

    /**
     * Codes are fixed by this switch, e.g. 5 yields the coughing title, while 0 or 14 fall through
     * to the empty string, so callers showing the label should handle an empty result.
     */
    public static String getLabel(Context context, int sound) {
        switch (sound) {
            case 1:
                return context.getString(R.string.dreamtalk_title);
            case 2:
                return context.getString(R.string.snoring_title);
            case 3:
                return context.getString(R.string.flatulence_title);
            case 4:
                return context.getString(R.string.bruxism_title);
            case 5:
                return context.getString(R.string.coughing_title);
            case 6:
                return context.getString(R.string.animals_title);
            case 7:
                return context.getString(R.string.environment_title);
            case 8:
                return context.getString(R.string.footsteps_title);
            case 9:
                return context.getString(R.string.other_title);
            case 10:
                return context.getString(R.string.baby_crying_title);
            case 11:
                return context.getString(R.string.laughter_title);
            case 12:
                return context.getString(R.string.sigh_title);
            case 13:
                return context.getString(R.string.breathing_title);
        }
        return "";
    }
}
