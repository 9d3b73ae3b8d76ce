/*
 * Edits one alarm, either a new one or an existing one picked by list position or the next
 * scheduled alarm. It uses two looping wheels for the hour and five-minute steps, seven weekday
 * boxes, and three rows that open the sound, phase and snooze screens. Each edit updates the
 * fields here and the shared AlarmEntity and marks the alarm as changed; time and day edits also
 * recompute the next trigger and the countdown text. Sub-screens answer through one result
 * launcher and are told apart by result codes 99, 98 and 97. Leaving by save, the back arrow or
 * the system back key writes the alarm list and starts the alarm foreground service before
 * finishing.
 */
package com.evdavan.aio.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.evdavan.aio.R;
import com.evdavan.aio.bean.AlarmEntity;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.alarm.AlarmHelper;
import com.evdavan.control.alarm.AlarmUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.AlarmSounds;
import util.analytics.FirebaseEventUtil;
import util.android.support.CommonActivity;
import util.pickerview.LoopListener;
import util.pickerview.LoopView;
import util.navigation.ContextUtil;
import util.rxview.DensityUtil;
import util.rxview.RxView;

/**
 * 闹钟设置页.
 */
public class AlarmSettingActivity extends CommonActivity {

    private static final String TAG = "AlarmSettingActivity";

    private static final int REQUEST_CODE = 1002;

    public static final String KEY_ALARM_ACTIVATED = "key_alarm_activated";
    public static final String KEY_ALARM_SETTING_SNOOZE_ENABLED = "alarm_setting_snooze_enabled";
    /**
     * Replaced in onCreate by a stored alarm when editing; for a new alarm this fresh object is
     * what gets appended on save.
     */
    private AlarmEntity alarm = new AlarmEntity();
    private LoopView hourLoopView;
    private LoopView minuteLoopView;
    private ArrayList<String> hourList;
    private ArrayList<String> minuteList;
    private int hour;
    private int minute;
    /**
     * Bitmask of repeat weekdays, built and read only through AlarmHelper's weekday and mask
     * conversions.
     */
    private int repeatDays = 31;
    private TextView tipsText;
    private ViewGroup soundContainer;
    private ViewGroup snoozeContainer;
    private ViewGroup phaseContainer;
    private TextView soundDesc;
    private String alarmSound = "exciting";
    private int alarmPhase = 0;
    private boolean smartMode = true;
    private int smartModeInterval = 3;
    private boolean isAddingNew;
    private int alarmPosition;
    /**
     * This value is written to the alarm as its activated flag on exit. Any edit sets it true, and
     * an edited alarm starts from its stored flag.
     */
    private boolean changed = false;

    /**
     * Next trigger time in epoch milliseconds; loadTime rounds it down to a five-minute step and
     * refreshTips recomputes it.
     */
    private long alarmTime = System.currentTimeMillis();

    /**
     * Index 0 is Monday through index 6 Sunday, that is weekday numbers 1 to 7 minus one.
     */
    private CheckBox[] dayChecks = new CheckBox[7];

