/*
 * Shows a subscription screen with yearly, monthly and weekly plans, where tapping a plan
 * immediately starts billing, or login, for that plan. A more-options view toggles a second
 * section of the screen. onCreate pads the title bar for the status bar, binds the views, reads
 * the source screen from the intent and registers a login launcher; onPostCreate then logs that
 * the screen was shown. selectedSku is shared by the click handler, getProductSku and the success
 * events. Leaving by the back key or the back image first checks a preference, which may open
 * RetainVipActivity instead of closing.
 */
package com.evdavan.aio.vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.RetainVipActivity;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;

import util.StatusBarHelper;
import util.StatusBarUtil;
import util.analytics.FirebaseEventUtil;
import util.ui.PreferenceUtil;

public class MainMenuVipActivity extends CommonVipActivity {

    public static final String TAG = "MainMenuVipActivity";

    public static final int REQUEST_CODE_PURCHASE = 1002;

    /**
     * Source screen taken from the intent extra; it decides which source-specific show, click and
     * success events are logged.
     */
    private String activityFrom;

    private TextView yearContainer;
    private TextView monthContainer;
    private TextView weekContainer;
    private View monthWeekView;
    private View moreOptionsView;
    /**
     * Starts false, and each tap on the more-options view flips it together with the section's
     * visibility.
     */
    private boolean monthWeekExpanded;
    private View restoreView;

    /**
     * Set just before each billing launch, so that getProductSku and the success events refer to
     * the plan that was tapped.
     */
    private VipSku selectedSku = VipSku.SKU_29_99;

    /**
     * One listener serves every clickable view. The back image is matched by id and the rest by
     * reference. A plan view does not just select its plan: it starts billing right away.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.back_image) {
                exitOrRetain();
            } else if (v == yearContainer) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_YearlyClick");

                selectedSku = VipSku.SKU_29_99;
                launchBillingFlowOrLogin(selectedSku, null);
                trackPurchaseClick();
            } else if (v == monthContainer) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_MonthlyClick");

                selectedSku = VipSku.SKU_9_99;
                launchBillingFlowOrLogin(selectedSku, null);
                trackPurchaseClick();
            } else if (v == weekContainer) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_WeeklyClick");

                selectedSku = VipSku.SKU_4_99;
                launchBillingFlowOrLogin(selectedSku, null);
                trackPurchaseClick();
            }  else if (v == moreOptionsView) {
                monthWeekExpanded = !monthWeekExpanded;
                monthWeekView.setVisibility(monthWeekExpanded ? View.VISIBLE : View.GONE);
            } else if (v == restoreView) {
                restorePurchases();
            }
        }
    };

    /**
     * When the "retain_key" preference is false, which is also its default, this opens
     * RetainVipActivity and leaves this screen in place. Otherwise it finishes this screen.
     */
    private void exitOrRetain(){
        Boolean bl = PreferenceUtil.getBooleanPref("retain_key", false);
        if (!bl) {
            Intent intent = new Intent(MainMenuVipActivity.this, RetainVipActivity.class);
            startActivity(intent);
        } else {
            finish();
        }
    }


