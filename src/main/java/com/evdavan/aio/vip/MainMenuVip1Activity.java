/*
 * Shows a two-plan subscription screen, yearly or monthly, with formatted price labels, a
 * struck-through reference price, a grid of images and a close button that may appear only after a
 * delay. onCreate binds the views first, then reads the launching screen from the intent so it can
 * log a show event. The plan highlight and selectedSku always change together through
 * updateSelection. The buy button starts billing for selectedSku through the base class, and
 * getProductSku hands back that same plan. onPurchaseFinished logs success events, and both click
 * and success events are keyed by the source screen and the chosen plan.
 */
package com.evdavan.aio.vip;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evdavan.aio.R;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;
import com.evdavan.view.RecordVoiceProgress;

import java.util.ArrayList;
import java.util.List;

import util.analytics.FirebaseEventUtil;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.evdavan.aio.network.RetrofitClient;

public class MainMenuVip1Activity extends CommonVipActivity implements View.OnClickListener {

    RelativeLayout yearLayout;
    ImageView yearSelect;
    RelativeLayout monthLayout;
    ImageView monthSelect;
    TextView monthDiscount;
    TextView discount;
    TextView yearPrice;
    TextView yearPriceDelete;
    ImageView closeImage;

    int selectedIndex = 0; // 0:year, 1:month
    /**
     * Kept in step with selectedIndex by updateSelection. It is the plan that getProductSku
     * returns, that the buy button bills, and that picks the plan-specific analytics events.
     */
    private VipSku selectedSku = VipSku.SKU_29_99;

