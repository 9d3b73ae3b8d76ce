/*
 * Runs the full player screen for the song held by the MusicPlayerUtils singleton, showing its
 * cover, blurred background, titles, seek bar, timer text and play mode. initViews binds the views
 * and registers a player listener keyed by this class, plus the permission launcher; refreshSongUi
 * then fills the song fields, and onDestroy removes the listener. Button taps go through onClick,
 * which drives the player, toggles favorites through the shared MusicListViewModel, or starts a
 * sleep session. startSleeping writes a new section to the sample database and posts its start on
 * the event bus. It then opens the sleep screen directly, or after the permission guide returns
 * RESULT_OK.
 */
package com.evdavan.aio.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.ViewModelProvider;

import app.audio.db.SampleDbHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.entity.MusicType;
import com.evdavan.aio.music.entity.PlaybackMode;
import com.evdavan.aio.music.entity.SongInfo;
import com.evdavan.aio.music.listenter.OnDefaultProgressListener;
import com.evdavan.aio.music.utils.ClockSongUtils;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.viewmodel.MusicListViewModel;
import com.evdavan.aio.viewmodel.MusicViewModelStoreOwner;
import com.evdavan.control.SleepSamplingService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Calendar;

import util.android.support.CommonActivity;
import util.android.widget.SoundScapeSelector;
import util.AppStartup;
import util.StatusBarUtil;
import util.TimeSync;
import util.SleepTimeRange;
import util.StatusBarHelper;
import util.SoundLengthSettings;
import util.NotificationHelper;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;
import util.image.FastBlurTransformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import util.rxview.DensityUtil;
import util.ui.PreferenceUtil;

/**
 * 播放音乐界面：播放、倒计时、切换、收藏，以及开始睡眠录音的跳转。
 */
public class MusicPlayActivity extends CommonActivity implements View.OnClickListener {

    private ImageView playBarIcon;
    private ImageView backgroundImage;
    private ImageView playIcon;
    private View loadingView;
    private ImageView modeIcon;
    private TextView titleText, soundNameText;
    private SeekBar progressBar;
    private TextView startTimeText, endTimeText;
    TextView setTimeText;
    private View favoriteButton;
    private ImageView nextButton, lastButton;
    /**
     * Set from the player's current song in refreshSongUi. The favorite branch of onClick reads
     * it, so it is null until a song has loaded.
     */
    MusicEntity currentSong;
    /* 弹出权限弹框之后是否进入录音 */
    ActivityResultLauncher permissionLauncher;

    /**
     * 获取当前时间，秒和毫秒归零
     */
    private long getTime() {
        // Local time truncated to the minute; for example, 22:41:37.512 becomes 22:41:00.000.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis();
    }

