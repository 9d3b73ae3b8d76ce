/*
 * Shows one album of tracks taken from a MusicListViewModel shared through
 * MusicViewModelStoreOwner, next to a mini-player bar that follows MusicPlayerUtils. The album is
 * found by the "pos" extra (-1 means the favorites list, otherwise an index into albumList) plus
 * the "albumId" extra. Tapping a playable track builds a queue, starts it, saves it as JSON and
 * opens MusicPlayActivity. Tapping a locked track goes through handleItemAccess, which shows
 * either a rewarded-ad dialog or the VIP purchase path; a granted reward unlocks the pending track
 * in place. A preference listener, registered in onCreate and removed in onDestroy, redraws the
 * list when the VIP key changes.
 */
package com.evdavan.aio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.evdavan.aio.R;
import com.evdavan.aio.adapter.AlbumListAdapter;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.entity.SongInfo;
import com.evdavan.aio.music.listenter.OnDefaultProgressListener;
import com.evdavan.aio.viewmodel.MusicListViewModel;
import com.evdavan.aio.viewmodel.MusicViewModelStoreOwner;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.admob.AdMobUtils;
import app.audio.db.SoundDbHelper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import util.AppStartup;
import util.JsonUtil;
import util.MathUtil;
import util.PreferenceKeys;
import util.StatusBarUtil;
import util.StringUtils;
import util.TimeUtils;
import util.StatusBarHelper;
import util.analytics.FirebaseEventUtil;
import util.android.support.CommonActivity;
import util.android.widget.SoundScapeSelector;
import util.android.widget.ToastUtils;
import util.ui.PreferenceUtil;

public class AlbumListActivity extends CommonActivity {
    public ImageView favoriteImage;
    public TextView albumName, albumAuthor, albumIntroduction;
    public ImageView albumBackground;
    public RecyclerView recyclerView;
    private int position;
    private String albumId;
    MusicFragmentListEntity.MusicFragmentList album;
    AlbumListAdapter adapter;
    private int vipType;
    /**
     * Track the user last tried to unlock; the reward result is applied to it.
     */
    private MusicEntity pendingItem;
    private TextView soundName;
    private TextView soundType;
    MusicListViewModel viewModel;
    private ImageView playImage, soundImage, setTimeImage;
    private ProgressWheel playProgress, loadingWheel;
    /**
     * Ignores changes once the screen is finishing; only the "key_int_is_vip" key redraws the
     * list, so lock states update after a purchase.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            if (isFinishing()) {
                return;
            }

            if ("key_int_is_vip".equals(key) && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_album_list;
    }

    @Override
    protected String getTag() {
        return "AlbumListActivity";
    }

    @Override
    protected boolean enableImmersiveMode() {
        return false;
    }

    /**
     * The ad dialog appears only when determineShowAd("rewarded_key", 3) is true, at least two
     * days have passed since "AppFirstOpenTime" and the user isn't VIP. A missing first-open time
     * defaults to now, which gives 0 days and no ad. determineShowAd is called before the other
     * checks on every access. In any other case the VIP page opens and an "fcp" event is logged
     * under the track's name.
     */
    public void handleItemAccess(MusicEntity item) {
        boolean isOverTwoDate = TimeUtils.daysBetween(PreferenceUtil.getLongPref("AppFirstOpenTime", System.currentTimeMillis()), System.currentTimeMillis()) >= 2;
        boolean shouldShowRewarded = isOverTwoDate
                && !VipSettings.isVip();
        pendingItem = item;
        if (AdMobUtils.INSTANCE.determineShowAd("rewarded_key", 3) && shouldShowRewarded) {
            showRewardedAdDialog(getActivity(), pendingItem.getLuId());
        } else {
            selectSoundOrPurchase(pendingItem.getLuId() + "");
            SoundDbHelper.getInstance(getContext()).updateEvent("fcp", 1L, pendingItem.getName());
        }
    }

