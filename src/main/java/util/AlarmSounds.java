/*
 * Builds the fixed, ordered list of alarm sound choices by pairing each sound file path with a
 * localized display name read from string resources through the given Context, and maps a stored
 * path back to that name. getSoundName rebuilds the whole list on each call and scans it, so it
 * needs a Context just like getAlarmSounds. SoundItem also carries selected, downloaded and index
 * fields, which this class never fills.
 */
package util;

import android.content.Context;

import com.evdavan.aio.R;

import java.util.ArrayList;
import java.util.List;

import util.android.support.CommonRecyclerActivity;

public class AlarmSounds {

    public static class SoundItem extends CommonRecyclerActivity.RecyclerItem {

        public String path;

        public String name;

        public boolean selected;

        public boolean downloaded;

        public int index;

        public SoundItem(String path , String name) {
            this.name = name;
            this.path = path;
        }
    }

    /**
     * getAlarmSounds reads these entries by position (indexes 0 to 12), so reordering or removing
     * one changes which display name is paired with which file.
     */
    public static final String[] SOUND_FILES = new String[] {
            "exciting" ,

            "memories.mp3" ,

            "picnic.mp3" ,

            "waltz.mp3",

            "morning.mp3" ,

            "birds.wav" ,

            "A_Happy_Day.mp3",
            "Autum_wind.mp3",
            "Blue_Sky.mp3",
            "Butterflies.mp3",
            "Dancing_Cat.mp3",
            "Happy_Time_Back.mp3",
            "Heartbeat.mp3",
    };

    public static List<SoundItem> getAlarmSounds(Context context) {
        List<SoundItem> list = new ArrayList<>();
        list.add(new SoundItem(SOUND_FILES[0], context.getString(R.string.alarm_sound_item_1)));
        list.add(new SoundItem(SOUND_FILES[1], context.getString(R.string.alarm_sound_item_2)));
        list.add(new SoundItem(SOUND_FILES[2], context.getString(R.string.alarm_sound_item_3)));
        list.add(new SoundItem(SOUND_FILES[3], context.getString(R.string.alarm_sound_item_4)));
        // These three paths are inserted as literals between SOUND_FILES[3] and SOUND_FILES[4], so
        // list position no longer equals array index: SOUND_FILES[4] ends up at list position 7.
        list.add(new SoundItem("Journey_Going_On.mp3", context.getString(R.string.alarm_sound_item_14)));
        list.add(new SoundItem("Refreshing_Forest.mp3", context.getString(R.string.alarm_sound_item_15)));
        list.add(new SoundItem("Close_to_the_Sea.mp3", context.getString(R.string.alarm_sound_item_16)));
        list.add(new SoundItem(SOUND_FILES[4], context.getString(R.string.alarm_sound_item_5)));
        list.add(new SoundItem(SOUND_FILES[5], context.getString(R.string.alarm_sound_item_6)));
        list.add(new SoundItem(SOUND_FILES[6], context.getString(R.string.alarm_sound_item_7)));
        list.add(new SoundItem(SOUND_FILES[7], context.getString(R.string.alarm_sound_item_8)));
        list.add(new SoundItem(SOUND_FILES[8], context.getString(R.string.alarm_sound_item_9)));
        list.add(new SoundItem(SOUND_FILES[9], context.getString(R.string.alarm_sound_item_10)));
        list.add(new SoundItem(SOUND_FILES[10], context.getString(R.string.alarm_sound_item_11)));
        list.add(new SoundItem(SOUND_FILES[11], context.getString(R.string.alarm_sound_item_12)));
        list.add(new SoundItem(SOUND_FILES[12], context.getString(R.string.alarm_sound_item_13)));

        return list;
    }

    /**
     * Returns the name of the first item whose path equals the argument, or "" when none matches;
     * path must be non-null because equals is called on it. For example, "waltz.mp3" yields the
     * alarm_sound_item_4 string.
     */
    public static String getSoundName(String path, Context context) {
        List<SoundItem> sounds = getAlarmSounds(context);
        for (SoundItem sound : sounds) {
            if (path.equals(sound.path)) {
                return sound.name;
            }
        }
        return "";
    }
}
