/*
 * Shows a paywall over a full-screen looping video bundled as a raw resource. initViews, run from
 * onCreate and again on VIP changes, sizes and starts the video, binds the close, buy and restore
 * clicks, and fills the price texts from VipPriceHelper; the year and month layouts toggle a
 * highlighted selection through updateSelection. Buying launches billing with selectedSku, and
 * closing, backing out, finishing a purchase or becoming VIP all lead to the main screen. onPause
 * and onResume pause and resume the video, and onDestroy stops it if still playing.
 */
package com.evdavan.aio.vip;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.evdavan.aio.R;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;

import util.StatusBarHelper;
import util.StatusBarUtil;
import util.analytics.FirebaseEventUtil;

public class GuideVip19Activity extends CommonVipActivity {
    RelativeLayout yearLayout;
    RelativeLayout monthLayout;
    TextView discountText;
    TextView yearPriceText;
    TextView yearPriceDeleteText;
    TextView monthDiscountText;
    TextView ratioText;
    /**
     * 0 stands for the year layout and 1 for the month layout, as read by updateSelection.
     */
    int selectedType = 0;
    VipSku selectedSku = VipSku.SKU_19_99;
    private VideoView videoView;

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_guide_vip19;
    }

    @Override
    protected void onVipChanged() {
        initViews();
    }

    @Override
    public void onPurchaseFinished() {
        SecondVipActivity.setActivityShowed(getContext(), true);
        openMainActivity();
        finish();
    }

    @Override
    public boolean shouldFinishOnVip() {
        openMainActivity();
        return true;
    }

    private void initViews() {
        videoView = findViewById(R.id.videoView);
        findViewById(R.id.close_img).setOnClickListener(this::onCloseClick);
        soundName = "guide_newuser_test19";
        findViewById(R.id.buy_container).setOnClickListener(this::onBuyClick);
        LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) videoView.getLayoutParams();
        // Height is set to the full screen height so the video fills the screen behind the
        // content.
        layoutParams.height = StatusBarUtil.getScreenHeight(this);
        videoView.setLayoutParams(layoutParams);
        findViewById(R.id.restore_text).setOnClickListener(this::onRestoreClick);
        String path = "android.resource://" + getPackageName() + "/" + R.raw.vip_guide19;
        videoView.setVideoURI(Uri.parse(path));
        videoView.setOnPreparedListener(mp -> {
            // 视频准备完成后开始播放
            mp.start();
            // 设置循环播放
            mp.setLooping(true);
        });

        yearLayout = findViewById(R.id.year_layout);
        monthLayout = findViewById(R.id.month_layout);
        // Applies the initial selection, the year layout while selectedType is 0.
        updateSelection(selectedType);
        yearLayout.setOnClickListener(this::onYearSelected);
        monthLayout.setOnClickListener(this::onMonthSelected);
        discountText = findViewById(R.id.discount);
        yearPriceText = findViewById(R.id.year_price);
        yearPriceDeleteText = findViewById(R.id.year_price_delete);
        monthDiscountText = findViewById(R.id.month_discount);
        ratioText = findViewById(R.id.ratio);
        String yearText = getString(R.string.vip_sku_year);
        String monthText = getString(R.string.vip_sku_month);
        // The label is the "save" string followed by the saving percent computed from the two
        // SKUs.
        ratioText.setText(getString(R.string.vip_save) + VipPriceHelper.formatter.getSavingPercent(VipSku.SKU_29_99, VipSku.SKU_14_99));
        VipPriceHelper.formatter.setPriceText(monthDiscountText, VipSku.SKU_9_99.getProductId(), monthText, "$9.99");
        VipPriceHelper.formatter.setPriceText(yearPriceDeleteText, VipSku.SKU_119_99.getProductId(), yearText, "$119.99");
        // ORs the strike-through flag into the existing paint flags, so the crossed-out price
        // keeps its other flags.
        yearPriceDeleteText.setPaintFlags(yearPriceDeleteText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        VipPriceHelper.formatter.setPriceText(yearPriceText, VipSku.SKU_29_99.getProductId(), yearText, "$29.99");
        VipPriceHelper.formatter.setPriceText(discountText, VipSku.SKU_29_99.getProductId(), monthText, "$2.50");

        TextView subsText = findViewById(R.id.subs_text);
        VipPriceHelper.formatter.setSubscriptionText(getContext(), subsText);
    }

    private void onCloseClick(View view) {
        openMainActivity();
        finish();
    }

    private void onBuyClick(View view) {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "pro_count_buy_click");
        launchDefaultBillingFlow(selectedSku);
    }

    private void onRestoreClick(View view) {
        restorePurchases();
    }


    private void onYearSelected(View view) {
        selectedType = 0;
        updateSelection(selectedType);
    }

    private void onMonthSelected(View view) {
        selectedType = 1;
        updateSelection(selectedType);
    }

    private void updateSelection(int type) {
        // Both are cleared first so exactly one layout stays selected; any type other than 0
        // selects the month.
        yearLayout.setSelected(false);
        monthLayout.setSelected(false);
        if (type == 0) {
            yearLayout.setSelected(true);
        } else {
            monthLayout.setSelected(true);
        }
    }

    @Override
    protected VipSku getProductSku() {
        return selectedSku;
    }

    @Override
    public void onBackPressed() {
        openMainActivity();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Offsets the title bar by the status bar height before the views are bound.
        StatusBarHelper.setTopMarginToStatusBar(findViewById(R.id.title_bar));
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume rely on initViews having set videoView during onCreate.
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
    }
}