    /**
     * 创建睡眠记录，检查录音权限后进入睡眠界面
     */
    private void startSleeping() {
        try {
            // 创建session
            long time_range = new SleepTimeRange(0L, 0L).nextId();
            long time = getTime();
            // When this flag is set, the start time comes from TimeSync instead of the device
            // clock, still truncated to the minute.
            if (MainActivity.wasStatusBarShown) {
                Calendar instance = Calendar.getInstance();
                instance.setTimeInMillis(TimeSync.currentTime());
                instance.set(Calendar.SECOND, 0);
                instance.set(Calendar.MILLISECOND, 0);
                time = instance.getTimeInMillis();
            }
            // The start time is saved before the section row is written.
            SleepingActivity.writeStartTime(getContext(), time);
            long appVcode = ContextUtil.getVersionCode(getContext());
            SampleDbHelper instance = SampleDbHelper.getInstance(getContext());
            long last_insert_sample_id = instance.queryLastSampleIdFromSequence();
            long time_end = -1;
            // The new section starts at the sample after the last one in the sequence; a last id
            // of 120 gives a first id of 121.
            long first_sample_id = last_insert_sample_id + 1;
            long endSampleId = -1;
            long ratings = 0;
            // A sleep goal of 28800000 ms, which is 8 hours.
            long durGoalMs = 28800000;
            long serviceTime = TimeSync.currentTime();
            // The 1 passed here matches the 1L carried by the SectionRecord posted below.
            instance.insertSection(time_range, time, time_end, 1,
                                   first_sample_id, endSampleId, null, null, ratings, appVcode, durGoalMs, serviceTime);
            // 记录起始的session id
            SleepingActivity.writeSectionStartId(getContext(), time_range);
            FirebaseEventUtil.logMessage("CommonActivity", "vol::MP3::mRunnable, next_insert_sample_id = " + first_sample_id);

            // Posted on the default EventBus with the first sample id and the start time, for any
            // subscriber of SectionRecord.
            SleepSamplingService.SectionRecord record = new SleepSamplingService.SectionRecord(first_sample_id, time, 1L);
            org.greenrobot.eventbus.EventBus.getDefault().post(record);
            // The counter under this key is reset to 0 before the sleep screen is opened.
            PreferenceUtil.putIntPref("SleepingActivity_create_count", 0);
            // 开启录音或者跳转到睡眠界面
            boolean granted = getContext().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO,
                                                                               getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
            // Without microphone permission the guide screen opens first, and onPermissionResult
            // continues to the sleep screen only on RESULT_OK.
            if (!granted) {
                Intent intent = new Intent(getActivity(), GuidePermissionActivity.class);
                permissionLauncher.launch(intent);
            } else {
                ContextUtil.startActivityClass(getActivity(), SleepingActivity.class);
            }
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_Sounds_Inside_Track");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void refreshSongUi() {
        // The spinner is shown first and is hidden only when the player is not buffering.
        loadingView.setVisibility(View.VISIBLE);
        if (null != MusicPlayerUtils.INSTANCE.getCurrentSong()) {
            // The cast relies on the current song being a MusicEntity.
            currentSong = (MusicEntity) MusicPlayerUtils.INSTANCE.getCurrentSong();
            // The cover gets 28 dp rounded corners after center-crop; the background copy is
            // center-cropped and then blurred.
            RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(),
                    new RoundedCorners(DensityUtil.dpToPx(getContext(), 28.0F))));
            RequestOptions bgOptions = RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(),
                    new FastBlurTransformation()));
            Glide.with(this).asBitmap().apply(options).load(currentSong.getCover()).into(playBarIcon);
            Glide.with(this).asBitmap().apply(bgOptions).load(currentSong.getCover()).placeholder(R.drawable.music_mask_bg).into(backgroundImage);
            favoriteButton.setVisibility(TextUtils.isEmpty(currentSong.getAlbumId()) ? View.VISIBLE : View.GONE);
            favoriteButton.setVisibility(View.INVISIBLE);
            // The selected state mirrors the song's favorite flag.
            favoriteButton.setSelected(currentSong.isFav());
            titleText.setText(currentSong.getCateName());
            soundNameText.setText(currentSong.getName());
            // While buffering, the times show 00:00 and the song's own duration until progress
            // callbacks arrive.
            if (MusicPlayerUtils.INSTANCE.isBuffer() && MusicPlayerUtils.INSTANCE.isService()) {
                loadingView.setVisibility(View.VISIBLE);
                startTimeText.setText("00:00");
                endTimeText.setText(NotificationHelper.formatMinSec(getContext(), currentSong.getDuration()));
            } else {
                loadingView.setVisibility(View.GONE);
                playIcon.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
            }
        }
        // Runs even with no current song, so the mode icon still matches the player.
        updatePlayModeIcon();
    }

    private void updatePlayModeIcon() {
        // Single-song mode gets its own icon; every other mode shows the list-loop icon.
        if (PlaybackMode.SINGLE_SONG == MusicPlayerUtils.INSTANCE.getMode()) {
            modeIcon.setImageResource(R.drawable.sing_song_icon);
        } else {
            modeIcon.setImageResource(R.drawable.list_loop_icon);
        }
    }

    /**
     * 初始化views
     */
    private void initViews() {
        // With a transparent status bar the content draws beneath it, so the title bar is padded
        // by the bar height further down.
        StatusBarHelper.makeStatusBarTransparent(this);
        AppStartup.getInstance().addActivity(this);
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(getContext());
        loadingView = findViewById(R.id.sound_loading);
        playBarIcon = findViewById(R.id.sound_play_iv);
        View buttonContainer = findViewById(R.id.button_container);
        playIcon = findViewById(R.id.play_iv);
        backgroundImage = findViewById(R.id.player_bg);
        modeIcon = findViewById(R.id.mode);
        titleText = findViewById(R.id.title_text);
        soundNameText = findViewById(R.id.sound_name);
        progressBar = findViewById(R.id.progress_view);
        startTimeText = findViewById(R.id.play_start_time);
        endTimeText = findViewById(R.id.play_end_time);
        setTimeText = findViewById(R.id.set_time);
        favoriteButton = findViewById(R.id.favorite_iv);
        ((ImageView) findViewById(R.id.back_image)).setImageResource(R.drawable.ic_arrow_down);
        View title_bar_container = findViewById(R.id.title_bar_container);
        // Adds the status bar height to the existing top padding so the title bar sits below the
        // status bar.
        title_bar_container.setPadding(title_bar_container.getPaddingLeft(), statusBarHeight + title_bar_container.getPaddingTop(),
                                       title_bar_container.getPaddingRight(), title_bar_container.getPaddingBottom());
        // Registered under this class and removed in onDestroy with the same key.
        MusicPlayerUtils.INSTANCE.addListener(getClass(), new OnDefaultProgressListener() {
            @Override
            public void onError() {
                loadingView.setVisibility(View.GONE);
                playIcon.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
            }

            @Override
            public void onStart() {
                loadingView.setVisibility(View.GONE);
                playIcon.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
            }

            @Override
            public void onStringProgress(@NotNull String mTotal, @NotNull String mProgress) {
                // The player sends the times as ready-formatted text.
                startTimeText.setText(mProgress);
                endTimeText.setText(mTotal);
            }

            @Override
            public void onLongProgress(long mMax, long mProgress) {
                // Max and progress are narrowed to int, and seek later receives values in the same
                // units.
                progressBar.setMax((int) mMax);
                progressBar.setProgress((int) mProgress);
            }

            @Override
            public void onCurrentSong(@Nullable SongInfo mSongInfo) {
                refreshSongUi();
            }

            @Override
            public void clockTime(@NotNull String content) {
                // The sleep timer countdown text sent by the player.
                setTimeText.setText(content);
            }
        });
        // Initial timer text shown before any clockTime callback. A saved length index n means (n
        // + 1) × 10 minutes, so index 2 shows 30 minutes.
        setTimeText.setText(ClockSongUtils.INSTANCE.formatClockTime((SoundLengthSettings.getSavedLength(this) + 1) * 10 * 60 * 1000L));
        playIcon.setOnClickListener(this);
        setTimeText.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        modeIcon.setOnClickListener(this);
        buttonContainer.setOnClickListener(this);
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        lastButton = findViewById(R.id.last);
        lastButton.setOnClickListener(this);
        // Registered during onCreate because the activity result API requires registration before
        // the activity is started.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPermissionResult);
        // The sleep-start button is hidden while the sampling service is running.
        if (SleepSamplingService.sRunning) {
            buttonContainer.setVisibility(View.GONE);
        }
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Calls from onLongProgress report fromUser as false and are
                // ignored, which prevents a seek loop.
                if (fromUser) {
                    MusicPlayerUtils.INSTANCE.seek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void onPermissionResult(ActivityResult result) {
        // Any other result, such as backing out of the guide, leaves the user on this screen.
        if (result.getResultCode() == Activity.RESULT_OK) {
            ContextUtil.startActivityClass(getActivity(), SleepingActivity.class);
        }
    }

    /**
     * Guarded for API 23, which setCompoundDrawableTintList requires.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void applyTint(int color) {
        ColorStateList tintList = ColorStateList.valueOf(color);
        progressBar.setProgressTintList(tintList);
        progressBar.setThumbTintList(tintList);
        setTimeText.setTextColor(color);
        setTimeText.setCompoundDrawableTintList(tintList);
        nextButton.setImageTintList(tintList);
        lastButton.setImageTintList(tintList);
        modeIcon.setImageTintList(tintList);
        playIcon.setImageTintList(tintList);
        ((ImageView) findViewById(R.id.back_image)).setImageTintList(tintList);
        titleText.setTextColor(color);
        soundNameText.setTextColor(color);
    }

    @Override
    protected boolean enableImmersiveMode() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play_iv) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "SoundScape_playbar_play");
            MusicPlayerUtils.INSTANCE.playOrPause();
        } else if (v.getId() == R.id.set_time) {
            new SoundScapeSelector(findViewById(R.id.set_time), this);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_Sounds_Inside_Length");
        } else if (v.getId() == R.id.favorite_iv) {
            // The event name reflects the favorite state before the toggle.
            if (currentSong.isFav()) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_Sounds_Inside_favourite_cancel");
            } else {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_Sounds_Inside_favourite");
            }
            // The flag is flipped on the shared entity before the view model call, so the call
            // receives the new value.
            currentSong.setFav(!currentSong.isFav());
            favoriteButton.setSelected(currentSong.isFav());
            // Uses the shared store owner, so this is the same MusicListViewModel the list screen
            // holds.
            MusicListViewModel viewModel = new ViewModelProvider(MusicViewModelStoreOwner.getInstance()).get(MusicListViewModel.class);
            // Three routes. With no album id, a non-MUSIC type or the mix category goes to
            // setAlbumFavorite with the song id, and any other song goes to setTrackFavoriteRemote
            // with its id and category. With an album id, setAlbumFavoriteRemote1 receives the
            // album id.
            if (TextUtils.isEmpty(currentSong.getAlbumId())) {
                if (currentSong.getMusicType() != MusicType.MUSIC || currentSong.getCateName().equals(getString(R.string.mix_title))) {
                    viewModel.setAlbumFavorite(currentSong.getLuId(), currentSong.isFav());
                } else {
                    viewModel.setTrackFavoriteRemote(currentSong.getLuId(), currentSong.getCateName(), currentSong.isFav());
                }
            } else {
                viewModel.setAlbumFavoriteRemote1(currentSong.getAlbumId(), currentSong.isFav());
            }
        } else if (v.getId() == R.id.button_container) {
            // 创建睡眠记录并跳转睡眠界面
            this.startSleeping();
        } else if (v.getId() == R.id.mode) {
            MusicPlayerUtils.INSTANCE.changeMode();
            // The icon is updated at once from the player's new mode.
            updatePlayModeIcon();
        } else if (v.getId() == R.id.last) {
            // Song changes reach this screen through the onCurrentSong callback, which calls
            // refreshSongUi.
            MusicPlayerUtils.INSTANCE.previous();
        } else if (v.getId() == R.id.next) {
            MusicPlayerUtils.INSTANCE.next();
        }
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_music_play;
    }

    @Override
    protected String getTag() {
        return "MusicPlayActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Fills the song fields at once for a song that is already loaded.
        refreshSongUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered under this class, so the player stops calling into views
        // of a destroyed screen.
        MusicPlayerUtils.INSTANCE.removeListener(getClass());
    }
}
