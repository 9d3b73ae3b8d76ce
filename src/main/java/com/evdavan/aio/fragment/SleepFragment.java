/*
 * Drives the sleep home screen: it wires the start button and the alarm, factor, breathe and sound
 * panels to one click consumer, sets up a pull-up bottom sheet, fills an ad and banner area, and
 * keeps a clock label ticking once a second while resumed. Starting sleep goes through
 * startSleepSampling, which writes the start time and a new section row, posts a SectionRecord on
 * the event bus, then opens either the permission guide or SleepingActivity. When audio permission
 * is missing and the "Battery" preference is unset, BatteryDialog is shown first, and its OK path
 * returns through activityLauncher into startSleepSampling. One Handler carries both the
 * self-repeating tick and a one-off reset of the factor label; onResume starts the tick, onPause
 * stops it and onDestroy clears every message.
 */
package com.evdavan.aio.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;

import app.audio.db.FactorDbHelper;
import app.audio.db.SampleDbHelper;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.evdavan.aio.App;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.AlarmManageActivity;
import com.evdavan.aio.activity.BreatheSettingActivity;
import com.evdavan.aio.activity.GuidePermissionActivity;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.activity.MusicListActivity;
import com.evdavan.aio.bean.AlarmEntity;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.sleep.FactorDialogActivity;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.sleeping.SleepingFragment;
import com.evdavan.aio.viewmodel.SleepViewModel;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.alarm.AlarmUtils;
import com.evdavan.view.GiftBoxDialog;
import com.evdavan.view.PopularView;
import com.evdavan.view.RatingStartDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.List;

import util.PreferenceKeys;
import util.JsonUtil;
import util.IntervalChecker;
import util.PermissionUtils;
import util.SleepTimeRange;
import util.TimeSync;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;
import util.rxview.DensityUtil;
import util.rxview.RxView;
import util.ui.PreferenceUtil;

public class SleepFragment extends CommonFragment {
    public static final String TAG = "SleepFragment";
    /**
     * Section states count up from 1, so IDLE is 1, RECORDING is 2 and FINISHED is 3;
     * startSleepSampling stores and posts STATE_IDLE for a new section.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_RECORDING = STATE_IDLE + 1;
    public static final int STATE_FINISHED = STATE_RECORDING + 1;
    /**
     * Message codes for the shared handler: the tick re-posts itself, while the factor message
     * fires once per start.
     */
    private static final int MSG_TIME_TICK = 1;
    private static final int MSG_SHOW_FACTORS = 2;

    private View buttonContainer;
    private View alarmContainer;
    private PopularView popularView;
    private RelativeLayout breatheContainer;

    private TextView alarmText;
    private TextView clockText;
    private TextView factorText;
    private RelativeLayout factorContainer;
    private RelativeLayout soundContainer;
    /**
     * Incremented on each onResume by showRatingIfNeeded; while it is still 0 the rating dialog is
     * never shown.
     */
    private int resumeCount;

