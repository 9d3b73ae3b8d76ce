/*
 * Formats times and durations as strings and parses date strings to epoch milliseconds. The shared
 * static SimpleDateFormat fields use the default locale and are built once at class load. They are
 * not thread-safe, so concurrent callers must not share them. formatTime chooses between 24-hour
 * and 12-hour output through is24Hour, which stays true until updateIs24HourFormat reads the
 * system setting. The float-based helpers take hours, while formatDurationMillis takes
 * milliseconds.
 */
package util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    public static SimpleDateFormat slashDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat shortYearDateTimeFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat shortYearMinuteFormat = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.getDefault());

    public static SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());

    public static SimpleDateFormat usDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

    public static SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static SimpleDateFormat twelveHourFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
    public static SimpleDateFormat shortTime12Format = new SimpleDateFormat("hh:mm", Locale.getDefault());
    public static SimpleDateFormat amPmFormat = new SimpleDateFormat("aa", Locale.getDefault());

    public static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());
    public static SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());

    public static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static SimpleDateFormat dotYearMonthFormat = new SimpleDateFormat("yyyy.MM", Locale.getDefault());

    public static String datePattern = "yyyy-MM-dd";
    public static String yearMonthPattern = "yyyy-M";


    /**
     * Holds the default true until updateIs24HourFormat is called with a Context.
     */
    public static boolean is24Hour = true;


    /**
     * Overwritten on every formatDate call.
     */
    private static SimpleDateFormat cachedFormat;

    /**
     * 给定一个时间，格式化成类似于 "10:20" , "22:10" 这样的时间
     */
    public static String formatHourMinute(float time) {
        float timeMin = time * 60;
        int hour = (int) (timeMin / 60f);
        // Shifts the hour back by 4 and wraps the low values. Example: time 2.5 gives timeMin 150
        // and hour 2, which becomes 22, so the result is "22:30". Time 10.25 gives 615 minutes and
        // hour 10, which becomes 6, so the result is "06:15". Inputs of 28 or more produce hours
        // of 24 or higher.
        if (hour < 4) {
            hour += 20;
        } else {
            hour -= 4;
        }
        // The cast happens before %, so the fractional minutes are dropped before taking the
        // remainder.
        int min = (int) timeMin % 60;
        StringBuffer sb = new StringBuffer();
        // Pads the hour to two digits, so 6 prints as "06".
        if (hour < 10) {
            sb.append("0");
        }
        sb.append(hour);
        sb.append(":");
        if (min < 10) {
            sb.append("0");
        }
        sb.append(min);
        return sb.toString();
    }


    public static String formatTime(long time) {
        if (is24Hour) {
            return hourMinuteFormat.format(time);
        } else {
            return twelveHourFormat.format(time);
        }
    }


    public static String formatDate(Date date, String pattern) {
        // The pattern is formatted with the default locale, and a new instance is made on each
        // call.
        cachedFormat = new SimpleDateFormat(pattern);
        return cachedFormat.format(date);
    }

    public static long parseDateToMillis(String date, String pattern) {
        try {
            // An invalid pattern or unparseable input returns -1 after printing the stack trace.
            return new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static void updateIs24HourFormat(Context context) {
        is24Hour = DateFormat.is24HourFormat(context);
    }

    /**
     * Input is in hours. Example: 1.5 gives 90 minutes, so hour 1 and min 30 make "1h30min". Any
     * zero part is omitted, so 0.5 gives "30min" and 0 gives an empty string.
     */
    public static String formatDurationHours(float time) {
        float timeMin = time * 60;
        int hour = (int) (timeMin / 60f);
        int min = (int) timeMin % 60;
        StringBuffer sb = new StringBuffer();
        if (hour > 0) {
            sb.append(hour);
            sb.append("h");
        }
        if (min > 0) {
            sb.append(min);
            sb.append("min");
        }
        return sb.toString();
    }

    public static String formatDurationMillis(long millis) {
        // Example: 5,400,000 ms is 90 minutes, so the result is "1h30min". Anything under one
        // minute returns an empty string. Hours are not capped at 24.
        float timeMin = millis / 60000f;
        int hour = (int) (timeMin / 60f);
        int min = (int) timeMin % 60;
        StringBuffer sb = new StringBuffer();
        if (hour > 0) {
            sb.append(hour);
            sb.append("h");
        }
        if (min > 0) {
            sb.append(min);
            sb.append("min");
        }
        return sb.toString();
    }


}
