/*
 * Runs a subscription guide screen with a yearly plan, a lifetime plan, three music previews and
 * two sample recordings, and starts billing for the chosen plan. onCreate fills the price texts
 * through initViews and wires the plan rows so that each click sets selectedSku, which both
 * getProductSku and the buy click read. Music previews run through the shared MusicPlayerUtils
 * singleton, whose listener updates the chosen MusicItem's playing and loading flags and refreshes
 * that grid row. The recordings play through SoundPlayer, whose playerListener drives whichever
 * progress view and player image were last activated. Starting one kind of playback pauses or
 * stops the other, and onDestroy detaches both listeners and puts the default music list back into
 * the player.
 */
package com.evdavan.aio.vip;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.entity.MixEntity;
import com.evdavan.aio.music.entity.MusicType;
import com.evdavan.aio.music.entity.SongInfo;
import com.evdavan.aio.music.listenter.OnDefaultProgressListener;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;
import com.evdavan.control.play.SoundPlayer;
import com.evdavan.view.RecordVoiceProgress;
import util.DisplayTextUtil;
import util.JsonUtil;
import util.analytics.FirebaseEventUtil;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import util.ui.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import com.evdavan.aio.network.RetrofitClient;

public class GuideVip17Activity extends CommonVipActivity implements View.OnClickListener {
    TextView discountView;
    TextView explainView;
    ImageView closeImage;
    /**
     * Track last picked in the grid, or null before the first pick; every music player callback
     * below does nothing while it is null.
     */
    MusicItem selectedMusic;
    TextView originalPriceView;
    TextView lifetimeExplainView;
    /**
     * Progress bar of the recording last started, set by the two toggle methods and read by
     * playerListener.
     */
    RecordVoiceProgress progressView;
    /**
     * Defaults to the yearly plan, matching the year row that onCreate marks selected.
     */
    private VipSku selectedSku = VipSku.SKU_29_99;
    ImageView activePlayerImage;

