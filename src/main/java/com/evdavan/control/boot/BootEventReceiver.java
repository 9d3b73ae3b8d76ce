/*
 * Re-arms the next alarm and reactivates reminders after the device boots. onReceive accepts only
 * the two boot actions, then runs onBootUp before RemindSettingActivity.activateRemind. onBootUp
 * asks AlarmUtils for the next alarm. It restarts the alarm foreground service for a repeating
 * alarm or a future one-shot alarm, and dismisses a one-shot alarm whose time has already passed.
 */
package com.evdavan.control.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdavan.aio.alarm.RemindSettingActivity;
import com.evdavan.aio.bean.AlarmEntity;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.alarm.AlarmUtils;

import util.TimeFormatter;

public class BootEventReceiver extends BroadcastReceiver {
    public static final String TAG = "BootEventReceiver";

    /**
     * Checked alongside ACTION_BOOT_COMPLETED, so either action triggers the same re-arming path.
     */
    public static final String QUICKBOOT_POWERON_ACTION = "android.intent.action.QUICKBOOT_POWERON";

    @Override
    public void onReceive(Context context, Intent intent) {
        String string = "onReceive, action = " + intent.getAction();

        String action = intent.getAction();
        // REBOOT
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || QUICKBOOT_POWERON_ACTION.equals(action)) {
            onBootUp(context);
            RemindSettingActivity.activateRemind(context);

        }
    }

    public static void onBootUp(final Context context) {

        try {
            AlarmEntity alarm = AlarmUtils.getNextAlarm();
            boolean activated = alarm != null;

            String string = "UNLOCK::onBootUp activated = " + activated;

            if (!activated) {
                return;
            }

            long alarmTime = AlarmUtils.getAlarmTime(alarm);
            // A positive delta means the alarm is still ahead: an alarm at 10:00 checked at 09:30
            // gives 1,800,000 ms.
            long delta = alarmTime - System.currentTimeMillis();
            string = "UNLOCK::onBootUp delta / alarmTime = " + delta + " / " + TimeFormatter.shortYearDateTimeFormat.format(alarmTime);


            // A non-empty weekday set marks a repeating alarm, which is restarted whatever the
            // sign of delta.
            if (AlarmUtils.getWeekdays(alarm).size() > 0) {
                // 每周重复的闹钟
                AlarmForegroundService.startAlarm(context);
            } else {
                if (delta > 0) {
                    AlarmForegroundService.startAlarm(context);
                } else {
                    // A one-shot alarm with delta of zero or less is already due or missed, so it
                    // is dismissed instead of being scheduled.
                    AlarmUtils.dismissAlarm(alarm);
                }
            }

        } catch (Throwable e) {
            // Any failure is swallowed, so the receiver does not crash; the alarm then stays
            // un-armed until something else schedules it.
            e.printStackTrace();
        }
    }

}
