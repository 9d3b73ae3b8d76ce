/*
 * Shows a bottom-anchored subscription offer with a five-minute countdown; when the countdown
 * ends, the close icon is tapped or Back is pressed, it posts a VipClose event on EventBus and
 * finishes. The "week" intent extra picks the variant: with week == 1 the first tile becomes a
 * one-week SKU and the month tile is hidden. Tapping a tile sets the sku field, which the buy
 * button passes to launchDefaultBillingFlow and getProductSku reports to the base class. The timer
 * is rebuilt from remainingMillis on each onResume and cancelled in onPause, so time left carries
 * across a pause.
 */
package com.evdavan.aio.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.evdavan.aio.R;
import com.evdavan.aio.bean.VipClose;
import com.evdavan.aio.vip.CommonVipActivity;
import com.evdavan.aio.vip.RemoteConfigManager;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;

import org.greenrobot.eventbus.EventBus;

import util.ui.PreferenceUtil;

public class RetainVipActivity extends CommonVipActivity {

    private static final String TAG = "RetainVipActivity";

    /**
     * Either the running timer or null; startCountdown and onPause both cancel and clear it, so at
     * most one timer ticks at a time.
     */
    CountDownTimer countDownTimer;

    /**
     * Starts at 300,000 ms; every tick overwrites it with the time left, so the next
     * startCountdown resumes from there instead of the full five minutes.
     */
    private long remainingMillis = 5 * 60 * 1000;
    /**
     * Product billed when the buy button is tapped; initViews and the two tile handlers overwrite
     * it.
     */
    private VipSku sku = VipSku.SKU_EXPERIENCE;


    private TextView minuteText;
    private TextView secondText;
    private TextView runSecondText;

    /**
     * Copy of the "week" intent extra, 0 when absent; only the value 1 switches to the weekly
     * variant.
     */
    private int week = 0;

    private void closeWithVipClose() {
        EventBus.getDefault().post(new VipClose());
        finish();
    }

    /**
     * Marks the first tile selected and the second not, and picks the same SKU initViews chose for
     * this variant.
     */
    private void selectYear(LinearLayoutCompat year, LinearLayoutCompat month, View view) {
        year.setSelected(true);
        month.setSelected(false);
        if (week == 1) {
            sku = VipSku.SKU_WEEK_EXPERIENCE;
        } else {
            sku = VipSku.SKU_EXPERIENCE;
        }
    }


    /**
     * Selects SKU_9_99, the product whose price initViews shows in the month tile.
     */
    private void selectMonth(LinearLayoutCompat month, LinearLayoutCompat year, View view) {
        month.setSelected(true);
        year.setSelected(false);
        sku = VipSku.SKU_9_99;
    }

    private void onCloseClicked(View view) {
        closeWithVipClose();
    }

    private void onBuyClicked(View view) {
        launchDefaultBillingFlow(sku);
    }

