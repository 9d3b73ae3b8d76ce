/*
 * Launch screen that routes the user onward after a short delay. onCreate sends analytics, records
 * first-open times, fetches config if it is stale, starts the ad SDK for non-VIP users, refreshes
 * the upgrade token on a background task, and posts a message that calls navigateNext after 500
 * ms. navigateNext opens MainActivity, flagged as coming from SleepingActivity, when an unfinished
 * sleep session is under a day old. Otherwise non-VIP users who have not yet been shown
 * SecondVipActivity go to GuideActivity and everyone else goes to MainActivity; every path
 * finishes this screen. onPreCreate and handleSchemeIntent can finish the splash early.
 */
package com.evdavan.aio.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.audio.db.SampleDbHelper;

import app.logging.core.Log2;

import com.evdavan.aio.R;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.viewmodel.SleepViewModel;
import com.evdavan.aio.vip.SecondVipActivity;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.ReferrerManager;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.admob.AdMobUtils;
import com.evdavan.control.upgrade.UpgradeHelper;

import util.DeepLinkUtils;
import util.LogUtil;
import util.TaskRunner;
import util.TimeUtils;
import util.analytics.FirebaseEventUtil;
import util.android.support.ActivityCounter;
import util.android.support.CommonActivity;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

public class SplashActivity extends CommonActivity {

    public static final String TAG = "SplashActivity";
    /**
     * 是否第一次启动
     */
    public static final String IS_FIRST_OPEN = "is_first_open";
    /**
     * Used as a key both by PreferenceUtil, where the guide path rewrites it on each visit, and by
     * the "SharedPreferences2" file, where onPostCreate writes it only once.
     */
    public static final String FIRST_OPEN_TIME = "AppFirstOpenTime";

    /**
     * Resolves to "AppFirstOpenTime_v161"; onCreate writes it only while the stored value is still
     * the -1 default.
     */
    public static final String FIRST_OPEN_TIME_V161 = FIRST_OPEN_TIME + "_v161";

