/*
 * Pop-up reminder screen that RemindReceiver opens when the window notifier is chosen. It shows a
 * clock refreshed once a second and a button. The button logs an event and opens
 * NotifierRouterActivity when ActivityCounter.count is above zero, otherwise SplashActivity, and
 * then closes. Tapping the background only closes the screen.
 */
package com.evdavan.aio.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.SplashActivity;
import com.evdavan.control.NotifierRouterActivity;

import util.TimeFormatter;
import util.analytics.FirebaseEventUtil;
import util.android.support.ActivityCounter;
import util.navigation.ContextUtil;

public class RemindDialogActivity extends Activity {

    public static final String TAG = "RemindDialogActivity";
    private View buttonContainer;
    private TextView timeText;
    private View bgView;
    private ViewGroup adContainer;

    // refreshes the clock text every second
    private final Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // timeText is looked up in initViews before the first tick is posted; the null check
            // covers any tick that runs before then.
            if (timeText != null) {
                timeText.setText(TimeFormatter.formatTime(System.currentTimeMillis()));
            }
            // Each tick queues the next, so one initial message keeps the clock running until
            // onDestroy empties the queue.
            Message message = timeHandler.obtainMessage(0);
            timeHandler.sendMessageDelayed(message, 1000);

        }
    };
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == buttonContainer) {
                String msg = "onClick, sCount = " + ActivityCounter.count;
                FirebaseEventUtil.sendSimpleEvent(getApplicationContext(), "SleepReminder_Popup_btnSleep");
                // With a count of zero the app is entered through the splash screen instead of the
                // router.
                if (ActivityCounter.count > 0) {
                    ContextUtil.startActivityClass(getApplicationContext(), NotifierRouterActivity.class);
                } else {
                    ContextUtil.startActivityClass(getApplicationContext(), SplashActivity.class);
                }
                finish();
            } else if (v == bgView) {
                finish();
            }
        }
    };

    private void initViews() {
        bgView = findViewById(R.id.bg_view);
        bgView.setOnClickListener(clickListener);
        timeText = findViewById(R.id.time_text);
        // Posts the first tick, so the clock fills in right away instead of after one second.
        timeHandler.obtainMessage(0).sendToTarget();
        buttonContainer = findViewById(R.id.button_container);
        buttonContainer.setOnClickListener(clickListener);

        adContainer = findViewById(R.id.ad_container);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.remind_dialog_activity);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeHandler != null) {
            // Removes the pending tick; otherwise the handler would keep rescheduling itself after
            // the activity is gone.
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sent once per creation, after onCreate has built the views.
        FirebaseEventUtil.sendSimpleEvent(getApplicationContext(), "SleepReminder_Popup_Show");
    }
}