    /**
     * Sends a generic purchase-button event, then one event for the screen that opened this one,
     * then one for the chosen plan. A null or unrecognised source adds no source event.
     */
    private void trackPurchaseClick() {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_btnPurchase");
        if (fromActivity != null) {
            if (fromActivity.equals("MainActivity")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_sleep_icon");
            } else if (fromActivity.equals("RecordFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_records_viewmore");
            } else if (fromActivity.equals("FactorDialog")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_sleep_addicon");
            } else if (fromActivity.equals("RecordFragment2")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_records_backup");
            } else if (fromActivity.equals("RecordFragment_Calendar")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_Calendar");
            } else if (fromActivity.equals("Mp3DetailView")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_noise");
            } else if (fromActivity.equals("SleepingFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_Sleeping_Notes");
            } else if (fromActivity.equals("EditableNoteDetailView")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_evaluation_note");
            } else if (fromActivity.equals("HistoryFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_trend");
            } else if (fromActivity.equals("SoundSettingChoose")) {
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
     * Uses the same three-step pattern as trackPurchaseClick, but with success event names, and it
     * is called from onPurchaseFinished. Its source mapping also covers MoreFragment, which the
     * click mapping does not. It reads selectedSku as it stands at the time of the call.
     */
    private void trackPurchaseSuccess() {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_success");
        if (fromActivity != null) {
            if (fromActivity.equals("MainActivity")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_sleep_icon_ok");
            } else if (fromActivity.equals("RecordFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_records_viewmore_ok");
            } else if (fromActivity.equals("FactorDialog")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_sleep_addicon_ok");
            } else if (fromActivity.equals("RecordFragment2")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_records_backup_ok");
            } else if (fromActivity.equals("RecordFragment_Calendar")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_Calendar_ok");
            } else if (fromActivity.equals("Mp3DetailView")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_noise_ok");
            } else if (fromActivity.equals("SleepingFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_Sleeping_Notes_ok");
            } else if (fromActivity.equals("EditableNoteDetailView")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_evaluation_note_ok");
            } else if (fromActivity.equals("HistoryFragment")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_trend_ok");
            } else if (fromActivity.equals("SoundSettingChoose")) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "purchase_lullabies_ok");
            } else if (fromActivity.equals("MoreFragment")) {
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
     * Runs from onCreate and again from onVipChanged, so each run registers the listeners again
     * and builds a new adapter. The current choice survives a rebuild because updateSelection
     * reads the existing selectedIndex instead of a fixed value.
     */
    private void initViews() {
        yearLayout = (RelativeLayout) findViewById(R.id.year_layout);
        yearSelect = (ImageView) findViewById(R.id.year_select);
        monthLayout = (RelativeLayout) findViewById(R.id.month_layout);
        monthSelect = (ImageView) findViewById(R.id.month_select);
        updateSelection(selectedIndex);

        yearLayout.setOnClickListener(view -> selectYear(view));
        monthLayout.setOnClickListener(view -> selectMonth(view));
        discount = findViewById(R.id.discount);
        yearPrice = findViewById(R.id.year_price);
        yearPriceDelete = findViewById(R.id.year_price_delete);
        monthDiscount = findViewById(R.id.month_discount);

        String yearPeriod = getString(R.string.vip_sku_year);
        String monthPeriod = getString(R.string.vip_sku_month);
        // Each label is formatted from a product id, a period string and a literal price string
        // passed with it.
        VipPriceHelper.Companion formatter = VipPriceHelper.Companion;
        monthDiscount.setText(formatter.formatPrice(VipSku.SKU_9_99.getProductId(), monthPeriod, "$9.99"));
        yearPriceDelete.setText(formatter.formatPrice(VipSku.SKU_119_99.getProductId(), yearPeriod, "$119.99"));
        // The bitwise OR adds strike-through while keeping every paint flag the text view already
        // has.
        yearPriceDelete.setPaintFlags(yearPriceDelete.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        discount.setText(formatter.formatPrice(VipSku.SKU_29_99.getProductId(), yearPeriod, "$29.99"));
        // The factor 1/12 spreads the yearly plan across months: 29.99 × 1/12 ≈ 2.50, which
        // matches the literal passed here.
        yearPrice.setText(formatter.formatAveragePrice(VipSku.SKU_29_99.getProductId(), monthPeriod, 1.0f / 12f, "$2.50"));

        closeImage = findViewById(R.id.close_image);
        closeImage.setOnClickListener(this);
        findViewById(R.id.restore_text).setOnClickListener(this);
        findViewById(R.id.buy_container).setOnClickListener(this);

        RecordVoiceProgress bar1 = findViewById(R.id.progress_view1);
        // Both bars are set to 100 here, and nothing else in this class changes them afterwards.
        bar1.setProgress(100f);
        RecordVoiceProgress bar2 = findViewById(R.id.progress_view2);
        bar2.setProgress(100f);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        // Two columns, so the four image URLs added below form two rows.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        List<String> lists = new ArrayList<>();
        lists.add(RetrofitClient.mediaUrl("https://media.example/1_2@3x.png"));
        lists.add(RetrofitClient.mediaUrl("https://media.example/sm/Hanging_out@3x.png"));
        lists.add(RetrofitClient.mediaUrl("https://media.example/sm/Natural_Sound2@3x.png"));
        lists.add(RetrofitClient.mediaUrl("https://media.example/medtiation/img_meditation4@3x.png"));
        recyclerView.setAdapter(new VipMusicAdapter(lists));

        TextView subsTv = findViewById(R.id.subs_text);
        formatter.setSubscriptionText(getContext(), subsTv);
    }


    /**
     * The clicked view is ignored here and in selectMonth; only the index decides which option is
     * highlighted.
     */
    private void selectYear(View view) {
        selectedIndex = 0;
        updateSelection(0);
    }

    private void selectMonth(View view) {
        selectedIndex = 1;
        updateSelection(1);
    }

    private void showCloseImage() {
        closeImage.setVisibility(View.VISIBLE);
    }

    /**
     * Clears both options and then marks exactly one. A type of 0 selects yearly and any other
     * value selects monthly, and selectedSku is set in the same branch so the highlight and the
     * billed plan cannot disagree.
     */
    private void updateSelection(int type) {
        yearLayout.setSelected(false);
        monthLayout.setSelected(false);
        yearSelect.setVisibility(View.GONE);
        monthSelect.setVisibility(View.GONE);
        if (type == 0) {
            yearLayout.setSelected(true);
            selectedSku = VipSku.SKU_29_99;
            yearSelect.setVisibility(View.VISIBLE);
        } else {
            monthLayout.setSelected(true);
            selectedSku = VipSku.SKU_9_99;
            monthSelect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the source-screen and sound-name extras and logs one show event for each recognised
     * source. A missing intent or a missing source logs nothing.
     */
    private void initIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            fromActivity = intent.getStringExtra("extra_activity_from");
            soundName = intent.getStringExtra("extra_sound_name");
            if (fromActivity != null) {
                if (fromActivity.equals("MainActivity")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_sleep_icon");
                } else if (fromActivity.equals("RecordFragment")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_records_viewmore");
                } else if (fromActivity.equals("FactorDialog")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_sleep_addicon");
                } else if (fromActivity.equals("RecordFragment2")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_records_backup");
                } else if (fromActivity.equals("RecordFragment_Calendar")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_Calendar");
                } else if (fromActivity.equals("Mp3DetailView")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_noise");
                } else if (fromActivity.equals("SleepingFragment")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_Sleeping_Notes");
                } else if (fromActivity.equals("EditableNoteDetailView")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_evaluation_note");
                } else if (fromActivity.equals("HistoryFragment")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_Sleeptrend");
                } else if (fromActivity.equals("SoundSettingChoose")) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_lullabies");
                }
            }
        }
    }

    /**
     * Rebuilds the whole screen when VIP state changes, and keeps the plan choice the user already
     * made.
     */
    @Override
    protected void onVipChanged() {
        initViews();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_main_menu_vip1;
    }

    /**
     * Called when a purchase completes; here it only logs the success events.
     */
    @Override
    public void onPurchaseFinished() {
        trackPurchaseSuccess();
    }

    @Override
    protected VipSku getProductSku() {
        return selectedSku;
    }

    /**
     * Any clicked view other than close and restore is treated as the buy button. Billing for
     * selectedSku is started before the click is logged.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_image) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_guide_newuser_close");
            finish();
        } else if (view.getId() == R.id.restore_text) {
            restorePurchases();
        } else {
            launchDefaultBillingFlow(selectedSku);
            trackPurchaseClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initIntent();

        // Reads the sound-name extra a second time, from the same intent that initIntent already
        // used.
        soundName = getIntent().getStringExtra("extra_sound_name");

        // The close button appears after a configured delay in seconds
        long delay = FirebaseEventUtil.parseCount(FirebaseEventUtil.vipGuideCloseAppearTime);
        // A delay of 0 shows the button at once. Otherwise the delay in seconds is turned into
        // milliseconds, so 3 becomes 3000 ms.
        if (delay == 0) {
            closeImage.setVisibility(View.VISIBLE);
        } else {
            // A Handler built without arguments uses the looper of the calling thread. That is the
            // main thread inside onCreate, so the callback may change views.
            new Handler().postDelayed(() -> {
                showCloseImage();
            }, delay * 1000L);
        }
    }

    /**
     * Shows each image URL in one grid cell, with a placeholder while loading and rounded corners.
     */
    public class VipMusicAdapter extends BaseQuickAdapter<String, BaseViewHolder> {


        public VipMusicAdapter(List<String> data) {
            super(R.layout.main_vip_music_layout, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, String item) {
            View view = helper.getView(R.id.image);
            // A cell whose image view already carries any tag is skipped and keeps what it shows;
            // nothing in this class sets that tag.
            if (view.getTag() != null) {
                return;
            }

            try {
                // CenterCrop runs before RoundedCorners(10), so the 10-pixel corner radius is
                // applied to the already cropped bitmap.
                Glide.with(getContext()).asBitmap()
                        .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(10))))
                        .placeholder(R.drawable.music_default_bg)
                        .load(item)
                        .into((ImageView) helper.getView(R.id.image));
            } catch (Exception e) {
                // If building the first request throws, the same load is tried again without the
                // placeholder, and the exception is printed.
                Glide.with(getContext()).asBitmap()
                        .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(10))))
                        .load(item)
                        .into((ImageView) helper.getView(R.id.image));
                e.printStackTrace();
            }
        }
    }
}