    /**
     * Returns Unit so it can run as the Kotlin callback handed to showOpenAd; the returned value
     * is null.
     */
    public Unit showRewardedAd() {
        loadRewardedAd();
        return null;
    }

    private Unit loadRewardedAd() {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "ad_rv_complete");
        // Asks the view model to grant the reward for the pending track and reacts to the result
        // for as long as this activity is alive.
        viewModel.requestReward(pendingItem.getLuId(), true)
                .observe(this, this::onRewardResult);
        return null;
    }

    private void onRewardResult(Integer code) {
        // Only code 0 counts as success; the track is marked free and unlocked locally so the next
        // tap plays it.
        if (code == 0 && pendingItem != null) {
            pendingItem.setFree(true);
            pendingItem.setUnlock(true);
            adapter.notifyDataSetChanged();
            ToastUtils.showToast(this, getString(R.string.rewarded_ad_success), android.widget.Toast.LENGTH_SHORT);
        }
    }

    private void onWatchAdClicked(MaterialDialog dialog, Activity activity, View view) {
        dialog.dismiss();
        AdMobUtils.INSTANCE.showOpenAd(activity, true, () -> showRewardedAd());
        FirebaseEventUtil.sendSimpleEvent(getContext(), "ad_rv_dialog_one");
    }

    private void onBuyClicked(MaterialDialog dialog, Activity activity, View view) {
        dialog.dismiss();
        // The VIP type is read again here, since it may have changed since onCreate.
        vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);
        MainActivity.showVipDialog(activity, vipType);
        FirebaseEventUtil.sendSimpleEvent(getContext(), "ad_rv_dialog_all");
    }

    private void showRewardedAdDialog(Activity activity, int luId) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.rewarded_ad_dialog, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.customView(dialogView, false);
        // The dialog can't be cancelled by tapping outside it or pressing back, so only the three
        // buttons close it; the transparent window background lets the custom layout's own shape
        // show.
        builder.cancelable(false);
        MaterialDialog dialog = builder.build();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        FirebaseEventUtil.sendSimpleEvent(getContext(), "ad_rv_dialog");
        dialogView.findViewById(R.id.ad_container).setOnClickListener(v -> onWatchAdClicked(dialog, activity, v));
        dialogView.findViewById(R.id.buy_container).setOnClickListener(v -> onBuyClicked(dialog, activity, v));
        dialogView.findViewById(R.id.close_image).setOnClickListener(v -> dialog.dismiss());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is made transparent before super.onCreate, and the title bar is padded by
        // its height at the end of this method so content isn't drawn under it.
        StatusBarHelper.makeStatusBarTransparent(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        super.onCreate(savedInstanceState);
        AppStartup.getInstance().addActivity(this);
        PreferenceUtil.registerSpListener(preferenceListener);
        vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);
        position = getIntent().getIntExtra("pos", 0);
        albumId = getIntent().getStringExtra("albumId");

        viewModel = new ViewModelProvider(MusicViewModelStoreOwner.getInstance()).get(MusicListViewModel.class);
        List<MusicFragmentListEntity.MusicFragmentList> list = null;
        // A bad position or a missing album list is caught here and leaves list null, which closes
        // the screen.
        try {
            if (position == -1) {
                list = viewModel.favoriteList;
            } else {
                list = (viewModel.albumList.get(position)).getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != list) {
            for (MusicFragmentListEntity.MusicFragmentList item : list) {
                // The first item whose album id matches wins; with no match, album stays null and
                // the method stops after the mini player is set up.
                if (albumId.equals(item.getAlbumId())) {
                    album = item;
                    break;
                }
            }
        } else {
            finish();
        }


        playImage = (ImageView) findViewById(R.id.sound_play2);
        soundImage = (ImageView) findViewById(R.id.sound_iv);
        playProgress = (ProgressWheel) findViewById(R.id.sound_play_progress);
        loadingWheel = (ProgressWheel) findViewById(R.id.sound_loading2);
        setTimeImage = (ImageView) findViewById(R.id.set_time_iv2);
        soundName = (TextView) findViewById(R.id.sound_name2);
        soundType = (TextView) findViewById(R.id.sound_type);
        albumName = (TextView) findViewById(R.id.album_name);
        albumAuthor = (TextView) findViewById(R.id.album_author);
        albumIntroduction = (TextView) findViewById(R.id.album_introduction);
        albumBackground = (ImageView) findViewById(R.id.album_bg);
        favoriteImage = (ImageView) findViewById(R.id.favorite_iv);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The listener is registered under this class, and its callbacks keep the mini player's
        // progress, loading wheel and play state in step with the player.
        MusicPlayerUtils.INSTANCE.addListener(this.getClass(), new OnDefaultProgressListener() {
            @Override
            public void onClose() {
                playProgress.setProgress(0);
            }

            @Override
            public void onCurrentSong(@Nullable SongInfo song) {
                updateMiniPlayer(song);
            }

            @Override
            public void onError() {
                loadingWheel.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                playImage.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onLongProgress(long duration, long time) {
                // The progress wheel gets elapsed time divided by total duration, to two decimal
                // places.
                playProgress.setProgress((float) MathUtil.divide(time, duration, 2));
            }

            @Override
            public void onStart() {
                loadingWheel.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                playImage.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        playImage.setOnClickListener(v -> {
            MusicPlayerUtils.INSTANCE.playOrPause();
        });

        // The bar is filled at once from the song already playing, before any callback arrives.
        updateMiniPlayer(MusicPlayerUtils.INSTANCE.getCurrentSong());

        if (album == null) {
            return;
        }
        Glide.with(getContext()).load(album.getCover()).dontAnimate().into(albumBackground);
        albumName.setText(StringUtils.formatTitle(album.getName()));
        albumAuthor.setText(album.getAuthor());
        albumIntroduction.setText(album.getDesc());
        favoriteImage.setSelected(album.isFav());
        favoriteImage.setOnClickListener(this::toggleFavorite);

        adapter = new AlbumListAdapter(album.getMusicSet());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter, view, pos) -> onSoundItemClick(adapter, view, pos));
        playImage.setOnClickListener(v -> MusicPlayerUtils.INSTANCE.playOrPause());
        findViewById(R.id.sound_play_container2).setOnClickListener(v -> openMusicPlayer(v));
        setTimeImage.setOnClickListener(v -> showSetTimeDialog(v));

        View titleBarContainer = findViewById(R.id.title_bar_container);
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(getContext());
        // Adds the status bar height to the existing top padding and keeps the other paddings.
        titleBarContainer.setPadding(titleBarContainer.getPaddingLeft(),
                statusBarHeight + titleBarContainer.getPaddingTop(),
                titleBarContainer.getPaddingRight(),
                titleBarContainer.getPaddingBottom());
    }

    private void openMusicPlayer(View v) {
        // The full player opens only while the playback service is running.
        if (!MusicPlayerUtils.INSTANCE.isService()) {
            return;
        }

        Intent intent = new Intent(this, MusicPlayActivity.class);
        startActivity(intent);
    }

    private void showSetTimeDialog(View v) {
        new SoundScapeSelector(v, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceUtil.unregisterSpListener(preferenceListener);
    }

    private void updateMiniPlayer(SongInfo song) {
        // Only MusicEntity songs update the bar; a null song or any other SongInfo leaves it
        // unchanged.
        if (song == null) {
            return;
        }

        if (song instanceof MusicEntity) {
            MusicEntity music = (MusicEntity) song;
            Glide.with(getContext()).asBitmap().apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new CircleCrop())))
                    .placeholder(R.mipmap.ic_logo)
                    .load(music.getCover())
                    .into(soundImage);
            // The loading wheel replaces the play button only while the service is running and
            // still buffering.
            if (MusicPlayerUtils.INSTANCE.isBuffer() && MusicPlayerUtils.INSTANCE.isService()) {
                loadingWheel.setVisibility(View.VISIBLE);
                playImage.setVisibility(View.GONE);
            } else {
                loadingWheel.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                playImage.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
            }
            soundName.setText(music.getName());
            soundType.setText(music.getCateName());
        }
    }

    private void toggleFavorite(View view) {
        // The shared favorites list changes before the flag flips, so it stays in step with what
        // the favorite button shows; the new state is then synced through the view model.
        if (album.isFav()) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Sound_favourite_cancel");
            viewModel.favoriteList.remove(album);
        } else {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Sound_favourite");
            viewModel.favoriteList.add(album);
        }
        album.setFav(!album.isFav());
        favoriteImage.setSelected(album.isFav());
        viewModel.syncTrackFavorite(album);
    }

    private void onSoundItemClick(BaseQuickAdapter adapter, View view, int position) {
        MusicEntity item = this.adapter.getData().get(position);
        // A track plays if it is unlocked, free or the user is VIP; otherwise the unlock flow runs
        // and the player screen is not opened.
        if (item.isUnlock() || VipSettings.isVip() || item.isFree()) {
            String url = item.getUrl();
            // A new queue is built only when no song is loaded or a different URL is tapped;
            // tapping the current song just resumes it if paused.
            if (MusicPlayerUtils.INSTANCE.getCurrentSong() == null || !url.equals(MusicPlayerUtils.INSTANCE.getCurrentSong().getSongUrl())) {
                List<MusicEntity> allData = new ArrayList<>();
                if (VipSettings.isVip()) {
                    allData.addAll(this.adapter.getData());
                } else {
                    // Non-VIP queues skip locked tracks. For example, with tracks [A free, B
                    // locked, C free], tapping C queues [A, C] and starts at index 1.
                    for (MusicEntity musicEntity : this.adapter.getData()) {
                        if (musicEntity.isFree() || musicEntity.isUnlock()) {
                            allData.add(musicEntity);
                        }
                    }
                }

                if (allData.isEmpty()) {
                    return;
                }

                // If the tapped track isn't in the queue, playback starts from index 0.
                int index = allData.lastIndexOf(item) != -1 ?
                        allData.lastIndexOf(item) : 0;
                MusicPlayerUtils.INSTANCE.playDataAt(allData, index);
                // The queue is saved as JSON under "music" so it can be read back later.
                PreferenceUtil.putStringPref("music", JsonUtil.INSTANCE.toJson(allData));
            } else if (!MusicPlayerUtils.INSTANCE.isPlaying()) {
                MusicPlayerUtils.INSTANCE.play();
            }
            this.adapter.notifyDataSetChanged();
        } else {
            handleItemAccess(item);
            return;
        }

        // When PreferenceKeys.flag is set, playback starts but the full player screen is not
        // opened.
        if (PreferenceKeys.flag) {
            return;
        }

        Intent intent = new Intent(this, MusicPlayActivity.class);
        startActivity(intent);
    }

    private void selectSoundOrPurchase(String soundPath) {
        try {
            // A VIP type of -3 or -4 shows the subscription management dialog with its matching
            // message instead of the VIP page.
            if (vipType == -3) {
                VipSettings.showManageSubscriptionDialog(getActivity(), R.string.google_suspension_period_content);
            } else if (vipType == -4) {
                VipSettings.showManageSubscriptionDialog(getActivity(), R.string.google_retention_period_content);
            } else {
                // The VIP page opens with request code 1002, the "SoundSettingChoose" source and
                // the track id passed as a string.
                VipNavigator.startVipPage(getActivity(),
                        "SoundSettingChoose",
                        -2, soundPath, 1002);
                FirebaseEventUtil.sendSimpleEvent(getContext(), "SoundScape_Choose_Pro");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
