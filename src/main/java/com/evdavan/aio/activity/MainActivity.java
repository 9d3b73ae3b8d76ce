/*
 * Home screen with four tabs (sleep, records, trends, more): a RadioGroup drives a ViewPager2 that
 * has swiping turned off, and a mini player bar follows MusicPlayerUtils events. Around that it
 * runs subscription and ad logic, and a limited-time offer banner with a live countdown. In
 * onCreate, subscriptions are queried, the intent is read, views are built and startup tasks
 * begin; onPostCreate then watches the VIP preference and checks for upgrades, and onResume
 * handles deep links, VIP sync, the banner and the open ad. noiseCountDownTimer is shared by the
 * banner, the VIP preference listener and onDestroy, and launchCount carries across resumes.
 */
package com.evdavan.aio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.bean.SleepBanner;
import com.evdavan.aio.bean.UpgradeEntity;
import com.evdavan.aio.fragment.HomeFragment;
import com.evdavan.aio.fragment.MoreFragment;
import com.evdavan.aio.fragment.RecordDayFragment;
import com.evdavan.aio.fragment.SleepFragment;
import com.evdavan.aio.fragment.TrendFragment;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.entity.SongInfo;
import com.evdavan.aio.music.listenter.OnDefaultProgressListener;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.viewmodel.MainViewModel;
import com.evdavan.aio.viewmodel.SleepViewModel;
import com.evdavan.aio.vip.RemoteConfigManager;
import com.evdavan.aio.vip.SecondVipActivity;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.aio.vip.hms.EmptyVipStub;
import com.evdavan.aio.vip.hms.HmsInit;
import com.evdavan.aio.vip.hms.ProductType;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.admob.AdMobUtils;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.play.AlarmPlayer;
import com.evdavan.control.upgrade.UpgradeHelper;
import com.evdavan.view.OutAppDialog;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.audio.db.FactorDbHelper;
import app.logging.core.Log2;

import util.DeepLinkUtils;
import util.MathUtil;
import util.PreferenceKeys;
import util.RecommendUtils;
import util.StatusBarUtil;
import util.TimeFormatter;
import util.TimeRangeUtils;
import util.TimeSync;
import util.StatusBarHelper;
import util.AppStartup;
import util.LogUtil;
import util.TaskRunner;
import util.android.support.CommonActivity;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

public class MainActivity extends CommonActivity {
    public static final String TAG = "MainActivity";
    public static boolean wasStatusBarShown;
    public static final String PAGE_INDEX = "page_index";
    /**
     * Static one-shot flag: onResume switches to the sleep tab when it is set and then clears it,
     * so later resumes keep the user's tab.
     */
    public static boolean shouldResumeSleepPage;
    private RadioGroup mainRadioGroup;
    public ViewPager2 viewPager;
    /**
     * Page instances for the pager; init replaces sleepFragment and trendFragment with restored
     * ones after a recreation, so calls on these fields reach the pages on screen.
     */
    SleepFragment sleepFragment = new SleepFragment();
    HomeFragment homeFragment = new HomeFragment();
    TrendFragment trendFragment = new TrendFragment();
    /**
     * Pager index chosen by onTabChecked: 0 sleep, 1 records, 2 trends, 3 more.
     */
    int currentPageIndex = 0;

