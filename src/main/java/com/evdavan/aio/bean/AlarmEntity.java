/*
 * Holds one alarm's settings and its next ring time, and keeps that time moving forward. Reading
 * getAlarmTime more than 10 seconds after the stored time recomputes it from the time of day and
 * the weekday mask. The time field is the formatted form of alarmTime and is rewritten by
 * setAlarmTime and by the recompute. Entities sort by next ring time, so sorting a list can also
 * advance stale times.
 */
package com.evdavan.aio.bean;

import com.evdavan.control.alarm.AlarmHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import util.TimeFormatter;

public class AlarmEntity implements Comparable<AlarmEntity> {

    /**
     * Compares this entity's stored alarmTime with the other entity's getAlarmTime(), which may
     * first recompute and change the other entity.
     */
    @Override
    public int compareTo(AlarmEntity alarmEntity) {
        return Long.compare(alarmTime, alarmEntity.getAlarmTime());
    }

    /**
     * 对应的闹钟时间
     */
    private String time;

    /**
     * 闹钟是否启动了，默认没有
     */
    private boolean alarmActivated = false;

    /**
     * 下一次闹钟响起的系统时间，如果-1，说明的是没有设置闹钟。默认-1
     */
    private long alarmTime = -1;

    /**
     * Bit mask of repeat days, read by AlarmHelper.getWeekdaysFromMask; 0 means a one-shot alarm.
     * The default sets the five lowest bits.
     */
    private int weekMarks = 0b0011111;

    /**
     * 闹钟铃声文件id
     */
    private int alarmSound = 0;

    /**
     * 闹钟阶段
     */
    private int alarmPhase = 0;

    private boolean alarmSnoozeSmartMode = true;
    private int alarmSnoozeRegularInterval = 3;

    private String alarmSoundPath;

    public int getAlarmPhase() {
        return alarmPhase;
    }

    public int getSnoozeRegularInterval() {
        return alarmSnoozeRegularInterval;
    }

    /**
     * 获取id
     *
     * @return id
     */
    public int getAlarmSound() {
        return alarmSound;
    }

    public String getAlarmSoundPath() {
        return alarmSoundPath;
    }

    public long getAlarmTime() {
        // Grace period of 10 seconds: a time that passed less than 10 s ago, such as at the moment
        // of ringing, is returned as is instead of jumping ahead.
        if (alarmTime < System.currentTimeMillis() - 10 * 1000) {
            updateNextAlarmTime();
        }
        return alarmTime;
    }

    /**
     * 获取闹钟时间文本
     *
     * @return 闹钟时间文本
     */
    public String getTime() {
        return time;
    }

    public int getWeekMarks() {
        return weekMarks;
    }

    /**
     * 获取闹钟是否启动
     *
     * @return 闹钟是否启动
     */
    public boolean isAlarmActivated() {
        return alarmActivated;
    }

    public boolean isSnoozeSmartMode() {
        return alarmSnoozeSmartMode;
    }

    public void updateNextAlarmTime() {
        // Marks the end of today (23:59:59 plus 59 ms). A stored time later than this is already
        // on a future day and is left alone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 59);
        if (alarmTime > calendar.getTimeInMillis()) {
            return;
        }
        // The alarm's time of day on today's date: the offset below counts from today.
        Calendar now = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);
        calendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        // 不重复时顺延一天
        if (weekMarks == 0) {
            // A one-shot alarm moves to tomorrow at its time, however many days it was past.
            calendar.add(Calendar.DATE, +1);
            alarmTime = calendar.getTimeInMillis();
            time = TimeFormatter.slashDateTimeFormat.format(alarmTime);
        } else {
            // 找出今天之后下一个被标记的星期几
            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
            if (today == 0) today = 7;
            int nextDay = 0;
            ArrayList<Integer> weekdays = AlarmHelper.getWeekdaysFromMask(weekMarks);
            Collections.sort(weekdays);

            // Finds the first marked day after today, counted as days ahead: with today 3 and
            // weekdays [1, 5], day 5 gives nextDay 2. Today itself is skipped, so it can only come
            // round again next week.
            for (int day : weekdays) {
                if (day > today) {
                    nextDay = day - today;
                    break;
                }
            }

            // No marked day remains this week, so the loop wraps to the earliest one: today 3 with
            // weekdays [1, 2] gives 7 - 3 + 1 = 5 days ahead. A mask holding only today gives 7.
            if (nextDay == 0) {
                nextDay = 7 - today + weekdays.get(0);
            }

            calendar.add(Calendar.DATE, +nextDay);
            alarmTime = calendar.getTimeInMillis();
            time = TimeFormatter.slashDateTimeFormat.format(alarmTime);
        }
    }

    /**
     * 设置闹钟是否启动
     *
     * @param alarmActivated 闹钟是否启动
     */
    public void setAlarmActivated(boolean alarmActivated) {
        this.alarmActivated = alarmActivated;
    }

    public void setAlarmPhase(int alarmPhase) {
        this.alarmPhase = alarmPhase;
    }

    public void setSnoozeRegularInterval(int alarmSnoozeRegularInterval) {
        this.alarmSnoozeRegularInterval = alarmSnoozeRegularInterval;
    }

    public void setSnoozeSmartMode(boolean alarmSnoozeSmartMode) {
        this.alarmSnoozeSmartMode = alarmSnoozeSmartMode;
    }

    /**
     * 设置id
     *
     * @param alarmSound id
     */
    public void setAlarmSound(int alarmSound) {
        this.alarmSound = alarmSound;
    }

    public void setAlarmSoundPath(String alarmSoundPath) {
        this.alarmSoundPath = alarmSoundPath;
    }

    /**
     * 设置闹钟下一次的响铃时间
     *
     * @param alarmTime 闹钟下一次的响铃时间
     */
    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
        time = TimeFormatter.slashDateTimeFormat.format(alarmTime);
    }

    /**
     * Reformats the time text from the current alarmTime, then stores the new mask. alarmTime
     * itself is not recomputed here; that happens on the next stale read.
     */
    public void setWeekMarks(int weekMarks) {
        setAlarmTime(alarmTime);
        this.weekMarks = weekMarks;
    }
}
