/*
 * Keeps the process-wide alarm list in a static field that loadAlarms fills from a JSON preference
 * and saveAlarms writes back, so loadAlarms must run before getNextAlarm or dismissAlarm can see
 * stored alarms. On its first run, loadAlarms also converts the older single-alarm preference
 * keys, or seeds two default alarms, and sets a flag so this happens once. The other methods map
 * an entity's setting indexes to durations (snooze interval, phase lead), pick the next alarm to
 * ring and compute trigger times from a weekday mask through AlarmHelper. They also format the
 * phase window for display.
 */
package com.evdavan.control.alarm;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.evdavan.aio.bean.AlarmEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.logging.core.Log2;
import util.AlarmSounds;
import util.JsonUtil;
import util.TimeFormatter;
import util.ui.PreferenceUtil;

public class AlarmUtils {

    private static final String KEY_ALARM_TIME = "key_alarm_time";
    public static final String KEY_INT_WEEK_MARKS = "key_int_week_marks";
    /**
     * Flag set after the one-time conversion; once it is true, loadAlarms only reads the JSON
     * list.
     */
    private static final String OLD_ALARM_KEY = "old_alarm";

    private static final String KEY_ALARMS = "key_alarms";

    /**
     * Shared list of every alarm; null until loadAlarms or getAlarms runs. getNextAlarm and
     * dismissAlarm act on its entries in place.
     */
    private static List<AlarmEntity> alarms;
    public static AlarmEntity blankAlarm = new AlarmEntity();

    /**
     * Maps the interval index to minutes: indexes 0 to 5 give 1, 2, 3, 5, 7 and 9, anything else
     * 10. Example: index 3 is 5 × 60 × 1000 = 300000 ms.
     */
    public static long getSnoozeMillis(AlarmEntity alarmEntity) {
        long time;
        switch (alarmEntity.getSnoozeRegularInterval()) {
            case 0:
                time = 1 * 60 * 1000L;
                break;
            case 1:
                time = 2 * 60 * 1000L;
                break;
            case 2:
                time = 3 * 60 * 1000L;
                break;
            case 3:
                time = 5 * 60 * 1000L;
                break;
            case 4:
                time = 7 * 60 * 1000L;
                break;
            case 5:
                time = 9 * 60 * 1000L;
                break;
            default:
                time = 10 * 60 * 1000L;
                break;
        }
        return time;
    }

    /**
     * For each active alarm whose time has passed, a one-shot alarm (no week marks) is switched
     * off and a repeating one gets updateNextAlarmTime. The list must already exist, since
     * iterating a null field throws.
     */
    private static void updateExpiredAlarms() {
        for (AlarmEntity alarmEntity : alarms) {
            if (alarmEntity.isAlarmActivated()) {
                if (alarmEntity.getAlarmTime() < System.currentTimeMillis()) {
                    if (alarmEntity.getWeekMarks() == 0) {
                        alarmEntity.setAlarmActivated(false);
                    } else {
                        alarmEntity.updateNextAlarmTime();
                    }
                }
            }
        }
    }

    /**
     * Example: phase 4 is 30 minutes, so 1,800,000 ms; a null entity has no lead.
     */
    public static long getLeadTimeMillis(AlarmEntity alarmEntity) {
        if (alarmEntity == null) {
            return 0L;
        }

        int phase = alarmEntity.getAlarmPhase();
        return getPhaseMinutes(phase) * 60000L;
    }

    /**
     * 获取小睡间隔（毫秒）
     */
    public static long getSnoozeMillisOrDefault(AlarmEntity alarmEntity) {
        if (alarmEntity != null) {
            long snoozeMillis = getSnoozeMillis(alarmEntity);
            return snoozeMillis;
        }
        // Default for a null entity, equal to interval index 3.
        return 5 * 60 * 1000L;
    }

    /**
     * 获取本地存储的闹钟
     */
    public static List<AlarmEntity> getAlarms() {
        // Creates an empty list without reading preferences; a later loadAlarms replaces it with
        // the parsed list.
        if (alarms == null) {
            alarms = new ArrayList<>();
        }
        return alarms;
    }

