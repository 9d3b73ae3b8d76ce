/*
 * Configures the TimeChooseDialog base for the reminder time. Every read and write goes through
 * one preference key, so the dialog's instance overrides and the static helpers used elsewhere
 * share one stored value. With nothing stored, the hour, minute and am defaults are 22, 30 and 1
 * on a 24-hour clock, or 10, 30 and 1 otherwise. getTimeStamp instead falls back to today at
 * 22:30.
 */
package com.evdavan.aio.alarm;

import android.app.Activity;
import android.content.Context;

import com.evdavan.aio.dialog.TimeChooseDialog;

import java.util.Calendar;

import util.TimeFormatter;
import util.analytics.FirebaseEventUtil;

public class RemindTimeChooseDialog extends TimeChooseDialog {

    public RemindTimeChooseDialog(Activity activity) {
        super(activity);
    }

    protected static int getDefaultHour() {
        // The hour depends on TimeFormatter.is24Hour at call time, so switching the clock format
        // changes the fallback.
        return TimeFormatter.is24Hour ? 22 : 10;
    }

    protected static int getDefaultIndex() {
        return 0;
    }

    protected static int getDefaultMinute() {
        return 30;
    }

    protected static int getDefaultAm() {
        return 1;
    }

    protected static String getTimeKey() {
        return "RemindTimeChooseDialog_time";
    }

    /**
     * Returns today's date at 22:30:00. Milliseconds keep their current value, so two calls can
     * differ by less than a second.
     */
    private static long getDefaultTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 22);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    protected void onViewReady() {
        // Sends the analytics event "Remind_Timer" each time the view is ready.
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Remind_Timer");
    }

    @Override
    protected int[] readDefaultTime(Context context) {
        return getTimeParts(context);
    }

    @Override
    protected void saveTime(Context context, int hour, int minute, int am) {
        saveTime2(context, hour, minute, am);
    }

    public static int[] getTimeParts(Context context) {
        return readHourMinuteAm(context, getTimeKey(), new int[]{getDefaultHour(), getDefaultMinute(), getDefaultAm()});
    }

    public static void saveTimeMillis(Context context, long time) {
        writeTime(context, getTimeKey(), time);
    }

    public static void saveTime2(Context context, int hour, int minute, int am) {
        writeHourMinuteAm(context, getTimeKey(), hour, minute, am);
    }

    public static String getTimeText(Context context) {
        return formatTime(context, getTimeKey(), new int[]{getDefaultHour(), getDefaultMinute(), getDefaultAm()});
    }

    public static long getTimeStamp(Context context) {
        return readTimeWithDefault(context, getTimeKey(), getDefaultTime());
    }

}
