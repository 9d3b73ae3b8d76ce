/*
 * Presents three VIP plans (year, week, month) as radio-style rows and tracks the chosen row as an
 * index. When the buy area is tapped, that index is mapped to a VipSku, and the parent class
 * starts the billing flow or login. bindViews wires every view, listener and price label, and runs
 * both from onCreate and whenever the parent reports a VIP change. Closing or pressing back either
 * opens the retain screen or finishes, depending on a stored flag, and a VipClose event finishes
 * the activity.
 */
package com.evdavan.aio.vip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.RetainVipActivity;
import com.evdavan.aio.bean.VipClose;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.ui.PreferenceUtil;
import util.analytics.FirebaseEventUtil;

public class PermanentVipActivity extends CommonVipActivity {

    static final String TAG = "PermanentVipActivity";

    LinearLayoutCompat yearLayout;
    LinearLayoutCompat monthLayout;
    LinearLayoutCompat weekLayout;

    ImageView yearImage;
    ImageView monthImage;
    ImageView weekImage;

    TextView yearPrice;
    TextView yearMonthPrice;
    TextView monthPrice;
    TextView weekPrice;
    TextView ratioText;

    /**
     * Row index: 0 is year, 1 is week, 2 is month; any other value is treated as month by
     * updateSelection but as year by onBuyClicked.
     */
    int selectedIndex = 0;
    /**
     * Reassigned only in onBuyClicked, so until the first buy tap getProductSku returns this
     * initial SKU_4_99 whichever row is highlighted.
     */
    VipSku selectedSku = VipSku.SKU_4_99;

    /**
     * Reads retain_key, which is false when absent; when false it launches RetainVipActivity and
     * leaves this activity open, otherwise it finishes. The flag is not written here.
     */
    private void returnToRetainOrFinish() {
        boolean isRetainShown = PreferenceUtil.getBooleanPref("retain_key", Boolean.FALSE);
        if (!isRetainShown) {
            startActivity(new Intent(this, RetainVipActivity.class));
        } else {
            this.finish();
        }
    }

    private void bindViews() {
        this.yearLayout = findViewById(R.id.year);
        this.monthLayout = findViewById(R.id.month);
        this.weekLayout = findViewById(R.id.week);

        this.yearImage = findViewById(R.id.year_image);
        this.monthImage = findViewById(R.id.month_image);
        this.weekImage = findViewById(R.id.week_image);

        this.yearPrice = findViewById(R.id.year_price);
        this.yearMonthPrice = findViewById(R.id.year_month_price);
        this.monthPrice = findViewById(R.id.month_price);
        this.weekPrice = findViewById(R.id.week_price);

        this.ratioText = findViewById(R.id.ratio);

        // Applies the current highlight before the listeners exist, so a rebind from onVipChanged
        // keeps the row the user had already chosen.
        updateSelection(this.selectedIndex);

        this.yearLayout.setOnClickListener(this::onYearClicked);
        this.weekLayout.setOnClickListener(this::onWeekClicked);
        this.monthLayout.setOnClickListener(this::onMonthClicked);

        findViewById(R.id.restore_text).setOnClickListener(this::onRestoreClicked);
        findViewById(R.id.close_image).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.buy_container).setOnClickListener(this::onBuyClicked);

        // Each price label gets its SKU's product id, a plan name string and a hard-coded dollar
        // string as the last argument.
        String yearSku = getString(R.string.vip_sku_year);
        String monthSku = getString(R.string.vip_sku_month);
        String weekSku = getString(R.string.vip_sku_week);
        VipPriceHelper.Companion formatter = VipPriceHelper.formatter;
        formatter.setPriceText(monthPrice, VipSku.SKU_9_99.getProductId(), monthSku, "$9.99");
        formatter.setPriceText(weekPrice, VipSku.SKU_4_99.getProductId(), weekSku, "$4.99");

        // The year plan's per-month figure uses the year product with a 1/12 factor and "$2.49" as
        // its literal text.
        formatter.setAveragePriceText(yearMonthPrice, VipSku.SKU_29_99.getProductId(), monthSku, 1.0f / 12.0f, "$2.49");
        formatter.setPriceText(yearPrice, VipSku.SKU_29_99.getProductId(), yearSku, "$29.99");

        // The saving label comes from remote config for the year and month product keys, with
        // "85%" as the default, and " OFF" is appended, giving for example "85% OFF".
        this.ratioText.setText(RemoteConfigManager.getInstance().getYearVsMonthSaving("year_29.99_country_0401", "month_9.99_country_0401","85%") + " OFF");

        TextView subsText = findViewById(R.id.subs_text);
        formatter.setSubscriptionText(getContext(), subsText);
    }

    private void onYearClicked(View view) {
        this.selectedIndex = 0;
        updateSelection(selectedIndex);
    }

    private void onWeekClicked(View view) {
        this.selectedIndex = 1;
        updateSelection(selectedIndex);
    }

    private void onMonthClicked(View view) {
        this.selectedIndex = 2;
        updateSelection(selectedIndex);
    }

    private void onRestoreClicked(View view) {
        restorePurchases();
    }

    private void onCloseClicked(View view) {
        returnToRetainOrFinish();
    }

    /**
     * Logs the click first, then maps selectedIndex to a SKU: 1 gives SKU_4_99, 2 gives SKU_9_99
     * and anything else gives SKU_29_99. Null is passed as the result callback.
     */
    private void onBuyClicked(View view) {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "sm_old_buy_click");
        if (this.selectedIndex == 1) {
            this.selectedSku = VipSku.SKU_4_99;
        } else if (this.selectedIndex == 2) {
            this.selectedSku = VipSku.SKU_9_99;
        } else {
            this.selectedSku = VipSku.SKU_29_99;
        }
        launchBillingFlowOrLogin(this.selectedSku, null);
    }

    /**
     * Resets all three rows to unselected, off icon and dimmed text colour, then highlights just
     * one; this reset is what keeps only a single row marked. The type parameter takes the same
     * values as selectedIndex.
     */
    private void updateSelection(int type) {
        this.yearLayout.setSelected(false);
        this.monthLayout.setSelected(false);
        this.weekLayout.setSelected(false);

        this.yearImage.setImageResource(R.drawable.radio_button_off);
        this.monthImage.setImageResource(R.drawable.radio_button_off);
        this.weekImage.setImageResource(R.drawable.radio_button_off);

        this.yearPrice.setTextColor(getResources().getColor(R.color.white_transparent_50));
        this.monthPrice.setTextColor(getResources().getColor(R.color.white_transparent_50));
        this.weekPrice.setTextColor(getResources().getColor(R.color.white_transparent_50));

        if (type == 0) {
            this.yearLayout.setSelected(true);
            this.yearImage.setImageResource(R.drawable.permanent_select_icon);
            this.yearPrice.setTextColor(getResources().getColor(R.color.white));
        } else if (type == 1) {
            this.weekLayout.setSelected(true);
            this.weekImage.setImageResource(R.drawable.permanent_select_icon);
            this.weekPrice.setTextColor(getResources().getColor(R.color.white));
        } else {
            this.monthLayout.setSelected(true);
            this.monthImage.setImageResource(R.drawable.permanent_select_icon);
            this.monthPrice.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onVipChanged() {
        bindViews();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_permanent_vip;
    }

    @Override
    protected VipSku getProductSku() {
        return this.selectedSku;
    }

    @Override
    protected String getSoundName() {
        return "sm_old";
    }

    @Override
    public void onBackPressed() {
        returnToRetainOrFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VipClose event) {
        finish();
    }
}