    /**
     * Any message it receives triggers navigateNext; onCreate posts the only one, delayed 500 ms,
     * and the handler runs on the thread that created the activity.
     */
    @SuppressLint("HandlerLeak") private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            navigateNext();
        }
    };


    private TextView textView;

    /**
     * Source tag copied from the intent's "extra_activity_from" and passed on to the next screen
     * when not empty.
     */
    private String activityFrom;

    /**
     * Refreshes the stored token at most once every 86,400,000 ms (24 h); the 0 default makes the
     * first run always refresh. With no context it returns before updating the time, so the next
     * call tries again.
     */
    private void refreshUpgradeToken() {
        long currentTimeMillis = System.currentTimeMillis();
        long longPref = PreferenceUtil.getLongPref("UpgradeHelpertoken_time", 0);
        if (currentTimeMillis - longPref > 24 * 60 * 60 * 1000L) {
            if (getContext() == null) return;
            PreferenceUtil.putStringPref("UpgradeHelper_token", UpgradeHelper.fetchToken());
            PreferenceUtil.putLongPref("UpgradeHelpertoken_time", System.currentTimeMillis());
        }
    }


    /**
     * True only when the last section mark is 1 and the stored start time is under 24 hours old;
     * for example, a start 25 hours ago gives a delta above 86,400,000 and returns false. A
     * missing start time reads as 0, so the delta is huge and the result is false.
     */
    private boolean hasUnfinishedSleeping() {
        long lastSectionMark = SampleDbHelper.getInstance(getContext()).queryLastSectionMark();
        LogUtil.e(TAG, "UNF::handleUnfinishedSleeping, lastSectionMark = " + lastSectionMark);
        if (lastSectionMark == 1L) {
            long readStartTime = SleepingActivity.readStartTime(getContext(), 0);
            long currentTimeMillis = System.currentTimeMillis() - readStartTime;
            LogUtil.e(TAG, "UNF::handleUnfinishedSleeping, delta = " + currentTimeMillis);
            return currentTimeMillis < (24 * 60 * 60 * 1000L);
        } else {
            return false;
        }
    }

    /**
     * Checks the intent's string form for the substring. When at least two activities are counted,
     * it finishes and drops the queued navigation message so no further screen opens. Any
     * Throwable is only printed.
     */
    private void handleSchemeIntent() {
        try {
            String string = getIntent().toString();
            if (string.contains("examplevendor")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Splash_Show_noiseweb");
                if (ActivityCounter.count >= 2) {
                    finish();
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /**
     * Runs on a TaskRunner task; exceptions from the token refresh are logged with a "GAID>>"
     * prefix instead of propagating.
     */
    private void initGaid() {
        try {
            refreshUpgradeToken();
        } catch (Exception e) {
            Log2.e("GAID>>" + e.getMessage());
        }
    }

    private void navigateNext() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            activityFrom = intent.getStringExtra("extra_activity_from");
        }
        if (hasUnfinishedSleeping()) {
            // Sets the service's static stop flag before MainActivity opens.
            SleepSamplingService.stopRequested = true;
            Bundle bundle = new Bundle();
            bundle.putString("extra_activity_from", "SleepingActivity");
            ContextUtil.startActivityWithBundle(getContext(), MainActivity.class, bundle);
            finish();
            return;
        }
        // The second argument is passed as false; the guide path runs only for non-VIP users for
        // whom this returns false.
        boolean isNeedShowLockVip = SecondVipActivity.isActivityShowed(getContext(), false);
        if (!VipSettings.isVip() && !isNeedShowLockVip) {
            Bundle bundle2 = new Bundle();
            if (!TextUtils.isEmpty(activityFrom)) {
                bundle2.putString("extra_activity_from", activityFrom);
            }
            ContextUtil.startActivityWithBundle(getContext(), GuideActivity.class, bundle2);
            // This path rewrites FIRST_OPEN_TIME in PreferenceUtil on every visit.
            PreferenceUtil.putLongPref(FIRST_OPEN_TIME, System.currentTimeMillis());
            finish();
            return;
        } else {
            // The bundle stays null when there is no source tag, so MainActivity is started
            // without extras.
            Bundle bundle2 = null;
            if (!TextUtils.isEmpty(activityFrom)) {
                bundle2 = new Bundle();
                bundle2.putString("extra_activity_from", activityFrom);
            }
            ContextUtil.startActivityWithBundle(getContext(), MainActivity.class, bundle2);
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The deep link is analysed before anything else reads the intent.
        DeepLinkUtils.INSTANCE.analysis(getIntent());
        // Queues the delayed navigation; onDestroy and handleSchemeIntent remove it if the splash
        // ends first.
        handler.sendEmptyMessageDelayed(0, 500);

        ReferrerManager mgr = ReferrerManager.getInstance();
        String referrer = mgr.getReferrer(getContext());
        // onInit is an empty hook called before the referrer event is sent.
        onInit();
        if (!TextUtils.isEmpty(referrer)) {
            // The referrer is sanitised with "_" as the replacement and cut to 28 characters
            // before it is sent as the "referrer" event.
            String sRef = mgr.sanitizeText(referrer, "_");
            String truncate = mgr.truncate(sRef, 28);
            FirebaseEventUtil.sendStringEvent(getContext(), "referrer", truncate);
        }

        try {
            // -1 means the key was never written, so only the first launch stores a time.
            if (PreferenceUtil.getLongPref(FIRST_OPEN_TIME_V161, -1) == -1) {
                PreferenceUtil.putLongPref(FIRST_OPEN_TIME_V161, System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //load config
        long lastFetched = PreferenceUtil.getLongPref(SleepViewModel.configKey, 0);
        // 24 × 3,600,000 = 86,400,000 ms fits in an int; config is fetched when it has never been
        // fetched (stored 0) or the last fetch is more than a day old.
        if (System.currentTimeMillis() - lastFetched > 24 * 3600000) {
            SleepViewModel viewModel = new SleepViewModel();
            viewModel.fetchConfig();
        }

        if (!VipSettings.isVip()) {
            // The ad SDK is initialised only for non-VIP users.
            AdMobUtils.INSTANCE.init(this);
        }

        // The token refresh runs on a background task so it does not hold up the splash.
        TaskRunner.execute("GAID", () -> {
            initGaid();
        });
        Bundle params = new Bundle();
        String format = TimeUtils.getSignature(getContext());
        params.putString("sign", format);
        FirebaseEventUtil.sendEvent(getContext(), "Splash_Show", params);

        // Runs last, after the navigation message is queued, so that it can cancel it.
        handleSchemeIntent();
    }

    public void onInit() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the pending message keeps navigateNext from running after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Consumes the Back key so the splash cannot be dismissed before routing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SharedPreferences sp = getContext().getSharedPreferences("SharedPreferences2",
                Context.MODE_PRIVATE);
        // A separate "SharedPreferences2" file keeps the first-ever open time; it is written once
        // and never overwritten.
        if (sp.getLong(FIRST_OPEN_TIME, -1) == -1) {
            sp.edit().putLong(FIRST_OPEN_TIME, System.currentTimeMillis()).apply();
        }
    }

    @Override
    protected void onPreCreate(Bundle savedInstanceState) {
        super.onPreCreate(savedInstanceState);
        // When this is not the task's root and the start came from a launcher MAIN intent, this
        // extra instance finishes before its content is set up.
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            if (mainIntent != null) {
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                    finish();
                }
            }
        }
    }

    public static void noOp() {
        //Nothing to do here.
    }

    @Override
    protected int getContentViewLayoutRes() { return R.layout.splash_activity; }

    @Override
    protected String getTag() { return TAG; }
}
