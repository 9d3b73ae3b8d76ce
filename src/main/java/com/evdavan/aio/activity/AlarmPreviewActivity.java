/*
 * Plays a saved alarm as a preview so the user can hear it and dismiss it. The alarm is picked by
 * the "pos" index into AlarmUtils.getAlarms(), and its time is shown. Its sound starts at half
 * volume alongside a repeating pulse animation on the stop image. When the alarm has a lead time,
 * a snooze button silences playback and runs a three-minute countdown, after which the sound
 * resumes at full volume. Pulling the door view finishes the activity, and onDestroy stops the
 * animation, the player and any pending countdown.
 */
package com.evdavan.aio.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.evdavan.aio.R;
import com.evdavan.aio.bean.AlarmEntity;
import com.evdavan.control.alarm.AlarmUtils;
import com.evdavan.control.play.AlarmPlayer;

import java.io.File;

import util.NotificationHelper;
import util.TimeFormatter;
import util.StatusBarHelper;
import util.android.support.CommonActivity;
import util.ui.PullDoorView;

public class AlarmPreviewActivity extends CommonActivity {

    private TextView alarmText;
    private TextView snoozeText;
    private AlarmEntity alarm;
    CountDownTimer snoozeTimer;
    private PullDoorView pullDoor;
    AnimatorSet animatorSet;

    boolean snoozing = false;

    @Override
    protected String getTag() {
        return "AlarmPreviewActivity";
    }

    private void onSnoozeClick(View view) {
        // The selected state doubles as the "snooze available" flag: it is cleared here and only
        // restored when the countdown ends, so taps during a countdown do nothing.
        if (snoozeText.isSelected()) {
            snoozeText.setSelected(false);
            startSnoozeTimer();
            AlarmPlayer.getInstance(getActivity()).stop();
            AlarmPlayer.getInstance(getActivity()).setVolumePercent(0.0F);
        }
    }

    private void startAnimations() {
        // Alpha goes 1 to 0.5 to 1 while the image moves 80 px down and back, both in the same
        // 2000 ms cycle. The cycle repeats forever until stopAnimations cancels the set in
        // onDestroy.
        final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(findViewById(R.id.alarm_stop_image), "alpha", 1, 0.5f, 1);
        alphaAnim.setRepeatCount(ValueAnimator.INFINITE);

        final ObjectAnimator yAnim = ObjectAnimator.ofFloat(findViewById(R.id.alarm_stop_image), "translationY", 0, 80, 0);
        yAnim.setRepeatCount(ValueAnimator.INFINITE);

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(alphaAnim, yAnim);
        animatorSet.setDuration(2000);
        animatorSet.start();
    }

    private void startSnoozeTimer() {
        // Any earlier timer is cancelled first so only one countdown runs. The new one lasts 3 ×
        // 60000 = 180000 ms and ticks every 1000 ms, so the button shows a clock counting down
        // from about three minutes.
        if (snoozeTimer != null) {
            snoozeTimer.cancel();
            snoozeTimer = null;
        }

        snoozeTimer = new CountDownTimer(3 * 60000, 1000) {
            public void onTick(long millisUntilFinished) {
                snoozeText.setText(NotificationHelper.formatDurationClock(millisUntilFinished));
            }

            public void onFinish() {
                // Vibration is cancelled and playback restarts at full volume (the snooze tap set
                // it to zero, and no ramp raises it here as the service does).
                AlarmPlayer.getInstance(getContext()).cancelVibration();
                playAlarm(getContext());
                AlarmPlayer.getInstance(getContext()).setVolumePercent(1f);
                snoozing = false;
                snoozeText.setSelected(true);
                snoozeText.setText(R.string.sleeping_fragment_snooze_text);
            }
        }.start();
    }

    private void stopAnimations() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    public void playAlarm(Context context) {
        try {
            String label = AlarmUtils.getAlarmLabel(alarm);
            // The label "exciting" plays a bundled raw resource; any other label is treated as a
            // file name inside the app's data directory. Errors while starting playback are
            // printed and ignored.
            if ("exciting".equals(label)) {
                    AlarmPlayer.getInstance(context)
                            .playRaw(R.raw.exciting, true);
            } else {
                AlarmPlayer.getInstance(context)
                        .playFile(context.getApplicationInfo().dataDir + File.separator + label, true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alarmText = findViewById(R.id.sleeping_alarm_text);
        snoozeText = findViewById(R.id.snooze_text);

        int pos = getIntent().getIntExtra("pos", 0);
        // The list must contain the requested index; 0 is used when the extra is missing.
        alarm = (AlarmEntity) AlarmUtils.getAlarms().get(pos);

        long leadTimeMillis = AlarmUtils.getLeadTimeMillis(alarm);
        long alarmTimeStamp = AlarmUtils.getAlarmTime(alarm);
        alarmText.setText(TimeFormatter.hourMinuteFormat.format(alarmTimeStamp));
        // The snooze button appears only for alarms with a positive lead time; otherwise it is
        // hidden and left unselected, so onSnoozeClick ignores it.
        if (leadTimeMillis > 0L) {
            snoozeText.setVisibility(View.VISIBLE);
            snoozeText.setSelected(true);
            snoozeText.setText(R.string.sleeping_fragment_snooze_text);
        } else {
            snoozeText.setVisibility(View.GONE);
            snoozeText.setSelected(false);
        }
        snoozeText.setOnClickListener(v -> onSnoozeClick(v));

        pullDoor = findViewById(R.id.alarm_pull);
        pullDoor.setListener(() -> finish());
        playAlarm(getContext());
        // Set after playback begins, so the preview starts at half volume rather than the snooze's
        // full volume.
        AlarmPlayer.getInstance(getActivity()).setVolumePercent(0.5F);
        StatusBarHelper.makeStatusBarTransparent(this);
        startAnimations();
    }

    @Override
    protected boolean enableImmersiveMode() {
        return false;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_alarm_preview;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopAnimations();
        AlarmPlayer.getInstance(getContext()).stop();
        // The countdown is cancelled here so its onFinish cannot restart playback after the screen
        // is gone.
        if (snoozeTimer != null) {
            snoozeTimer.cancel();
            snoozeTimer = null;
        }
    }

}
