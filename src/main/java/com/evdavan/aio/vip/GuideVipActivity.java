/*
 * Runs the onboarding VIP offer screen. The user picks a yearly or monthly plan, then buys or
 * restores, and can preview three music tracks and two sample clips. Music tracks play through
 * MusicPlayerUtils, whose listener keeps each item's playing and loading flags current for
 * VipMusicAdapter to draw. Sample clips play through SoundPlayer, whose playerCallback updates
 * whichever clip row was tapped last. Starting either kind pauses or stops the other. On exit,
 * onDestroy detaches both listeners, releases SoundPlayer and loads the saved music list back into
 * the music player.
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
import androidx.appcompat.widget.LinearLayoutCompat;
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

/**
 * selectedSku is the state shared between the two plan rows, which write it, and the buy click and
 * getProductSku, which read it.
 */
public class GuideVipActivity extends CommonVipActivity implements View.OnClickListener{

    /**
     * Runs from onCreate and again from onVipChanged, so it looks up the views and attaches the
     * click listeners again on every call. It fills the year, month and average price texts
     * through VipPriceHelper using the two product ids, and marks the yearly row selected,
     * matching the initial selectedSku.
     */
    private void bindViews() {
        discountText = findViewById(R.id.discount);
        monthDiscountText = findViewById(R.id.month_discount);
        explainText = findViewById(R.id.explain);
        originalPriceText = findViewById(R.id.original);
        monthExplainText = findViewById(R.id.month_explain);
        explainText.setText("12 " + getString(R.string.months));
        monthExplainText.setText("1 " + getString(R.string.month));
        String year = getString(R.string.vip_sku_year);
        VipPriceHelper.Companion.setAveragePriceText(discountText, VipSku.SKU_29_99.getProductId(), "", 0.083333336F, "$2.50");
        VipPriceHelper.Companion.setPriceText(originalPriceText, VipSku.SKU_29_99.getProductId(), year, "$29.99");
        VipPriceHelper.Companion.setPriceText(monthDiscountText, VipSku.SKU_9_99.getProductId(), "", "$9.99");
        closeImage = findViewById(R.id.close_image);
        closeImage.setOnClickListener(this);
        findViewById(R.id.restore_text).setOnClickListener(this);
        findViewById(R.id.buy_container).setOnClickListener(this);
        TextView sleepDurationText = findViewById(R.id.sleep_duration_text);
        TextView sleepAfterText = findViewById(R.id.sleep_after_text);
        TextView noiseText = findViewById(R.id.noise_text);
        TextView remText = findViewById(R.id.rem_text);
        sleepDurationText.setText(DisplayTextUtil.formatDuration(this, 26640000, getResources().getColor(R.color.white_transparent_50)));
        sleepAfterText.setText(DisplayTextUtil.formatDuration(this, 960000, getResources().getColor(R.color.white_transparent_50)));
        noiseText.setText(DisplayTextUtil.formatDecibels(this, 35, getResources().getColor(R.color.white_transparent_50)));
        remText.setText(DisplayTextUtil.formatDuration(this, 1500000, getResources().getColor(R.color.white_transparent_50)));
        LinearLayoutCompat yearLayout = findViewById(R.id.year_layout);
        RelativeLayout monthLayout = findViewById(R.id.month_layout);
        ImageView monthSelectImage = findViewById(R.id.month_select_image);
        ImageView yearSelectImage = findViewById(R.id.year_select_image);
        yearLayout.setSelected(true);
        yearLayout.setOnClickListener(view -> selectYearPlan(yearLayout, monthLayout, yearSelectImage, monthSelectImage, view));
        monthLayout.setOnClickListener(view -> selectMonthPlan(yearLayout, monthLayout, yearSelectImage, monthSelectImage, view));
    }