    private View soundPlayContainer;
    private ImageView soundCloseIcon;
    private ImageView soundPlayButton;
    private View soundLoadingView;
    private ImageView soundCoverImage;
    private ProgressWheel soundProgress;
    private TextView soundNameText;
    public LinearLayoutCompat pageContainer;
    public RelativeLayout giveLiveLayout;
    public LottieAnimationView playLottie;
    public TextView timeText;
    List<Fragment> fragmentList;
    MainViewModel mainViewModel;
    /**
     * Runs the offer countdown and also marks that one is running, so updateNoiseBanner starts
     * only one; it is cancelled on a VIP change or in onDestroy.
     */
    private CountDownTimer noiseCountDownTimer;
    OutAppDialog outAppDialog;
    /**
     * One listener serves the whole mini player bar and tells views apart by identity: close stops
     * playback and hides the bar, the bar body opens the full player, and the play or loading view
     * toggles playback.
     */
    private final View.OnClickListener soundClickListener = v -> {
        if (v == soundCloseIcon) {
            MusicPlayerUtils.INSTANCE.stop();
            soundPlayContainer.setVisibility(View.GONE);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Sounds_Playbar_stop");
        } else if (v == soundPlayContainer) {
            Intent intent = new Intent(getContext(), MusicPlayActivity.class);
            startActivity(intent);
        } else if (v == soundPlayButton || v == soundLoadingView) {
            MusicPlayerUtils.INSTANCE.playOrPause();
        }
    };
    /**
     * After a completed purchase the sleep page's ad area is hidden; results of purchase queries
     * are ignored here.
     */
    RemoteConfigManager.PurchaseListener purchaseListener = new RemoteConfigManager.PurchaseListener() {
        @Override
        public void onPurchased(List<Purchase> purchases) {
            if (null != sleepFragment) {
                sleepFragment.hideAdContainer();
            }
        }

        @Override
        public void onPurchasesQueried(List<Purchase> purchases) {

        }
    };

    /**
     * The query result arrives as a key string, and only the success key leads on to a query of
     * non-consumable purchases. Returns null as the Kotlin Unit result.
     */
    private Unit handlePurchaseCallback(String key) {
        if ("OnSuccessListener".equals(key)) {
            VipPriceHelper.formatter.queryPurchases(getActivity(), ProductType.NON_CONSUMABLE, MainActivityStringAction.INSTANCE);
        }
        return null;
    }

    /**
     * Posts an EmptyVipStub on the default EventBus when a non-consumable query reports success;
     * any other result does nothing.
     */
    static void onNonConsumableResult(String result) {
        if ("OnSuccessListener".equals(result)) {
            EventBus.getDefault().post(new EmptyVipStub());
        }
    }

    /**
     * The app-open ad gives no reward here.
     */
    static void onAppOpenAdClosed() {
    }

    /**
     * The dialog shows only when the installed version code is at least fromVersion and below
     * toVersion. For example, with from 10 and to 15, version 12 shows it while 15 and 9 do not.
     */
    private void showUpgradeDialog(UpgradeEntity upgradeEntity) {
        int upgradeVersion = ContextUtil.getVersionCode(getContext());
        if (upgradeVersion < upgradeEntity.getToVersion() && upgradeVersion >= upgradeEntity.getFromVersion()) {
            UpgradeHelper.showUpgradeDialog(getActivity(), upgradeEntity);
        }
    }

    /**
     * Acts only on the VIP key: ads leave the sleep page, the home page refreshes, and a running
     * offer countdown is stopped and marked ended (3), so updateNoiseBanner keeps the banner
     * hidden afterwards.
     */
    private void onVipPreferenceChanged(SharedPreferences sp, String key) {
        if ("key_int_is_vip".equals(key)) {
            if (null != sleepFragment) {
                sleepFragment.hideAdContainer();
            }
            if (null != homeFragment) {
                homeFragment.requestRefresh();
            }
            CountDownTimer countDownTimer = this.noiseCountDownTimer;
            if (null != countDownTimer) {
                countDownTimer.cancel();
                this.noiseCountDownTimer = null;
                giveLiveLayout.setVisibility(View.GONE);
                PreferenceUtil.putIntPref("noise_pro", 3);
                playLottie.cancelAnimation();
            }
        }
    }

    /**
     * Passes the banner's key and url to CelebrationActivity as extras.
     */
    private void openCelebration(SleepBanner sleepBanner) {
        Intent intent = new Intent(this, CelebrationActivity.class);
        intent.putExtra("key", sleepBanner.getKey());
        intent.putExtra("url", sleepBanner.getUrl());
        startActivity(intent);
    }

    private void refreshAdState() {
        RecommendUtils.INSTANCE.openRecommend(this);
    }

    /**
     * Receives the outcome of the subscription product query made in showSleepBanner. On success
     * the recommend page opens 500 ms later through a Handler on the calling thread's looper.
     */
    private Unit onDelayedAdResult(Boolean isSuccess) {
        if (isSuccess) {
            new Handler().postDelayed(() -> {
                refreshAdState();
            }, 500L);
        } else {
            // No recommend page follows, so a pending deep link may open now (onResume).
            DeepLinkUtils.INSTANCE.show();
        }
        return null;
    }

