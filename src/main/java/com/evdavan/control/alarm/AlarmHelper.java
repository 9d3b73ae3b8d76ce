/*
 * Static helpers that turn a seven-bit weekday mask into day numbers 1 (Monday) to 7 (Sunday) and
 * work out an alarm's next ring time. calculateFutureTime moves the stored time earlier by the
 * phase lead from AlarmUtils. It then passes the hour and minute to calculateNextTrigger, which
 * places them on today's date and moves forward to the next selected weekday, or to tomorrow for a
 * one-shot alarm already past.
 */
package com.evdavan.control.alarm;

import android.app.NotificationManager;
import android.content.Context;

import com.evdavan.aio.bean.AlarmEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.TimeFormatter;

public class AlarmHelper {
   public static final String TAG = "AlarmHelper";

    /**
     * Pads to at least seven digits: 5 gives "101", then "0000101"; values of 128 or more come out
     * longer than seven.
     */
    public static String formatWeekBits(int i) {
        return String.format("%7s", Integer.toBinaryString(i)).replace(' ', '0');
    }

    /**
     * Reading from the rightmost digit maps bit 0 to day 1 and bit 6 to day 7, so the list is
     * ascending: 96 ("1100000") yields [6, 7] and 31 yields [1, 2, 3, 4, 5]. A string that is not
     * exactly seven long yields an empty list.
     */
    public static ArrayList<Integer> getWeekdaysFromMask(int mask) {
        ArrayList<Integer> weeks = new ArrayList<>();
        String binaryString = formatWeekBits(mask);
        System.out.println("binaryString = " + binaryString);
        if (binaryString.length() == 7) {
            for (int i = binaryString.length() - 1; i >= 0; i--) {
                boolean result = binaryString.charAt(i) == '1';
                System.out.println(i + " = " + result);
                if (result) {
                    weeks.add(7 - i);
                }
            }
        }
        return weeks;
    }

    /**
     * Example: 07:00 with phase 2 (15 minutes of lead) is scheduled from 06:45; the seconds of the
     * stored time are dropped.
     */
    public static long calculateFutureTime(AlarmEntity alarmEntity) {
        long alarmTime = alarmEntity.getAlarmTime();
        alarmTime -= AlarmUtils.getLeadTimeMillis(alarmEntity);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        long future = calculateNextTrigger(alarmEntity, hour, min);
        return future;
    }

    public static long calculateNextTrigger(AlarmEntity alarmEntity, long alarmHours, long alarmMinutes) {
        Calendar.getInstance().setFirstDayOfWeek(Calendar.SUNDAY);
        Calendar now = Calendar.getInstance();
        // Subtracting one and mapping Sunday's 0 to 7 gives Monday 1 to Sunday 7, the numbering
        // the weekday list uses.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        if (today == 0) {
            today = 7;
        }

        System.out.println("ALARM::calculateFuture, today = " + today);
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long zeroCalendarTime = cal.getTimeInMillis();
        long now_millis = System.currentTimeMillis();
        long l_alarmHours = alarmHours * 3600 * 1000;
        long l_alarmMinutes = alarmMinutes * 60 * 1000;
        cal.set(Calendar.HOUR_OF_DAY, (int) alarmHours);
        cal.set(Calendar.MINUTE, (int) alarmMinutes);
        long future = cal.getTimeInMillis();
        System.out.println("ALARM::calculateFuture, future = " + TimeFormatter.shortYearMinuteFormat.format(future));

        List<Integer> weeks = getAlarmWeekdays(alarmEntity);
        long days = 0;
        if (weeks.size() > 0) {
            int new_day = 0;
            int next_index = 0;
            int index = 0;
            // In the ascending list, the count of days not after today is the index of the first
            // selected day later than today; if it runs past the end it wraps to next week's first
            // day. Example: [1, 3, 5] on day 3 gives index 2, day 5.
            for (int i = 0; i < weeks.size(); i++) {
                if (today >= weeks.get(i)){
                    next_index +=1;
                }
            }
            System.out.println("ALARM::calculateFuture, next_index = " + next_index);
            if (next_index > (weeks.size() - 1)){
                index = 0;
            }
            else {
                index = next_index;
            }

            if(weeks.contains(today) && future > now_millis){  // 当周的日期周期内，且日期未过，只需修改当前日期的闹钟
                new_day = weeks.get(weeks.indexOf(today));
            }
            else {
                new_day = weeks.get(index);
            }

            System.out.println("ALARM::calculateFuture, nextDay = " + new_day);
            int deltaDay = new_day - today;
            // Negative means next week: [1, 3, 5] on day 6 wraps to day 1, and -5 becomes 2. Zero
            // with the time already past occurs when today is the only selected day, so it moves a
            // full week.
            if(deltaDay < 0){
                deltaDay += 7;
            }
            else if(deltaDay == 0){
                if(future < now_millis){
                    deltaDay += 7;
                }
            }
            System.out.println("ALARM::calculateFuture, deltaDay = " + deltaDay);
            // At most 7 days.
            days = deltaDay;

        } else {
            // No weekday selected: a one-shot alarm rings today if its time is still ahead,
            // otherwise tomorrow.
            if (future >= System.currentTimeMillis()) {
                return future;
            } else {
                days = 1;
            }
        }
        cal.add(Calendar.DAY_OF_MONTH, (int) days);
        future = cal.getTimeInMillis();
        return future;
    }

    /**
     * Cancels only the notification posted with this same tag and id; does nothing if the service
     * is unavailable.
     */
    public static void cancelNotification(Context context, String tag, int notifyId) {
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null)
            notificationManager.cancel(tag, notifyId);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static List<Integer> getAlarmWeekdays(AlarmEntity alarmEntity) {
        return AlarmUtils.getWeekdays(alarmEntity);
    }

    /**
     * Inverse of getWeekdaysFromMask for one day: day n from 1 to 7 sets bit n-1, so 3 gives 4 and
     * 7 gives 64. 8 selects all seven days (127), and 0 or any other value gives 0.
     */
    public static int weekdayToMask(int weekday) {
        int mask = 0;
        switch (weekday) {
            case 0:
                mask = Integer.valueOf("0000000", 2);
                break;
            case 1:
                mask = Integer.valueOf("0000001", 2);
                break;
            case 2:
                mask = Integer.valueOf("0000010", 2);
                break;
            case 3:
                mask = Integer.valueOf("0000100", 2);
                break;
            case 4:
                mask = Integer.valueOf("0001000", 2);
                break;
            case 5:
                mask = Integer.valueOf("0010000", 2);
                break;
            case 6:
                mask = Integer.valueOf("0100000", 2);
                break;
            case 7:
                mask = Integer.valueOf("1000000", 2);
                break;
            case 8:
                mask = Integer.valueOf("1111111", 2);
                break;
        }
        return mask;
    }
}