    /**
     * Fills all price labels and the sample sleep figures and sets the click listeners; it runs
     * from onCreate and again from onVipChanged, so it must stay safe to call more than once.
     */
    private void initViews() {
        discountView = findViewById(R.id.discount);
        explainView = findViewById(R.id.explain);
        originalPriceView = findViewById(R.id.original);
        lifetimeExplainView = findViewById(R.id.lifetime_explain);

        String year = getString(R.string.vip_sku_year);
        String month = getString(R.string.vip_sku_month);

        // 2.5 / 30 gives about 0.0833, passed to the average price formatter together with the
        // "$2.50" fallback text.
        float discountRatio = 1f * 2.5f / 30f;
        VipPriceHelper.Companion formatter = VipPriceHelper.formatter;
        formatter.setAveragePriceText(discountView, VipSku.SKU_29_99.getProductId(), month,
                discountRatio, "$" + "2.50");
        formatter.setPriceText(originalPriceView,
                VipSku.SKU_29_99.getProductId(), year, "$" + "29.99");


        // Strike-through for the regular yearly price
        explainView.setPaintFlags(explainView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        RemoteConfigManager configManager = RemoteConfigManager.getInstance();
        // The remote-config price with period is wrapped in parentheses here, and the same view is
        // then handed to setPriceText for the 119.99 product.
        explainView.setText("(" + configManager.getPriceWithPeriod("year_119.99_4.23", "", "$" + "119.99") + ")");

        formatter.setPriceText(explainView, VipSku.SKU_119_99.getProductId(),
                "", "$" + "119.99");


        formatter.setPriceText(lifetimeExplainView, VipSku.SKU_SM_LIFETIME.getProductId(),
                "", "$" + "34.99");
        // Must run after the setPriceText call above, because it reads the view's current text and
        // inserts it into the vip17_lifetime_payment format string.
        lifetimeExplainView.setText(String.format(getString(R.string.vip17_lifetime_payment), lifetimeExplainView.getText()));

        closeImage = findViewById(R.id.close_image);
        closeImage.setOnClickListener(this);

        View restoreText = findViewById(R.id.restore_text);
        restoreText.setOnClickListener(this);

        View buyContainer = findViewById(R.id.buy_container);
        buyContainer.setOnClickListener(this);

        TextView sleepDuration = findViewById(R.id.sleep_duration_text);
        TextView sleepAfter = findViewById(R.id.sleep_after_text);
        TextView noise = findViewById(R.id.noise_text);
        TextView rem = findViewById(R.id.rem_text);

        // Fixed sample figures in milliseconds: 26640000 is 7.4 hours (7 h 24 min), 960000 is 16
        // minutes and the REM value 1500000 is 25 minutes; the noise sample is 35.
        sleepDuration.setText(DisplayTextUtil.formatDuration(this, 26640000L, getResources().getColor(R.color.white_transparent_50)));
        sleepAfter.setText(DisplayTextUtil.formatDuration(this, 960000L, getResources().getColor(R.color.white_transparent_50)));
        noise.setText(DisplayTextUtil.formatDecibels(this, 35, getResources().getColor(R.color.white_transparent_50)));
        rem.setText(DisplayTextUtil.formatDuration(this, 1500000L, getResources().getColor(R.color.white_transparent_50)));
    }


    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_guide_vip17;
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
    public void onClick(View v) {
        if (v.getId() == R.id.close_image) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_guide_newuser_close");
            openMainActivity();
            finish();
        } else if (v.getId() == R.id.restore_text) {
            restorePurchases();
        } else {
            launchDefaultBillingFlow(selectedSku);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Purchase_guide_newuser_year");
            FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_YearlyClick");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();


        RelativeLayout yearLayout = findViewById(R.id.year_layout);
        RelativeLayout lifetimeLayout = findViewById(R.id.lifetime_layout);
        ImageView lifetimeSelectImage = findViewById(R.id.lifetime_select_image);
        ImageView yearSelectImage = findViewById(R.id.year_select_image);

        // Preselects the year row so the UI agrees with the default selectedSku.
        yearLayout.setSelected(true);

        yearLayout.setOnClickListener(view -> selectYearPlan(yearLayout, lifetimeLayout, yearSelectImage, lifetimeSelectImage, view));
        lifetimeLayout.setOnClickListener(view -> selectLifetimePlan(yearLayout, lifetimeLayout, yearSelectImage, lifetimeSelectImage, view));


        RecyclerView recycler = findViewById(R.id.recycler);
        // Three columns for three items gives a single row of previews.
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        List<MusicItem> items = new ArrayList<>();
        items.add(new MusicItem(RetrofitClient.mediaUrl("https://cdn-a.example/1_2@3x.png"), RetrofitClient.mediaUrl("https://cdn-b.example/sleep/Soothing_Sea.mp3")));
        items.add(new MusicItem(RetrofitClient.mediaUrl("https://cdn-a.example/sm/Hanging_out@3x.png"), RetrofitClient.mediaUrl("https://cdn-a.example/sub/sub_lullaby.mp3")));
        items.add(new MusicItem(RetrofitClient.mediaUrl("https://cdn-a.example/sm/Natural_Sound2@3x.png"), RetrofitClient.mediaUrl("https://cdn-a.example/sub/sub_water_drops.mp3")));
        VipMusicAdapter adapter = new VipMusicAdapter(items);
        // Item ids come from MusicItem hash codes, so the same objects keep the same ids across
        // notifyItemChanged calls.
        adapter.setHasStableIds(true);
        ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
        recycler.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter1, view, position) -> {

            onMusicItemClick(adapter, adapter1, view, position);
        });