    private void logAdRequest() {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Ad_Records_Request");
    }

    /**
     * Of the resumes that pass the count check, each loads the open ad, but it is shown only when
     * remote config allows app-open ads, no sleep stop is pending, and the user is not VIP.
     */
    private void showResumeAd() {
        int diff = 2;
        // The first resume is skipped; ads are tried on the next two resumes only.
        if (launchCount == 0) {
            launchCount++;
            return;
        }
        if (launchCount > diff) {
            return;
        }
        launchCount++;
        AdMobUtils admobUtils = AdMobUtils.INSTANCE;
        admobUtils.loadOpenAd(this, false);
        RecommendUtils recommendUtils = RecommendUtils.INSTANCE;
        if (recommendUtils.isShowAppOpen() && !SleepSamplingService.stopRequested) {
            if (!VipSettings.isVip()) {
                admobUtils.showOpenAd(this, true, MainActivityVoidAction.INSTANCE);
            }
        }
    }

    /**
     * Builds a fixed-window banner and tests whether now falls in its window, then queries
     * subscription product info; the success flag goes to onAdResultCallback, which picks between
     * the recommend page and a deep link.
     */
    private void showSleepBanner() {
        SleepBanner sleepBanner = new SleepBanner();
        sleepBanner.setKey("SleepDay");
        sleepBanner.setStart("2022-05-04 23:59:59");
        sleepBanner.setEnd("2022-05-06 24:59:59");
        TimeRangeUtils timeRangeUtils = TimeRangeUtils.INSTANCE;
        if (timeRangeUtils.isInRange(sleepBanner.getStart(), sleepBanner.getEnd())) {
            TextUtils.isEmpty(sleepBanner.getKey());
        }
        VipPriceHelper.formatter.queryProductInfos(getActivity(), ProductType.SUBS, isSuccess -> onAdResultCallback(isSuccess));
    }

    /**
     * Skipped while a sleep stop is pending; otherwise the interstitial is loaded only when
     * determineShowAd allows this placement with the value 3.
     */
    private void showHomeInterstitial() {
        if (SleepSamplingService.stopRequested) {
            return;
        }
        AdMobUtils admobUtils = AdMobUtils.INSTANCE;
        if (admobUtils.determineShowAd("home_interstitial", 3)) {
            admobUtils.loadInterstitialAd(this, "home_interstitial", false);
        }
    }

    /**
     * Only VIP users pull the server report; non-VIP users make no server call here.
     */
    private void refreshVipState() {
        if (VipSettings.isVip()) {
            mainViewModel.pullServerReport(this);
        }
    }