    /**
     * Shared by the three setting rows. Each row opens its screen through resultLauncher with the
     * current value, and the answer comes back in onActivityResult.
     */
    private final RxView.Consumer<View> clickListener = new RxView.Consumer<View>() {
        @Override
        public void accept(View view) {
            Intent intent = new Intent();
            if (view == soundContainer) {
                intent.setClass(getContext(), AlarmSoundActivity.class);
                intent.putExtra("alarmSound", alarmSound);
                resultLauncher.launch(intent);
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Alarm_Sound");
            } else if (view == phaseContainer) {
                // The phase screen gets today's date at the chosen hour and minute, with seconds
                // and milliseconds zeroed, not the computed next trigger.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long startWakeAt = calendar.getTimeInMillis();
                intent.setClass(getContext(), AlarmPhaseActivity.class);
                intent.putExtra("alarmPhase", alarmPhase);
                intent.putExtra("alarmTime", startWakeAt);
                resultLauncher.launch(intent);
                FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_phase_click");
            } else if (view == snoozeContainer) {
                intent.setClass(getContext(), AlarmSnoozeActivity.class);
                intent.putExtra("smartMode", smartMode);
                intent.putExtra("smartModeInterval", smartModeInterval);
                resultLauncher.launch(intent);
                FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_snooze_click");
            }

        }
    };
    /**
     * index points into minuteList, so index 3 gives "15" and minute 15; a parse failure leaves
     * the old minute and the changed flag untouched.
     */
    private void onMinuteChanged(int index) {
        try {
            minute = Integer.parseInt(minuteList.get(index));
            refreshTips(false);
            changed = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    private void onDayChecked(int which, CompoundButton button, boolean isChecked) {
        // isPressed is false when setChecked is called from code, so only user taps change the
        // mask.
        if (button.isPressed()) {
            // Box index 0 (Monday) maps to weekday 1.
            int mask = com.evdavan.control.alarm.AlarmHelper.weekdayToMask(which + 1);
            if (isChecked) {
                repeatDays = repeatDays | mask;
            } else {
                // XOR flips the day's bit, which clears it as long as the mask and the boxes
                // agree.
                repeatDays = repeatDays ^ mask;
            }
            refreshTips(false);
            alarm.setWeekMarks(repeatDays);
            changed = true;
        }
    }

    /**
     * Codes 99, 98 and 97 come from the sound, phase and snooze screens; any other code, such as a
     * cancelled screen, changes nothing. For those three codes the returned Intent is read without
     * a null check.
     */
    private void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == 99) {
            alarmSound = result.getData().getStringExtra("alarmSound");
            updateSoundDesc();
            alarm.setAlarmSoundPath(alarmSound);
            changed = true;
        }
        if (result.getResultCode() == 98) {
            alarmPhase = result.getData().getIntExtra("phase", 0);
            updatePhaseDesc();
            alarm.setAlarmPhase(alarmPhase);
            changed = true;
        }
        if (result.getResultCode() == 97) {
            smartMode = result.getData().getBooleanExtra("smartMode", true);
            smartModeInterval = result.getData().getIntExtra("smartModeInterval", 3);
            updateSnoozeDesc();
            alarm.setSnoozeSmartMode(smartMode);
            alarm.setSnoozeRegularInterval(smartModeInterval);
            changed = true;
        }
    }

