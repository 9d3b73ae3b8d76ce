/*
 * Shows a two-plan paywall where the user picks a yearly plan (SKU_29_99) or a monthly plan
 * (SKU_9_99) before buying. selectedType holds the choice: 0 for year and 1 for month. The tap
 * handlers set it and call updateSelection to redraw the highlight. onClick reads it only when buy
 * is tapped and copies the matching plan into sku before starting billing. Closing, going back,
 * finishing a purchase and an already-VIP state all open the main activity, so leaving this screen
 * leads to the main screen.
 */
package com.evdavan.aio.vip;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.evdavan.aio.R;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;

import util.analytics.FirebaseEventUtil;

public class GuideVip16Activity extends CommonVipActivity implements View.OnClickListener {

    TextView monthPriceDelete;
    TextView yearPriceDelete;
    TextView yearPrice;
    TextView yearPriceMonth;
    TextView monthPrice;
    TextView ratio;
    LinearLayoutCompat yearLayout;
    LinearLayoutCompat monthLayout;
    ImageView yearImage;
    ImageView monthImage;
    /**
     * 0 selects the yearly row and 1 the monthly row; the yearly row starts selected.
     */
    int selectedType = 0;
    /**
     * Holds SKU_9_99 until a buy click sets it from selectedType, so getProductSku returns that
     * value before the first buy.
     */
    VipSku sku = VipSku.SKU_9_99;

    private void initViews() {
        findViewById(R.id.restore_text).setOnClickListener(this);
        findViewById(R.id.buy_container).setOnClickListener(this);
        ratio = findViewById(R.id.ratio);
        yearLayout = findViewById(R.id.year);
        monthLayout = findViewById(R.id.month);
        yearImage = findViewById(R.id.year_image);
        monthImage = findViewById(R.id.month_image);
        yearPrice = findViewById(R.id.year_price);
        yearPriceMonth = findViewById(R.id.year_price_month);
        monthPrice = findViewById(R.id.month_price);
        yearPriceDelete = findViewById(R.id.year_price_delete);
        monthPriceDelete = findViewById(R.id.month_price_delete);
        String save = getString(R.string.vip_save);
        // The saving label compares the yearly SKU_29_99 against the monthly SKU_9_99.
        ratio.setText(save + VipPriceHelper.formatter.getSavingPercent(VipSku.SKU_29_99, VipSku.SKU_9_99));

        String yearText = getString(R.string.vip_sku_year);
        String monthText = getString(R.string.vip_sku_month);
        // The 1/12 factor turns the yearly price into a per-month figure: 29.99 × 1/12 ≈ 2.50,
        // matching the literal passed next to it.
        VipPriceHelper.formatter.setAveragePriceText(yearPriceMonth, VipSku.SKU_29_99.getProductId(), monthText, 1 / 12f, "$2.50");
        VipPriceHelper.formatter.setPriceText(monthPrice, VipSku.SKU_9_99.getProductId(), monthText, "$9.99");
        VipPriceHelper.formatter.setPriceText(yearPrice, VipSku.SKU_29_99.getProductId(), yearText, "$29.99");

        VipPriceHelper.formatter.setPriceText(yearPriceDelete, VipSku.SKU_119_99.getProductId(), yearText, "$119.99");
        yearPriceDelete.setPaintFlags(yearPriceDelete.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        VipPriceHelper.formatter.setPriceText(monthPriceDelete, VipSku.SKU_14_99.getProductId(), monthText, "$14.99");
        monthPriceDelete.setPaintFlags(monthPriceDelete.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Redraws the stored choice, so a rebuild from onVipChanged keeps the user's selected plan
        // highlighted.
        updateSelection(selectedType);

        yearLayout.setOnClickListener(this::onYearSelected);
        monthLayout.setOnClickListener(this::onMonthSelected);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Bold.ttf");
        monthPrice.setTypeface(typeface);
        yearPrice.setTypeface(typeface);
        findViewById(R.id.restore_text).setOnClickListener(this);
        findViewById(R.id.close_image).setOnClickListener(this);
        findViewById(R.id.buy_container).setOnClickListener(this);
        soundName = "guide_newuser_test16";
        TextView subsText = findViewById(R.id.subs_text);
        VipPriceHelper.formatter.setSubscriptionText(getContext(), subsText);
    }

    private void onYearSelected(View view) {
        selectedType = 0;
        updateSelection(selectedType);
    }

    private void onMonthSelected(View view) {
        selectedType = 1;
        updateSelection(selectedType);
    }

    /**
     * Clears both rows first, then highlights one; any type other than 0 highlights the monthly
     * row.
     */
    private void updateSelection(int type) {
        yearLayout.setSelected(false);
        monthLayout.setSelected(false);

        yearImage.setImageResource(R.drawable.vip5_select_no_icon);
        monthImage.setImageResource(R.drawable.vip5_select_no_icon);

        yearPrice.setTextColor(getResources().getColor(R.color.white_transparent_50));
        monthPrice.setTextColor(getResources().getColor(R.color.white_transparent_50));
        if (type == 0) {
            yearLayout.setSelected(true);

            yearImage.setImageResource(R.drawable.vip14_select_icon);

            yearPrice.setTextColor(getResources().getColor(R.color.white));
        } else {
            monthLayout.setSelected(true);
            monthImage.setImageResource(R.drawable.vip14_select_icon);
            monthPrice.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onVipChanged() {
        initViews();
    }

    @Override
    public void onPurchaseFinished() {
        // Records that this screen has been shown before it opens the main activity and closes.
        SecondVipActivity.setActivityShowed(getContext(), true);
        openMainActivity();
        finish();
    }

    @Override
    public boolean shouldFinishOnVip() {
        openMainActivity();
        return true;
    }

    @NonNull
    @Override
    protected VipSku getProductSku() {
        return sku;
    }

    @Override
    public void onBackPressed() {
        openMainActivity();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id; any id other than close_image and restore_text, in practice
        // buy_container, starts billing.
        if (v.getId() == R.id.close_image) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_guide_newuser_close");
            openMainActivity();
            finish();
        } else if (v.getId() == R.id.restore_text) {
            restorePurchases();
        } else {
            // Maps selectedType to a SKU at click time: 1 gives the monthly SKU_9_99, and anything
            // else gives the yearly SKU_29_99.
            if (selectedType == 1) {
                sku = VipSku.SKU_9_99;
            } else {
                sku = VipSku.SKU_29_99;
            }
            launchDefaultBillingFlow(sku);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_guide_vip16;
    }

}