    public static AlarmEntity getNextAlarm() {
        if (alarms == null) {
            return null;
        }
        // Sorting a copy keeps the shared list's order intact. The entries themselves are shared,
        // so updateNextAlarmTime in the fallback acts on the stored entity.
        List<AlarmEntity> alarms = new ArrayList<>(AlarmUtils.alarms);
        Collections.sort(alarms);

        AlarmEntity nextAlarm = null;
        AlarmEntity tempAlarm = null;
        Calendar tempCalendar = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        for (AlarmEntity alarmEntity : alarms) {
            if (alarmEntity.isAlarmActivated()) {
                // The first active alarm in sorted order is kept as the fallback.
                if (tempAlarm == null) {
                    tempAlarm = alarmEntity;
                }
                tempCalendar.setTimeInMillis(alarmEntity.getAlarmTime());
                // Builds today's date with the alarm's hour and minute. Seconds are zeroed, while
                // milliseconds stay those of the moment the calendar was created.
                today.set(Calendar.HOUR_OF_DAY, tempCalendar.get(Calendar.HOUR_OF_DAY));
                today.set(Calendar.MINUTE, tempCalendar.get(Calendar.MINUTE));
                today.set(Calendar.SECOND, 0);
                Log2.e("today.getTimeInMillis()==>>" + TimeFormatter.slashDateTimeFormat.format(new Date(today.getTimeInMillis())) + "_" + TimeFormatter.slashDateTimeFormat.format(new Date(System.currentTimeMillis() - 15000)));
                // An alarm counts if its time of day is no more than 15 seconds past and its
                // stored time falls today. It must also be one-shot or set for today's weekday,
                // and the first match in sorted order wins.
                if ((today.getTimeInMillis() > System.currentTimeMillis() - 15000) && isSameDay(alarmEntity.getAlarmTime())) {
                    if (alarmEntity.getWeekMarks() == 0 || isTodayInWeekMarks(alarmEntity.getWeekMarks())) {
                        nextAlarm = alarmEntity;
                        break;
                    }
                }
            }
        }
        // With no match, the first active alarm gets updateNextAlarmTime and is returned; null
        // means no alarm is active.
        if (nextAlarm == null && tempAlarm != null) {
            tempAlarm.updateNextAlarmTime();
            nextAlarm = tempAlarm;
        }
        return nextAlarm;
    }

