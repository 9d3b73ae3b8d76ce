/*
 * Fires the sleep reminder and keeps it recurring. scheduleRemind takes the chosen time, moves it
 * to tomorrow when it has already passed, saves it, and sets one RTC_WAKEUP alarm that sends
 * ACTION_REMIND back to this receiver. onReceive runs doWork for that action and then calls
 * scheduleRemind again, so each delivery arms the next one. doWork does nothing when the reminder
 * is switched off. Otherwise it opens RemindDialogActivity for notifier 0, or, when
 * SleepingFragment.sIsAlive is false, posts notification 2001 with rotating text.
 */
package com.evdavan.aio.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.evdavan.aio.R;
import com.evdavan.aio.sleeping.SleepingFragment;

import java.util.Calendar;
import java.util.Date;

import util.TimeFormatter;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

public class RemindReceiver extends BroadcastReceiver {

    public static final String TAG = "RemindReceiver";
    public static final String ACTION_REMIND = "com.evdavan.aio.alarm.action_remind";

    /**
     * Uses request code 123 and the same intent as RemindSettingActivity.beginRemindWork, so the
     * two replace each other's alarm and cancelBroadcast can cancel either one.
     */
    public static void scheduleRemind(Context context) {
        long future = RemindTimeChooseDialog.getTimeStamp(context);
        if (future < System.currentTimeMillis()) {
            // 设定的时间点比当前时间早, 到明天
            int[] parts = RemindTimeChooseDialog.getTimeParts(context);
            // Calendar.getInstance holds today's date, so the fields below give today at the
            // chosen time before one day is added.
            Calendar calendar = Calendar.getInstance();
            // HOUR (0..11) with AM_PM: parts[0] is 0..23 on a 24-hour clock, 1..12 on a 12-hour one.
            calendar.set(Calendar.HOUR, parts[0] % 12);
            calendar.set(Calendar.MINUTE, parts[1]);
            calendar.set(Calendar.AM_PM, parts[2]);
            calendar.set(Calendar.SECOND, 0);
            // Example: parts {22, 30, 1} give HOUR 10 with PM, which is 22:30 today; adding
            // 86,400,000 ms makes it 22:30 tomorrow. The new value is saved so that later reads
            // see it.
            future = calendar.getTimeInMillis() + 24 * 60 * 60 * 1000;
            RemindTimeChooseDialog.saveTimeMillis(context, future);
        }
        String msg = "activateRemind, future2 = " + TimeFormatter.slashDateTimeFormat.format(Long.valueOf(future));

        if (future >= System.currentTimeMillis()) {
            Intent intent = new Intent(ACTION_REMIND);
            intent.setClass(context, RemindReceiver.class);
            // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with code 123, so setting the
            // alarm replaces the previous one instead of adding a second.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, future, pendingIntent);
        }
    }

    /**
     * Always returns true, even when it catches an exception, so onReceive always reschedules.
     */
    private boolean doWork(Context context) {
        try {
            // Defaults to true, so the reminder stays on until the switch stores false.
            boolean activated = PreferenceUtil.getBooleanPref(RemindSettingActivity.KEY_ACTIVATED, true);
            if (activated) {
                // Defaults to 1 (the notification) when nothing is stored, as RemindSettingActivity
                // and the dialog do.
                int indexNotifier = RemindNotifierChooseDialog.readNotifierIndex(context, 1);
                if (indexNotifier == 0) {
                    // notification window, floating window
                    ContextUtil.startActivityClass(context, RemindDialogActivity.class);
                } else {
                    // Only the notification path checks this flag; the pop-up window opens
                    // whatever its value.
                    if (!SleepingFragment.sIsAlive) {
                        // is not sleeping
                        String[] notificationContent = context.getResources().getStringArray(R.array.remind_notification_content_array);
                        // The stored index picks the text from the content array; RemindReceiver
                        // advances it after each notification.
                        int contentIndex = PreferenceUtil.getIntPref(RemindSettingActivity.KEY_CONTENT_INDEX, 0);
                        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.remind_notification);
                        RemoteViews remoteViewsBig = new RemoteViews(context.getPackageName(), R.layout.remind_big_notification);
                        remoteViews.setTextViewText(R.id.content, notificationContent[contentIndex]);
                        // remoteViewsBig
                        // time
                        remoteViewsBig.setTextViewText(R.id.time, TimeFormatter.formatDate(new Date(System.currentTimeMillis()), "HH:mm"));
                        // content
                        remoteViewsBig.setTextViewText(R.id.content, notificationContent[contentIndex]);
                        // On API 23 and below the big layout shows neither logo nor time.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            remoteViewsBig.setViewVisibility(R.id.logo, View.GONE);
                            remoteViewsBig.setViewVisibility(R.id.time, View.GONE);
                        }
                        // Id 2001 is the one RemindRouterActivity cancels when the notification is
                        // tapped.
                        RemindNotification.showNotification(context, remoteViews, remoteViewsBig, 2001, RemindRouterActivity.class);
                        // move to the next content text
                        PreferenceUtil.putIntPref(RemindSettingActivity.KEY_CONTENT_INDEX, (contentIndex + 1) % 6);

                        FirebaseEventUtil.sendSimpleEvent(context, "SleepReminder_Noti_Show");
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String msg = "onReceive, action = " + intent.getAction();
        // Other actions are ignored and no new alarm is set.
        if (ACTION_REMIND.equals(intent.getAction())) {
            // set next work
            try {
                // Rescheduling follows the work, so the next alarm comes from the saved time at
                // the moment of delivery.
                if (doWork(context)) {
                    scheduleRemind(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
