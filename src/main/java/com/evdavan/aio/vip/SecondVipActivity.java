/*
 * Runs a time-limited single-offer VIP screen that shows year plan SKU_19_99 against a
 * struck-through SKU_29_99 price. The countdown's start time lives in shared preferences, so it
 * survives leaving and reopening the screen. onPostCreate stores the start once and starts
 * countdownHandler, which reschedules itself every second and finishes the activity when the
 * window has passed. A true billing result pauses the ticks and records the time.
 * onPurchaseFinished, reached directly or through the activity result for request code 28194,
 * shifts the stored start forward by the paused span and restarts the ticks.
 */
package com.evdavan.aio.vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.evdavan.aio.R;
import com.evdavan.aio.vip.hms.ResultCallback;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;

import kotlin.Unit;

import util.NotificationHelper;
import util.SpanUtil;
import util.StatusBarHelper;
import util.analytics.FirebaseEventUtil;
import util.rxview.DensityUtil;
import util.rxview.RxView;
import util.ui.PreferenceUtil;

public class SecondVipActivity extends CommonVipActivity {

    public static final String TAG = "SecondVipActivity";
    /**
     * Countdown and shown-flag state is kept in this preferences file, opened in mode 0
     * (Context.MODE_PRIVATE); the duration key is read separately through PreferenceUtil.
     */
    public static final String PREFS_NAME = "SharedPreferences_Third";
    public static final String COUNTDOWN_SECONDS_KEY = "app_countdown_seconds";

    private static final int NO_FLAGS = 0;

    /**
     * Holds the time the billing flow began, and is overwritten with the elapsed milliseconds in
     * onPurchaseFinished.
     */
    private long startTime;
    private TextView countdownMinuteText;
    private TextView countdownSecondText;
    private TextView originPrice;
    private TextView newPrice;

    VipSku selectedSku = VipSku.SKU_19_99;