    /**
     * Any existing timer is cancelled first so repeated resumes do not stack timers; the new one
     * counts down from remainingMillis, ticking every 10 ms.
     */
    private void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(remainingMillis, 10) {

            @Override
            public void onTick(long l) {
                remainingMillis = l;

                // The int cast is lossless because the value never exceeds 300,000.
                int mss = (int) l;

                // Example: l = 123,456 gives minute 123,456 / 60,000 = 2, second 3,456 / 1,000 = 3
                // and hundredths 12,345 % 100 = 45, shown as "02", "03", "45".
                int minute = mss / (60 * 1000);
                int second = (mss % (60 * 1000)) / 1000;
                // hundredths of a second
                int runSecond = mss / 10 % 100;
                // Values under 10 get a leading zero so each field always shows two digits.
                minuteText.setText(minute < 10 ? "0" + minute : minute + "");
                secondText.setText(second < 10 ? "0" + second : second + "");
                runSecondText.setText(runSecond < 10 ? "0" + runSecond : runSecond + "");
            }

            @Override
            public void onFinish() {
                // Running out of time closes the screen the same way the close icon does.
                closeWithVipClose();
            }
        };
        countDownTimer.start();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_retain_vip;
    }

    @Override
    protected void onVipChanged() {
        // Rebuilds the whole offer, including listeners and the selected sku, when the base class
        // signals a VIP change.
        initViews();
    }

    @SuppressLint("StringFormatInvalid")
    protected void initViews() {
        Intent intent = getIntent();
        week = intent.getIntExtra("week", 0);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // -1 is MATCH_PARENT, so together with bottom gravity the window spans the full width
        // along the bottom edge.
        layoutParams.width = -1;
        window.setAttributes(layoutParams);

        LinearLayoutCompat year = (LinearLayoutCompat) findViewById(R.id.year);
        // The first tile starts selected, matching the sku chosen just below.
        year.setSelected(true);
        LinearLayoutCompat month = (LinearLayoutCompat) findViewById(R.id.month);

        // soundName is an inherited field; each variant sets its own value along with its SKU.
        if (week == 1) {
            sku = VipSku.SKU_WEEK_EXPERIENCE;
            soundName = "pro_callback_week";
        } else {
            sku = VipSku.SKU_EXPERIENCE;
            soundName = "pro_callback";
        }
        year.setOnClickListener(v -> selectYear(year, month, v));
        month.setOnClickListener(v -> selectMonth(month, year, v));

        TextView yearTitle = (TextView) findViewById(R.id.year_title);
        yearTitle.setText("12 " + getString(R.string.months));

        TextView monthTitle = (TextView) findViewById(R.id.month_title);
        monthTitle.setText("1 " + getString(R.string.month));

        TextView monthPrice = (TextView) findViewById(R.id.month_price);
        VipPriceHelper.Companion formatter = VipPriceHelper.Companion;
        formatter.setPriceText(monthPrice, VipSku.SKU_9_99.getProductId(), "", "$9.99");


        TextView yearMonthPrice = (TextView) findViewById(R.id.year_month_price);

        // 0.083333336f is 1/12 as a float; 9.99 × 1/12 ≈ 0.83, which matches the literal "$0.83"
        // passed alongside.
        formatter.setAveragePriceText(yearMonthPrice, VipSku.SKU_9_99.getProductId(), "", 0.083333336f, "$0.83");


        TextView discount = (TextView) findViewById(R.id.discount);
        // The saving percent is read from remote config under the given key, with "91%" as the
        // last argument.
        discount.setText(getString(R.string.retain_sku_save) + " " + RemoteConfigManager.getInstance().getSavingPercent("month_9.99_country_0401", "month_9.99_country_0401", "91%"));

        VipSku yearSku = VipSku.SKU_29_99;
        TextView yearPriceDis = (TextView) findViewById(R.id.year_price_dis);
        yearPriceDis.setText(formatter.formatPrice(yearSku.getProductId(), getString(R.string.vip_sku_year), "$29.99"));

        minuteText = (TextView) findViewById(R.id.minute_text);
        secondText = (TextView) findViewById(R.id.second_text);
        runSecondText = (TextView) findViewById(R.id.run_second_text);


//      Close
        View closeImg = findViewById(R.id.close_img);
        closeImg.setOnClickListener(v -> {
            onCloseClicked(v);
        });

        View buyRoot = (View) findViewById(R.id.buy_container);
        buyRoot.setOnClickListener(v -> {
            onBuyClicked(v);
        });

        // Weekly variant: records "retain_week_key", blanks the per-month, discount and company
        // lines, relabels the first tile as one week with the weekly SKU's price, and hides the
        // month tile; this runs after the default texts were set, so it overrides them. Otherwise
        // only "retain_key" is recorded.
        if (week == 1) {
            PreferenceUtil.putBooleanPref("retain_week_key", Boolean.TRUE);
            yearMonthPrice.setText("");
            discount.setText("");
            yearPriceDis.setText(formatter.formatPrice(sku.getProductId(), getString(R.string.vip_sku_week), "$24.46"));
            month.setVisibility(View.GONE);
            TextView company = (TextView) findViewById(R.id.company);
            company.setText("");
            yearTitle.setText("1 " + getString(R.string.history_week));
        } else {
            PreferenceUtil.putBooleanPref("retain_key", Boolean.TRUE);
        }

        TextView subsText = (TextView) findViewById(R.id.subs_text);
        // Fills the subscription terms text below the buy button.
        formatter.setSubscriptionText(getContext(), subsText);
    }


    @Override
    public void onBackPressed() {
        // Back acts like the close icon, so listeners of VipClose are notified in this case too.
        closeWithVipClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the views are built here; the countdown starts in onResume.
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the timer while hidden keeps onFinish from closing the screen in the
        // background; remainingMillis keeps the last tick's value.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the countdown on first show and restarts it from the saved time after each pause.
        startCountdown();
    }

    @Override
    protected VipSku getProductSku() {
        // Reports whichever SKU the user currently has selected.
        return sku;
    }
}
