/*
 * Runs the screen shown during a sleep-recording session and ends that session. With event code 0
 * it starts SleepSamplingService in the foreground and may show a one-time guide overlay; with
 * code 1 it shows as the alarm ring. It shares state with other code through stored preferences
 * (start time, section id) and static fields on SleepSamplingService. When the fragment posts
 * StopSleepEvent, setDurationResult measures the session and then keeps the record, asks about
 * sparse samples, or warns about a session that is too short or too long. Each ending writes an
 * end flag to the section row, may delete samples and MP3 files, stops the service and finishes.
 */
package com.evdavan.aio.sleeping;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.status.StatusDispatcher;
import app.audio.db.Mp3DbHelper;
import app.audio.db.SampleDbHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.record.VipResultActivity;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.play.Mp3Paths;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import util.AppStartup;
import util.DialogUtil;
import util.StatusBarUtil;
import util.TimeSync;
import util.StatusBarHelper;
import util.analytics.FirebaseEventUtil;
import util.android.support.CommonActivity;
import util.android.widget.ToastUtils;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

public class SleepingActivity extends CommonActivity {

    public static final String TAG = "SleepingActivity";

    /**
     * Used with MAX_SLEEPING_DURATION in setDurationResult: a delta below 1,800,000 ms opens the
     * "not enough time" dialog, and a delta of 86,400,000 ms or more opens the over-24-hour
     * dialog.
     */
    private static final long MIN_SLEEPING_DURATION = 1800 * 1000L; // 30min, 30 * 60 * 1000
    private static final long MAX_SLEEPING_DURATION = 24 * 3600 * 1000L; // 24hour

    /** SharedPreference key for the start timestamp of current sleeping section*/
    public static final String KEY_SLEEPING_START_TIME = "key_sleeping_start_time";
    /** SharedPreference key for current sleeping section id */
    public static final String KEY_SECTION_START_ID = "key_section_start_id";

    /**
     * Read by readNeedTip with a default of true; showTip writes false right after it first makes
     * the guide overlay visible.
     */
    public static final String KEY_SLEEPING_NEED_TIP = "key_sleeping_need_tip";
    /**
     * Set to false by the "never" button; initIntent reads it with a default of true to decide
     * whether to ask for the overlay.
     */
    private static final String KEY_SLEEPING_SHOW_TIP = "key_sleeping_show_tip";

    public static final long MIN_SHORT_SNAP_DURATION = 3600 * 1000L;

    /**
     * Compared with querySectionSamplePercent: a section with sample coverage below 30 makes the
     * user choose whether to keep it.
     */
    public static final int SAMPLE_PERCENT_30 = 30;

    /**
     * Set by initIntent from the same extra key as the event code, so it holds that event value;
     * setDurationResult does its work only when this is 0.
     */
    public static int mSource = 0;

    public static final String EXTRA_ALARM_NOTIFIER = "extra_alarm_notifier";
    /**
     * Set on alarm launches from EXTRA_ALARM_NOTIFIER, with -1 when the extra is absent; the value
     * 1 picks the notification-click analytics event.
     */
    public static int notifier = -1;

    public static final String KEY_EXTRA_INT_EVENT = "extra_int_event";

    /**
     * Read in showTip as the "killed" value of the Sleeping_Show event.
     */
    public static final String KEY_SLEEPING_ACTIVITY_CREATE_COUNT = "SleepingActivity_create_count";
    /**
     * Incremented in onPreCreate and decremented in onPostDestroy; being static, it counts
     * instances of this activity across the process.
     */
    public static int mCount = 0;

    private static final int MSG_PERMISSION_TOKEN = 1;