    /**
     * Marks the yearly row and icon selected and the monthly ones unselected, so only one plan
     * shows as chosen. It then points selectedSku at the yearly product, which the next buy click
     * will bill.
     */
    private void selectYearPlan(LinearLayoutCompat yearLayout, RelativeLayout monthLayout, ImageView yearSelectImage, ImageView monthSelectImage, View view) {
        yearLayout.setSelected(true);
        monthLayout.setSelected(false);
        yearSelectImage.setImageResource(R.drawable.vip5_select_icon);
        monthSelectImage.setImageResource(R.drawable.vip5_select_ino_icon);
        selectedSku = VipSku.SKU_29_99;
    }

    /**
     * Mirror of selectYearPlan: selects the monthly row and icon, and switches selectedSku to the
     * monthly product.
     */
    private void selectMonthPlan(LinearLayoutCompat yearLayout, RelativeLayout monthLayout, ImageView yearSelectImage, ImageView monthSelectImage, View view) {
        yearLayout.setSelected(false);
        monthLayout.setSelected(true);
        yearSelectImage.setImageResource(R.drawable.vip5_select_ino_icon);
        monthSelectImage.setImageResource(R.drawable.vip5_select_icon);
        selectedSku = VipSku.SKU_9_99;
    }

    TextView discountText;
    TextView monthDiscountText;
    TextView explainText;
    TextView originalPriceText;
    TextView monthExplainText;
    ImageView closeImage;
    /**
     * Starts at the yearly product so it agrees with the yearly row being selected in bindViews.
     */
    private VipSku selectedSku = VipSku.SKU_29_99;

    @Override
    protected void onVipChanged() {
        // Rebinding runs the VipPriceHelper calls again, so the price texts are refreshed after a
        // VIP change.
        bindViews();
    }


    @Override
    public void onPurchaseFinished() {
        // Records that SecondVipActivity has been shown before leaving for the main screen.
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

    /**
     * Does not call super, so Back never simply pops this screen; it always goes on to the main
     * activity.
     */
    @Override
    public void onBackPressed() {
        openMainActivity();
        finish();
    }

    @Override
    public void onClick(View view) {
        // The close image, the restore text and the buy container are the only views given this
        // listener in bindViews, so the final branch handles the buy container and bills whichever
        // plan selectedSku holds.
        if(view.getId() == R.id.close_image) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Proshow_guide_newuser_close");
            openMainActivity();
            finish();
        } else if(view.getId() == R.id.restore_text) {
            restorePurchases();
        } else {
            launchDefaultBillingFlow(selectedSku);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Purchase_guide_newuser_year");
            FirebaseEventUtil.sendSimpleEvent(getContext(), "PurchasePro_YearlyClick");
        }
    }

    /**
     * The progress bar and button of the sample clip row that SoundPlayer is playing now. The
     * toggle methods set them and playerCallback reads them; both stay null until a clip row is
     * tapped.
     */
    RecordVoiceProgress currentProgress;
    ImageView currentPlayerImage;
    /**
     * The preview track last handed to MusicPlayerUtils, or null before any track is tapped. The
     * player listener changes only this item's flags.
     */
    MusicItem selectedMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindViews();