        MusicPlayerUtils musicPlayerUtils = MusicPlayerUtils.INSTANCE;
        // The listener is keyed by this activity's class, and onDestroy removes it under the same
        // key.
        musicPlayerUtils.addListener(this.getClass(), new OnDefaultProgressListener() {
            @Override
            public void onCurrentSong(@Nullable SongInfo musicItem) {
                // A new current song marks the selected row as loading until onStart or onError
                // clears it.
                if (selectedMusic != null) {
                    selectedMusic.loading = true;
                    adapter.notifyItemChanged(adapter.getData().indexOf(GuideVip17Activity.this.selectedMusic));
                }
            }

            @Override
            public void onError() {
                if (selectedMusic != null) {
                    selectedMusic.playing = false;
                    selectedMusic.loading = false;
                    adapter.notifyItemChanged(adapter.getData().indexOf(GuideVip17Activity.this.selectedMusic));
                }
            }

            @Override
            public void onStart() {
                if (selectedMusic != null) {
                    // Playing is read from the player instead of assumed, so a start that ends
                    // paused still shows the play icon.
                    selectedMusic.playing = musicPlayerUtils.isPlaying();
                    selectedMusic.loading = false;
                    adapter.notifyItemChanged(adapter.getData().indexOf(GuideVip17Activity.this.selectedMusic));
                }
            }

            @Override
            public void onClose() {
                if (selectedMusic != null) {
                    selectedMusic.playing = false;
                    selectedMusic.loading = false;
                    adapter.notifyItemChanged(adapter.getData().indexOf(GuideVip17Activity.this.selectedMusic));
                }
            }
        });


        RecordVoiceProgress progressView1 = findViewById(R.id.progress_view1);
        RecordVoiceProgress progressView2 = findViewById(R.id.progress_view2);

        ImageView playerImage1 = findViewById(R.id.player_image1);
        ImageView playerImage2 = findViewById(R.id.player_image2);

        findViewById(R.id.audio_layout1).setOnClickListener(view -> toggleSnorePlayback(playerImage1, progressView1, playerImage2, progressView2, view));
        findViewById(R.id.audio_layout2).setOnClickListener(view -> toggleDreamTalkPlayback(playerImage2, progressView2, playerImage1, progressView1, view));

        // Lets SoundPlayer progress reach the active recording row; onDestroy removes it again.
        SoundPlayer.getInstance().progressListeners.add(playerListener);


        soundName = "guide_newuser_test7";


