/*
 * Displays the sound recordings stored for one sleep section as a card, backed by rows from
 * Mp3DbHelper, with a recording-permission prompt or an empty placeholder when there is nothing to
 * list. createView must run first to build the grid and its adapter; refresh and onStop then call
 * initMp3View, which reloads the rows, hands the same list object to the adapter and picks which
 * container is visible. A tap on a row passes a membership gate (VIP screen, rewarded-ad dialog or
 * straight through) before onAudioItemClicked opens a detail dialog. Favorite, label and delete
 * actions from that dialog write to the database and post an UpdateEvent.
 */
package com.evdavan.aio.record;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.audio.db.Mp3DbHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.evdavan.aio.App;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.ManageAudioActivity;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.UpdateEvent;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.viewmodel.VipRecordDetailsViewModel;
import com.evdavan.aio.vip.NoiseVipActivity;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.admob.AdMobUtils;
import com.evdavan.control.play.Mp3Paths;
import com.evdavan.control.play.SoundPlayer;
import com.evdavan.view.NoiseDetailDialog;
import com.evdavan.view.RecordVoiceProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.EventBus;

import util.DeviceIdUtils;
import util.JsonUtil;
import util.NotificationHelper;
import util.PreferenceKeys;
import util.SpacesItemDecoration;
import util.TaskRunner;
import util.TimeFormatter;
import util.TimeSync;
import util.analytics.FirebaseEventUtil;
import util.android.widget.ToastUtils;
import util.files.FileUtil;
import androidx.core.math.MathUtils;
import util.rxview.DensityUtil;
import util.ui.PreferenceUtil;
import util.ui.SoundLabels;

/**
 * Card that lists a section's recordings; rootView, activity, appContext and section come from
 * DetailView, and selectedAudio holds the row whose detail dialog is open, so dialog callbacks and
 * handleMp3Delete act on it.
 */
public class Mp3DetailView extends DetailView {

    /**
     * Refreshes the clips card; Mp3DetailRefresh adapts it to a Function0.
     */
    public interface Mp3DetailRefresher {
        void refresh();
    }

    /**
     * Handles a tap on a clip row; MarkerDetailClick adapts it to a Function0.
     */
    public interface Mp3DetailClickListener {
        void onItemClick(View view);
    }

    public static final String TAG = "Mp3DetailView";
    private RecyclerView recyclerView;
    private View permContainer;
    private View emptyContainer;
    private View permButtonContainer;
    private ImageView noiseLockView;
    private TextView manageAudiosView;
    private RecyclerAdapter adapter;

    private VipRecordDetailsViewModel viewModel;
    private int vipType;

    /**
     * Row count and summed fileSize of the last list loaded by initMp3View; both are reset before
     * each reload.
     */
    public long totalCount;
    public long totalSize;

    /**
     * Same list object as adapter.list after initMp3View, so entries removed through
     * adapter.getList() also disappear from here.
     */
    List<ManageAudioEntity.AudioEntity> audioList;
    public ManageAudioEntity.AudioEntity selectedAudio;