    public static boolean isSameDay(long alarmTime) {
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(alarmTime);
        Calendar today = Calendar.getInstance();
        return (alarm.get(Calendar.YEAR) == today.get(Calendar.YEAR)) && alarm.get(Calendar.MONTH) == today.get(Calendar.MONTH) && alarm.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取闹钟铃声
     */
    public static String getAlarmLabel(AlarmEntity alarmEntity) {
        if (alarmEntity != null) {
            // A custom sound path wins; otherwise the built-in sound index picks from
            // AlarmSounds.SOUND_FILES.
            if (TextUtils.isEmpty(alarmEntity.getAlarmSoundPath())) {
                return AlarmSounds.SOUND_FILES[alarmEntity.getAlarmSound()];
            } else {
                return alarmEntity.getAlarmSoundPath();
            }
        }
        return "exciting";
    }

    public static boolean isSnoozeSmartMode(AlarmEntity alarmEntity) {
        if (alarmEntity != null) {
            return alarmEntity.isSnoozeSmartMode();
        }
        return true;
    }

    public static void loadAlarms(Context context) {
        // An absent key parses as "[]", an empty list.
        String alarmsJsonStr = PreferenceUtil.getStringPref(KEY_ALARMS, "[]");
        alarms = JsonUtil.gson.fromJson(alarmsJsonStr, new TypeToken<List<AlarmEntity>>() {
        }.getType());
        if (!PreferenceUtil.getBooleanPref(OLD_ALARM_KEY, false)) {
            long alarmTime = PreferenceUtil.getLongPref(KEY_ALARM_TIME, -1L);
            // A stored legacy time becomes one entity. Its defaults are week marks 31 (days 1 to
            // 5), phase 0 (no lead), snooze index 3 (5 minutes) and smart snooze on.
            if (alarmTime != -1) {
                AlarmEntity alarmEntity = new AlarmEntity();
                alarmEntity.setAlarmActivated(PreferenceUtil.getBooleanPref("key_alarm_activated", false));
                alarmEntity.setAlarmTime(alarmTime);
                alarmEntity.setWeekMarks(PreferenceUtil.getIntPref(KEY_INT_WEEK_MARKS, 31));
                int alarmPhase = PreferenceUtil.getIntPref("key_int_alarm_phase", 0);
                alarmEntity.setAlarmPhase(alarmPhase);
                alarmEntity.setAlarmSound(PreferenceUtil.getIntPref("key_int_alarm_sound_new", 0));
                alarmEntity.setSnoozeSmartMode(PreferenceUtil.getBooleanPref("key_int_alarm_snooze_smart_mode", true));
                alarmEntity.setSnoozeRegularInterval(PreferenceUtil.getIntPref("key_int_alarm_snooze_regular_interval", 3));
                alarms.add(alarmEntity);
            } else {
                // No legacy alarm: seeds 07:00 today with the entity's default week marks and
                // 09:00 with mask 96 (days 6 and 7). c is reused, so the second alarm keeps zero
                // minutes, seconds and milliseconds.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 7);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                AlarmEntity alarmEntity1 = new AlarmEntity();
                alarmEntity1.setAlarmTime(c.getTimeInMillis());
                alarms.add(alarmEntity1);
                c.set(Calendar.HOUR_OF_DAY, 9);
                AlarmEntity alarmEntity2 = new AlarmEntity();
                alarmEntity2.setAlarmTime(c.getTimeInMillis());
                alarmEntity2.setWeekMarks(96);
                alarms.add(alarmEntity2);

            }
            // Writes the list and then the flag, so later loads skip this block and read only the
            // saved JSON.
            saveAlarms();
            PreferenceUtil.putBooleanPref(OLD_ALARM_KEY, true);
        }
    }

    public static void saveAlarms() {
        if (alarms != null) {
            PreferenceUtil.putStringPref(KEY_ALARMS, JsonUtil.gson.toJson(alarms));
        }
    }

    public static String buildAlarmText(long alarmTime, int alarmPhase) {
        AlarmEntity alarmEntity = new AlarmEntity();
        alarmEntity.setAlarmTime(alarmTime);
        alarmEntity.setAlarmPhase(alarmPhase);
        return formatAlarmTimeRange(alarmEntity);
    }

    /**
     * Returns when an alarm at triggerAt's time of day should next ring, given the weekday mask
     * weeks, where 0 means one-shot.
     */
    public static long computeNextTrigger(long triggerAt, int weeks) {
        Calendar calendar = Calendar.getInstance();
        // A trigger after the end of today is already in the future and is returned unchanged.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 59);
        if (triggerAt > calendar.getTimeInMillis()) {
            return triggerAt;
        }
        calendar = Calendar.getInstance();
        if (triggerAt > calendar.getTimeInMillis() && weeks == 0) {
            // 设定的铃声时间还未到当前时间，且是单次铃声
            return triggerAt;
        }

        calendar.setTimeInMillis(triggerAt);
        // The trigger's time of day on today's date, from which the days below are counted.
        Calendar now = Calendar.getInstance();
        calendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        triggerAt = calendar.getTimeInMillis();
        if (weeks == 0) {
            long timeInMillis = calendar.getTimeInMillis();
            // 单次铃声
            if (timeInMillis > System.currentTimeMillis()) {
                return triggerAt;
            } else {
                // Its time has passed today, so it rings tomorrow.
                calendar.add(Calendar.DATE, 1);
                return calendar.getTimeInMillis();
            }
        }

        Calendar today = Calendar.getInstance();
        // Sunday's 0 becomes Calendar.SATURDAY, whose value 7 gives the Monday 1 to Sunday 7
        // numbering of the mask.
        int dayOfWeek = today.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 0) {
            dayOfWeek = Calendar.SATURDAY;
        }
        List<Integer> weekdays = AlarmHelper.getWeekdaysFromMask(weeks);
        Collections.sort(weekdays);
        // The time is still ahead and today is a selected day, so it rings today.
        if (calendar.getTimeInMillis() > System.currentTimeMillis() && weekdays.contains(dayOfWeek)) {
            return triggerAt;
        }

        // Days are counted from today's weekday and added to today's date.
        int addDay = 0;
        // Takes the gap to the first selected day after today; for example, [1, 3, 5] on day 2
        // gives 1.
        for (Integer integer : weekdays) {
            if (integer > dayOfWeek) {
                addDay = integer - dayOfWeek;
                break;
            }
        }
        // No later day this week, so it wraps to next week's first selected day: [1, 3, 5] on day
        // 5 gives 1 + 7 - 5 = 3, which is Monday. A nonzero mask with no day within seven bits
        // leaves the list empty, and get(0) throws.
        if (addDay == 0) {
            int firstItem = weekdays.get(0);
            addDay = firstItem + Calendar.SATURDAY - dayOfWeek;
        }
        calendar.add(Calendar.DAY_OF_MONTH, addDay);
        return calendar.getTimeInMillis();
    }

