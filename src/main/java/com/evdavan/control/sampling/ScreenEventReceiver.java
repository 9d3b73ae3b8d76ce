package com.evdavan.control.sampling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdavan.control.AccelerometerHelper;
import com.evdavan.control.SleepSamplingService;

import util.analytics.FirebaseEventUtil;

/**
 * Registered by SleepSamplingService for SCREEN_OFF while a night is sampled: some devices stop
 * delivering accelerometer events to a listener registered before the screen went off, so the
 * listener is registered again.
 */
public class ScreenEventReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) || !SleepSamplingService.sRunning) {
            return;
        }
        AccelerometerHelper helper = AccelerometerHelper.getInstance(context.getApplicationContext());
        helper.unregister();
        helper.register();
        FirebaseEventUtil.logMessage(TAG, "screen off, accelerometer registered again");
    }
}