    Mp3DetailView(Context context, SectionModel entity) {
        super(context, entity);
        // viewModel and vipType are only set when the host is an AppCompatActivity; otherwise they
        // keep their defaults of null and 0.
        if (activity instanceof AppCompatActivity) {
            viewModel = new ViewModelProvider((AppCompatActivity) activity).get(VipRecordDetailsViewModel.class);
            vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);
        }
    }

    /**
     * Rebinds every row when the key_int_is_vip preference changes; it is registered in createView
     * and must be unregistered in clear so the preference store does not keep calling a discarded
     * card.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            if ("key_int_is_vip".equals(key)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public View createView() {
        PreferenceUtil.registerSpListener(preferenceListener);
        // Inflated without a parent, so the caller is left to attach rootView.
        rootView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_record_detail_activity_mp3, null);

        manageAudiosView = rootView.findViewById(R.id.manage_audios);
        manageAudiosView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noiseLockView = rootView.findViewById(R.id.noise_lock);

        recyclerView = rootView.findViewById(R.id.recycler);
        final int column = appContext.getResources().getInteger(R.integer.vip_note_detail_recycler_column);
        // The grid never scrolls by itself, and nested scrolling is disabled below, so the
        // recycler does no scrolling of its own.
        GridLayoutManager layoutManager = new GridLayoutManager(appContext, column) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setItemAnimator(null);
        // The adapter starts with whatever audioList holds now; initMp3View later replaces its
        // list with the rows loaded from the database.
        adapter = new RecyclerAdapter(audioList);
        // Only a single-column layout gets a trailing more row (moreView only marks that the row
        // exists). Wider grids get 9dp spacing instead, and nothing in them calls toggleMoreRows,
        // so they keep showing at most three rows.
        if (column == 1) {
            adapter.moreView = activity.getLayoutInflater().inflate(R.layout.vip_record_detail_activity_mp3_more, null);
        } else {
            int dp = DensityUtil.dpToPx(appContext, 9.0F);
            recyclerView.addItemDecoration(new SpacesItemDecoration(dp));
        }
        recyclerView.setAdapter(adapter);
        disableItemAnimations(recyclerView);

        emptyContainer = rootView.findViewById(R.id.mp3_empty_container);
        permContainer = rootView.findViewById(R.id.mp3_perm_container);
        permButtonContainer = rootView.findViewById(R.id.perm_btn_container);
        permButtonContainer.setOnClickListener(manageClickListener);

        manageAudiosView.setOnClickListener(manageClickListener);
        return rootView;
    }

    /**
     * Shared by the permission button and the manage-audios link, told apart by view identity. A
     * non-VIP user whose newUser preference is 1 is sent to the VIP screen instead of the manage
     * screen.
     */
    private final View.OnClickListener manageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == permButtonContainer) {
                requestRecordAudioPermission();
            } else if (v == manageAudiosView) {
                if (!VipSettings.isVip() && PreferenceUtil.getIntPref(PreferenceKeys.newUser, 0) == 1) {
                    openNoiseVip();
                    return;
                }
                // Playback is stopped before the manage screen opens; that screen is started for a
                // result with request code 899 and receives the section start time and id.
                SoundPlayer.getInstance().stopPlayback();
                Intent intent = new Intent(activity, ManageAudioActivity.class);
                intent.putExtra("time", section.sectionStartDate);
                intent.putExtra("section_id", section.section_id);
                activity.startActivityForResult(intent, 899);
                FirebaseEventUtil.sendSimpleEvent(activity, "sound_ma_click");
            }
        }
    };

    /**
     * Sample sections (id -1) ignore taps. For a non-VIP new user, a non-Russian locale goes to
     * the VIP screen. A Russian locale gets the rewarded-ad dialog when isVipAtStart is false for
     * the stored rewarded_audio_vip time and AdMobUtils reports a rewarded ad; the click is then
     * deferred to the dialog's callback. In every other case the rewarded ad is shown and the
     * click goes through at once.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (section.section_id == -1) return;
            if (!VipSettings.isVip() && PreferenceUtil.getIntPref(PreferenceKeys.newUser, 0) == 1) {
                if (!isRussianLanguage()) {
                    openNoiseVip();
                    return;
                }
                boolean vipStatus = VipSettings.isVipAtStart(PreferenceUtil.getLongPref("rewarded_audio_vip", 0));
                if (!vipStatus && AdMobUtils.INSTANCE.isRewardedAd()) {
                    showRewardedAdDialog(() -> {
                        onAudioItemClicked(v);
                        return null;
                    });
                    return;
                } else {
                    AdMobUtils.INSTANCE.showRewardedAd(activity);
                }
            }
            onAudioItemClicked(v);
        }
    };

    /**
     * Same gate as itemClickListener, but the action it protects or defers is expanding or
     * collapsing the rows.
     */
    private final View.OnClickListener moreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!VipSettings.isVip() && PreferenceUtil.getIntPref(PreferenceKeys.newUser, 0) == 1) {
                if (!isRussianLanguage()) {
                    openNoiseVip();
                    return;
                }
                boolean vipStatus = VipSettings.isVipAtStart(PreferenceUtil.getLongPref("rewarded_audio_vip", 0));
                if (!vipStatus && AdMobUtils.INSTANCE.isRewardedAd()) {
                    showRewardedAdDialog(() -> {
                        toggleMoreRows();
                        return null;
                    });
                    return;
                } else {
                    AdMobUtils.INSTANCE.showRewardedAd(activity);
                }
            }
            toggleMoreRows();
        }
    };

    /**
     * Flips between collapsed (maxCount 3) and expanded (maxCount equal to the list size). For
     * example, with 7 rows and maxCount 3 it expands to 7, and the next tap collapses back to 3.
     * Only expanding logs an analytics event, named after the host activity type.
     */
    private void toggleMoreRows() {
        if (adapter.maxCount != 3) {
            adapter.setMaxCount(3);
        } else {
            adapter.setMaxCount(adapter.list.size());
            String action;
            if (activity instanceof VipRecordDetailsActivity) {
                action = "Re_Dtls_Pro_Noise_More";
            } else {
                action = "Result_Pro_Noise_More";
            }
            FirebaseEventUtil.sendSimpleEvent(appContext, action);
        }
    }

    @Override
    public void clear() {
        // Removes the inflated views and detaches the preference listener registered in
        // createView.
        rootView.removeAllViews();
        PreferenceUtil.unregisterSpListener(preferenceListener);
    }

    @Override
    public void onPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);
        String msg = "onRequestPermissionsResult, grantResults=" + grantResults;
        // Code 1001 matches requestRecordAudioPermission. Any result other than PERMISSION_DENIED
        // re-runs the visibility choice, so the permission prompt gives way to the list or the
        // empty container. Any exception, including one from a null audioList, is printed and
        // ignored.
        if (requestCode == 1001) {
            try {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    showMp3RecyclerView(audioList.size() > 0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        if (section != null) {
            // Reloads from the database whenever the host stops, so changes made on other screens
            // show up when this card is seen again.
            initMp3View(section);
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        initMp3View(section);
        trackNoiseEmptyState();
        // The sample section gets three placeholder recordings
        if (section.section_id == -1) {
            for (int i = 0; i < 3; i++) {
                ManageAudioEntity.AudioEntity entity = new ManageAudioEntity.AudioEntity();
                entity.totalDur = 60000L;
                entity.createDate = (30 + i + 1) * 1800000;
                audioList.add(entity);
            }
            showMp3RecyclerView(true);
        }
    }

    /**
     * Sends an analytics event only for a real section whose loaded list is empty. The event is
     * Result_Noise_Permission when recording permission is missing; otherwise the name depends on
     * whether the host is VipResultActivity.
     */
    private void trackNoiseEmptyState() {
        if (section.section_id == -1) return;
        if (audioList == null || audioList.size() != 0) return;
        String eventsName;
        boolean sPermissionGranted = SleepingActivity.isPermissionGranted(appContext);
        if (sPermissionGranted) {
            if (this.activity instanceof VipResultActivity) {
                eventsName = "Result_Noise_None";
            } else {
                eventsName = "Re_Dtls_Noise_None";
            }
        } else {
            eventsName = "Result_Noise_Permission";
        }
        FirebaseEventUtil.sendSimpleEvent(appContext, eventsName);
    }

    /**
     * The view tag is the adapter position set in AudioViewHolder.bind; a non-Integer tag or an
     * out-of-range index ends the call without action.
     */
    private void onAudioItemClicked(View v) {
        if (v.getTag() instanceof Integer) {
            int index = (int) v.getTag();
            if (adapter.getList() == null || index >= adapter.getList().size() || appContext == null) {
                return;
            }
            if (adapter != null) {
                selectedAudio = adapter.getList().get(index);
                if (selectedAudio == null) {
                    return;
                }
                String mp3FullPath = Mp3Paths.findMp3Path(activity, selectedAudio.fileName);
                File file = new File(mp3FullPath);
                // When the local file is missing, a row with a fileUrl is downloaded, but only
                // when the host is VipRecordDetailsActivity. A row without a URL triggers a toast
                // and removes the database row, without refreshing the list.
                if (!file.exists()) {
                    if (!TextUtils.isEmpty(selectedAudio.fileUrl)) {
                        if (activity instanceof VipRecordDetailsActivity) {
                            VipRecordDetailsActivity activity = (VipRecordDetailsActivity) this.activity;
                            activity.startDownload(selectedAudio.fileUrl, selectedAudio.fileName);
                        }
                    } else {
                        ToastUtils.showToast(activity, R.string.no_audio_title, 0);
                        Mp3DbHelper.getInstance(appContext).deleteMp3(selectedAudio.mp3Id);
                    }
                    return;
                } else if (v.getId() == R.id.mp3_progress_container || v.getId() == R.id.player_image) {
                    if (!selectedAudio.isClicked) {
                        selectedAudio.isClicked = true;
                        Mp3DbHelper.getInstance(appContext).updateClickCount(selectedAudio.mp3Id, selectedAudio.clickCount + 1L);
                        adapter.notifyItemChanged(index);
                    }
                    showAudioActionDialog(index, v.getId() == R.id.player_image);
                }
            }
        }
    }

    /**
     * index is the adapter position the dialog was opened from, and each callback rebinds that row
     * after changing the entity.
     */
    private void showAudioActionDialog(int index, boolean playStart) {
        NoiseDetailDialog dlg = new NoiseDetailDialog(activity, activity, selectedAudio, playStart);
        dlg.setListener(new NoiseDetailDialog.NoiseDetailListener() {
            @Override
            public void onFavoriteChanged(ManageAudioEntity.AudioEntity model) {
                Mp3DbHelper.getInstance(appContext).updateFavorite(model.mp3Id, model.isFavorite);
                adapter.notifyItemChanged(index);
            }

            @Override
            public void onLabelChanged(int label) {
                String path = Mp3Paths.findMp3Path(activity, selectedAudio.fileName);
                viewModel.uploadAudioFile(label == 0 ? "" : path, selectedAudio.fileName, selectedAudio.labelIndex, selectedAudio.avgDb, selectedAudio.totalDur, DeviceIdUtils.getEncodedDeviceId(activity));
                adapter.notifyItemChanged(index);
                UpdateEvent event = new UpdateEvent();
                event.isAudio = true;
                EventBus.getDefault().post(event);
            }

            @Override
            public void onDelete(ManageAudioEntity.AudioEntity model) {
                handleMp3Delete(model, index);
                UpdateEvent event = new UpdateEvent();
                event.isAudio = true;
                EventBus.getDefault().post(event);
            }
        });
        dlg.show();
    }

    /**
     * The database row is deleted first; if that fails, the file, the list and the server copy are
     * all left alone. A file that is already absent counts as deleted. The list entry is removed
     * only when the file step succeeds and index is still in range. Server deletion is queued on
     * TaskRunner whenever the database delete succeeded.
     */
    private void handleMp3Delete(ManageAudioEntity.AudioEntity mp3Model, int index) {
        boolean dbDeleted = Mp3DbHelper.getInstance(appContext).deleteMp3(mp3Model.mp3Id);
        String msg = "MP3::handleMp3DlgDel, dbDeleted = " + dbDeleted;

        if (!dbDeleted) {
            return;
        }
        String fullPath = Mp3Paths.findMp3Path(activity, selectedAudio.fileName);

        boolean fileDeleted = !FileUtil.exists2(fullPath) || new File(fullPath).delete();
        msg = "MP3::handleMp3DlgDel, fileDeleted = " + fileDeleted;

        if (fileDeleted && index < adapter.getList().size()) {
            adapter.getList().remove(index);
            adapter.notifyDataSetChanged();
            showMp3RecyclerView(audioList.size() > 0);
        }

        TaskRunner.execute("deleteMp3", () -> deleteServerNoise(mp3Model));
    }

    /**
     * Non-VIP new users see the lock icon unless the stored rewarded_audio_vip time still passes
     * isVipAtStart; with a Russian locale a rewarded ad is also shown here. Rows are then loaded
     * by section id and app version code, and the totals and visibility are recomputed.
     */
    private void initMp3View(SectionModel model) {
        if (!VipSettings.isVip() && PreferenceUtil.getIntPref(PreferenceKeys.newUser, 0) == 1) {
            noiseLockView.setVisibility(View.VISIBLE);
            boolean vipStatus = VipSettings.isVipAtStart(PreferenceUtil.getLongPref("rewarded_audio_vip", 0));
            if (vipStatus) {
                noiseLockView.setVisibility(View.GONE);
            } else if (isRussianLanguage()) {
                AdMobUtils.INSTANCE.showRewardedAd(activity);
            }
        } else {
            noiseLockView.setVisibility(View.GONE);
        }
        audioList = Mp3DbHelper.getInstance(appContext).queryBySectionCompat(model.section_id, true, model.appVcode);
        totalCount = 0;
        totalSize = 0;
        adapter.setList(audioList);
        totalCount = audioList.size();
        for (ManageAudioEntity.AudioEntity audioEntity : audioList) {
            totalSize += audioEntity.fileSize;
        }

        showMp3RecyclerView(audioList.size() > 0);
        adapter.notifyDataSetChanged();
        String msg = "MP3::initMp3View, mMp3Models.size = " + audioList.size();
    }

    /**
     * Shows up to maxCount recordings, plus one trailing more row when moreView is set; that row
     * has view type -1 and every recording row has type 1.
     */
    protected class RecyclerAdapter extends RecyclerView.Adapter {
        View moreView;
        int maxCount = 3;

        /**
         * The initial empty list is replaced by the constructor argument, so list can be null
         * until setList is called.
         */
        List<ManageAudioEntity.AudioEntity> list = new ArrayList<>();

        protected RecyclerAdapter(List<ManageAudioEntity.AudioEntity> files) {
            list = files;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == -1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vip_record_detail_activity_mp3_more, null);
                return new MoreViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vip_result_activity_mp3_list_item, null);
            return new AudioViewHolder(view);
        }

        public void setMaxCount(int max) {
            maxCount = max;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            int size = 0;
            try {
                // The recording count is clamped to maxCount and one is added for the more row.
                // For example, 5 rows with maxCount 3 and a more row give 4 items, and position 3
                // becomes type -1. An exception such as a null list leaves the count at 0.
                size = MathUtils.clamp(list.size(), 0, maxCount) + (moreView != null ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            if (moreView != null && position == getItemCount() - 1) {
                return -1;
            }
            return 1;
        }

        public List<ManageAudioEntity.AudioEntity> getList() {
            return list;
        }

        public void setList(List<ManageAudioEntity.AudioEntity> list) {
            this.list = list;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            if (holder instanceof AudioViewHolder) {
                ManageAudioEntity.AudioEntity item = list.get(pos);
                synchronized (item) {
                    // The item view is tagged with its position as well as the two clickable
                    // children.
                    holder.itemView.setTag(pos);
                    if (holder instanceof AudioViewHolder) {
                        ((AudioViewHolder) holder).bind(item, pos);
                    }
                }
            } else if (holder instanceof MoreViewHolder) {
                MoreViewHolder viewHolder = (MoreViewHolder) holder;
                viewHolder.moreContainer.setOnClickListener(moreClickListener);
                // With three rows or fewer the more row is hidden and pulled up by a large
                // negative top padding. When list size equals maxCount the rows are expanded and
                // the arrow is drawn selected; otherwise they are collapsed and it is unselected.
                if (list.size() <= 3) {
                    viewHolder.moreContainer.setPadding(0, -1000, 0, 0);
                    viewHolder.moreContainer.setVisibility(View.GONE);
                } else if (list.size() == maxCount) {
                    viewHolder.moreContainer.setPadding(0, 0, 0, 0);
                    viewHolder.moreContainer.setVisibility(View.VISIBLE);
                    viewHolder.moreImage.setSelected(true);
                } else {
                    viewHolder.moreContainer.setPadding(0, 0, 0, 0);
                    viewHolder.moreContainer.setVisibility(View.VISIBLE);
                    viewHolder.moreImage.setSelected(false);
                }
            }
        }
    }


    private class AudioViewHolder extends ViewHolder {
        TextView dateText;
        TextView durText;
        TextView labelText;
        ImageView playerImage;
        ImageView favoriteIcon;
        View progressContainer;
        RecordVoiceProgress progressView;
        ViewGroup redDotContainer;

        AudioViewHolder(View rootView) {
            super(rootView);
            dateText = findViewById(R.id.date_text);
            favoriteIcon = findViewById(R.id.favorite_iv);
            progressContainer = findViewById(R.id.mp3_progress_container);
            playerImage = findViewById(R.id.player_image);
            progressView = findViewById(R.id.progress_view);
            durText = findViewById(R.id.dur_text);

            redDotContainer = findViewById(R.id.reddot_container);
            labelText = findViewById(R.id.label);
        }

        /**
         * Both clickable children are tagged with pos, which onAudioItemClicked reads back as the
         * list index. The red dot stays until the entry is marked clicked, and the label shows
         * only for labelIndex above 0.
         */
        public void bind(ManageAudioEntity.AudioEntity model, int pos) {
            favoriteIcon.setVisibility(model.isFavorite ? View.VISIBLE : View.GONE);
            dateText.setText(TimeFormatter.formatTime(model.createDate));
            durText.setText(NotificationHelper.formatDurationShort(model.totalDur));
            progressContainer.setTag(pos);
            progressContainer.setOnClickListener(itemClickListener);
            playerImage.setTag(pos);
            playerImage.setOnClickListener(itemClickListener);
            redDotContainer.setVisibility(model.isClicked ? View.GONE : View.VISIBLE);
            if (model.labelIndex > 0) {
                labelText.setVisibility(View.VISIBLE);
                labelText.setText(SoundLabels.getLabel(appContext, model.labelIndex));
            } else {
                labelText.setVisibility(View.GONE);
            }
            // realTimeNoise is a JSON array of floats, parsed once and cached in model.reals, so
            // rebinding the row does not parse it again. For example, "[1.5,2.0]" becomes {1.5f,
            // 2.0f}.
            if (!TextUtils.isEmpty(model.realTimeNoise)) {
                if (model.reals == null) {
                    ArrayList<Float> points = (ArrayList<Float>) JsonUtil.gson.fromJson(model.realTimeNoise, new TypeToken<ArrayList<Float>>() {}.getType());
                    float[] arrays = new float[points.size()];
                    for (int i = 0; i < points.size(); i++) {
                        arrays[i] = points.get(i);
                    }
                    model.reals = arrays;
                }
                progressView.setVoice(model.reals);
            }
            // max and progress are applied on every bind, even when there is no waveform.
            progressView.setMax(model.max);
            progressView.setProgress(model.progress);
        }
    }

    /**
     * The clickable container is the whole inflated row, and moreImage shows the expanded or
     * collapsed state.
     */
    private class MoreViewHolder extends ViewHolder {
        ImageView moreImage;
        View moreContainer;

        public MoreViewHolder(View view) {
            super(view);
            moreContainer = view;
            moreImage = findViewById(R.id.more_image);
        }
    }

    /**
     * Keeps its own reference to the row's root view and offers findViewById on it for the
     * subclasses.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public ViewHolder(View rootView) {
            super(rootView);
            itemView = rootView;
        }

        public final <T extends View> T findViewById(int id) {
            return itemView.findViewById(id);
        }
    }


    /**
     * With rows, only the grid is shown. With no rows, the permission prompt appears when
     * recording permission is missing. The empty container takes the opposite state via GONE minus
     * the prompt's visibility: GONE is 8 and VISIBLE is 0, so 8 − 8 = 0 (visible) and 8 − 0 = 8
     * (gone).
     */
    public void showMp3RecyclerView(boolean visible) {

        if (visible) {
            recyclerView.setVisibility(View.VISIBLE);
            permContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);
            return;
        }

        recyclerView.setVisibility(View.GONE);
        boolean granted = SleepingActivity.isPermissionGranted(appContext);
        permContainer.setVisibility(granted ? View.GONE : View.VISIBLE);
        emptyContainer.setVisibility(View.GONE - permContainer.getVisibility());
    }

    /**
     * The request is made only when RECORD_AUDIO is not already granted; its code 1001 is the one
     * onPermissionsResult waits for. Any exception is printed and ignored.
     */
    private void requestRecordAudioPermission() {
        try {
            int permissionCheck = appContext.getPackageManager()
                    .checkPermission(Manifest.permission.RECORD_AUDIO, appContext.getPackageName());

            boolean granted = permissionCheck == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                ActivityCompat.requestPermissions(activity, new String[] {
                        Manifest.permission.RECORD_AUDIO
                }, 1001);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Turns off change animations so notifyItemChanged rebinds a row in place without a
     * cross-fade. A null animator or one that is not a SimpleItemAnimator leaves things unchanged,
     * and a failed cast is caught.
     */
    protected void disableItemAnimations(RecyclerView recyclerView) {
        try {
            SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
            if (itemAnimator != null) {
                itemAnimator.setSupportsChangeAnimations(false);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Runs on TaskRunner after a successful local delete. It logs a request event, asks SyncHelper
     * to remove the file by name, and logs success only when that call returns true.
     */
    private void deleteServerNoise(ManageAudioEntity.AudioEntity audio) {
        if (appContext == null) {
            return;
        }
        FirebaseEventUtil.sendSimpleEvent(appContext, "Server_Noise_Delete_Request");
        boolean result = SyncHelper.deleteMp3(appContext, audio.fileName);
        if (result) {
            FirebaseEventUtil.sendSimpleEvent(appContext, "Server_Noise_Delete_Success");
        }
    }

    /**
     * Sets the noise_pro flag to 1 the first time it is still 0, then opens the VIP screen.
     */
    private void openNoiseVip() {
        if (PreferenceUtil.getIntPref("noise_pro", 0) == 0) {
            PreferenceUtil.putIntPref("noise_pro", 1);
        }
        Intent intent = new Intent(activity, NoiseVipActivity.class);
        activity.startActivity(intent);
    }

    /**
     * True when the current locale's language code contains "ru", for example "ru". An empty code
     * gives false.
     */
    private boolean isRussianLanguage() {
        Locale locale = App.instance.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (!TextUtils.isEmpty(language)) {
            return language.contains("ru");
        }
        return false;
    }

    /**
     * Shows a non-cancelable dialog with a transparent background. Tapping the ad area dismisses
     * it and goes on to the ad, with callback run once that finishes. The close icon only
     * dismisses it, so callback never runs, and the buy area is hidden.
     */
    private void showRewardedAdDialog(Function0 callback) {
        View view = LayoutInflater.from(activity).inflate(R.layout.trend_rewarded_ad_dialog, null);
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(activity);
        dialog.customView(view, false);
        dialog.cancelable(false);
        MaterialDialog materialDialog = dialog.build();
        materialDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        materialDialog.show();
        FirebaseEventUtil.sendSimpleEvent(activity, "ad_audio_dialog");
        view.findViewById(R.id.ad_container).setOnClickListener(v -> dismissAndShowRewardAd(materialDialog, callback, v));
        ImageView imageView = view.findViewById(R.id.close_image);
        imageView.setOnClickListener(v -> materialDialog.dismiss());

        View vipToBuy = view.findViewById(R.id.buy_container);
        vipToBuy.setVisibility(View.GONE);

    }

    /**
     * The dialog is dismissed before AdMobUtils.showOpenAd is called; the completion function
     * passed to it leads to onRewardedAdComplete.
     */
    private void dismissAndShowRewardAd(MaterialDialog dialog, Function0 callback, View v) {
        dialog.dismiss();
        AdMobUtils.INSTANCE.showOpenAd(activity, false, new Function0() {
            @Override
            public Unit invoke() {
                onRewardedAdComplete(callback);
                return null;
            }
        });
    }


    /**
     * Public entry that forwards to finishRewardedAd, returning null in place of a Kotlin Unit.
     */
    public Unit onRewardedAdComplete(Function0 callback) {
        finishRewardedAd(callback);
        return null;
    }


    /**
     * Logs completion and stores the synced current time minus 10,000 ms under rewarded_audio_vip,
     * which the gates above pass to isVipAtStart. It then hides the lock icon and runs the
     * deferred action, such as opening the tapped row or toggling the more rows.
     */
    private Unit finishRewardedAd(Function0 callback) {
        FirebaseEventUtil.sendSimpleEvent(appContext, "ad_audio_complete");
        PreferenceUtil.putLongPref("rewarded_audio_vip", TimeSync.currentTime() - 10_000L);
        noiseLockView.setVisibility(View.GONE);
        callback.invoke();
        return null;
    }

}
