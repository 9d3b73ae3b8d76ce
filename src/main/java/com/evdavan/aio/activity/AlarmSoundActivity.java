/*
 * Lets the user pick an alarm sound from a list, previewing it on tap, and hands the chosen
 * sound's path back to the caller. The list comes from AlarmSounds and is shared with
 * SoundAdapter, which draws each row. Item 0 plays a bundled raw resource, and any other item
 * plays a file under the app's data directory. A tap on a missing file starts a download whose
 * LiveData status drives onDownloadProgress and redraws the row. Back navigation, from either the
 * system button or the back image, always returns the current selection through
 * returnSelectedSound.
 */
package com.evdavan.aio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.evdavan.aio.R;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.control.play.AlarmPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.AlarmSounds;
import util.NetworkUtil;
import util.TaskRunner;
import util.android.support.CommonRecyclerActivity;
import util.android.support.RecyclerViewItemDecoration;
import util.android.widget.ToastUtils;
import util.download.DownloadClient;
import util.download.FileDownloader;
import com.evdavan.aio.network.RetrofitClient;

public class AlarmSoundActivity extends CommonRecyclerActivity {
    public static final String KEY_ALARM_SOUND_NEW = "key_int_alarm_sound_new";
    private static final String TAG = "AlarmSoundActivity";
    /**
     * Remote folder for sound files; a sound's relative path is appended to it, and the file is
     * saved under the data directory at that same relative path, which is where the click handler
     * and binder look for it.
     */
    private final String DOWNLOAD_BASE_URL = RetrofitClient.mediaUrl("https://cdn.example/clock/");
    /**
     * Relative path of the chosen sound; it starts as the caller's "alarmSound" extra and is what
     * gets returned, even if the user never taps a row.
     */
    private String selectedSoundName;
    /**
     * Set while any download is running; it makes every row click a no-op, so only one download
     * runs at a time.
     */
    private boolean downloading = false;
    List<AlarmSounds.SoundItem> sounds = new ArrayList<>();

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_alarm_repeat;
    }

    @Override
    protected int getRecyclerViewIdRes() {
        return R.id.recycler;
    }

    @Override
    protected int getItemViewLayoutRes() {
        return R.layout.alarm_sound_list_item;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private void onBackImageClicked(View view) {
        returnSelectedSound();
    }

    /**
     * Status values 0..100 are percent progress stored in sound.index and redraw only that row.
     * 101 ends the download silently and -1 ends it with a failure toast; both clear the row's
     * in-progress flag and the global lock. position is the one captured at click time.
     */
    private void onDownloadProgress(AlarmSounds.SoundItem sound, int position, Integer status) {
        if (status >= 0 && status <= 100) {
            sound.index = status;
            getRecyclerAdapter().notifyItemChanged(position);
        } else if (status == 101) {
            sound.downloaded = false;
            downloading = false;
            getRecyclerAdapter().notifyDataSetChanged();
        } else if (status == -1) {
            sound.downloaded = false;
            downloading = false;
            ToastUtils.showToast(this, R.string.download_failed, Toast.LENGTH_SHORT);
            getRecyclerAdapter().notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    protected LinearLayoutManager getLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    /**
     * Returns the selected path under the "alarmSound" extra with result code 99, so the caller
     * must read that code, then closes the screen.
     */
    public void returnSelectedSound() {
        Intent intent = new Intent();
        intent.putExtra("alarmSound", selectedSoundName);
        setResult(99, intent);
        finish();
    }

    @NonNull
    @Override
    protected RecyclerAdapter newRecyclerAdapter() {
        return new SoundAdapter(sounds);
    }

    @Override
    public void onBackPressed() {
        returnSelectedSound();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.setTitle(R.string.alarm_sound);

        sounds = AlarmSounds.getAlarmSounds(this);

        selectedSoundName = getIntent().getStringExtra("alarmSound");
        // Selection is matched by the item's relative path; with no extra, the first (bundled)
        // sound is preselected, and with an unmatched extra nothing is marked.
        if (!TextUtils.isEmpty(selectedSoundName)) {
            for (AlarmSounds.SoundItem soundItem : sounds) {
                if (soundItem.path.equals(selectedSoundName)) {
                    soundItem.selected = true;
                    break;
                }
            }
        } else {
            sounds.get(0).selected = true;
        }

        super.onCreate(savedInstanceState);

        RecyclerView.ItemDecoration itemDecoration = RecyclerViewItemDecoration.createDivider(getContext(), R.drawable.base_horizontal_line);
        if (null != getRecyclerView()) {
            getRecyclerView().addItemDecoration(itemDecoration);
        }

        findViewById(R.id.back_image).setOnClickListener(view -> onBackImageClicked(view));
    }

    @Override
    protected void onDestroy() {
        // Stops any preview and cancels work tagged with TAG plus the file downloader; each step
        // has its own try so a failure in one still lets the others run.
        super.onDestroy();
        try {
            AlarmPlayer.getInstance(getContext()).stop();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            TaskRunner.cancelByTag(TAG);
            FileDownloader.getInstance().cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRecyclerViewItemClick(View view, int position) {
        if (downloading) {
            return;
        }
        AlarmSounds.SoundItem sound = (AlarmSounds.SoundItem) getRecyclerAdapter().getList().get(position);
        // Same path scheme as playback and binding: the app's data directory (not the fixed
        // /data/data/<package>, which is only right for the first user) + the item's relative path.
        File soundFile = new File(getContext().getApplicationInfo().dataDir + File.separator + sound.path);
        // Row 0 needs no file. Other rows play only if their file exists; otherwise they fall
        // through to the download branch.
        if (position == 0 || soundFile.exists()) {
            // Clearing the flag makes the binder show the radio icon instead of a progress wheel.
            sound.downloaded = false;
            try {
                MusicPlayerUtils musicPlayerUtils = MusicPlayerUtils.INSTANCE;
                // Music from the player screen is paused so it doesn't overlap the alarm preview.
                if (musicPlayerUtils.isPlaying()) {
                    musicPlayerUtils.pause();
                }
                for (int i = 0; i < getRecyclerAdapter().getItemCount(); i++) {
                    ((AlarmSounds.SoundItem) getRecyclerAdapter().getList().get(i)).selected = false;
                }
                sound.selected = true;
                getRecyclerAdapter().notifyDataSetChanged();

                selectedSoundName = sound.path;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                // The previous preview is stopped first so taps never stack sounds.
                AlarmPlayer.getInstance(getContext()).stop();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                if (position == 0) {
                    AlarmPlayer.getInstance(getContext()).playRaw(R.raw.exciting, false);
                } else {
                    AlarmPlayer.getInstance(getContext()).playFile(getContext().getApplicationInfo().dataDir + File.separator + sound.path, false);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else if (NetworkUtil.isConnected(this)) {
            // The flag is already true while this row downloads, so a second tap doesn't start a
            // duplicate download.
            if (sound.downloaded) {
                return;
            }
            sound.downloaded = true;
            downloading = true;
            MutableLiveData<Integer> downloadProgress = new MutableLiveData<>();
            DownloadClient.getInstance().download(DOWNLOAD_BASE_URL + sound.path, getContext().getApplicationInfo().dataDir + "/" + sound.path, downloadProgress, false);
            // The observer is bound to this activity's lifecycle, so updates stop when the screen
            // is destroyed.
            downloadProgress.observe(this, status -> onDownloadProgress(sound, position, status));
            getRecyclerAdapter().notifyDataSetChanged();
        } else {
            // Without a network connection nothing is downloaded and only a toast is shown.
            ToastUtils.showToast(this, R.string.result_activity_share_fail, Toast.LENGTH_SHORT);
        }
    }

    private class ItemViewHolder extends CommonRecyclerActivity.ViewHolder {
        public ImageView checkImage;
        public TextView nameText;
        public ProgressWheel progressWheel;

        public ItemViewHolder(View view) {
            super(view);
            this.nameText = (TextView) view.findViewById(R.id.name_text);
            this.checkImage = (ImageView) view.findViewById(R.id.check_image);
            this.progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        }
    }

    class SoundAdapter extends CommonRecyclerActivity.RecyclerAdapter {
        protected SoundAdapter(List<? extends CommonRecyclerActivity.RecyclerItem> list) {
            super(list);
        }

        @Override
        public int getItemCount() {
            return getList().size();
        }

        @NonNull
        @Override
        protected CommonRecyclerActivity.ViewHolder getViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // All row drawing happens here after the base binding, which is why bindViewHolder is
            // left empty.
            super.onBindViewHolder(viewHolder, position);
            AlarmSounds.SoundItem sound = (AlarmSounds.SoundItem) getList().get(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            itemViewHolder.nameText.setText(sound.name);
            // Selected rows get light blue text and the others white.
            int color = AlarmSoundActivity.this.getContext().getResources().getColor(sound.selected ? R.color.ic_blue_light : R.color.white);
            itemViewHolder.nameText.setTextColor(color);

            itemViewHolder.progressWheel.setProgress(sound.index);
            // A row whose flag is set is downloading and shows only the progress wheel at
            // sound.index percent.
            if (sound.downloaded) {
                itemViewHolder.progressWheel.setVisibility(View.VISIBLE);
                itemViewHolder.checkImage.setVisibility(View.GONE);
            } else {
                itemViewHolder.progressWheel.setVisibility(View.GONE);
                itemViewHolder.checkImage.setVisibility(View.VISIBLE);

                File soundFile = new File(AlarmSoundActivity.this.getContext().getApplicationInfo().dataDir + File.separator + sound.path);
                // A row that can play (row 0 or an existing file) shows a radio button on or off,
                // and a row that can't shows the download icon.
                itemViewHolder.checkImage.setImageResource(position == 0 || soundFile.exists() ?
                        (sound.selected ? R.drawable.radio_button_on : R.drawable.radio_button_off)
                        : R.drawable.sound_setting_choose_download);
            }
        }

        @Override
        protected void bindViewHolder(int i, CommonRecyclerActivity.RecyclerItem recyclerItem, CommonRecyclerActivity.ViewHolder viewHolder) {
        }
    }

}
