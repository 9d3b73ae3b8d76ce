/*
 * Opens when the notification built by createForegroundNotification is tapped, and routes the tap
 * without any UI of its own. Before app startup is ready it launches SplashActivity. Otherwise it
 * launches SleepingActivity with the current status as its event, but only when
 * SleepingActivity.mCount is 0. The click is logged in every case and the activity finishes at
 * once.
 */
package com.evdavan.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evdavan.aio.activity.SplashActivity;
import com.evdavan.aio.sleeping.SleepingActivity;

import app.status.StatusDispatcher;
import util.AppStartup;
import util.navigation.ContextUtil;
import util.analytics.FirebaseEventUtil;

public class NotifierRouterActivity extends Activity
{
    public static final String TAG = "NotifierRouterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(!AppStartup.getInstance().isReady())
        {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextUtil.startIntent(getApplicationContext(), intent);
        }
        else
        {
            if (SleepingActivity.mCount == 0)
            {
                Intent intent = new Intent(getApplicationContext(), SleepingActivity.class);
                intent.putExtra("extra_int_event", StatusDispatcher.getStatus());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ContextUtil.startIntent(getApplicationContext(), intent);
            }
        }
        FirebaseEventUtil.sendSimpleEvent(getApplicationContext(), "SMNotification_click");
        finish();
    }

}