    public static long getAlarmTime(AlarmEntity alarmEntity) {
        if (alarmEntity != null) {
            return alarmEntity.getAlarmTime();
        }
        return -1;
    }

    public static List<Integer> getWeekdays(AlarmEntity alarmEntity) {
        if (alarmEntity != null) {
            return AlarmHelper.getWeekdaysFromMask(alarmEntity.getWeekMarks());
        }
        return new ArrayList<>();
    }

    public static String formatAlarmTimeRange(AlarmEntity alarmEntity) {
        long alarmTime = alarmEntity.getAlarmTime();
        // Example: 07:00 with phase 3 starts 20 minutes earlier, so the text is 06:40 and 07:00 in
        // hourMinuteFormat joined by " - ". Phase 0 gives the single time.
        long alarmTimeStart = alarmTime - getPhaseMinutes(alarmEntity.getAlarmPhase()) * 60 * 1000;
        if (alarmTime == alarmTimeStart) {
            return TimeFormatter.hourMinuteFormat.format(alarmTime);
        }
        String end = TimeFormatter.hourMinuteFormat.format(alarmTime);
        return TimeFormatter.hourMinuteFormat.format(alarmTimeStart) + " - " + end;
    }

    /**
     * 根据阶段，获取提前多少分钟
     */
    private static long getPhaseMinutes(long phase) {
        long leadMinutes = 0L;
        // Indexes above 4, and negative ones, fall to 45 minutes.
        switch ((int) phase) {
            case 0:
                leadMinutes = 0;
                break;
            case 1:
                leadMinutes = 10;
                break;
            case 2:
                leadMinutes = 15;
                break;
            case 3:
                leadMinutes = 20;
                break;
            case 4:
                leadMinutes = 30;
                break;
            default:
                leadMinutes = 45;
                break;
        }
        return leadMinutes;
    }

    public static void dismissAlarm(AlarmEntity selectedAlarm) {
        if (selectedAlarm != null) {
            // The chosen alarm is handled first, then every other expired alarm is swept the same
            // way. Only then is the list saved, so all the changes are written together.
            if (selectedAlarm.getWeekMarks() == 0) {
                selectedAlarm.setAlarmActivated(false);
            } else {
                selectedAlarm.updateNextAlarmTime();
            }
            updateExpiredAlarms();
            saveAlarms();
        }
    }

    public static boolean isTodayInWeekMarks(int weekMarks) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // DAY_OF_WEEK minus one, with Sunday mapped to 7, matches the Monday 1 to Sunday 7 days
        // from getWeekdaysFromMask.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (w == 0) {
            w = 7;
        }
        List<Integer> weekdaysFromMask = AlarmHelper.getWeekdaysFromMask(weekMarks);
        return weekdaysFromMask.contains(w);
    }
}