        RecyclerView recyclerView = findViewById(R.id.recycler);
        // Three columns, so the three preview items fill one row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        List<MusicItem> list = new ArrayList<>();
        list.add(new MusicItem(RetrofitClient.mediaUrl("https://cdn1.example/1_2@3x.png"), RetrofitClient.mediaUrl("https://cdn2.example/sleep/Soothing_Sea.mp3")));
        list.add(new MusicItem(RetrofitClient.mediaUrl("https://cdn1.example/sm/Hanging_out@3x.png"), RetrofitClient.mediaUrl("https://cdn1.example/sub/sub_lullaby.mp3")));
        list.add(new MusicItem(RetrofitClient.mediaUrl("https://cdn1.example/sm/Natural_Sound2@3x.png"), RetrofitClient.mediaUrl("https://cdn1.example/sub/sub_water_drops.mp3")));
        VipMusicAdapter adapter = new VipMusicAdapter(list);
        // Stable ids come from getItemId. Together with turning off change animations, this lets
        // notifyItemChanged swap the play icon in place without a cross-fade.
        adapter.setHasStableIds(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            onMusicItemSelected(adapter, adapter1, view, position);
        });
        // Registered under this class as key, and onDestroy removes it with the same key. Each
        // callback updates selectedMusic's flags and refreshes only its row, found by indexOf in
        // the adapter data. onCurrentSong turns loading on, onStart turns it off, and onClose and
        // onError clear both flags.
        MusicPlayerUtils.INSTANCE.addListener(getClass(), new OnDefaultProgressListener() {
            @Override
            public void onClose() {
                if(selectedMusic != null) {
                    selectedMusic.isPlaying = false;
                    selectedMusic.isLoading = false;
                    adapter.notifyItemChanged(adapter.getData().indexOf(selectedMusic));
                }
            }

            @Override
            public void onCurrentSong(@Nullable SongInfo songInfo) {
                if(selectedMusic != null) {
                    selectedMusic.isLoading = true;
                    adapter.notifyItemChanged(adapter.getData().indexOf(selectedMusic));
                }
            }

            @Override
            public void onError() {
                if(selectedMusic != null) {
                    selectedMusic.isPlaying = false;
                    selectedMusic.isLoading = false;
                    adapter.notifyItemChanged(adapter.getData().indexOf(selectedMusic));
                }
            }

            @Override
            public void onStart() {
                if(selectedMusic != null) {
                    // Takes the player's real state instead of assuming playback started.
                    selectedMusic.isPlaying = MusicPlayerUtils.INSTANCE.isPlaying();
                    selectedMusic.isLoading = false;
                    adapter.notifyItemChanged(adapter.getData().indexOf(selectedMusic));
                }
            }
        });

        RecordVoiceProgress progressView1 = findViewById(R.id.progress_view1);
        RecordVoiceProgress progressView2 = findViewById(R.id.progress_view2);
        ImageView playerImage1 = findViewById(R.id.player_image1);
        ImageView playerImage2 = findViewById(R.id.player_image2);
        // The two rows pass their arguments in mirrored order: each toggle gets its own image and
        // bar first, then the other row's, which it resets.
        findViewById(R.id.audio_layout1).setOnClickListener(view -> {
            toggleSnorePlayback(playerImage1, progressView1, playerImage2, progressView2, view);
        });
        findViewById(R.id.audio_layout2).setOnClickListener(view -> {
            toggleDreamTalkPlayback(playerImage2, progressView2, playerImage1, progressView1, view);
        });
        // Added here and removed in onDestroy before SoundPlayer is released.
        SoundPlayer.getInstance().progressListeners.add(playerCallback);

        soundName = "guide_newuser_test13";

        // Delay in seconds before the close button appears; 0 shows it at once
        long time = 0;
        // If parsing throws, time stays 0 and the close button appears at once.
        try {
            time = FirebaseEventUtil.parseCount(FirebaseEventUtil.vipGuideCloseAppearTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(time == 0) {
            closeImage.setVisibility(View.VISIBLE);
        } else {
            // time is in seconds, so a value of 5 delays the close button by 5000 ms. Handler()
            // binds to the current thread's looper, which in onCreate is the main thread.
            new Handler().postDelayed(() -> {
                showCloseButton();
            }, time * 1000);
        }
        TextView subsText = findViewById(R.id.subs_text);
        VipPriceHelper.Companion.setSubscriptionText(getContext(), subsText);
    }

    /**
     * A second tap on the current track, matched by mp3Url, only toggles play and pause and stops
     * any sample clip. A tap on a different track clears the old item's playing flag, stores the
     * new item and stops SoundPlayer. It then replaces the player's queue with a one-song list;
     * the listener sets the loading flag when that song becomes current.
     */
    private void onMusicItemSelected(VipMusicAdapter adapter, BaseQuickAdapter adapter1, View view, int position) {
        if(selectedMusic != null) {
            if(selectedMusic.mp3Url.equals(((MusicItem)adapter.getItem(position)).mp3Url)) {
                MusicPlayerUtils.INSTANCE.playOrPause();
                SoundPlayer.getInstance().stopPlayback();
                return;
            }
            selectedMusic.isPlaying = false;
            adapter.notifyItemChanged(adapter.getData().indexOf(selectedMusic));
        }
        selectedMusic = (MusicItem) adapter.getItem(position);
        SoundPlayer.getInstance().stopPlayback();
        List<SongInfo> songs = new ArrayList<>();
        songs.add(selectedMusic);
        MusicPlayerUtils.INSTANCE.setData(songs);
    }

    /**
     * If this clip's button is already selected, the tap stops playback and resets the row.
     * Otherwise it selects this row and clears the other row's button and bar. It also pauses the
     * music player so only one source plays.
     */
    private void toggleSnorePlayback(ImageView playerImage1, RecordVoiceProgress progressView1, ImageView playerImage2, RecordVoiceProgress progressView2, View view) {
        if(playerImage1.isSelected()) {
            SoundPlayer.getInstance().stopPlayback();
            playerImage1.setSelected(false);
            progressView1.setProgress(0.0F);
            return;
        }
        playerImage1.setSelected(true);
        playerImage2.setSelected(false);
        progressView2.setProgress(0.0F);
        // Must be set before playAssetInBackground so the first progress callback reaches this row
        // and not the previously played one.
        currentProgress = progressView1;
        currentPlayerImage = playerImage1;
        MusicPlayerUtils.INSTANCE.pause();
        SoundPlayer.getInstance().playAssetInBackground(this, "snore.mp3");
    }

    /**
     * Same toggle as toggleSnorePlayback, with the two rows' roles swapped and the dream_talk
     * asset.
     */
    private void toggleDreamTalkPlayback(ImageView playerImage2, RecordVoiceProgress progressView2, ImageView playerImage1, RecordVoiceProgress progressView1, View view) {
        if(playerImage2.isSelected()) {
            SoundPlayer.getInstance().stopPlayback();
            playerImage2.setSelected(false);
            progressView2.setProgress(0.0F);
            return;
        }
        playerImage1.setSelected(false);
        playerImage2.setSelected(true);
        progressView1.setProgress(0.0F);
        currentProgress = progressView2;
        currentPlayerImage = playerImage2;
        MusicPlayerUtils.INSTANCE.pause();
        SoundPlayer.getInstance().playAssetInBackground(this, "dream_talk.mp3");
    }

    /**
     * Draws SoundPlayer events onto whichever row currentProgress and currentPlayerImage point to.
     * Completion and stop both zero the bar and deselect the button. The null checks cover
     * callbacks that arrive before any clip row has been tapped.
     */
    private final SoundPlayer.PlaybackListener playerCallback = new SoundPlayer.PlaybackListener() {
        @Override
        public void onCompleted() {
            if(currentProgress != null) {
                currentProgress.setProgress(0.0F);
            }
            if(currentPlayerImage != null) {
                currentPlayerImage.setSelected(false);
            }
        }

        @Override
        public void onProgress(int currentDuration, int totalDuration) {
            if(currentProgress != null) {
                // The maximum is set before the progress, so the bar is scaled to this clip's
                // length. For example, 3000 of 12000 fills a quarter of the bar.
                currentProgress.setMax(totalDuration);
                currentProgress.setProgress(currentDuration);
            }
        }

        @Override
        public void stop() {
            if(currentProgress != null) {
                currentProgress.setProgress(0.0F);
            }
            if(currentPlayerImage != null) {
                currentPlayerImage.setSelected(false);
            }
        }
    };

    private void showCloseButton() {
        closeImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same class key that onCreate passed to addListener.
        MusicPlayerUtils.INSTANCE.removeListener(getClass());
        MusicPlayerUtils.INSTANCE.unBindService();
        // Reads the saved music list, or the default string resource if none is saved, and makes
        // it the player's default data from index 0. The player then no longer holds the single
        // preview track.
        String musicString = PreferenceUtil.getStringPref("music", getResources().getString(R.string.defaultMusic));
        List<MusicEntity> list = JsonUtil.gson.fromJson(musicString, new TypeToken<List<MusicEntity>>(){}.getType());
        MusicPlayerUtils.INSTANCE.setDefaultData(list, 0);

        // The listener is removed before release, so playerCallback gets no events that touch this
        // activity's views after it is destroyed.
        SoundPlayer.getInstance().progressListeners.remove(playerCallback);
        SoundPlayer.getInstance().release();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_guide_vip5;
    }


    /**
     * Draws each preview item as a cover image, a play or pause icon and a loading indicator, all
     * taken from the item's fields.
     */
    public class VipMusicAdapter extends BaseQuickAdapter<MusicItem, BaseViewHolder> {

        public VipMusicAdapter(List<MusicItem> data) {
            super(R.layout.vip_music_layout, data);
        }

        @Override
        @SuppressLint("UseCompatLoadingForDrawables")
        protected void convert(@NonNull BaseViewHolder holder, MusicItem musicItem) {

            // A null tag means this image view has not loaded a cover yet. Once it is set, rebinds
            // caused by notifyItemChanged skip the reload and only update the icon and the loading
            // indicator.
            if(holder.getView(R.id.image).getTag() == null) {
                {
                    // If building the request with the placeholder throws, the load is tried again
                    // without the placeholder, with the same center crop and rounded corners.
                    try {
                        Glide.with(getContext()).asBitmap()
                                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(2)))).placeholder(R.drawable.music_default_bg).load(musicItem.imageUrl).into((ImageView) holder.getView(R.id.image));
                    } catch (Exception e) {
                        Glide.with(getContext()).asBitmap()
                                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(2)))).load(musicItem.imageUrl).into((ImageView) holder.getView(R.id.image));
                        e.printStackTrace();
                    }
                }
                holder.getView(R.id.image).setTag(musicItem.hashCode());
            }
            // The icon shows the action a tap would take: play while stopped, pause while playing.
            if(!musicItem.isPlaying) {
                holder.setImageResource(R.id.player, R.drawable.vip5_music_play);
            } else {
                holder.setImageResource(R.id.player, R.drawable.vip5_music_puase);
            }
            holder.setVisible(R.id.loading, musicItem.isLoading);
        }

        @Override
        public long getItemId(int position) {
            return getData().get(position).hashCode();
        }
    }

    /**
     * This adapts a preview track to SongInfo. The mp3 URL serves as both the id and the stream
     * URL, name and category are always "music", the index is 0, and there is no mix
     * list.
     */
    public static class MusicItem implements SongInfo {

        @Override
        public int getSongIndex() {
            return 0;
        }

        @NonNull
        @Override
        public String getSongCateName() {
            return category;
        }

        @Nullable
        @Override
        public List<MixEntity> getSongMix() {
            return null;
        }

        @NonNull
        @Override
        public MusicType getSongType() {
            return MusicType.MUSIC;
        }

        @NonNull
        @Override
        public String getSongName() {
            return category;
        }

        @NonNull
        @Override
        public String getSongId() {
            return mp3Url;
        }

        @NonNull
        @Override
        public String getSongUrl() {
            return mp3Url;
        }

        @NonNull
        @Override
        public String getSongCover() {
            return imageUrl;
        }

        private String category = "music";
        public String imageUrl;
        public String mp3Url;
        /**
         * isPlaying and isLoading are UI flags only: the activity's callbacks write them and
         * convert reads them. They are not part of SongInfo.
         */
        public boolean isPlaying;
        public boolean isLoading;
        /**
         * Both URLs are stored as given. mp3Url then serves as the song id, which
         * onMusicItemSelected compares to spot a second tap.
         */
        public MusicItem(String imageUrl, String mp3Url) {
            this.imageUrl = imageUrl;
            this.mp3Url = mp3Url;
        }
    }
}
