package com.evdavan.aio.activity;

import android.os.Bundle;

import com.evdavan.aio.R;

import util.android.support.CommonActivity;

/**
 * How alarms ring: the app has to stay running for an alarm to ring, so this page explains it and
 * leads to the autorun / do-not-disturb settings guide. Shown when an alarm is switched on, and
 * from the alarm list's help icon (extra "help").
 */
public class AlarmHelpActivity extends CommonActivity {

    private static final String TAG = "AlarmHelpActivity";

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.alarm_help_activity;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.autorun_text).setOnClickListener(v -> AlarmSettingActivity.openAutoStartGuide(this));
        findViewById(R.id.ok_text).setOnClickListener(v -> finish());
    }
}
