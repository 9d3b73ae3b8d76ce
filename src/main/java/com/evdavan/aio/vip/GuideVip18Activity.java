/*
 * Presents a paywall that mixes subscription choices with audio previews. onCreate builds the
 * price texts, the year/month selectors and a three-column grid of preview tracks, registers a
 * listener on MusicPlayerUtils and one on SoundPlayer, and schedules the close button. Track taps
 * go through MusicPlayerUtils, while the two sample clips go through SoundPlayer; starting either
 * path stops or pauses the other. selectedSku, changed by the plan selectors, is what the buy
 * button and getProductSku hand to the billing code. onDestroy removes both listeners, unbinds the
 * music service and reloads the default music list.
 */
package com.evdavan.aio.vip;

import android.annotation.SuppressLint;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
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

import java.util.ArrayList;
import java.util.List;

import util.DisplayTextUtil;
import util.JsonUtil;
import util.analytics.FirebaseEventUtil;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import util.ui.PreferenceUtil;
import com.evdavan.aio.network.RetrofitClient;

public class GuideVip18Activity extends CommonVipActivity implements View.OnClickListener {
    TextView originalPriceText;
    TextView monthDiscountText;
    ImageView closeImage;
    TextView discountText;
    /**
     * Starts on the yearly SKU, matching the year layout that onCreate marks as selected.
     */
    private VipSku selectedSku = VipSku.SKU_NEW_YEAR;
    /**
     * Track whose row reflects the music player's callbacks; null until the first grid tap. It is
     * found with indexOf, and MusicItem does not override equals, so it must be one of the
     * adapter's own item objects.
     */
    MusicItem selectedItem;
    /**
     * progressView and playerImage point at whichever sample clip was started last, so the shared
     * SoundPlayer listener updates that clip's widgets; both stay null until a clip is tapped,
     * which the null checks in the listener allow for.
     */
    RecordVoiceProgress progressView;
    ImageView playerImage;
    /**
     * Registered on SoundPlayer in onCreate and removed in onDestroy; it only touches the widgets
     * of the active clip.
     */
    private final SoundPlayer.PlaybackListener playerListener = new SoundPlayer.PlaybackListener() {
        @Override
        public void onProgress(int current, int total) {
            if (progressView != null) {
                // Max is set before progress so the value is measured against the current clip's
                // length.
                progressView.setMax(total);
                progressView.setProgress(current);
            }
        }

        @Override
        public void onCompleted() {
            if (progressView != null) {
                progressView.setProgress(0.0F);
            }

            if (playerImage != null) {
                playerImage.setSelected(false);
            }
        }

        @Override
        public void stop() {
            if (progressView != null) {
                progressView.setProgress(0.0F);
            }

            if (playerImage != null) {
                playerImage.setSelected(false);
            }
        }
    };

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_guide_vip18;
    }

    @Override
    protected void onVipChanged() {
        initViews();
    }

    @Override
    public void onPurchaseFinished() {
        // Marks SecondVipActivity as shown before leaving for the main screen.
        SecondVipActivity.setActivityShowed(getContext(), true);
        openMainActivity();
        finish();
    }

    @Override
    public boolean shouldFinishOnVip() {
        openMainActivity();
        return true;
    }

    /**
     * Called from onCreate and from onVipChanged, so everything here must be safe to repeat: it
     * only looks up views, sets texts and replaces click listeners.
     */
    private void initViews() {
        discountText = findViewById(R.id.discount);
        monthDiscountText = findViewById(R.id.month_discount);
        originalPriceText = findViewById(R.id.original);
        String yearText = getString(R.string.vip_sku_year);
        String monthText = getString(R.string.vip_sku_month);
        // The average text uses the yearly SKU with a factor of 1/12 (about 0.0833), one twelfth
        // of a year; the last argument of each formatter call is a literal price string handed to
        // VipPriceHelper.
        VipPriceHelper.formatter.setAveragePriceText(discountText, VipSku.SKU_NEW_YEAR.getProductId(), monthText, 1f / 12f, "$2.50");
        VipPriceHelper.formatter.setPriceText(originalPriceText, VipSku.SKU_NEW_YEAR.getProductId(), yearText, "$29.99");
        VipPriceHelper.formatter.setPriceText(monthDiscountText, VipSku.SKU_NEW_MONTH.getProductId(), monthText, "$9.99");
        closeImage = findViewById(R.id.close_image);
        closeImage.setOnClickListener(this);
        findViewById(R.id.restore_text).setOnClickListener(this);
        findViewById(R.id.buy_container).setOnClickListener(this);
        TextView sleepDuration = findViewById(R.id.sleep_duration_text);
        TextView sleepAfterText = findViewById(R.id.sleep_after_text);
        TextView noiseText = findViewById(R.id.noise_text);
        TextView remText = findViewById(R.id.rem_text);
        // Durations are in milliseconds: 1000 * (25200 + 1440 + 0) = 26,640,000 ms, which is 7 h
        // 24 min; the lines below give 16 min (960,000 ms) and 25 min (1,500,000 ms), and the
        // noise figure is 35 decibels.
        sleepDuration.setText(DisplayTextUtil.formatDuration(this, 1000L * (7 * 60 * 60 + 24 * 60 + 0), getResources().getColor(R.color.white_transparent_50)));
        sleepAfterText.setText(DisplayTextUtil.formatDuration(this, 1000L * (16 * 60), getResources().getColor(R.color.white_transparent_50)));
        noiseText.setText(DisplayTextUtil.formatDecibels(this, 35, getResources().getColor(R.color.white_transparent_50)));
        remText.setText(DisplayTextUtil.formatDuration(this, 1000L * (25 * 60), getResources().getColor(R.color.white_transparent_50)));
    }

    /**
     * Year and month selectors are exclusive: each handler selects its own layout, deselects the
     * other, swaps the two check icons and sets selectedSku, which the buy button and
     * getProductSku then use.
     */
    private void selectYearPlan(RelativeLayout yearLayout, RelativeLayout monthLayout, ImageView yearSelectImage, ImageView monthSelectImage, View view) {
        yearLayout.setSelected(true);
        monthLayout.setSelected(false);
        yearSelectImage.setImageResource(R.drawable.vip5_select_icon);
        monthSelectImage.setImageResource(R.drawable.vip5_select_ino_icon);
        this.selectedSku = VipSku.SKU_NEW_YEAR;
    }

    private void selectMonthPlan(RelativeLayout yearLayout, RelativeLayout monthLayout, ImageView yearSelectImage, ImageView monthSelectImage, View view) {
        yearLayout.setSelected(false);
        monthLayout.setSelected(true);
        yearSelectImage.setImageResource(R.drawable.vip5_select_ino_icon);
        monthSelectImage.setImageResource(R.drawable.vip5_select_icon);
        this.selectedSku = VipSku.SKU_NEW_MONTH;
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
            // Billing is launched with whatever plan the selectors left in selectedSku, then two
            // analytics events are logged.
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
        RelativeLayout monthLayout = findViewById(R.id.month_layout);
        ImageView monthSelectImage = findViewById(R.id.month_select_image);
        ImageView yearSelectImage = findViewById(R.id.year_select_image);
        yearLayout.setSelected(true);
        // The lambdas capture the local views, so the select methods need no fields for them.
        yearLayout.setOnClickListener(v -> selectYearPlan(yearLayout, monthLayout, yearSelectImage, monthSelectImage, v));
        monthLayout.setOnClickListener(v -> selectMonthPlan(yearLayout, monthLayout, yearSelectImage, monthSelectImage, v));
        RecyclerView recyclerView = findViewById(R.id.recycler);
        // Three columns with three items gives a single row of previews.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        List<MusicItem> data = new ArrayList<>();
        data.add(new MusicItem(RetrofitClient.mediaUrl("https://media.example/1_2@3x.png"), RetrofitClient.mediaUrl("https://audio.example/sleep/Soothing_Sea.mp3")));
        data.add(new MusicItem(RetrofitClient.mediaUrl("https://media.example/sm/Hanging_out@3x.png"), RetrofitClient.mediaUrl("https://media.example/sub/sub_lullaby.mp3")));
        data.add(new MusicItem(RetrofitClient.mediaUrl("https://media.example/sm/Natural_Sound2@3x.png"), RetrofitClient.mediaUrl("https://media.example/sub/sub_water_drops.mp3")));
        VipMusicAdapter vipMusicAdapter = new VipMusicAdapter(data);
        // Stable ids (item hash codes) together with disabled change animations let
        // notifyItemChanged rebind a row in place without a cross-fade.
        vipMusicAdapter.setHasStableIds(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(vipMusicAdapter);
        vipMusicAdapter.setOnItemClickListener((adapter, view, position) -> onMusicItemClick(vipMusicAdapter, adapter, view, position));

        // The listener is keyed by this class so onDestroy can remove it with the same key; every
        // callback refreshes only the selectedItem row, located by indexOf.
        MusicPlayerUtils.INSTANCE.addListener(getClass(), new OnDefaultProgressListener() {
            @Override
            public void onStart() {
                if (selectedItem != null) {
                    // Playing follows the player's real state rather than being forced to true.
                    selectedItem.playing = MusicPlayerUtils.INSTANCE.isPlaying();
                    selectedItem.loading = false;

                    vipMusicAdapter.notifyItemChanged(vipMusicAdapter.getData().indexOf(selectedItem));
                }
            }

            @Override
            public void onError() {
                if (selectedItem != null) {
                    selectedItem.playing = false;
                    selectedItem.loading = false;

                    vipMusicAdapter.notifyItemChanged(vipMusicAdapter.getData().indexOf(selectedItem));
                }
            }

            @Override
            public void onClose() {
                if (selectedItem != null) {
                    selectedItem.playing = false;
                    selectedItem.loading = false;

                    vipMusicAdapter.notifyItemChanged(vipMusicAdapter.getData().indexOf(selectedItem));
                }
            }

            @Override
            public void onCurrentSong(@Nullable SongInfo song) {
                if (selectedItem != null) {
                    // A new current song means the track is being prepared, so the row shows its
                    // loading indicator until onStart, onError or onClose clears it.
                    selectedItem.loading = true;
                    vipMusicAdapter.notifyItemChanged(vipMusicAdapter.getData().indexOf(selectedItem));
                }
            }
        });

        RecordVoiceProgress progressView1 = findViewById(R.id.progress_view1);
        RecordVoiceProgress progressView2 = findViewById(R.id.progress_view2);

        ImageView playerImage1 = findViewById(R.id.player_image1);
        ImageView playerImage2 = findViewById(R.id.player_image2);

        findViewById(R.id.audio_layout1).setOnClickListener(v -> onSnorePlayClick(playerImage1, progressView1, playerImage2, progressView2, v));
        // Arguments are passed swapped compared with the first clip, so inside
        // onDreamTalkPlayClick the "1" parameters are the dream talk widgets and the "2"
        // parameters the snore widgets.
        findViewById(R.id.audio_layout2).setOnClickListener(v -> onDreamTalkPlayClick(playerImage2, progressView2, playerImage1, progressView1, v));

        SoundPlayer.getInstance().progressListeners.add(playerListener);
        // Sets the soundName field inherited from CommonVipActivity for this screen.
        soundName = "guide_newuser_test18";

        long closeAppearTime;

        try {
            // Any failure to parse the remote setting falls back to 0, which shows the close
            // button immediately.
            closeAppearTime = FirebaseEventUtil.parseCount(FirebaseEventUtil.vipGuideCloseAppearTime);
        } catch (Exception e) {
            e.printStackTrace();
            closeAppearTime = 0;
        }

        // Show the close button at once, or after the configured delay in seconds
        if (closeAppearTime == 0) {
            closeImage.setVisibility(View.VISIBLE);
        } else {
            // The delay is in seconds, so a value of 5 posts showCloseImage after 5000 ms.
            new Handler().postDelayed(this::showCloseImage, closeAppearTime * 1000);
        }

        TextView subsText = findViewById(R.id.subs_text);
        VipPriceHelper.formatter.setSubscriptionText(getContext(), subsText);
    }

    /**
     * Three cases: tapping the current track toggles it and stops any sample clip; tapping another
     * track first clears the old row's flags; a new track, or the first tap, becomes selectedItem
     * and is handed to the player as a one-song list.
     */
    private void onMusicItemClick(VipMusicAdapter vipMusicAdapter, BaseQuickAdapter adapter, View view, int position) {
        if (selectedItem != null) {
            // Clicking the current item toggles its playback
            if (selectedItem.musicUrl.equals(vipMusicAdapter.getItem(position).musicUrl)) {
                MusicPlayerUtils.INSTANCE.playOrPause();
                // Stopping SoundPlayer keeps a sample clip from playing over the resumed track.
                SoundPlayer.getInstance().stopPlayback();
                return;
            } else {
                selectedItem.playing = false;
                selectedItem.loading = false;
                vipMusicAdapter.notifyItemChanged(vipMusicAdapter.getData().indexOf(selectedItem));

            }
        }
        selectedItem = (MusicItem) vipMusicAdapter.getItem(position);
        // The sample clip is stopped before the new track starts; the row turns to loading through
        // onCurrentSong once the player takes the list.
        SoundPlayer.getInstance().stopPlayback();

        ArrayList<SongInfo> songs = new ArrayList<>();
        songs.add(selectedItem);

        MusicPlayerUtils.INSTANCE.setData(songs);
    }

    /**
     * Toggle for the snore clip: a second tap stops it and resets its bar; a first tap deselects
     * the other clip, makes these widgets the targets of playerListener, pauses the music player
     * and plays the asset.
     */
    private void onSnorePlayClick(ImageView playerImage1, RecordVoiceProgress progressView1, ImageView playerImage2, RecordVoiceProgress progressView2, View view) {
        if (playerImage1.isSelected()) {
            SoundPlayer.getInstance().stopPlayback();
            playerImage1.setSelected(false);
            progressView1.setProgress(0.0F);
        } else {
            playerImage1.setSelected(true);
            playerImage2.setSelected(false);
            progressView2.setProgress(0.0F);
            this.progressView = progressView1;
            this.playerImage = playerImage1;
            // Pausing the music player before starting the asset keeps the two sources from
            // overlapping.
            MusicPlayerUtils.INSTANCE.pause();
            SoundPlayer.getInstance().playAssetInBackground(this, "snore.mp3");
        }
    }

    /**
     * Same toggle as onSnorePlayClick for the dream talk asset, with the roles of its parameters
     * set by the call in onCreate.
     */
    private void onDreamTalkPlayClick(ImageView playerImage1, RecordVoiceProgress progressView1, ImageView playerImage2, RecordVoiceProgress progressView2, View view) {
        if (playerImage1.isSelected()) {
            SoundPlayer.getInstance().stopPlayback();
            playerImage1.setSelected(false);
            progressView1.setProgress(0.0F);
        } else {
            playerImage2.setSelected(false);
            playerImage1.setSelected(true);
            progressView2.setProgress(0.0F);
            this.progressView = progressView1;
            this.playerImage = playerImage1;
            MusicPlayerUtils.INSTANCE.pause();
            SoundPlayer.getInstance().playAssetInBackground(this, "dream_talk.mp3");
        }
    }

    private void showCloseImage() {
        closeImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal uses the same class key as addListener in onCreate.
        MusicPlayerUtils.INSTANCE.removeListener(getClass());
        MusicPlayerUtils.INSTANCE.unBindService();
        // The "music" preference, or the default string resource when unset, is parsed as a JSON
        // list of MusicEntity and set as the player's default data from index 0, so the player no
        // longer holds the single preview track.
        String musicsStr = PreferenceUtil.getStringPref("music", getResources().getString(R.string.defaultMusic));
        List<MusicEntity> musics = (List<MusicEntity>) JsonUtil.INSTANCE.fromJson(musicsStr, new TypeToken<List<MusicEntity>>() {
        }.getType());
        MusicPlayerUtils.INSTANCE.setDefaultData(musics, 0);

        // The listener is removed before release so no later callback reaches this activity's
        // widgets.
        SoundPlayer.getInstance().progressListeners.remove(playerListener);
        SoundPlayer.getInstance().release();
    }

    /**
     * Song entry for a preview track. It has no real metadata: name and category are both "music",
     * the index is 0 and there is no mix. The same URL serves as both the song URL and the id.
     */
    public static class MusicItem implements SongInfo {
        /**
         * Row flags read by convert: playing picks the play or pause icon, loading shows the
         * spinner; they are set by the music player callbacks and by onMusicItemClick.
         */
        public boolean playing;
        public boolean loading;
        private String name = "music";

        public String imageUrl;
        public String musicUrl;

        public MusicItem(String imageUrl, String musicUrl) {
            this.imageUrl = imageUrl;
            this.musicUrl = musicUrl;
        }

        @Override
        @NonNull
        public String getSongCateName() {
            return name;
        }

        @Override
        @NonNull
        public String getSongName() {
            return name;
        }

        @Override
        @NonNull
        public String getSongCover() {
            return imageUrl;
        }

        @Override
        @NonNull
        public MusicType getSongType() {
            return MusicType.MUSIC;
        }

        @Override
        @NonNull
        public String getSongUrl() {
            return musicUrl;
        }

        @Override
        @NonNull
        public String getSongId() {
            return musicUrl;
        }

        @Override
        public int getSongIndex() {
            return 0;
        }

        @Override
        @Nullable
        public List<MixEntity> getSongMix() {
            return null;
        }
    }

    /**
     * Inner class, so it can use the activity through getContext; each row shows a cover, a
     * play/pause icon and a loading indicator.
     */
    public class VipMusicAdapter extends BaseQuickAdapter<MusicItem, BaseViewHolder> {
        public VipMusicAdapter(List<MusicItem> list) {
            super(R.layout.vip_music_layout, list);
        }

        @Override
        @SuppressLint("UseCompatLoadingForDrawables")
        protected void convert(@NonNull BaseViewHolder baseViewHolder, MusicItem musicItem) {
            // The cover is loaded only once per view; the tag marks it as loaded
            if (baseViewHolder.getView(R.id.image).getTag() == null) {
                // If building the request with a placeholder throws, the same load is retried
                // without the placeholder.
                try {
                    Glide.with(getContext()).asBitmap().apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(2)))).placeholder(R.drawable.music_default_bg).load(musicItem.imageUrl).into((ImageView) baseViewHolder.getView(R.id.image));
                } catch (Exception e) {
                    Glide.with(getContext()).asBitmap().apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(2)))).load(musicItem.imageUrl).into((ImageView) baseViewHolder.getView(R.id.image));
                    e.printStackTrace();
                }
                baseViewHolder.getView(R.id.image).setTag(musicItem.hashCode());
            }

            // The icon and loading indicator are set on every bind, so notifyItemChanged after a
            // flag change is enough to update the row.
            if (!musicItem.playing) {
                baseViewHolder.setImageResource(R.id.player, R.drawable.vip5_music_play);
            } else {
                baseViewHolder.setImageResource(R.id.player, R.drawable.vip5_music_puase);
            }

            baseViewHolder.setVisible(R.id.loading, musicItem.loading);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the item's hash code, which MusicItem does not override, so it stays
            // fixed for each item object as setHasStableIds expects.
            return ((MusicItem) getData().get(position)).hashCode();
        }
    }
}