    /**
     * Each message is one tick; the no-argument Handler binds to the looper of the thread that
     * constructs the activity, and onDestroy clears its queue.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                long currTime = System.currentTimeMillis();
                long startTime = SecondVipActivity.getCountdownStartTime(SecondVipActivity.this.getContext(), -1);
                // Example: a start of 1,000,000 and the default 300 s give an end of 1,300,000; at
                // 1,120,000 diffMillis is 180,000 and the tick continues.
                long endTime = startTime + getCountdownMillis();
                long diffMillis = endTime - currTime;
                // Being outside the window, including when the start has been pushed into the
                // future, marks the countdown finished, finishes the activity and stops
                // rescheduling.
                if (currTime < startTime || currTime > endTime) {
                    setCountdownFinished(SecondVipActivity.this.getContext(), true);
                    SecondVipActivity.this.finish();
                    return;
                }
                // The next tick is queued before the labels are updated, so an exception while
                // formatting still leaves the countdown running.
                Message message = SecondVipActivity.this.countdownHandler.obtainMessage(0);
                SecondVipActivity.this.countdownHandler.sendMessageDelayed((Message) message, 1000);
                String[] timeParts = NotificationHelper.splitDurationParts(diffMillis);

                // Index 1 of the split goes to the minute label and index 0 to the second label.
                SecondVipActivity.this.countdownMinuteText.setText(timeParts[1]);
                SecondVipActivity.this.countdownSecondText.setText(timeParts[0]);

            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    };

    /**
     * Returned by getSoundName; onCreate replaces it with the extra_sound_name intent extra when
     * that is non-empty.
     */
    private String soundName2 = "pro_half_suc";

    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.restore_text) {
                SecondVipActivity.this.restorePurchases();
            }
        }
    };

    /**
     * Reads the duration in seconds from app_countdown_seconds, default 300, so the default is 300
     * * 1000 = 300,000 ms.
     */
    public static long getCountdownMillis() {
        long seconds = PreferenceUtil.getLongPref(COUNTDOWN_SECONDS_KEY, 300L);
        long millis = seconds * 1000L;
        return millis;
    }

    /**
     * Pushes the stored start later by the elapsed span, which extends the window by the same
     * amount; with no stored start it adds to the -1 default.
     */
    public static void addCountdownElapsed(Context context, long elapsedTimeMillis) {
        long oldStartTime = getCountdownStartTime(context, -1);
        setCountdownStartTime(context, oldStartTime + elapsedTimeMillis);
    }

    public static boolean isActivityShowed(Context context, boolean defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, NO_FLAGS).getBoolean("SecondVipActivityActivityShowed", defaultValue);
    }

    /**
     * VIP users never get an active countdown. Both ends are inclusive: with a start of 0 and
     * 300,000 ms, current times from 0 through 300,000 return true.
     */
    public static boolean isCountdownActive(Context context) {
        boolean isVipUser = VipSettings.isVip();
        if (isVipUser) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        long startTime = getCountdownStartTime(context, -1);
        long endTime = startTime + getCountdownMillis();
        if (currentTime < startTime || currentTime > endTime) {
            return false;
        } else {
            return true;
        }
    }

    public static void setActivityShowed(Context context, boolean showed) {
        context.getSharedPreferences(PREFS_NAME, NO_FLAGS).edit().putBoolean("SecondVipActivityActivityShowed", showed).apply();
    }

    public static void setCountdownFinished(Context context, boolean finished) {
        context.getSharedPreferences(PREFS_NAME, NO_FLAGS).edit().putBoolean("SecondVipActivityCountdownFinished", finished).apply();
    }

    public static void setCountdownStartTime(Context context, long startTime) {
        context.getSharedPreferences(PREFS_NAME, NO_FLAGS).edit().putLong("SecondVipActivityCountdownStartTime", startTime).apply();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void onBuyClicked(View view) throws Exception {
        launchBillingFlowOrLogin(this.selectedSku, createResultRunnable());
    }

    /**
     * Any failure is caught here, so onPostCreate still goes on to start the countdown.
     */
    private void updatePrices() {
        try {
            ProductDetails rawItem = RemoteConfigManager.getInstance().skuDetailsMap.get("year_19.99_ctybased_0401");
            if (rawItem != null) {
                String priceText = RemoteConfigManager.getPriceInfo(rawItem).getCurrencyCode() + " ";
                String.format("%.2f", Float.valueOf(RemoteConfigManager.getPriceInfo(rawItem).getPriceMicros() / 1000.0F / 1000.0F));
                getString(R.string.vip_halloween_activity_price_text_2);
            }

            // The discounted year price goes to newPrice and the regular one to originPrice;
            // onCreate must have bound both views before this runs.
            VipPriceHelper.formatter.setPriceText(newPrice, VipSku.SKU_19_99.getProductId(), getString(R.string.vip_sku_year), "$19.99");

            ProductDetails originalItem = RemoteConfigManager.getInstance().skuDetailsMap.get("year_29.99_country_0401");
            if (originalItem != null) {
                String priceText = RemoteConfigManager.getPriceInfo(originalItem).getCurrencyCode() + " ";
                String.format("%.2f", Float.valueOf(RemoteConfigManager.getPriceInfo(originalItem).getPriceMicros() / 1000.0F / 1000.0F));
                getString(R.string.vip_halloween_activity_price_text_2);
            }
            VipPriceHelper.formatter.setPriceText(originPrice, VipSku.SKU_29_99.getProductId(), getString(R.string.vip_sku_year), "$29.99");

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    @Override
    public void onPurchaseFinished() {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "pro_half_suc");
        startTime = System.currentTimeMillis() - startTime;
        addCountdownElapsed(getContext(), startTime);
        countdownHandler.removeCallbacksAndMessages(null);
        countdownHandler.obtainMessage(0).sendToTarget();
    }

    @Override
    public Context getContext() {
        // Returns the application context, so preferences, analytics and price text use it;
        // getActivity supplies the activity itself where one is needed.
        return this.getApplicationContext();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.second_vip_activity;
    }

    @Override
    protected ResultCallback createResultRunnable() {
        return this::onBillingResult;
    }

    @Override
    protected VipSku getProductSku() {
        return this.selectedSku;
    }

    private void onBillingResult(Object obj) {
        // Only a Boolean true counts: it logs the buy click, stops the ticks while billing runs
        // and records when billing started; anything else is ignored.
        if (obj instanceof Boolean) {
            boolean result = (Boolean) obj;
            if (result) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "pro_half_buy_click");
                countdownHandler.removeCallbacksAndMessages(null);
                startTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected String getSoundName() {
        return this.soundName2;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 28194 is handed to the price helper, which reports a return code
        // through SecondVipResultHandler.
        if (requestCode == 28194) {
            VipPriceHelper.formatter.handleActivityResult(getActivity(), requestCode, resultCode, data, new SecondVipResultHandler(this));
        }
    }

    /**
     * Return code 0 sets RESULT_OK (-1) and 60000 sets RESULT_CANCELED (0); both resume the
     * countdown through onPurchaseFinished, and other codes change nothing.
     */
    public Unit handleActivityResultCallback(Integer returnCode) {
        if (returnCode == 0) {
            SecondVipActivity.this.setResult(-1);
            onPurchaseFinished();
        } else if (60000 == returnCode) {
            SecondVipActivity.this.setResult(0);
            onPurchaseFinished();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        StatusBarHelper.setTopMarginToStatusBar(findViewById(R.id.title_bar));

        ImageView closeImg = findViewById(R.id.close_img);
        closeImg.setOnClickListener(this::onCloseClicked);

        RxView.clicks(findViewById(R.id.year_container)).subscribe(this::onBuyClicked);

        TextView subsText = findViewById(R.id.subs_text);
        VipPriceHelper.formatter.setSubscriptionText(getContext(), subsText);

        findViewById(R.id.restore_text).setOnClickListener(restoreClickListener);

        // Formats the quota text with "22", then colours that number and sizes it at 30 dp
        // converted to pixels.
        String analysisText = String.format(getString(R.string.second_vip_activity_quota_left), "22");
        SpannableStringBuilder builder = SpanUtil.applySize(SpanUtil.buildColorSpan(analysisText, Color.parseColor("#BE8301"), "22"),
                DensityUtil.dpToPx(getContext(), 30.0F), false, "22");

        TextView textView2 = findViewById(R.id.analysis_title_text);
        textView2.setText(builder);

        originPrice = findViewById(R.id.origin_price_text);
        originPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        newPrice = findViewById(R.id.new_price_text);

        countdownMinuteText = findViewById(R.id.countdown_minute_text);
        countdownSecondText = findViewById(R.id.countdown_second_text);

        this.soundName2 = getIntent().getStringExtra("extra_sound_name");
        if (TextUtils.isEmpty(this.soundName2)) {
            this.soundName2 = "pro_half_suc";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks so the handler stops updating views or finishing after destruction.
        countdownHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FirebaseEventUtil.sendSimpleEvent(getContext(), "pro_half_pgshow");
        updatePrices();
        // -1 means no start is stored: the first visit saves the current time, and later visits
        // keep the earlier start so the countdown continues across openings.
        if (getCountdownStartTime(getContext(), -1) == -1) {
            setCountdownStartTime(getContext(), System.currentTimeMillis());
        }
        // Clearing first prevents a second tick chain; the first tick is sent at once rather than
        // after a second.
        countdownHandler.removeCallbacksAndMessages(null);
        countdownHandler.obtainMessage(0).sendToTarget();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected boolean enableImmersiveMode() {
        return false;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public static long getCountdownStartTime(Context context, long defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, NO_FLAGS).getLong("SecondVipActivityCountdownStartTime", defaultValue);
    }
}