    /**
     * Registered near the end of onCreate, before any row click can run clickListener.
     */
    ActivityResultLauncher resultLauncher;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.more_alarm_setting);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // An extra of true means a new alarm; false or a missing extra edits an existing one.
        isAddingNew = intent.getBooleanExtra("type", false);
        if (!isAddingNew) {
            // A position of -1, also the default when the extra is missing, falls back to the next
            // alarm from AlarmUtils.
            alarmPosition = getIntent().getIntExtra("pos", -1);
            if (alarmPosition != -1) {
                alarm = (AlarmEntity) AlarmUtils.getAlarms().get(alarmPosition);
            } else {
                alarm = AlarmUtils.getNextAlarm();
            }
            repeatDays = alarm.getWeekMarks();
            alarmSound = AlarmUtils.getAlarmLabel(alarm);
            alarmPhase = alarm.getAlarmPhase();
            smartMode = alarm.isSnoozeSmartMode();
            smartModeInterval = alarm.getSnoozeRegularInterval();
            alarmTime = alarm.getAlarmTime();
            changed = alarm.isAlarmActivated();
            // The save button is only shown for new alarms; an edited alarm is saved when leaving.
            findViewById(R.id.save).setVisibility(View.GONE);
        } else {
            // A new alarm counts as changed from the start, so it is stored as activated and
            // loadTime shows its countdown.
            changed = true;
        }
        tipsText = findViewById(R.id.alarm_tips);
        hourLoopView = findViewById(R.id.hour_loop_view);
        hourLoopView.setCanLoop(true);
        hourLoopView.setLineSpacingMultiplier(2.5f);
        hourLoopView.setLoopListener(hourListener);
        hourList = createHourList();
        hourLoopView.setDataList(hourList);
        minuteLoopView = findViewById(R.id.min_loop_view);
        minuteLoopView.setCanLoop(true);
        minuteLoopView.setLineSpacingMultiplier(2.5f);
        minuteLoopView.setLoopListener(minuteListener);
        minuteList = createMinuteList();
        minuteLoopView.setDataList(minuteList);

        soundContainer = findViewById(R.id.sound_container);
        RxView.clicks(soundContainer).subscribe(clickListener);
        soundDesc = findViewById(R.id.sound_desc);

        phaseContainer = findViewById(R.id.phase_container);
        RxView.clicks(phaseContainer).subscribe(clickListener);

        dayChecks[0] = findViewById(R.id.monday);
        dayChecks[1] = findViewById(R.id.tuesday);
        dayChecks[2] = findViewById(R.id.wednesday);
        dayChecks[3] = findViewById(R.id.thursday);
        dayChecks[4] = findViewById(R.id.friday);
        dayChecks[5] = findViewById(R.id.saturday);
        dayChecks[6] = findViewById(R.id.sunday);
        // The boxes are ticked before their listeners are attached, so restoring saved days does
        // not run onDayChecked.
        List<Integer> weekdays = AlarmHelper.getWeekdaysFromMask(repeatDays);
        for (Integer day : weekdays) {
            dayChecks[day - 1].setChecked(true);
        }

        for (int i = 0; i < dayChecks.length; i++) {
            final int which = i;
            dayChecks[i].setOnCheckedChangeListener(((buttonView, isChecked) ->
                    onDayChecked(which, buttonView, isChecked)));
        }

        snoozeContainer = findViewById(R.id.alarm_snooze_container);
        RxView.clicks(snoozeContainer).subscribe(clickListener);

        // loadTime needs both wheels and their lists set up above, and positions them from
        // alarmTime.
        loadTime();
        updateSoundDesc();
        updatePhaseDesc();
        updateSnoozeDesc();

        initIntent();
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Alarm_Show");

        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onActivityResult(result);
        });

        findViewById(R.id.save).setOnClickListener(this::onSaveClick);

        findViewById(R.id.back_image).setOnClickListener(this::onBackClick);
    }

    private void onSaveClick(View view) {
        saveAlarm();
    }

    private void onBackClick(View view) {
        saveAndExit();
    }

    @SuppressLint("StringFormatMatches")
    private void refreshTips(boolean init) {
        Calendar calendar = Calendar.getInstance();
        // On first display a stored future alarmTime keeps its date; otherwise today's date is
        // used. computeNextTrigger then picks the next matching time from the repeat mask.
        if (init && alarmTime > System.currentTimeMillis()) {
            calendar.setTimeInMillis(alarmTime);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long triggerTime = calendar.getTimeInMillis();
        alarmTime = AlarmUtils.computeNextTrigger(triggerTime, repeatDays);
        // The remaining time is split into whole days, hours and minutes, the rest truncated:
        // 90061 seconds gives 1 day, 1 hour and 1 minute. Math.abs keeps the figure non-negative
        // if the trigger is already past.
        long seconds = Math.abs(alarmTime - System.currentTimeMillis()) / 1000;
        int daysLeft = (int) (seconds / 24 / 3600);
        int hoursLeft = (int) (seconds / 3600 - daysLeft * 24);
        int minutesLeft = (int) (seconds / 60 - daysLeft * 24 * 60 - hoursLeft * 60);
        tipsText.setText(String.format(getResources().getString(R.string.alarm_tips_title),
                daysLeft, hoursLeft, minutesLeft));
        alarm.setAlarmTime(alarmTime);
    }

    private void saveAlarm() {
        // Only this path adds a new alarm to the list; leaving by back saves the list without it.
        alarm.setAlarmActivated(changed);
        if (isAddingNew) {
            AlarmUtils.getAlarms().add(alarm);
            AlarmUtils.saveAlarms();
        }
        saveAndExit();
    }

    /**
     * Only sends analytics. An "extra_alarm_notifier" value other than -1 marks an open from the
     * alarm notification, with a separate event name on Android 10; any failure is printed and
     * ignored.
     */
    private void initIntent() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                int type = intent.getIntExtra("extra_alarm_notifier", -1);
                if (type != -1) { //闹钟通知栏点击
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) { //Android 10
                        FirebaseEventUtil.sendSimpleEvent(getContext(), "AlarmNotification_click_10");
                    } else {
                        FirebaseEventUtil.sendSimpleEvent(getContext(), "AlarmNotification_click");
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Writes the activated flag and saves all alarms, then starts the alarm foreground service and
     * finishes.
     */
    private void saveAndExit() {
        alarm.setAlarmActivated(changed);
        AlarmUtils.saveAlarms();
        AlarmForegroundService.startAlarm(getContext());

        finish();
    }

    /**
     * Returns 24 two-digit labels from "00" to "23", so a label's index equals its hour.
     */
    private ArrayList<String> createHourList() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                list.add("0" + i);
            } else {
                list.add("" + i);
            }
        }
        return list;
    }

    private ArrayList<String> createMinuteList() {
        ArrayList<String> list = new ArrayList<>();
        // Stops at 55, giving 12 labels. "%2s" pads 5 to " 5" and the space becomes '0', giving
        // "05"; index times five is the minute.
        for (int i = 0; i < 59; i += 5) {
            list.add(String.format("%2s", i).replace(' ', '0'));
        }
        return list;
    }

    /**
     * Opens the auto-start guide with manufacturer code 2 when Build.MANUFACTURER contains
     * "huawei" in any letter case, and 0 otherwise.
     */
    public static void openAutoStartGuide(Context context) {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.toLowerCase().contains("huawei")) { //huawei
            Bundle bundle = new Bundle();
            bundle.putInt("extra_manufacturer", 2);
            ContextUtil.startActivityWithBundle(context, AutorunGuideActivity.class, bundle);
        } else { // Default
            Bundle bundle = new Bundle();
            bundle.putInt("extra_manufacturer", 0);
            ContextUtil.startActivityWithBundle(context, AutorunGuideActivity.class, bundle);
        }
    }

    public static boolean isKitKatOrLater() {
        // True for API level 19 and above.
        return Build.VERSION.SDK_INT > 18;
    }

    private void onHourChanged(int index) {
        try {
            hour = Integer.parseInt(hourList.get(index));
            refreshTips(false);
            changed = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Field initializers run at construction, so both listeners exist before onCreate hands them
     * to the wheels.
     */
    private final LoopListener hourListener = (index)->{
        onHourChanged(index);
    };

    private final LoopListener minuteListener = (index)->{
        onMinuteChanged(index);
    };

    @Override
    protected Context getContext() {
        return getApplicationContext();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_alarm_setting;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * alarmPhase indexes the phase name array, and the snooze row is enabled only for a phase
     * above 0. A bad index or a missing view is printed and ignored.
     */
    private void updatePhaseDesc() {
        try {
            TextView phaseDesc = findViewById(R.id.phase_desc);
            phaseDesc.setText(AlarmPhaseActivity.getPhaseNames(getContext())[alarmPhase]);
            if (alarmPhase > 0) {
                DensityUtil.setEnabled(snoozeContainer, true);
            } else {
                DensityUtil.setEnabled(snoozeContainer, false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A regular interval indexes the same alarm_snooze_arr array whose positions
     * AlarmSnoozeActivity returns, so 3 shows its fourth label.
     */
    private void updateSnoozeDesc() {
        TextView snoozeDesc = findViewById(R.id.alarm_snooze_desc);
        if (smartMode) {
            snoozeDesc.setText(getString(R.string.alarm_snooze_activity_smart_title));
        } else {
            snoozeDesc.setText(getResources().getStringArray(R.array.alarm_snooze_arr)[smartModeInterval]);
        }
    }

    private void updateSoundDesc() {
        soundDesc.setText(AlarmSounds.getSoundName(alarmSound, getContext()));
    }

    /**
     * Rounds the minute down to a multiple of five so it matches a wheel label: 07:43 becomes hour
     * index 7 and minute index 8, that is 07:40. The hour is its own index because hourList starts
     * at "00".
     */
    private void loadTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        this.hour = hour;
        minute = minute / 5;
        this.minute = minute * 5;
        calendar.set(Calendar.MINUTE, this.minute);
        alarmTime = calendar.getTimeInMillis();
        hourLoopView.setInitPosition(hour);
        minuteLoopView.setInitPosition(minute);
        // refreshTips runs only when the alarm counts as changed, so an inactive stored alarm
        // keeps its time and gets no countdown text here.
        if (changed) {
            refreshTips(true);
        }
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }
}
