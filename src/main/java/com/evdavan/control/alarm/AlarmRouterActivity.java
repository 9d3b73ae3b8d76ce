/*
 * Handles taps on the ringing-alarm notification. When SleepingActivity.mCount is 0, it launches
 * SleepingActivity in a new task with event 1 and extra_alarm_notifier set to 1. It then finishes
 * without showing anything.
 */
package com.evdavan.control.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evdavan.aio.sleeping.SleepingActivity;

import util.navigation.ContextUtil;

public class AlarmRouterActivity extends Activity
{
    public static final String TAG = "AlarmRouterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String msg = "onCreate, SleepingActivity.mCount = " + SleepingActivity.mCount;

        if (SleepingActivity.mCount == 0)
        {
            Intent intent = new Intent(getApplicationContext(), SleepingActivity.class);
            intent.putExtra("extra_int_event", 1);
            intent.putExtra("extra_alarm_notifier", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextUtil.startIntent(getApplicationContext(), intent);
        }
        finish();
    }


}