    /**
     * Registered in createView; BatteryDialog's OK button uses it to request permission, and its
     * callback continues into startSleepSampling.
     */
    ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Handler bound to the looper of the thread that constructs the fragment; both message kinds
     * are handled here.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_TICK: {
                    if (handler != null) {
                        // The tick re-posts itself before updating the text, so the chain runs
                        // every second until onPause or onDestroy removes MSG_TIME_TICK.
                        handler.sendEmptyMessageDelayed(MSG_TIME_TICK, 1000L);
                    }
                    if (clockText != null) {
                        clockText.setText(SleepingFragment.buildTimeText(getContext()));
                    }
                    break;
                }
                case MSG_SHOW_FACTORS: {
                    // Posted 500 ms after a sleep section starts, putting the factor label back to
                    // its default string.
                    showFactorsText();
                    break;
                }
            }
        }
    };

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.sleep_fragment;
    }

    RelativeLayout adContainer;

    @Override
    protected void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        buttonContainer = findViewById(R.id.button_container);
        // Every panel click goes to the shared clickListener, which tells the panels apart by
        // comparing view references.
        RxView.clicks(buttonContainer).subscribe(clickListener);

        alarmContainer = findViewById(R.id.alarm_container);
        RxView.clicks(alarmContainer).subscribe(clickListener);

        alarmText = findViewById(R.id.alarm_text);
        alarmText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        clockText = findViewById(R.id.clock_text);

        factorContainer = findViewById(R.id.factor_container);
        factorText = findViewById(R.id.factor_tv);
        soundContainer = findViewById(R.id.sound_container);;
        RxView.clicks(factorContainer).subscribe(clickListener);

        RxView.clicks(soundContainer).subscribe(clickListener);
        breatheContainer = findViewById(R.id.breathe_container);
        RxView.clicks(breatheContainer).subscribe(clickListener);

        // The callback ignores the result code, so returning from the permission request always
        // continues into startSleepSampling, granted or not.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onActivityResultLaunched(result));

        popularView = findViewById(R.id.popular);
        // The challenge status is fetched at most once per 24 hours (86,400,000 ms): a stamp 25
        // hours old triggers a fetch, one 23 hours old does not. A missing preference reads 0, so
        // the first run always fetches, and the stamp is refreshed whenever the observer fires.
        long lastSyncChallenge = PreferenceUtil.getLongPref(PreferenceKeys.challengeService, 0);
        if (System.currentTimeMillis() - lastSyncChallenge > 24 * 60 * 60 * 1000) {
            SleepViewModel sleepViewModel = new ViewModelProvider(this).get(SleepViewModel.class);
            sleepViewModel.getChallengeStatus().observe(this, integer -> {
                PreferenceUtil.putLongPref(PreferenceKeys.challengeService, System.currentTimeMillis());
            });
        }

        setupBottomSheet();

        adContainer = findViewById(R.id.ad_container);
        // An empty listener still makes the ad area clickable, so taps on it are consumed and do
        // not reach the views beneath.
        adContainer.setOnClickListener(view -> {

        });
        // Non-VIP users see the ad area; the first GIF is loaded while the parsed count is 0 and
        // the second for any other value. Load errors are only logged, so the rest of the screen
        // still builds.
        if (!VipSettings.isVip()) {
            adContainer.setVisibility(View.VISIBLE);
            ImageView defaultVip = findViewById(R.id.default_vip);;
            try {
                long showCount = FirebaseEventUtil.parseCount(FirebaseEventUtil.adGiftboxIcon);
                if (showCount == 0) {
                    Glide.with(requireContext()).asGif().load(R.drawable.home_ad_a).dontAnimate().placeholder(R.drawable.sound_item_default_3).into(defaultVip);
                } else {
                    Glide.with(getContext()).asGif().load(R.drawable.home_ad_b).dontAnimate().placeholder(R.drawable.sound_item_default_3).into(defaultVip);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The banner is made visible only when the parsed count is exactly 1 and the region check
        // passes; the click listener is attached in either case.
        if (FirebaseEventUtil.parseCount(FirebaseEventUtil.dianshangShow) == 1L && isTaiwanRegion()) {
            findViewById(R.id.banner_tw).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.banner_tw).setOnClickListener(this::openShopLink);
    }

    private boolean isTaiwanRegion() {
        // Reads the country from the application-wide configuration locale, not the fragment's
        // context. Any country string containing TW, HK or MO passes, and an empty one returns
        // false.
        String country = App.instance.getResources().getConfiguration().locale.getCountry();
        return !TextUtils.isEmpty(country) && (country.contains("TW") || country.contains("HK") || country.contains("MO"));
    }

    /**
     * Tallest expanded sheet height seen so far, in pixels. It starts at 0, so the first expansion
     * after layout pins the height.
     */
    int bottomSheetMaxHeight = 0;
    private void setupBottomSheet() {
        // requireContext below throws when the fragment is detached, so setup stops early in that
        // case.
        if (!isAdded()) {
            return;
        }
        RelativeLayout scroll = findViewById(R.id.scroll);
        ImageView open = findViewById(R.id.open);
        ImageView scroll_back = findViewById(R.id.scrollBack);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(scroll);
        // Base padding values in pixels: 8 dp for the vertical base and for the growth range, 16
        // dp for the horizontal sides.
        int factor = DensityUtil.dpToPx(requireContext(), 8.f);
        int nonFactor = DensityUtil.dpToPx(requireContext(), 16.f);
        // The arrow toggles between the two states; any state other than expanded, such as
        // dragging or settling, leads to expanding.
        open.setOnClickListener(v -> {
            if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                    open.setRotation(180f);
                    // Once pinned, the layout height only grows: a later expansion with a smaller
                    // measured height leaves it unchanged.
                    if (scroll.getHeight() > 0 && scroll.getHeight() > bottomSheetMaxHeight) {
                        bottomSheetMaxHeight = scroll.getHeight();
                        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) scroll.getLayoutParams();
                        lp.height = bottomSheetMaxHeight;
                        scroll.setLayoutParams(lp);
                    }
                }
                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    open.setRotation(0f);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so vertical padding
                // grows from 8 dp to 16 dp. With 8 dp = 24 px and an offset of 0.5, each panel
                // gets 24 + 12 = 36 px top and bottom, and the backdrop is half opaque.
                int paddingAdjust = (int) (slideOffset * factor);
                breatheContainer.setPadding(nonFactor, factor + paddingAdjust, nonFactor, factor + paddingAdjust);
                factorContainer.setPadding(nonFactor, factor + paddingAdjust, nonFactor, factor + paddingAdjust);
                soundContainer.setPadding(nonFactor, factor + paddingAdjust, nonFactor, factor + paddingAdjust);
                scroll_back.setAlpha(slideOffset);
            }
        });
    }

    private void showRatingIfNeeded() {
        // Post-increment: the test sees the old value, so the first call returns with resumeCount
        // now 1, and every later call goes on to the other checks.
        if (resumeCount++ == 0) {
            return;
        }
        boolean clickedPositiveButton = PreferenceUtil.getBooleanPref(PreferenceKeys.ratingPositiveClicked, false);
        if (clickedPositiveButton) {
            return;
        }
        // 7 * 24 * 3600 * 1000L is 604,800,000 ms, seven days; the trailing L makes the final
        // product a long.
        boolean need = IntervalChecker.isIntervalPassed(requireContext(), PreferenceKeys.notNowSomeDaysKey, 7 * 24 * 3600 * 1000L);
        if (!need) {
            return;
        }
        int sectionCount = SampleDbHelper.getInstance(requireContext()).querySectionsCount();
        if (sectionCount == 0) {
            return;
        }
        SectionModel lastSection = SampleDbHelper.getInstance(requireContext()).queryLastSection();
        if (lastSection == null)
            return;

        // abs keeps the duration positive even if the end precedes the start. The value is also
        // set on the loaded model, which is not saved here.
        long sectionDuration = Math.abs(lastSection.sectionEndDate - lastSection.sectionStartDate);
        lastSection.duration = sectionDuration;
        boolean condition1 = sectionCount >= 5; //已使用次數 >= 5次;
        // 2 * 60 * 60 * 1000 = 7,200,000 ms fits in an int. The last two checks reject a night in
        // which every counted sample was light, or every one was deep.
        boolean condition2 = sectionDuration >= 2 * 60 * 60 * 1000 //睡眠時長 >= 2小時;
                && lastSection.sectionRatings >= 4   // 自己的睡眠评分 >= 4颗星;
                && lastSection.newScore >= 7 //app里检测的睡眠质量评分 >= 7分;
                && lastSection.totalCount != lastSection.lightCount  // 没有失眠;
                && lastSection.totalCount != lastSection.deepCount; // 深睡眠过高评分;

        // Either condition is enough: six recorded sections show the dialog whatever the last
        // night scored.
        if (condition1 || condition2) {
            new RatingStartDialog(requireActivity()).show();
        }
    }

    /**
     * Truncates the device clock to the start of the current minute, so 23:14:37.512 becomes
     * 23:14:00.000.
     */
    private long getCurrentMinuteMillis() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private void onActivityResultLaunched(ActivityResult activityResult) {
        startSleepSampling();
    }

    /**
     * Inner, non-static class, so it can reach the fragment's activityLauncher and
     * startSleepSampling. Both buttons first save the checkbox as the "Battery" preference; once
     * true, later start clicks skip this dialog.
     */
    public class BatteryDialog extends Dialog {

        public BatteryDialog(@NonNull Context context) {
            super(context, R.style.dialog_style);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.battery_dialog, null);
            AppCompatCheckBox alertCheck = view.findViewById(R.id.checkbox);
            view.findViewById(R.id.battery_cancel).setOnClickListener(v -> saveAndStart(alertCheck, v));
            view.findViewById(R.id.battery_ok).setOnClickListener(v -> saveAndRequestPermission(alertCheck, v));
            setContentView(view);
        }

        private void saveAndStart(AppCompatCheckBox alertCheck, View v) {
            PreferenceUtil.putBooleanPref("Battery", alertCheck.isChecked());
            startSleepSampling();
            dismiss();
        }

        private void saveAndRequestPermission(AppCompatCheckBox alertCheck, View v) {
            PreferenceUtil.putBooleanPref("Battery", alertCheck.isChecked());
            PermissionUtils.requestPermission(activityLauncher, requireContext());
            dismiss();
        }
    }


    /**
     * Shows the next alarm's formatted time range, or the "off" string when getNextAlarm returns
     * null. getContext must be non-null here; the shown caller is onResume.
     */
    private void refreshAlarmText() {
        String noneAlarm = getContext().getResources().getString(R.string.sleep_alarm_off);
        AlarmEntity alarm = AlarmUtils.getNextAlarm();
        alarmText.setText(alarm != null ? AlarmUtils.formatAlarmTimeRange(alarm) : noneAlarm);
    }

    private final RxView.Consumer<View> clickListener = new RxView.Consumer<View>() {

        @Override
        public void accept(View view) {
            // The dialog appears only when audio permission is missing and the checkbox was never
            // saved as ticked. Otherwise sampling starts at once, and startSleepSampling itself
            // sends the user to the permission guide if access is still absent.
            if (view == buttonContainer) {
                boolean shouldNotAlert = PreferenceUtil.getBooleanPref("Battery", false);
                if (!PermissionUtils.hasAudioPermission(requireActivity()) && !shouldNotAlert) {
                    new BatteryDialog(requireActivity()).show();
                } else {
                    startSleepSampling();
                }
            } else if (view == alarmContainer) {
                // Request code 2 has no branch in this fragment's onActivityResult.
                ContextUtil.startActivityForResult(getActivity(), AlarmManageActivity.class, 2);
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_btnAlarm");
            } else if (view == factorContainer) {
                openFactorPage();
            } else if (view == breatheContainer) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_click");
                Intent intent = new Intent(getContext(), BreatheSettingActivity.class);
                requireActivity().startActivity(intent);
            } else if (view == soundContainer) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_btnsounds");
                Intent intent = new Intent(getContext(), MusicListActivity.class);
                requireActivity().startActivity(intent);
            }
        }
    };

    private void openFactorPage() {
        // Request code 1001 is matched in onActivityResult, which rebuilds the factor label from
        // the selected names.
        ContextUtil.startFragmentActivityForResult(getFragment(), FactorDialogActivity.class, 1001);
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_btnMore");
        FirebaseEventUtil.sendSimpleEvent(getContext(), "sleep_Facotrs");
    }

    public static void setImageResourceSafely(ImageView view, @DrawableRes int resourceId) {
        // Skips a null view or the -1 sentinel, and only logs any error thrown while setting the
        // image.
        if (view == null || resourceId == -1) {
            return;
        }
        try {
            view.setImageResource(resourceId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the start time, inserts a section row keyed by a fresh handle from SleepTimeRange,
     * saves that handle, then posts a SectionRecord with the next sample id and STATE_IDLE before
     * opening the next screen. Any throwable is only logged, so steps that ran before a failure
     * stay in effect.
     */
    public void startSleepSampling() {
        try {
            SleepTimeRange txr = new SleepTimeRange(0, 0);
            long timeHandle = txr.nextId();
            long time = getCurrentMinuteMillis();
            // When MainActivity.wasStatusBarShown is set, the minute is taken from
            // TimeSync.currentTime instead of the device clock, with seconds and milliseconds
            // cleared the same way.
            if (MainActivity.wasStatusBarShown) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(TimeSync.currentTime());
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                time = calendar.getTimeInMillis();
            }
            SleepingActivity.writeStartTime(getContext(), time);
            List<List<String>> list = FactorDbHelper.getInstance(getContext()).getSelectedFactorGroups();
            long appVcode = ContextUtil.getVersionCode(getContext());
            SampleDbHelper db = SampleDbHelper.getInstance(getContext());
            // The section's first sample id is one past the last id in the sample sequence; a last
            // id of 4120 gives 4121, and this same id goes into the SectionRecord.
            long nextInsertId = db.queryLastSampleIdFromSequence() + 1;
            // Requires getSelectedFactorGroups to return at least two lists: the first is stored
            // as its toString form, the second as JSON. 8 * 3600 * 1000 is 28,800,000 ms, eight
            // hours.
            db.insertSection(timeHandle, time, -1, STATE_IDLE, nextInsertId, -1, String.valueOf(list.get(0)),
                    JsonUtil.INSTANCE.toJson(list.get(1)),
                    0, appVcode, 8 * 3600 * 1000, TimeSync.currentTime());
            SleepingActivity.writeSectionStartId(getContext(), timeHandle);
            FirebaseEventUtil.logMessage(TAG, "vol::MP3::mRunnable, next_insert_sample_id = " + nextInsertId);
            EventBus.getDefault().post(new SleepSamplingService.SectionRecord(nextInsertId, time, STATE_IDLE));
            PreferenceUtil.putIntPref("SleepingActivity_create_count", 0);
            // The factor label is reset 500 ms later through the handler rather than at once.
            Message msg = handler.obtainMessage(MSG_SHOW_FACTORS);
            handler.sendMessageDelayed(msg, 500);
            // Without RECORD_AUDIO the permission guide opens under request code 3, whose result
            // opens SleepingActivity with code 1; with the permission, SleepingActivity opens
            // directly.
            boolean access = getContext().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
            if (!access) {
                ContextUtil.startFragmentActivityForResult(getFragment(), GuidePermissionActivity.class, 3);
            } else {
                ContextUtil.startActivityForResult(getActivity(), SleepingActivity.class, 1);
            }
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_btnStartSleep");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    GiftBoxDialog giftBoxDialog;
    public void dismissGiftBox() {
        // Does nothing when no gift box dialog has been assigned or it is not showing.
        if (giftBoxDialog != null && giftBoxDialog.isShowing()) {
            giftBoxDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored; only the request code chooses the action.
        super.onActivityResult(requestCode, resultCode, data);
        if (3 == requestCode) {
            ContextUtil.startActivityForResult(getActivity(), SleepingActivity.class, 1);
        } else if (1001 == requestCode) {
            // Joins the selected factor names with "/" and no trailing separator, so [Coffee,
            // Stress] gives "Coffee/Stress". An empty selection restores the default label.
            StringBuilder sb = new StringBuilder();
            List<String> selectList = FactorDbHelper.getInstance(getContext()).getSelectedFactorNames();
            if (selectList.size() > 0) {
                for (int i = 0; i < selectList.size(); i++) {
                    String name = selectList.get(i);
                    if (i == selectList.size() - 1) {
                        sb.append(name);
                    } else {
                        sb.append(name).append("/");
                    }
                }
                factorText.setText(sb.toString());
            } else {
                factorText.setText(R.string.sleep_factors);
            }
        } else if (3 == requestCode) {
            startSleepSampling();
        }
    }

    private void showFactorsText() {
        factorText.setText(R.string.sleep_factors);
    }

    @Override
    public void onDestroy() {
        // Removing every callback and message stops both the tick and any pending factor reset
        // from running after destruction.
        super.onDestroy();
        popularView.stopFloating();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        popularView.pauseFloating();
        // Only the tick is removed here; a pending factor-label message still runs while paused.
        handler.removeMessages(MSG_TIME_TICK);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAlarmText();
        popularView.resumeFloating();
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_Show");
        try {
            // Rating errors are only logged, so a database failure cannot stop the clock tick
            // below from starting.
            showRatingIfNeeded();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Starts the tick chain at once; because onPause removes it, each resume starts one chain.
        handler.obtainMessage(MSG_TIME_TICK).sendToTarget();
    }

    public void onPostResume() {
    }

    /**
     * Opens a fixed referral link in the browser and logs a click event.
     */
    private void openShopLink(View view) {
        String url = "https://shop.example/?rcode=REFERRAL";
        ContextUtil.openUrl(getContext(), url);
        FirebaseEventUtil.sendSimpleEvent(getContext(), "dianshang_show");
    }

    public void hideAdContainer() {
        // Does nothing if called before createView has assigned the ad area.
        if (null != adContainer) {
            adContainer.setVisibility(View.GONE);
        }
    }

    public static class Placeholder {

    }
}