    /**
     * Lets mRecordingListener raise the microphone-busy toast by sending a message rather than
     * showing it directly. onDestroy removes pending messages, so none is handled after the
     * activity is gone.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PERMISSION_TOKEN) {
                ToastUtils.showToast(getContext(), R.string.sleeping_record_perm_token, Toast.LENGTH_LONG);
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_btnStart_Toast_Microbusy");
            }
        }
    };

    private View mTipContainer;

    private View mNeverText;
    private View mOkContainer;
    /**
     * Both guide buttons hide the overlay through showTip(false, true), which also logs the
     * player-shown events. "Never" also stores KEY_SLEEPING_SHOW_TIP as false. The event name
     * depends on whether the microphone permission is granted.
     */
    private final View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isMicroPermission = false;
            if (v == mOkContainer) {
                showTip(false, true);
                isMicroPermission = isPermissionGranted(getContext());

                if (isMicroPermission) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_MicroGuide_btnOK");
                } else {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_AccelGuide_btnOK");
                }
            } else if (v == mNeverText) {
                PreferenceUtil.putBooleanPref(KEY_SLEEPING_SHOW_TIP, false);
                showTip(false, true);
                isMicroPermission = isPermissionGranted(getContext());
                if (isMicroPermission) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_MicroGuide_btnNever");
                } else {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_AccelGuide_btnNever");
                }
            }
        }
    };

    private ImageView mTipImage;
    private TextView mTipText;
    /**
     * Handles the under-30-minute dialog. Quit marks the section with flag -3, which deletes its
     * samples, and sets RESULT_CANCELED. It then removes the section's MP3 files, posts a
     * SectionRecord with end marker -1 and stops the session. Restore only shows the fragment
     * again.
     */
    private final MaterialDialog.ButtonCallback mMinDurationDialogCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog dialog) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_30min_btnQuit");

            // Runs before stopSleeping, because stopSleeping finishes the activity and stops the
            // service.
            addSectionDbEndMark(-3);
            setResult(RESULT_CANCELED);

            // clear
            if (SleepSamplingService.sectionStartId > 0L) {
                String value_add = "MP3::mMinDurationDialogCallback, clear = " +
                        clearSectionMp3(getContext(), SleepSamplingService.sectionStartId, ContextUtil.getVersionCode(getContext()));
            }

            // section end
            long sectionStartId = SleepSamplingService.sectionStartId;
            // Falls back to the current time when no start time was stored.
            long startTime = readStartTime(getContext(), System.currentTimeMillis());
            EventBus.getDefault().post(new SleepSamplingService.SectionRecord(sectionStartId, startTime, -1L));

            stopSleeping();
        }

        @Override
        public void onNegative(MaterialDialog dialog) {
            if (sleepFragment != null) {
                sleepFragment.show();
            }
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_30min_btnRestore");
        }
    };

    /**
     * Handles any button of the over-24-hour dialog. The section gets flag -2, its samples and
     * MP3s are deleted, and the posted SectionRecord carries end marker -2 rather than -1.
     */
    private final MaterialDialog.ButtonCallback mMaxDurationDialogCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onAny(MaterialDialog dialog) {

            addSectionDbEndMark(-2);

            // clear
            if (SleepSamplingService.sectionStartId > 0L) {
                String value_add = "MP3::mMaxDurationDialogCallback, clear = " +
                        clearSectionMp3(getContext(), SleepSamplingService.sectionStartId, ContextUtil.getVersionCode(getContext()));
            }

            // section end
            long sectionStartId = SleepSamplingService.sectionStartId;
            long startTime = readStartTime(getContext(), System.currentTimeMillis());
            EventBus.getDefault().post(new SleepSamplingService.SectionRecord(sectionStartId, startTime, -2L));

            stopSleeping();
        }
    };

    /**
     * Looks up the section's audio rows for the given version and deletes each row, then that
     * row's file. It counts an entry only when the row delete succeeds and the file is either
     * missing or deleted. Example: three rows, two deleted, one of those files fails to delete,
     * gives 1. A sectionId of -1 gives 0. A throwable stops the loop and returns the count reached
     * so far.
     */
    public static int clearSectionMp3(Context context, long sectionId, long version) {
        long count = 0;

        if (sectionId != -1L) {
            try {
                Mp3DbHelper mp3DbHelper = Mp3DbHelper.getInstance(context);
                List<ManageAudioEntity.AudioEntity> entityList = mp3DbHelper.queryBySectionCompat(sectionId, true, version);
                for (ManageAudioEntity.AudioEntity entity : entityList) {
                    if (mp3DbHelper.deleteMp3(entity.mp3Id)) {
                        File file = new File(Mp3Paths.findMp3Path(context, entity.fileName));
                        boolean ret = true;
                        if (file.exists()) {
                            ret = file.delete();
                        }

                        // A file that no longer exists counts as removed.
                        count += (ret ? 1 : 0);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return (int) (count);
    }

    public ImageView mContainer;
    private View mFragmentContainer;
    SleepingFragment sleepFragment;

    public static boolean readNeedTip(Context context, boolean def) {
        boolean needTip = PreferenceUtil.getBooleanPref(KEY_SLEEPING_NEED_TIP, def);
        return needTip;
    }

    /**
     * Returns def when the key is absent or the read throws; callers pass the current time.
     */
    public static long readStartTime(Context context, long def) {
        try {
            return PreferenceUtil.getLongPref(KEY_SLEEPING_START_TIME, def);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return def;
    }

    /**
     * Returns def when no id is stored or the read throws; callers use -1 as "no section".
     */
    public static long readSectionStartId(Context context, long def) {
        try {
            return PreferenceUtil.getLongPref(KEY_SECTION_START_ID, def);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return def;
    }

    /**
     * Needs API 23 or higher for isIgnoringBatteryOptimizations.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void initBatteryPermission(Context context) {
        try {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isIgnore = pm.isIgnoringBatteryOptimizations(packageName);
            Intent intent = new Intent();
            if (isIgnore) {
            } else {
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // NEW_TASK is needed because the context passed in need not be an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is granted to this package. Any exception during the
     * check counts as not granted.
     */
    public static boolean isPermissionGranted(Context context) {
        try {
            PackageManager pkgManager = context.getPackageManager();
            if (PackageManager.PERMISSION_GRANTED !=
                    pkgManager.checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName())) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    public static void writeNeedTip(Context context, boolean needTip) {
        PreferenceUtil.putBooleanPref(KEY_SLEEPING_NEED_TIP, needTip);
    }

    /**
     * Confirms the write by reading the value back with a default of -1. It returns true only when
     * the stored value equals nowTime, and false if anything throws.
     */
    public static boolean writeStartTime(Context context, long nowTime) {
        String value_add = "writeStartTime, putLong = " + nowTime;
        try {
            PreferenceUtil.putLongPref(KEY_SLEEPING_START_TIME, nowTime);
            long readBack = PreferenceUtil.getLongPref(KEY_SLEEPING_START_TIME, -1L);

            value_add = "writeStartTime, getLong = " + readBack;

            return readBack == nowTime;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void writeSectionStartId(Context context, long sectionId) {
        try {
            PreferenceUtil.putLongPref(KEY_SECTION_START_ID, sectionId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The -1 check skips the "no section" value; clearSectionMp3 also returns 0 for it.
     */
    private void abandonRecord(long sectionId) {
        if (sectionId != -1) {
            clearSectionMp3(getContext(), sectionId, ContextUtil.getVersionCode(this));
        }
    }

    /**
     * Ends the section whose id is stored in preferences, or -1 if none is stored. Flags -6 (back
     * with guide open), -5 (exit on sparse samples), -3 (too short) and -2 (too long) first delete
     * the section's samples; -1 (kept) leaves them. It returns the id so callers can pass it to
     * keepRecord or abandonRecord.
     */
    private long addSectionDbEndMark(int flag) {
        SampleDbHelper db = SampleDbHelper.getInstance(getContext());

        long sectionId = readSectionStartId(getContext(), -1L);

        if (flag == -6 || flag == -5 || flag == -3 || flag == -2) {
            db.deleteSamplesBySection(sectionId);
        }

        // The end time is cut to the whole minute: a time of 23:41:37.512 becomes 23:41:00.000.
        // When MainActivity.wasStatusBarShown is set, the TimeSync clock is used in place of the
        // device clock.
        long curTime = getTime();
        if (MainActivity.wasStatusBarShown) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(TimeSync.currentTime());
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            curTime = cal.getTimeInMillis();
        }
        db.updateSectionEnd(sectionId, curTime, flag, db.queryLastSampleId(), TimeSync.currentTime());

        return sectionId;
    }

    /**
     * An empty marker event that keepRecord posts on EventBus when a kept section ends.
     */
    public class SectionEndEvent {

    }

    /**
     * init must run before initIntent and setScreenCoverFlags, because both use views it looks up.
     * If super.onCreate throws, finish() is requested but the rest of the method still runs.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        EventBus.getDefault().register(this);

        init(savedInstanceState);

        initIntent(getIntent());

        setScreenCoverFlags();

        AppStartup.getInstance().start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts the instance before creation continues; onPostDestroy undoes the count.
     */
    @Override
    protected void onPreCreate(Bundle savedInstanceState) {
        super.onPreCreate(savedInstanceState);

        mCount++;
    }

    /**
     * Event 0 starts a session: it sets the listener, starts the service and shows the guide if
     * the user has not refused it. Event 1 is the alarm ring: the overlay stays hidden and the
     * alarm analytics are logged. Other values only update StatusDispatcher.
     */
    private void initIntent(Intent data) {
        if (data != null) {
            mSource = data.getIntExtra("extra_int_event", 0);
            int event = data.getIntExtra(KEY_EXTRA_INT_EVENT, 0);

            StatusDispatcher.setStatus(event);

            if (event == 0) {
                SleepSamplingService.recordingStateListener = mRecordingListener; // 先设置 Listener 再startService

                ContextUtil.startForegroundServiceSafe(this, new Intent(this, SleepSamplingService.class), "initIntent");

                boolean showTip = PreferenceUtil.getBooleanPref(KEY_SLEEPING_SHOW_TIP, true);
                showTip(showTip, true);

            } else if (event == 1) {
                showTip(false, false);

                FirebaseEventUtil.sendSimpleEvent(getContext(), "Alarm_Ring_Show");

                notifier = data.getIntExtra(EXTRA_ALARM_NOTIFIER, -1);

                if (notifier == 1) {
                    // On Android 10 (API 29) a separate event name is logged.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        FirebaseEventUtil.sendSimpleEvent(getContext(), "AlarmNotification_click_10");
                    } else {
                        FirebaseEventUtil.sendSimpleEvent(getContext(), "AlarmNotification_click");
                    }
                }
            }
        }

    }

    /**
     * The overlay is shown only when the caller asks for it and the need-tip flag is still true.
     * Showing it clears that flag, so a later launch hides it. Example: the first launch shows it
     * and stores false; the next launch goes to the hidden branch and logs the player events.
     */
    private void showTip(boolean show, boolean analytics) {

        boolean needTip = readNeedTip(getContext(), true);
        show = show && needTip;

        mTipContainer.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {

            boolean isMicroPermission = isPermissionGranted(getContext());

            if (isMicroPermission) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_MicroGuide_Show");
            } else {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_AccelGuide_Show");
            }

            writeNeedTip(getContext(), false);

        } else {
            if (analytics) {
                // The "killed" value is the stored count under KEY_SLEEPING_ACTIVITY_CREATE_COUNT,
                // sent as a string with 0 when nothing is stored.
                int killTime = PreferenceUtil.getIntPref(KEY_SLEEPING_ACTIVITY_CREATE_COUNT, 0);

                Bundle eventValue = new Bundle();
                eventValue.putString("killed", String.valueOf(killTime));

                FirebaseEventUtil.sendEvent(getContext(), "Sleeping_Show", eventValue);
            }

            FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_Player_Show");

        }

    }

    private void init(@Nullable Bundle savedInstanceState) {
        mContainer = (ImageView) findViewById(R.id.container);

        mTipContainer = findViewById(R.id.tip_container);

        mOkContainer = findViewById(R.id.btn_container);
        mOkContainer.setOnClickListener(mOnClick);
        mNeverText = findViewById(R.id.never_text);
        mNeverText.setOnClickListener(mOnClick);

        mTipText = findViewById(R.id.tip_text);

        mTipImage = findViewById(R.id.tip_image);

        // Only the text changes with the microphone permission; both branches use the same image.
        if (isPermissionGranted(getContext())) {

            mTipText.setText(R.string.sleeping_tip_text);
            mTipImage.setImageResource(R.drawable.sleeping_tip_img);

        } else {
            mTipText.setText(R.string.sleeping_tip_text_near_body);
            mTipImage.setImageResource(R.drawable.sleeping_tip_img);
        }

        mFragmentContainer = findViewById(R.id.fragment_container);
        if (mFragmentContainer != null) {

            // When the activity is recreated, the fragment manager restores the fragment and
            // sleepFragment stays null. That is why onNegative checks it for null.
            if (savedInstanceState != null) {
                return;
            }

            sleepFragment = new SleepingFragment();
            sleepFragment.setArguments(getIntent().getExtras());
            // The intent extras, including the event code, are passed to the fragment as its
            // arguments.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, sleepFragment).commit();
        }
    }

    /**
     * Lets the window show over the lock screen, dismiss the keyguard and hide the navigation bar.
     * It then adds the status bar height to the bottom padding of both containers, so it needs
     * init to have looked them up first.
     */
    private void setScreenCoverFlags() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        StatusBarHelper.makeStatusBarTransparent(this);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        int offset = StatusBarUtil.getStatusBarHeight(this);
        mTipContainer.setPadding(mTipContainer.getPaddingLeft(), mTipContainer.getPaddingTop(), mTipContainer.getPaddingRight(), mTipContainer.getPaddingBottom() + offset);
        mFragmentContainer.setPadding(mFragmentContainer.getPaddingLeft(), mFragmentContainer.getPaddingTop(), mFragmentContainer.getPaddingRight(), offset + mFragmentContainer.getPaddingBottom());

    }

    /**
     * Loads the image at url as a bitmap, center-cropped into mContainer.
     */
    public void setBackground(String url) {

        ((RequestBuilder) Glide.with(getContext()).asBitmap().load(url)
                .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop())).into(mContainer);
    }

    /**
     * A new intent only updates the stored intent and the status; unlike initIntent, it neither
     * starts the service nor shows the guide.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if(getIntent() != null){
            int event = getIntent().getIntExtra(KEY_EXTRA_INT_EVENT, 0);

            StatusDispatcher.setStatus(event);
            if (event == 1) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Alarm_Ring_Show");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostDestroy() {
        super.onPostDestroy();

        mCount--;

    }

    /**
     * When the state is anything other than 3, the listener removes itself from the service, so it
     * reacts once. If the microphone permission is granted, it then sends the toast message
     * through mHandler.
     */
    private final SleepSamplingService.RecordingStateListener mRecordingListener = new SleepSamplingService.RecordingStateListener() {
        @Override
        public void onRecordingStateChange(int state) {
            if (state != 3) {
                SleepSamplingService.recordingStateListener = null;
                boolean audioPermission = isPermissionGranted(getContext());
                if (audioPermission) {
                    mHandler.obtainMessage(MSG_PERMISSION_TOKEN).sendToTarget();
                }
            }
        }
    };

    /**
     * Returns the application context; dialogs therefore use getActivity(), and activity starts
     * through this context add NEW_TASK.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.sleeping_activity;
    }

    @Override
    protected boolean enableImmersiveMode() {
      return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static listener so the service no longer refers to this activity.
        SleepSamplingService.recordingStateListener = null;
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reached when the fragment posts StopSleepEvent. It cancels the service notification and then
     * works out how the session ends.
     */
    @Subscribe
    public void onEventMainThread(SleepingFragment.StopSleepEvent event) {
        FirebaseEventUtil.logMessage(TAG, "onEventMainThread");
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_btnStop");

        SleepSamplingService.cancelNotification(getContext());

        setDurationResult();
    }

    /**
     * Device time now, cut to the whole minute, for example 06:30:45.120 becomes 06:30:00.000.
     */
    private long getTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Example: a start of 23:00:00 and a stop of 06:30:00 give a delta of 27,000,000 ms, which
     * lies in the allowed range, so RESULT_OK is set and sample coverage is checked. A 20-minute
     * session gives 1,200,000 ms and opens the too-short dialog. Exactly 24 hours opens the
     * too-long dialog.
     */
    private void setDurationResult() {
        String value_add = "setDurationResult, mSource=" + mSource;
        if (mSource == 0) {

            long startTime = readStartTime(getContext(), System.currentTimeMillis());
            long stopTime = getTime();

            if (MainActivity.wasStatusBarShown) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(TimeSync.currentTime());
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                stopTime = cal.getTimeInMillis();
            }

            long delta = stopTime - startTime;
            value_add = "UNF::setDurationResult, delta = " + delta + " >= " + MIN_SLEEPING_DURATION;
            if (delta >= MIN_SLEEPING_DURATION && delta < MAX_SLEEPING_DURATION) {
                setResult(RESULT_OK);

                long sectionId = readSectionStartId(getContext(), -1);
                // Coverage is measured for the stored section id up to the current minute.
                float percent = SampleDbHelper.getInstance(getContext()).querySectionSamplePercent(sectionId, getTime());
                if (percent < SAMPLE_PERCENT_30) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_30percent_DialogShow");

                    DialogUtil.showDialog(getActivity(), -1, R.string.sleeping_activity_keep_record_content,
                            R.string.sleeping_activity_keep_record_pos, R.string.menu_item_exit, false, new MaterialDialog.ButtonCallback() {

                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_30percent_BtnShow");
                                    long sectionId = addSectionDbEndMark(-1);
                                    keepRecord(sectionId);
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_30percent_BtnExit");
                                    // Exiting here marks the section with -5, which deletes its
                                    // samples, then removes its MP3 files and stops without
                                    // showing a result.
                                    long sectionId = addSectionDbEndMark(-5);
                                    abandonRecord(sectionId);
                                    stopSleeping();
                                }
                            });

                } else {
                    // The section id comes from addSectionDbEndMark, which reads the same
                    // preference again.
                    sectionId = addSectionDbEndMark(-1);
                    keepRecord(sectionId);
                }

            } else if (delta < MIN_SLEEPING_DURATION) {
                DialogUtil.showDialog(getActivity(), -1, R.string.sleeping_time_not_enough,
                        R.string.sleeping_time_dlg_quit, R.string.sleeping_time_dlg_cancel,
                        R.color.white_transparent_50, R.color.dialog_btn_text, false, mMinDurationDialogCallback,
                        null);

                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_30min_DialogShow");

            } else if (delta >= MAX_SLEEPING_DURATION) {
                DialogUtil.showDialog(getActivity(), -1, R.string.sleeping_dlg_max_content,
                        R.string.sleeping_dlg_max_positive, -1, R.color.white_transparent_50,
                        R.color.dialog_btn_text, false, mMaxDurationDialogCallback, null);

                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_over24hr_Popup");

            }
        }
    }

    /**
     * Posts SectionEndEvent, opens VipResultActivity with the ended section id, logs the ad-page
     * event for non-VIP users and then stops the session.
     */
    private void keepRecord(long sectionId) {

        EventBus.getDefault().post(new SectionEndEvent());

        FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_btnStopSleep");

        Intent intent = new Intent(getContext(), VipResultActivity.class);
        intent.putExtra("extra_section_end_id", sectionId);
        // NEW_TASK is required because the start goes through the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);

        if (!VipSettings.isVip()) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "ad_result_pgshow");
        }
        stopSleeping();

    }

    /**
     * Clears the service's static running and stop-requested flags before stopping it, then
     * finishes this activity.
     */
    private void stopSleeping() {
        SleepSamplingService.sRunning = false;
        SleepSamplingService.stopRequested = false;

        Intent intent = new Intent(getContext(), SleepSamplingService.class);
        getContext().stopService(intent);

        finish();
    }

    /**
     * Back while the guide overlay is visible ends the section with -6, which deletes its samples,
     * then stops. Otherwise Back is consumed by returning true, so it does not leave the session.
     * Volume up or down sends a broadcast before the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        FirebaseEventUtil.logMessage(TAG, "onKeyDown keyCode=" + keyCode);

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (mTipContainer.getVisibility() == View.VISIBLE) {
                addSectionDbEndMark(-6);
                stopSleeping();

            } else {
                return true;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                Intent intent = new Intent();
                intent.setAction("com.sleep.monitor.aio.volume.changed");
                sendBroadcast(intent);
            }
        }

        return super.onKeyDown(keyCode, event);

    }

}