    /**
     * Logs a generic purchase event, then a source event and then a plan event. The weekly plan
     * has no plan event, so a weekly tap logs only the first two.
     */
    private void trackPurchaseClick() {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_btnPurchase");
        if (activityFrom != null) {
            if (activityFrom.equals("MainActivity")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_sleep_icon");
            } else if (activityFrom.equals("RecordFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_records_viewmore");
            } else if (activityFrom.equals("FactorDialog")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_sleep_addicon");
            } else if (activityFrom.equals("RecordFragment2")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_records_backup");
            } else if (activityFrom.equals("RecordFragment_Calendar")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_Calendar");
            } else if (activityFrom.equals("Mp3DetailView")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_noise");
            } else if (activityFrom.equals("SleepingFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_Sleeping_Notes");
            } else if (activityFrom.equals("EditableNoteDetailView")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_evaluation_note");
            } else if (activityFrom.equals("HistoryFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_trend");
            } else if (activityFrom.equals("SoundSettingChoose")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_lullabies");
            }
        }
        if (VipSku.SKU_29_99.equals(selectedSku)) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_Yearly_btnPur");
        } else if (VipSku.SKU_9_99.equals(selectedSku)) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_Monthly_btnPur");
        }
    }

    /**
     * Maps one more source than the click mapping does (MoreFragment). As with clicks, a weekly
     * purchase gets no plan event.
     */
    private void trackPurchaseSuccess() {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_success");
        if (activityFrom != null) {
            if (activityFrom.equals("MainActivity")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_sleep_icon_ok");
            } else if (activityFrom.equals("RecordFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_records_viewmore_ok");
            } else if (activityFrom.equals("FactorDialog")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_sleep_addicon_ok");
            } else if (activityFrom.equals("RecordFragment2")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_records_backup_ok");
            } else if (activityFrom.equals("RecordFragment_Calendar")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_Calendar_ok");
            } else if (activityFrom.equals("Mp3DetailView")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_noise_ok");
            } else if (activityFrom.equals("SleepingFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_Sleeping_Notes_ok");
            } else if (activityFrom.equals("EditableNoteDetailView")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_evaluation_note_ok");
            } else if (activityFrom.equals("HistoryFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_trend_ok");
            } else if (activityFrom.equals("SoundSettingChoose")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_lullabies_ok");
            } else if (activityFrom.equals("MoreFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "more_pro_suc");
            }
        }
        if (VipSku.SKU_29_99.equals(selectedSku)) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_Yearly_ok");
        } else if (VipSku.SKU_9_99.equals(selectedSku)) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_Monthly_ok");
        }
    }

    /**
     * Runs from onCreate and from onVipChanged, and each run resets selectedSku to yearly and
     * marks the yearly view as selected. setSelected is only called here, so tapping another plan
     * does not move the highlight.
     */
    private void initViews() {
        ImageView backView = findViewById(R.id.back_image);
        // The back image may be absent from the layout; the other views below are used without a
        // null check.
        if (backView != null) {
            backView.setOnClickListener(clickListener);
        }
        VipPriceHelper.Companion formatter = VipPriceHelper.Companion;
        yearContainer = findViewById(R.id.year_container);
        formatter.setPriceText(yearContainer, VipSku.SKU_29_99.getProductId(),
                getString(R.string.vip_sku_year), "$29.99");
        monthContainer = findViewById(R.id.month_container);
        formatter.setPriceText(monthContainer, VipSku.SKU_9_99.getProductId(),
                getString(R.string.vip_sku_month), "$9.99");
        weekContainer = findViewById(R.id.week_container);
        formatter.setPriceText(weekContainer, VipSku.SKU_4_99.getProductId(),
                getString(R.string.vip_sku_week), "$4.99");
        yearContainer.setSelected(true);
        monthContainer.setSelected(false);
        weekContainer.setSelected(false);
        yearContainer.setOnClickListener(clickListener);
        monthContainer.setOnClickListener(clickListener);
        weekContainer.setOnClickListener(clickListener);
        monthWeekView = findViewById(R.id.both_month_week_view);
        moreOptionsView = findViewById(R.id.more_options);
        moreOptionsView.setOnClickListener(clickListener);

        selectedSku = VipSku.SKU_29_99;

        restoreView = findViewById(R.id.restore);
        restoreView.setOnClickListener(clickListener);

        TextView subsTv = findViewById(R.id.subs_text);
        formatter.setSubscriptionText(getContext(), subsTv);
    }

    /**
     * Runs after initViews. It reads the source and sound extras and logs one show event for each
     * recognised source.
     */
    private void initIntent() {
        final Intent intent = getIntent();
        if (intent != null) {
            activityFrom = intent.getStringExtra("extra_activity_from");
            soundName = intent.getStringExtra("extra_sound_name");

            if (activityFrom != null) {
                if (activityFrom.equals("MainActivity")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_sleep_icon");
                } else if (activityFrom.equals("RecordFragment")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_records_viewmore");
                } else if (activityFrom.equals("FactorDialog")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_sleep_addicon");
                } else if (activityFrom.equals("RecordFragment2")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_records_backup");
                } else if (activityFrom.equals("RecordFragment_Calendar")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_Calendar");
                } else if (activityFrom.equals("Mp3DetailView")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_noise");
                } else if (activityFrom.equals("SleepingFragment")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_Sleeping_Notes");
                } else if (activityFrom.equals("EditableNoteDetailView")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_evaluation_note");
                } else if (activityFrom.equals("HistoryFragment")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_Sleeptrend");
                } else if (activityFrom.equals("SoundSettingChoose")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_lullabies");
                }
            }
        }
    }

    @Override
    protected void onVipChanged() {
        initViews();
    }

    @Override
    public void onPurchaseFinished() {
        trackPurchaseSuccess();
    }

    /**
     * Returns the application context, not this activity, so analytics and formatting calls that
     * go through getContext receive the application context.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.main_menu_vip_activity;
    }

    @Override
    protected boolean enableImmersiveMode() {
        return false;
    }

    @Override
    protected VipSku getProductSku() {
        return selectedSku;
    }

    /**
     * Lets the base class handle the result first, then passes only request code 28194 on to
     * VipPriceHelper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (28194 == requestCode) {
            VipPriceHelper.Companion.handleActivityResult(this, requestCode, resultCode, data, null);
        }
    }

    /**
     * The system back key goes through the same retain check as the back image instead of closing
     * directly.
     */
    @Override
    public void onBackPressed() {
        exitOrRetain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookups below depend on super.onCreate having set the layout from
        // getContentViewLayoutRes. The title bar's top padding grows by the status bar height, so
        // 24 plus an existing 8 gives 32 pixels.
        StatusBarHelper.makeStatusBarTransparent(this);
        final int statusBarHeight = StatusBarUtil.getStatusBarHeight(getContext());
        final View toolbarView = findViewById(R.id.title_bar_container);
        toolbarView.setPadding(toolbarView.getPaddingLeft(), statusBarHeight + toolbarView.getPaddingTop(),
                toolbarView.getPaddingRight(), toolbarView.getPaddingBottom());
        initViews();

        initIntent();

        registerLoginLauncher();
    }

    /**
     * Logs the show event once per creation, after onCreate has finished.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FirebaseEventUtil.sendSimpleEvent(getContext(),"PurchasePro_Show");
    }
}
