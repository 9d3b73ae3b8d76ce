/*
 * Invisible tap target for the reminder notification. It removes notification 2001, starts
 * SplashActivity in a new task when ActivityCounter.count is zero, and finishes at once without
 * showing anything.
 */
package com.evdavan.aio.alarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.evdavan.aio.activity.SplashActivity;

import util.android.support.ActivityCounter;
import util.navigation.ContextUtil;

public class RemindRouterActivity extends Activity {

    public static final String TAG = "RemindRouterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(2001);
        String msg = "onCreate, CommonLifecycleCount.sCount = " + ActivityCounter.count;
        if (ActivityCounter.count == 0) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // NEW_TASK is needed because the start goes through the application context, not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextUtil.startIntent(getApplicationContext(), intent);
        }
        finish();
    }
}