        // Delay in seconds before the close button is shown
        long delay = 0;
        try {
            // If parsing throws, delay stays 0 and the close button appears at once.
            delay = FirebaseEventUtil.parseCount(FirebaseEventUtil.vipGuideCloseAppearTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (delay == 0) {
            showCloseButton();
        } else {
            // The delay is in seconds, so a value of 3 posts showCloseButton after 3000 ms on the
            // thread that runs onCreate.
            new Handler().postDelayed(this::showCloseButton, delay * 1000);
        }

        TextView subsText = findViewById(R.id.subs_text);
        VipPriceHelper.formatter.setSubscriptionText(getContext(), subsText);
    }

    /**
     * Selects the yearly row, swaps the two check icons and switches the billing product back to
     * the yearly SKU.
     */
    private void selectYearPlan(RelativeLayout yearLayout, RelativeLayout lifetimeLayout, ImageView yearSelectImage, ImageView lifetimeSelectImage, View view) {
        yearLayout.setSelected(true);
        lifetimeLayout.setSelected(false);

        yearSelectImage.setImageResource(R.drawable.vip5_select_icon);
        lifetimeSelectImage.setImageResource(R.drawable.vip5_select_ino_icon);


        selectedSku = VipSku.SKU_29_99;
    }

    /**
     * Mirror of selectYearPlan for the lifetime row and the lifetime SKU.
     */
    private void selectLifetimePlan(RelativeLayout yearLayout, RelativeLayout lifetimeLayout, ImageView yearSelectImage, ImageView lifetimeSelectImage, View view) {
        yearLayout.setSelected(false);
        lifetimeLayout.setSelected(true);

        yearSelectImage.setImageResource(R.drawable.vip5_select_ino_icon);
        lifetimeSelectImage.setImageResource(R.drawable.vip5_select_icon);

        selectedSku = VipSku.SKU_SM_LIFETIME;
    }

    /**
     * Tapping the row that is already selected, matched by audio URL, only toggles play or pause
     * and stops any recording. Otherwise the old row's flags are cleared and redrawn, the tapped
     * item becomes selectedMusic, recordings stop and a one-song playlist is handed to the player,
     * whose callbacks then set the loading and playing flags.
     */
    private void onMusicItemClick(VipMusicAdapter adapter, BaseQuickAdapter baseQuickAdapter, View view, int position) {
        if (selectedMusic != null) {
            if (selectedMusic.audioUrl.equals(((MusicItem) adapter.getItem(position)).audioUrl)) {
                MusicPlayerUtils.INSTANCE.playOrPause();
                SoundPlayer.getInstance().stopPlayback();
                return;
            }
            selectedMusic.playing = false;
            selectedMusic.loading = false;
            int indexOf = adapter.getData().indexOf(this.selectedMusic);
            adapter.notifyItemChanged(indexOf);
        }
        selectedMusic = (MusicItem) adapter.getItem(position);
        SoundPlayer.getInstance().stopPlayback();
        List<SongInfo> playList = new ArrayList<>();
        playList.add(selectedMusic);
        MusicPlayerUtils.INSTANCE.setData(playList);
    }

    /**
     * A second tap on the active recording stops it and resets its bar. A first tap deselects the
     * other recording, resets its bar, points progressView and activePlayerImage at this row so
     * playerListener drives it, pauses the music and plays the snore asset.
     */
    private void toggleSnorePlayback(ImageView playerImage1, RecordVoiceProgress progressView, ImageView playerImage2, RecordVoiceProgress progressView2, View playView) {
        if (playerImage1.isSelected()) {
            SoundPlayer.getInstance().stopPlayback();
            playerImage1.setSelected(false);
            progressView.setProgress(0f);
        } else {
            playerImage1.setSelected(true);
            playerImage2.setSelected(false);
            progressView2.setProgress(0f);
            this.progressView = progressView;
            activePlayerImage = playerImage1;
            MusicPlayerUtils.INSTANCE.pause();
            SoundPlayer.getInstance().playAssetInBackground(this, "snore.mp3");
        }
    }

    /**
     * Same flow as toggleSnorePlayback, but onCreate passes the dream-talk image and bar first, so
     * here playerImage1 is the dream-talk row and playerImage2 is the snore row.
     */
    private void toggleDreamTalkPlayback(ImageView playerImage1, RecordVoiceProgress progressView, ImageView playerImage2, RecordVoiceProgress progressView2, View playView) {
        if (playerImage1.isSelected()) {
            SoundPlayer.getInstance().stopPlayback();
            playerImage1.setSelected(false);
            progressView.setProgress(0f);
        } else {
            playerImage2.setSelected(false);
            playerImage1.setSelected(true);
            progressView2.setProgress(0f);
            this.progressView = progressView;
            activePlayerImage = playerImage1;
            MusicPlayerUtils.INSTANCE.pause();
            SoundPlayer.getInstance().playAssetInBackground(this, "dream_talk.mp3");
        }
    }

    private void showCloseButton() {
        closeImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MusicPlayerUtils.INSTANCE.removeListener(this.getClass());
        MusicPlayerUtils.INSTANCE.unBindService();
        String offlineList = PreferenceUtil.getStringPref("music", getResources().getString(R.string.defaultMusic));
        MusicPlayerUtils.INSTANCE.setDefaultData((List) JsonUtil.INSTANCE.fromJson(offlineList, new com.google.gson.reflect.TypeToken<List<MusicEntity>>() {
        }.getType()), 0);
        SoundPlayer.getInstance().progressListeners.remove(playerListener);
        SoundPlayer.getInstance().release();
    }

    /**
     * Song entry for the preview tracks. The audio URL is also the id, the index is 0 and
     * there is no mix.
     */
    public static class MusicItem implements SongInfo {
        public String imageUrl, audioUrl;
        public boolean playing, loading;
        /**
         * The same category string is returned as both the category name and the song name.
         */
        private String category = "music";

        public MusicItem(String imageUrl, String mp3) {
            this.imageUrl = imageUrl;
            this.audioUrl = mp3;
        }

        @NonNull
        @Override
        public String getSongCateName() {
            return category;
        }

        @NonNull
        @Override
        public String getSongName() {
            return category;
        }

        @NonNull
        @Override
        public String getSongCover() {
            return imageUrl;
        }

        @NonNull
        @Override
        public MusicType getSongType() {
            return MusicType.MUSIC;
        }

        @NonNull
        @Override
        public String getSongUrl() {
            return audioUrl;
        }

        @NonNull
        @Override
        public String getSongId() {
            return audioUrl;
        }

        @Override
        public int getSongIndex() {
            return 0;
        }

        @Nullable
        @Override
        public List<MixEntity> getSongMix() {
            return null;
        }
    }

    /**
     * Inner class, so it can reach the activity's context and sits alongside the activity's state.
     */
    public class VipMusicAdapter extends BaseQuickAdapter<MusicItem, BaseViewHolder> {
        public VipMusicAdapter(List<MusicItem> list) {
            super(R.layout.vip_music_layout, list);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        protected void convert(@NonNull BaseViewHolder holder, MusicItem item) {
            // The image tag marks a view whose cover was already requested, so rebinding a row for
            // a flag change does not reload the image; the tag is set only after the first load
            // attempt.
            if (holder.getView(R.id.image).getTag() == null) {
                try {
                    com.bumptech.glide.Glide.with(getContext()).asBitmap()
                            .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(2))))
                            .placeholder(R.drawable.music_default_bg)
                            .load(item.imageUrl)
                            .into((ImageView) holder.getView(R.id.image));
                } catch (Exception e) {
                    // If building the request with a placeholder throws, the load is retried
                    // without the placeholder.
                    com.bumptech.glide.Glide.with(getContext()).asBitmap()
                            .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(2))))
                            .load(item.imageUrl).into((ImageView) holder.getView(R.id.image));
                    e.printStackTrace();
                }
                holder.getView(R.id.image).setTag(item.hashCode());
            }

            // The icon follows the playing flag and the spinner follows the loading flag; the
            // player callbacks and click handling update both before calling notifyItemChanged.
            if (!item.playing) {
                holder.setImageResource(R.id.player, R.drawable.vip5_music_play);
            } else {
                holder.setImageResource(R.id.player, R.drawable.vip5_music_puase);
            }
            holder.setVisible(R.id.loading, item.loading);
        }

        @Override
        public long getItemId(int position) {
            // MusicItem does not override hashCode, so each id comes from the object's identity
            // and stays stable while the same list objects are used.
            return getData().get(position).hashCode();
        }
    }


    /**
     * Reports recording playback to whichever bar and image the toggle methods last stored; stop
     * and completion both reset the bar to 0 and clear the image's selected state.
     */
    private final SoundPlayer.PlaybackListener playerListener = new SoundPlayer.PlaybackListener() {
        @Override
        public void stop() {
            if (progressView != null) {
                progressView.setProgress(0f);
            }
            if (activePlayerImage != null) {
                activePlayerImage.setSelected(false);
            }
        }

        @Override
        public void onProgress(int progress, int max) {
            if (progressView != null) {
                // The max is set before the progress so the value is scaled against the current
                // track length.
                progressView.setMax(max);
                progressView.setProgress(progress);
            }
        }

        @Override
        public void onCompleted() {
            if (progressView != null) {
                progressView.setProgress(0f);
            }
            if (activePlayerImage != null) {
                activePlayerImage.setSelected(false);
            }
        }
    };

}