    /**
     * The sleep (0) and more (3) pages get the image background, while records and trends get the
     * plain colour; any failure while setting it is only logged.
     */
    private void updatePageBackground(int position) {
        try {
            if (position == 0 || position == 3) {
                pageContainer.setBackgroundResource(R.drawable.main_img_bg);
            } else {
                pageContainer.setBackgroundResource(R.drawable.main_color_bg);
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Wires the mini player bar, the tab group and the pager, then binds to the music player. It
     * must run after the content view exists and before anything uses viewPager, pageContainer or
     * giveLiveLayout.
     */
    private void init() {
        soundPlayContainer = (View) findViewById(R.id.sound_play_container2);
        soundCloseIcon = (ImageView) soundPlayContainer.findViewById(R.id.set_time_iv2);
        soundCloseIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_sound_close));
        soundCloseIcon.setOnClickListener(soundClickListener);
        soundPlayButton = (ImageView) findViewById(R.id.sound_play2);
        soundLoadingView = (View) findViewById(R.id.sound_loading2);
        soundCoverImage = (ImageView) findViewById(R.id.sound_iv);
        soundProgress = (ProgressWheel) findViewById(R.id.sound_play_progress);
        soundNameText = (TextView) findViewById(R.id.sound_name2);
        soundPlayContainer.setOnClickListener(soundClickListener);
        soundPlayButton.setOnClickListener(soundClickListener);
        soundLoadingView.setOnClickListener(soundClickListener);
        pageContainer = (LinearLayoutCompat) findViewById(R.id.container);
        giveLiveLayout = (RelativeLayout) findViewById(R.id.give_live);
        playLottie = (LottieAnimationView) findViewById(R.id.play_lottie);
        timeText = (TextView) findViewById(R.id.time);
        // The bar starts hidden and appears only when the player reports a song or is found
        // already running below.
        soundPlayContainer.setVisibility(View.GONE);
        mainRadioGroup = (RadioGroup) findViewById(R.id.main_rg);
        // Every tab change, by touch or by a check in setPagerPage, goes through onTabChecked,
        // which moves the pager.
        mainRadioGroup.setOnCheckedChangeListener((radioGroup, checkId) -> onTabChecked(radioGroup, checkId));

        viewPager = (ViewPager2) findViewById(R.id.view_pager);
        fragmentList = new ArrayList<>();
        fragmentList.add(sleepFragment);
        fragmentList.add(new RecordDayFragment());
        fragmentList.add(trendFragment);
        fragmentList.add(new MoreFragment());
        // A recreated activity gets back the pages the pager showed, and the adapter does not
        // create them again, so the list and fields take those instead. The four page classes
        // differ, and the trends tab's own pages are of other classes.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            for (int i = 0; i < fragmentList.size(); i++) {
                if (fragmentList.get(i).getClass() == restored.getClass()) {
                    fragmentList.set(i, restored);
                }
            }
        }
        // Reading the typed fields back from the list makes them point at the restored instances
        // when there are any.
        sleepFragment = (SleepFragment) fragmentList.get(0);
        trendFragment = (TrendFragment) fragmentList.get(2);

