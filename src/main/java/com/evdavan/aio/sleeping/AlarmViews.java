/*
 * Runs the snooze countdown on the alarm screen and decides when the snooze button shows. A tap on
 * the button works out a snooze length from the time left before the alarm, stops the player and
 * starts a handler loop. Each tick subtracts the real time elapsed and shows what is left. When
 * nothing is left, the tick restarts the alarm sound and re-selects the button. onAttach must run
 * first, since it supplies the context and registers this observer, and mSnoozeText must be set
 * before any resume, click or tick reaches it.
 */
package com.evdavan.aio.sleeping;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.evdavan.aio.R;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.alarm.AlarmUtils;
import com.evdavan.control.play.AlarmPlayer;

import util.LogUtil;
import util.NotificationHelper;
import util.analytics.FirebaseEventUtil;
import androidx.core.math.MathUtils;

public class AlarmViews implements ILifecycleViews {
    static final String TAG = "AlarmViews";

    View mAlarmRootView;
    TextView mAlarmText;
    TextView mSnoozeText;

    /**
     * Static, so every instance sees the same value. It is true while a countdown tick has time
     * left, and cleared when the countdown ends, stopSnoozeLoop runs or the screen is destroyed.
     */
    private static boolean isSnooze;

    public static boolean getIsSnooze() {
        return isSnooze;
    }

    Context mContext;
    long mSnoozeRemain = 0;

