/*
 * Shows a one-plan discount paywall with a live countdown toward a shared deadline, and closes
 * itself when that deadline passes. The deadline's start time is stored through SecondVipActivity
 * and written only when none is stored yet, so it survives leaving and reopening this screen.
 * onCreate stores that start time if missing and builds the views; onResume starts a fresh timer
 * from the stored time, and onPause cancels it. A buy click always bills the single SKU_19_99 plan
 * held in sku.
 */
package com.evdavan.aio.vip;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evdavan.aio.R;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;

import util.StatusBarHelper;
import util.analytics.FirebaseEventUtil;

public class CountDownVipActivity extends CommonVipActivity {

    private TextView minuteText;
    private TextView secondText;
    private TextView runSecondText;
    private TextView offText;
    /**
     * The only plan this screen sells; both getProductSku and the buy click read it.
     */
    VipSku sku = VipSku.SKU_19_99;
    /**
     * Non-null only between onResume and onPause, or until the countdown finishes.
     */
    CountDownTimer timer;

    /**
     * Also called from onVipChanged, so every lookup, price text and listener is set again on each
     * call.
     */
    private void initViews() {
        minuteText = findViewById(R.id.minute_text);
        secondText = findViewById(R.id.second_text);
        runSecondText = findViewById(R.id.run_second_text);
        offText = findViewById(R.id.off);
        findViewById(R.id.close_img).setOnClickListener(this::onCloseClick);
        String periodText = getString(R.string.vip_sku_year);
        soundName = "pro_half_src2";

        TextView originalText = findViewById(R.id.original);
        TextView priceText = findViewById(R.id.present_price);
        // A literal price is set first, and the formatter call below then runs on the same view.
        priceText.setText("$19.99" + periodText);
        originalText.setPaintFlags(originalText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        VipPriceHelper.Companion formatter = VipPriceHelper.formatter;
        formatter.setPriceText(priceText, VipSku.SKU_19_99.getProductId(), periodText, "$19.99");
        formatter.setPriceText(originalText, VipSku.SKU_29_99.getProductId(), "", "$29.99");

        findViewById(R.id.buy_container).setOnClickListener(this::onBuyClick);
        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        // The remote saving percent, given the two price keys and "50%" as the last argument, is
        // shown as "<percent> OFF".
        String percent = manager.getSavingPercent("year_19.99_ctybased_0401", "year_29.99_country_0401", "50%");
        offText.setText(percent + " OFF");
        findViewById(R.id.restore_text).setOnClickListener(this::onRestoreClick);
        TextView subsText = findViewById(R.id.subs_text);
        formatter.setSubscriptionText(getContext(), subsText);
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onBuyClick(View view) {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "pro_count_buy_click");
        launchDefaultBillingFlow(sku);
    }

    private void onRestoreClick(View view) {
        restorePurchases();
    }

    private void startCountDown() {
        long current = System.currentTimeMillis();
        // Remaining time is start time plus countdown length minus now; a missing start time is
        // read as -1. A result of zero or less makes the timer finish at once.
        long second = SecondVipActivity.getCountdownStartTime(getContext(), -1) + SecondVipActivity.getCountdownMillis() - current;
        // Any running timer is cancelled first, so two timers never write to the same text views.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Ticks every 10 ms so the hundredths field can change on each tick.
        timer = new CountDownTimer(second, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125430 ms left gives minute 2, second 5 (5430 / 1000) and hundredths 43
                // (12543 % 100).
                int closeTime = (int) millisUntilFinished;
                int minute = closeTime / (60 * 1000);
                int second = (closeTime % (60 * 1000)) / 1000;
                int msecond = (closeTime / 10) % 100;
                minuteText.setText((minute < 10) ? "0" + minute : minute + "");
                secondText.setText((second < 10) ? "0" + second : second + "");
                runSecondText.setText((msecond < 10) ? "0" + msecond : msecond + "");
            }

            @Override
            public void onFinish() {
                // Marks the countdown as done in shared state before this screen closes.
                SecondVipActivity.setCountdownFinished(getContext(), true);
                finish();
            }
        };
        timer.start();
    }

    @Override
    protected void onVipChanged() {
        initViews();
    }

    @NonNull
    @Override
    protected VipSku getProductSku() {
        return sku;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View titleBar = findViewById(R.id.title_bar);
        StatusBarHelper.setTopMarginToStatusBar(titleBar);
        // The start time is written only when none is stored, so reopening this screen does not
        // reset the deadline.
        if (SecondVipActivity.getCountdownStartTime(getContext(), -1) == -1) {
            SecondVipActivity.setCountdownStartTime(getContext(), System.currentTimeMillis());
        }
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is dropped rather than paused; onResume works out the remaining time again
        // from the stored start time.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCountDown();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_count_down_vip;
    }
}