        // createFragment hands out the listed instances instead of new ones, so each page is the
        // same object the fields refer to.
        FragmentStateAdapter fragmentStateAdapter = new FragmentStateAdapter(this) {

            @Override
            public int getItemCount() {
                return fragmentList.size();
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return fragmentList.get(position);
            }
        };
        viewPager.setAdapter(fragmentStateAdapter);
        // A limit equal to the page count keeps all four pages created, so their state survives
        // tab switches.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageSelected(int position) {
                updatePageBackground(position);
            }
        });
        // Swiping is off, so pages change only through the tabs or setPagerPage.
        viewPager.setUserInputEnabled(false);
        if (!VipSettings.isVip()) {
            logAdRequest();
        }
        MusicPlayerUtils musicPlayerUtils = MusicPlayerUtils.INSTANCE;
        // The listener is keyed by this class and removed under the same key in onDestroy.
        musicPlayerUtils.addListener(this.getClass(), new OnDefaultProgressListener() {
            @Override
            public void onClose() {
                MainActivity.this.soundPlayContainer.setVisibility(View.GONE);
            }

            @Override
            public void onCurrentSong(SongInfo songInfo) {
                // A new song shows the bar again, even after the user closed it.
                MainActivity.this.bindSongInfo(songInfo);
                MainActivity.this.soundPlayContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                MainActivity.this.soundLoadingView.setVisibility(View.GONE);
                MainActivity.this.soundPlayButton.setVisibility(View.VISIBLE);
                // The play button's selected state mirrors whether the player is playing.
                MainActivity.this.soundPlayButton.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
            }

            @Override
            public void onLongProgress(long duration, long current) {
                try {
                    // Progress is current over duration as a fraction: for example, 30000 of
                    // 120000 ms gives 0.25. If the call throws, the wheel resets to 0.
                    MainActivity.this.soundProgress.setProgress((float) MathUtil.divide(current, duration, 2));
                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.this.soundProgress.setProgress(0.0f);
                }
            }

            @Override
            public void onStart() {
                MainActivity.this.soundLoadingView.setVisibility(View.GONE);
                MainActivity.this.soundPlayButton.setVisibility(View.VISIBLE);
                MainActivity.this.soundPlayButton.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
            }
        });
        // When the player service is already running, the bar is shown and filled at once instead
        // of waiting for the next callback.
        if (musicPlayerUtils.isService()) {
            soundPlayContainer.setVisibility(View.VISIBLE);
            bindSongInfo(musicPlayerUtils.getCurrentSong());
        }
        TaskRunner.execute("AdvertisingIdClient", () -> {
        });
    }

    /**
     * Reads the requested page and the source screen from the current intent. In onCreate this
     * runs before init, while viewPager is still null, so setPagerPage skips and only onNewIntent
     * actually changes the page there.
     */
    private void initIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            setPagerPage(intent.getIntExtra(PAGE_INDEX, 0));
            // When coming from the sleeping screen it sets a stop request, which also holds back
            // the open ad and the interstitial, and then reopens SleepingActivity.
            if ("SleepingActivity".equalsIgnoreCase(getIntent().getStringExtra("extra_activity_from"))) {
                SleepSamplingService.stopRequested = true;
                ContextUtil.startActivityClass(getContext(), SleepingActivity.class);
            }
        }
    }

    /**
     * Set by the banner's close button and held only by this instance, so a recreated activity can
     * show the banner again.
     */
    private boolean noiseBannerClosed = false;

    // Shows the limited-time offer banner with a countdown of up to 180 minutes from its start time.
    private void updateNoiseBanner() {
        if (noiseBannerClosed) {
            return;
        }

        // noise_pro states used here: 2 means the offer is running and 3 means it ended; any other
        // value hides the banner.
        int pro = PreferenceUtil.getIntPref("noise_pro", 0);
        if (pro != 2) {
            giveLiveLayout.setVisibility(View.GONE);
            return;
        }

        // A missing start time defaults to now, which gives 0 elapsed minutes and the full
        // countdown.
        long startTime = PreferenceUtil.getLongPref("noise_pro_time", TimeSync.currentTime());
        long elapsedMillis = TimeSync.currentTime() - startTime;
        int elapsedMinutes = (int) (elapsedMillis / (60 * 1000));

        // After 180 minutes the offer is marked ended, so it stays hidden on later resumes.
        if (elapsedMinutes > 180) {
            giveLiveLayout.setVisibility(View.GONE);
            PreferenceUtil.putIntPref("noise_pro", 3);
            return;
        }
        giveLiveLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.close).setOnClickListener(this::closeNoiseBanner);
        // Once a timer exists, later resumes only refresh visibility and the close listener while
        // the timer keeps ticking.
        if (noiseCountDownTimer != null) {
            return;
        }

        giveLiveLayout.setOnClickListener(v -> openVipWebPage(startTime, v));
        playLottie.playAnimation();

        // Counts down the whole minutes left, ticking each second. For example, 45 minutes elapsed
        // gives (180 − 45) × 60000 = 8,100,000 ms; seconds already passed in the current minute
        // are not subtracted.
        noiseCountDownTimer = new CountDownTimer((180 - elapsedMinutes) * 60000L, 1_000L) {

            @Override
            public void onFinish() {
                giveLiveLayout.setVisibility(View.GONE);
                PreferenceUtil.putIntPref("noise_pro", 3);
                playLottie.cancelAnimation();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining ms into zero-padded h:m:s. For example, 8,100,000 ms gives
                // 2 h, a remainder of 900,000 ms gives 15 min and 0 s, so the text reads 02:15:00.
                int hours = (int) (millisUntilFinished / (60 * 60 * 1000));
                int minutes = (int) (millisUntilFinished % (60 * 60 * 1000) / (60 * 1000));
                int seconds = (int) (millisUntilFinished % (60 * 1000) / 1000);

                StringBuffer sbf = new StringBuffer();
                sbf.append(hours < 10 ? "0" + hours : "" + hours).append(":")
                        .append(minutes < 10 ? "0" + minutes : "" + minutes).append(":")
                        .append(seconds < 10 ? "0" + seconds : "" + seconds);

                timeText.setText(sbf.toString());
            }
        }.start();
    }

    /**
     * Static so other screens can call it. diffDay −3 and −4 show the manage-subscription dialog
     * with the suspension or retention text and stop there; any other value opens the VIP page
     * with request code 1002 and logs the purchase-button event. Any Throwable is only logged.
     */
    public static void showVipDialog(Activity activity, int diffDay) {
        try {
            LogUtil.logError(TAG, "onClick, mVipContainer");

            if (diffDay == -3) {
                VipSettings.showManageSubscriptionDialog(activity, R.string.google_suspension_period_content);
                return;
            } else if (diffDay == -4) {
                VipSettings.showManageSubscriptionDialog(activity, R.string.google_retention_period_content);
                return;
            }

            VipNavigator.startVipPage(activity, "MainActivity", -1, "sleep_icon", 1002);
            FirebaseEventUtil.sendSimpleEvent(activity, "Records_btnPurchasePro");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the bar only for MusicEntity songs; null or other SongInfo types leave it as it was.
     */
    private void bindSongInfo(SongInfo songInfo) {
        if (null == songInfo) {
            return;
        }
        if (songInfo instanceof MusicEntity) {
            MusicEntity musicEntity = (MusicEntity) songInfo;
            // The cover is center-cropped and then circle-cropped, with the logo as placeholder.
            // getContext returns the application context, so Glide does not tie this load to the
            // activity's lifecycle.
            Glide.with(getContext()).asBitmap()
                    .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new CircleCrop())))
                    .placeholder(R.mipmap.ic_logo).load(musicEntity.getCover()).into(soundCoverImage);
            MusicPlayerUtils musicPlayerUtils = MusicPlayerUtils.INSTANCE;
            // The loading view shows only while the player buffers with its service running;
            // otherwise the play button shows with its playing state.
            if (musicPlayerUtils.isBuffer() && musicPlayerUtils.isService()) {
                soundLoadingView.setVisibility(View.VISIBLE);
                soundPlayButton.setVisibility(View.GONE);
            } else {
                soundLoadingView.setVisibility(View.GONE);
                soundPlayButton.setVisibility(View.VISIBLE);
                soundPlayButton.setSelected(musicPlayerUtils.isPlaying());
            }
            soundNameText.setText(musicEntity.getName());
        }
    }

    private void registerPrefListener() {
        PreferenceUtil.registerSpListener(prefChangeListener);
    }

    /**
     * Kept as a field so the same instance registered in onPostCreate can be unregistered in
     * onDestroy.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener
            = (sp, key) -> onVipPreferenceChanged(sp, key);

    /**
     * Non-VIP users get a subscription query whose result goes to onPurchaseCallback; a further
     * query without a callback runs for every user.
     */
    private void checkSubscription() {
        if (!VipSettings.isVip()) {
            VipPriceHelper.formatter.queryPurchases(getActivity(), ProductType.SUBS, key -> onPurchaseCallback(key));
        }

        VipPriceHelper.formatter.queryPurchases(getActivity(), ProductType.SUBS, null);
    }

    /**
     * Runs only after a successful purchase-API response has been recorded. The stored upgrade
     * time goes to the view model, and each entity it emits is filtered by version in
     * showUpgradeDialog.
     */
    private void queryUpgrade() {
        boolean isResponseOk = PreferenceUtil.getBooleanPref("api_purchase_response_ok", Boolean.FALSE);
        if (!isResponseOk) {
            return;
        }
        long time = PreferenceUtil.getLongPref("UpgradeHelperupgrade_time", 0L);
        SleepViewModel sleepViewModel = new ViewModelProvider(this).get(SleepViewModel.class);
        sleepViewModel.checkUpgrade(time, getContext()).observe(this, upgradeEntity -> {
            showUpgradeDialog(upgradeEntity);
        });
    }

    private void closeNoiseBanner(View view) {
        giveLiveLayout.setVisibility(View.GONE);
        noiseBannerClosed = true;
    }

    /**
     * The banner's start time is added as the t parameter of the page address, which opens in
     * WebViewActivity.
     */
    private void openVipWebPage(long startTime, View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://promo.example/five/#/sm/get-vip?t=" + startTime);
        ContextUtil.startIntent(this, intent);
    }

    /**
     * Maps the checked tab to a page index and jumps there without animation. Selecting trends
     * also asks the trends page for its rewarded ad, and any failure there is only logged.
     */
    private void onTabChecked(RadioGroup radioGroup, int checkId) {
        switch (checkId) {
            case R.id.record:
                currentPageIndex = 1;
                break;
            case R.id.sleep:
                currentPageIndex = 0;
                break;
            case R.id.trends:
                currentPageIndex = 2;
                if (null != trendFragment) {
                    try {
                        trendFragment.showRewardedAdTrends();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.more:
                currentPageIndex = 3;
                break;
        }
        viewPager.setCurrentItem(currentPageIndex, false);
    }

    /**
     * Moves the pager and checks the matching tab; a tab change triggers onTabChecked, which sets
     * the same page again. Any index other than sleep, record or trend selects the more tab. Does
     * nothing before init has created the pager.
     */
    public void setPagerPage(int page) {
        if (null != viewPager) {
            viewPager.setCurrentItem(page,false);
            if (page == MainTab.SLEEP.getIndex()) {
                ((RadioButton) findViewById(R.id.sleep)).setChecked(true);
            } else if (page == MainTab.RECORD.getIndex()) {
                mainRadioGroup.check(R.id.record);
            } else if(page == MainTab.TREND.getIndex()){
                mainRadioGroup.check(R.id.trends);
            }else {
                mainRadioGroup.check(R.id.more);
            }
        }
    }

    /**
     * Lets callers pass a MainTab value; only its index is used.
     */
    public void setCurrentTab(MainTab tab) {
        String msg = "setPagerCurrent, pager = " + tab;
        setPagerPage(tab.getIndex());
    }

    /**
     * Returns the application context rather than the activity, so the queries and VIP pages here
     * use getActivity() when they need an activity.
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
    protected boolean enableImmersiveMode() {
        return false;
    }

    /**
     * Request code 1 clears the selected factors whatever the result; a RESULT_OK result also
     * switches to the records tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (1 == requestCode) {
            FactorDbHelper.getInstance(getContext()).resetSelected();

            if (RESULT_OK == resultCode) {
                setCurrentTab(MainTab.RECORD);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.main_activity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The status bar is made transparent before super.onCreate; any exception in the try block
        // below is only logged, and the rest of onCreate still runs.
        StatusBarHelper.makeStatusBarTransparent(this);
        super.onCreate(savedInstanceState);
        try {
            EventBus.getDefault().register(this);
            checkSubscription();
            initIntent();
            init();
            AppStartup.getInstance().start();
            TimeFormatter.updateIs24HourFormat(this);

            MusicPlayerUtils.INSTANCE.withNoticeActivity(MusicPlayActivity.class.getName());

            mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
            // VIP users trigger the meditation call at most once per 86,400,000 ms (24 h), and the
            // timestamp is stored only when the call runs.
            long meditationService = PreferenceUtil.getLongPref(PreferenceKeys.meditationService, 0L);
            if (System.currentTimeMillis() - meditationService > 86400000 && VipSettings.isVip()) {
                mainViewModel.meditation(this);
                PreferenceUtil.putLongPref(PreferenceKeys.meditationService, System.currentTimeMillis());
            }
            mainViewModel.initMixMusic();

            // When the alarm service flags a future alarm, the sleeping screen opens in a new task
            // with the alarm extras.
            if (AlarmForegroundService.isInFuture) {
                Intent intent = new Intent(this, SleepingActivity.class);
                intent.putExtra("extra_int_event", 1);
                intent.putExtra("extra_alarm_notifier", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ContextUtil.startIntent(getApplicationContext(), intent);
            }

            SecondVipActivity.setActivityShowed(getContext(), true);

            if (TextUtils.isEmpty(PreferenceKeys.emptyValue)) {
                TaskRunner.execute("GAID", () -> {
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!VipSettings.isVip()) {
            try {
                // For a stored first-open time with no countdown started, the VIP page opens once.
                // Its countdown starts, and the preference is set to Long.MAX_VALUE so this branch
                // is not taken again; in every other case the product query in showSleepBanner
                // runs.
                long firstOpenTime = PreferenceUtil.getLongPref("AppFirstOpenTime_v161", Long.MAX_VALUE);
                if (firstOpenTime < Long.MAX_VALUE && SecondVipActivity.getCountdownStartTime(getContext(), 0L) == 0L) {
                    SecondVipActivity.setCountdownStartTime(getContext(), System.currentTimeMillis());
                    VipNavigator.startVipPage(getActivity(), "main", -1, "main", 1002);
                    PreferenceUtil.putLongPref("AppFirstOpenTime_v161", Long.MAX_VALUE);
                } else {
                    showSleepBanner();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            // VIP users get no recommend page, so a pending deep link may open now (onResume).
            DeepLinkUtils.INSTANCE.show();
        }

        // VIP users without the mix-music flag fetch the challenge status.
        if (VipSettings.isVip() && !PreferenceUtil.getBooleanPref(PreferenceKeys.mixMusic, Boolean.FALSE)) {
            SleepViewModel sleepViewModel = new ViewModelProvider(this).get(SleepViewModel.class);
            sleepViewModel.getChallengeStatus();
        }
        // Runs after init, so the pager exists and the sleep tab gets checked.
        setCurrentTab(MainTab.SLEEP);
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(getContext());
        ViewGroup container = pageContainer;
        // Adds the status-bar height to the top padding, because the status bar was made
        // transparent and the content would otherwise sit under it.
        container.setPadding(container.getPaddingLeft(), statusBarHeight + pageContainer.getPaddingTop(),
                pageContainer.getPaddingRight(), pageContainer.getPaddingBottom());
        HmsInit.INSTANCE.init(getActivity());
    }


    @Override
    protected void onDestroy() {
        // Cancelling the timer stops ticks that would touch this activity's views after it is
        // destroyed. The calls that follow undo the registrations made in onCreate, onPostCreate
        // and init.
        super.onDestroy();

        CountDownTimer countDownTimer = noiseCountDownTimer;
        if (null != countDownTimer) {
            countDownTimer.cancel();
            noiseCountDownTimer = null;
        }

        EventBus.getDefault().unregister(this);
        PreferenceUtil.unregisterSpListener(this.prefChangeListener);
        MusicPlayerUtils.INSTANCE.removeListener(this.getClass());
        AlarmPlayer.getInstance(getContext()).release();
        DeepLinkUtils.INSTANCE.destroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final RemoteConfigManager.PurchaseSuccessEvent event) {
        VipSettings.isVip();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which initIntent reads; the pager
        // exists by now, so the page switch takes effect.
        setIntent(intent);
        initIntent();
        Log2.logMessage("onNewIntent");
    }

    /**
     * Counts resumes for showResumeAd and stops growing once it passes 2.
     */
    int launchCount = 0;
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate: it clears factor selections, starts watching the VIP preference and
        // checks for an upgrade.
        FactorDbHelper.getInstance(getContext()).resetSelected();
        registerPrefListener();
        queryUpgrade();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shouldResumeSleepPage) {
            setCurrentTab(MainTab.SLEEP);
            shouldResumeSleepPage = false;
        }

        DeepLinkUtils deepLinkUtils = DeepLinkUtils.INSTANCE;
        // A pending deep link opens here only when it is marked for display on the main screen.
        if (deepLinkUtils.isDeepLink() && deepLinkUtils.getMainDisplay()) {
            deepLinkUtils.startActivity(this);
        }

        // VIP users' nights and trends are synced with the server (at most once a day).
        refreshVipState();

        // VIP users see no offer banner and no open ad, so the rest of the method is skipped.
        if (VipSettings.isVip()) {
            giveLiveLayout.setVisibility(View.GONE);
            return;
        }

        updateNoiseBanner();
        showResumeAd();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SleepingActivity.SectionEndEvent event) {
        // When a sleep session section ends, the factor selection is cleared and the records tab
        // is shown.
        FactorDbHelper.getInstance(getContext()).resetSelected();
        setCurrentTab(MainTab.RECORD);
    }

    /**
     * Wrappers that return null as Kotlin Unit, so they can serve as callbacks for the billing
     * helper.
     */
    public Unit onPurchaseCallback(String key) {
        handlePurchaseCallback(key);
        return null;
    }

    public void openBanner(SleepBanner banner) {
        openCelebration(banner);
    }

    public Unit onAdResultCallback(Boolean isSuccess) {
        onDelayedAdResult(isSuccess);
        return null;
    }

}