    // Holds the timestamp of the last tick, then the time elapsed since it
    long mDelta;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so ticks
     * run on that thread. Message 0 is the only tick, and each tick re-reads the alarm time and
     * lead time.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage (@NonNull Message msg) {
            if (msg.what == 0) {
                long currentTime = System.currentTimeMillis();
                long activeTime = AlarmUtils.getAlarmTime(AlarmUtils.blankAlarm);
                long delta = activeTime - currentTime;
                long phase = AlarmUtils.getLeadTimeMillis(AlarmUtils.blankAlarm);

                isSnooze = true;
                // Elapsed time is measured rather than assumed to be 1000 ms, so a late message
                // does not stretch the countdown. The clamp keeps a backwards clock step from
                // adding time: last tick at 10,000 and now 11,020 takes 1,020 off.
                if (mSnoozeRemain > 0) {
                    mDelta = MathUtils.clamp(System.currentTimeMillis() - mDelta, 0, Integer.MAX_VALUE);
                    mSnoozeRemain -= mDelta;
                    mDelta = System.currentTimeMillis();
                    mSnoozeText.setText(NotificationHelper.formatDurationClock(mSnoozeRemain));
                    sendMessageDelayed(obtainMessage(0), 1000);
                } else {
                    isSnooze = false;

                    // Volume is set to zero before the sound restarts.
                    AlarmPlayer.getInstance(mContext).setVolumePercent(0);
                    AlarmPlayer.getInstance(mContext).cancelVibration();
                    AlarmForegroundService.playAlarmSound(mContext);

                    mSnoozeText.setSelected(true);
                    mSnoozeText.setText(R.string.sleeping_fragment_snooze_text);

                    // The button returns only with a positive lead time and an alarm more than 60
                    // s but under 15 min (900000 ms) away: 10 min away shows it, 20 min away hides
                    // it.
                    if (phase > 0
                            && currentTime < activeTime - 60000
                            && (Math.abs(activeTime - currentTime) < 900000)
                    ) {
                        mSnoozeText.setVisibility(View.VISIBLE);
                    } else {
                        mSnoozeText.setVisibility(View.GONE);
                    }

                    // This check and the next one can only hide the button. Fixed mode hides it
                    // once less than one snooze period is left, and any mode hides it within a
                    // minute of the alarm.
                    if (!AlarmUtils.isSnoozeSmartMode(AlarmUtils.blankAlarm)
                            && delta < AlarmUtils.getSnoozeMillisOrDefault(AlarmUtils.blankAlarm)) {
                        mSnoozeText.setVisibility(View.GONE);
                    }

                    if (delta <= 60000) {
                        mSnoozeText.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Must be called before lifecycle events arrive, because ticks and clicks use mContext.
     */
    public void onAttach(Context context, LifecycleOwner owner) {
        mContext = context;
        owner.getLifecycle().addObserver(this);
    }

    @Override
    public void onLifecycleChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        LogUtil.e(TAG, "onLifecycleChanged");
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        LogUtil.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        LogUtil.e(TAG, "onDestroy");
        // Drops pending ticks so no tick touches the views after destroy, and clears the shared
        // snooze flag since no countdown is left running.
        mHandler.removeCallbacksAndMessages(null);
        isSnooze = false;
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        LogUtil.e(TAG, "onPause");
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        long phase = AlarmUtils.getLeadTimeMillis(AlarmUtils.blankAlarm);
        long currentTime = System.currentTimeMillis();
        long activeTime = AlarmUtils.getAlarmTime(AlarmUtils.blankAlarm);
        // Visibility is left alone while a countdown runs. Unlike the end of a tick, this check
        // has no 15 min cap.
        if (!getIsSnooze()) {
            if (phase > 0 && currentTime < activeTime - 60000) {
                mSnoozeText.setVisibility(View.VISIBLE);
            } else {
                mSnoozeText.setVisibility(View.GONE);
            }
        }

        if (!AlarmUtils.isSnoozeSmartMode(AlarmUtils.blankAlarm)
                && (activeTime - currentTime) < AlarmUtils.getSnoozeMillisOrDefault(AlarmUtils.blankAlarm))
        {
            mSnoozeText.setVisibility(View.GONE);
        }

        // Being selected is what makes the button react. onClick returns early when it is not
        // selected, so it stays inert while time is left.
        if (mSnoozeRemain <= 0) {
            mSnoozeText.setSelected(true);
            mSnoozeText.setText(R.string.sleeping_fragment_snooze_text);
        } else {
            mSnoozeText.setSelected(false);
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        LogUtil.e(TAG, "onStart");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        LogUtil.e(TAG, "onStop");
    }

    public void onClick(View view) {
        LogUtil.e(TAG, "onClick");
        if (view == mSnoozeText) {
            FirebaseEventUtil.sendSimpleEvent(mContext, "alarm_wakeup_snooze");
            // Clearing the selection blocks repeat taps until a tick reaches zero and selects the
            // button again.
            if (mSnoozeText.isSelected()) {
                mSnoozeText.setSelected(false);
            } else {
                return;
            }

            long currentTime = System.currentTimeMillis();
            long activeTime = AlarmUtils.blankAlarm.getAlarmTime();
            long delta = activeTime - currentTime;

            if (AlarmUtils.isSnoozeSmartMode(AlarmUtils.blankAlarm)) {
                // Smart snooze mode: 2 min away gives 60 s, 30 min away gives delta / 3 = 10 min,
                // under 60 s gives 0. A zero remainder makes the first tick restart the sound at
                // once.
                if (delta > 60 * 1000 && delta < 3 * 60 * 1000) {
                    mSnoozeRemain = 60 * 1000;
                } else {
                    mSnoozeRemain = delta / 3;
                }

                if (delta < 60 * 1000)
                    mSnoozeRemain = 0;
            }
            else if (delta > AlarmUtils.getSnoozeMillisOrDefault(AlarmUtils.blankAlarm)) {
                mSnoozeRemain = AlarmUtils.getSnoozeMillisOrDefault(AlarmUtils.blankAlarm);
            } else {
                mSnoozeRemain = 0;
            }

            AlarmPlayer.getInstance(mContext).stop();
            AlarmPlayer.getInstance(mContext).setVolumePercent(0);

            // The start time is stamped before the first tick so that tick subtracts about zero.
            // Pending ticks are removed so two loops never run at once.
            mDelta = System.currentTimeMillis();
            mHandler.removeCallbacksAndMessages(null);
            mHandler.obtainMessage(0).sendToTarget();
        }
    }

    /**
     * Cancels the loop without restarting the sound or touching the views.
     */
    public void stopSnoozeLoop() {
        mHandler.removeCallbacksAndMessages(null);
        mSnoozeRemain = 0;
        isSnooze = false;
    };
}
