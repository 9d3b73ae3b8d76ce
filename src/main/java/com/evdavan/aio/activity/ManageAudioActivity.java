/*
 * Shows every recorded audio clip from the MP3 database as a list of date headers with clips as
 * children, and lets the user filter by label checkboxes, reverse the order, open a clip's detail
 * dialog, download a missing clip, and delete one or many clips. On create, loadAudios fills
 * allAudios on an IO thread; refreshSelection then copies the clips that pass the label filter
 * into visibleAudios, and groupByDate turns those into the header list items that the adapter
 * shows. Deletes run on an IO thread that emits one index per clip, and the main thread drops each
 * clip from both lists before regrouping at the end. When a clip in the section passed through the
 * intent is relabeled, favorited or deleted, leaving the screen returns RESULT_OK.
 */
package com.evdavan.aio.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.logging.core.Log2;
import app.audio.db.Mp3DbHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.evdavan.aio.R;
import com.evdavan.aio.adapter.ManageAudioAdapter;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.viewmodel.VipRecordDetailsViewModel;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.play.Mp3Paths;
import com.evdavan.control.play.SoundPlayer;
import com.evdavan.view.NoiseDetailDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import util.android.support.CommonActivity;
import util.android.widget.ToastUtils;
import util.analytics.FirebaseEventUtil;
import util.DeviceIdUtils;
import util.DialogUtil;
import util.StatusBarUtil;
import util.TimeFormatter;
import util.download.FileDownloader;
import util.files.FileUtil;
import util.rxview.DensityUtil;
import util.ui.PreferenceUtil;

public class ManageAudioActivity extends CommonActivity {

    public static final String TAG = "ManageAudioActivity";

    RecyclerView recyclerView;
    RelativeLayout progressContainer;
    LinearLayoutManager layoutManager;
    TextView progressText;
    ImageView sortIcon;
    TextView deleteText;
    LinearLayout deleteLayout;
    AppCompatCheckBox allCheck;
    CheckBox allBox;

    ManageAudioAdapter adapter;
    int vipType;
    long time;
    private VipRecordDetailsViewModel viewModel;

    /**
     * Starts false, so groupByDate reverses the header order. onSortClick flips it and reverses
     * items in place, and groupByDate reads it on every regroup, so the chosen direction survives
     * filtering and deletes.
     */
    private boolean sortDescending = false;

    /**
     * Label values chosen through the filter boxes, with -1 standing for favorites. It never holds
     * a value twice, and an empty list means no filter, which is shown by the All box being
     * checked.
     */
    private final ArrayList<Integer> selectedLabels = new ArrayList<>();

    /**
     * Every clip returned by queryAllMp3. The reference is replaced on the IO thread during load,
     * and clips are removed from it one by one as deletes progress.
     */
    List<ManageAudioEntity.AudioEntity> allAudios = new ArrayList<>();
    /**
     * The clips that pass the current label filter. Their check flags drive the select-all box,
     * the delete bar and which clips a bulk delete collects.
     */
    List<ManageAudioEntity.AudioEntity> visibleAudios = new ArrayList<>();
    /**
     * Shared buffer for the clips about to be deleted. Callers clear and refill it, and
     * deleteFiles clears it again on the IO thread when its loop ends.
     */
    List<ManageAudioEntity.AudioEntity> pendingDelete = new ArrayList<>();
    /**
     * Header nodes built by groupByDate. Each regroup assigns a new list here, so the adapter has
     * to be handed it again through setNewInstance after every regroup.
     */
    List<BaseNode> items = new ArrayList<>();
    /**
     * Section id from the intent as a decimal string, "0" when the extra is absent. It is compared
     * with each clip's secId.
     */
    private String sectionId;
    /**
     * Once true it stays true. It makes both back paths set RESULT_OK.
     */
    private boolean changed = false;

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_manage_audio;
    }

    /**
     * Only ever moves the flag from false to true. It is also called from deleteFiles on the IO
     * thread.
     */
    public void markSectionChanged(ManageAudioEntity.AudioEntity audioEntity) {
        if (!changed) {
            if (audioEntity.secId.equals(sectionId)) {
                changed = true;
            }
        }
    }

    /**
     * When something changed, sets RESULT_OK and finishes directly instead of running the default
     * back handling.
     */
    @Override
    public void onBackPressed() {
        if (changed) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The toolbar back always finishes. RESULT_OK is set only if a clip in the section changed;
     * otherwise the default result stays.
     */
    private void onBackClick(View view) {
        if (changed) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(VipRecordDetailsViewModel.class);

        ((TextView) findViewById(R.id.title_text)).setText(R.string.manage_audios_activity_title);
        findViewById(R.id.back_image).setOnClickListener(this::onBackClick);
        recyclerView = findViewById(R.id.recycler);
        // 禁用 RecyclerView 的闪烁动画
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        ((SimpleItemAnimator) Objects.requireNonNull(itemAnimator)).setSupportsChangeAnimations(false);
        recyclerView.setAnimation(null);
        progressContainer = findViewById(R.id.progress_container);
        progressText = findViewById(R.id.progress_text);
        sortIcon = findViewById(R.id.sort);
        deleteText = findViewById(R.id.delete);
        deleteLayout = findViewById(R.id.delete_layout);
        allCheck = findViewById(R.id.all_check);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts on the empty initial list, and onLoaded hands it the regrouped one.
        adapter = new ManageAudioAdapter(items);
        adapter.setAnimationEnable(false);
        recyclerView.setAdapter(adapter);

        final Mp3DbHelper dbHelper = Mp3DbHelper.getInstance(this);
        // Defaults to 0. The values -3 and -4 pick the subscription dialogs in onItemChildClick.
        vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);
        // Defaults to 0. groupByDate expands the header whose date string matches this time, then
        // resets it to 0, so only the first grouping uses the passed time.
        time = getIntent().getLongExtra("time", 0);
        sectionId = getIntent().getLongExtra("section_id", 0) + "";

        // The create block runs on the IO scheduler even though subscribeOn comes after observeOn,
        // and the count is delivered on the main thread. A query exception reaches onLoadError.
        loadDisposable = Observable.<Integer>create(emitter -> loadAudios(dbHelper, emitter))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe((count) -> {
                    onLoaded(count);
                }, (error) -> {
                    onLoadError(error);
                });

        // Taps on the play icon or the progress area of a row go to onItemChildClick, which uses
        // the dbHelper captured here.
        adapter.addChildClickViewIds(R.id.player_image, R.id.mp3_progress_container);
        adapter.setOnItemChildClickListener((adapter, view, position) -> {
            onItemChildClick(dbHelper, adapter, view, position);
        });

        sortIcon.setOnClickListener(this::onSortClick);
        allCheck.setOnCheckedChangeListener(this::onAllCheckChanged);

        adapter.setAudioClickListener((isFirst, position) -> {
            scrollToPosition(isFirst, position);
        });
        adapter.setHeaderClickListener(position -> {
            onPositionScrolled(position);
        });

        // The order of these boxes matters: onLabelChecked turns each array index into a label
        // value, and index 9, the favorite box, becomes -1.
        final CheckBox[] checkBoxes = {
                findViewById(R.id.dream_talk), findViewById(R.id.snoring),
                findViewById(R.id.flatulence), findViewById(R.id.bruxism),
                findViewById(R.id.coughing), findViewById(R.id.animals),
                findViewById(R.id.environment), findViewById(R.id.footsteps),
                findViewById(R.id.other), findViewById(R.id.favorite),
                findViewById(R.id.baby_crying), findViewById(R.id.laughter),
                findViewById(R.id.sigh), findViewById(R.id.breathing),
        };
        allBox = findViewById(R.id.all);
        allBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onAllLabelsChecked(checkBoxes, buttonView, isChecked);
        });

        // Each listener captures its own copy of the index, so every box reports its own position.
        for (int i = 0; i < checkBoxes.length; i++) {
            final int labelIndex = i;
            checkBoxes[i].setOnCheckedChangeListener((buttonView, isChecked) -> {
                onLabelChecked(labelIndex, buttonView, isChecked);
            });
        }

        deleteText.setOnClickListener(this::onDeleteClick);
    }

    /**
     * Runs inside Observable.create on the IO thread. It replaces the allAudios reference, then
     * emits the clip count once and completes.
     */
    private void loadAudios(Mp3DbHelper dbHelper, ObservableEmitter<Integer> emitter) throws Exception {
        allAudios = dbHelper.queryAllMp3();
        emitter.onNext(allAudios.size());
        emitter.onComplete();
    }

    /**
     * With no clips, it shows the empty container and leaves the adapter empty. Otherwise it
     * filters and groups the clips, sets the empty view the adapter shows when a filter matches
     * nothing, adds a footer, and hands the new items list to the adapter.
     */
    private void onLoaded(Integer count) throws Exception {
        progressContainer.setVisibility(View.GONE);
        if (count > 0) {
            refreshSelection();
            View emptyView = LayoutInflater.from(getContext())
                    .inflate(R.layout.mp3_empty_layout, null, false);
            TextView content = emptyView.findViewById(R.id.content);
            content.setText(R.string.label_no_data);
            adapter.setEmptyView(emptyView);
            adapter.addFooterView(LayoutInflater.from(getContext())
                    .inflate(R.layout.adapter_seize_layout, null, false));
            adapter.setNewInstance(items);
            adapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.mp3_empty_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs the message and hides the spinner. Neither the list nor the empty container is shown.
     */
    private void onLoadError(Throwable error) throws Exception {
        Log2.e(error.getMessage());
        progressContainer.setVisibility(View.GONE);
    }

    private void onItemChildClick(Mp3DbHelper dbHelper, BaseQuickAdapter<?, ?> adapter, View view, int position) {
        if (items.size() == 0) {
            return;
        }
        // Gate: when the parsed count is exactly 1 and the user is not VIP, it shows a
        // subscription dialog for vipType -3 or -4, or opens the VIP page with request code 1002
        // for any other value, then returns without opening the clip. Any other count skips the
        // gate.
        long count = FirebaseEventUtil.parseCount(FirebaseEventUtil.anNoiseFree);
        if (count == 1) {
            if (!VipSettings.isVip()) {
                if (vipType == -3) {
                    VipSettings.showManageSubscriptionDialog(ManageAudioActivity.this,
                            R.string.google_suspension_period_content);
                } else if (vipType == -4) {
                    VipSettings.showManageSubscriptionDialog(ManageAudioActivity.this,
                            R.string.google_retention_period_content);
                } else {
                    VipNavigator.startVipPage(ManageAudioActivity.this, "ManageAudioActivity", 1,
                            "noise", 1002);
                }
                return;
            }
        }

        // The position indexes the adapter data, which holds both headers and clips. Only clip
        // rows are handled here.
        Object object = adapter.getData().get(position);

        if (object instanceof ManageAudioEntity.AudioEntity) {
            ManageAudioEntity.AudioEntity item = (ManageAudioEntity.AudioEntity) object;
            // If the local file is missing, a clip with no URL gets a toast and has its database
            // row deleted, while a clip with a URL is downloaded. Either way no dialog opens on
            // this tap.
            File tempFile = new File(Mp3Paths.findMp3Path(getContext(), item.fileName));
            if (!tempFile.exists()) {
                if (TextUtils.isEmpty(item.fileUrl)) {
                    ToastUtils.showToast(getApplicationContext(), R.string.no_audio_title, Toast.LENGTH_SHORT);
                    Mp3DbHelper.getInstance(getContext()).deleteMp3(item.mp3Id);
                } else {
                    downloadAudio(item.fileUrl, item.fileName);
                }
                return;
            }
            // Only the first open of this in-memory entry counts: it sets isClicked and stores
            // clickCount plus one.
            if (!item.isClicked) {
                item.isClicked = true;
                Mp3DbHelper.getInstance(getContext()).updateClickCount(item.mp3Id, item.clickCount + 1L);

                this.adapter.notifyItemChanged(position);
            }

            // The last argument is true only when the play icon, not the progress area, was
            // tapped.
            new NoiseDetailDialog(ManageAudioActivity.this,
                    this, item, view.getId() == R.id.player_image)
                    .setListener(new NoiseDetailDialog.NoiseDetailListener() {
                        @Override
                        public void onDelete(ManageAudioEntity.AudioEntity entity) {
                            deleteSingle(entity);
                        }

                        @Override
                        public void onLabelChanged(int selected) {
                            // An empty path is uploaded when selected is 0, and the local file
                            // path otherwise. The row is then redrawn at the same position.
                            markSectionChanged(item);
                            String fileName = Mp3Paths.findMp3Path(getContext(), item.fileName);
                            viewModel.uploadAudioFile(selected == 0 ? "" : fileName,
                                    item.fileName, item.labelIndex, item.avgDb, item.totalDur,
                                    DeviceIdUtils.getEncodedDeviceId(getContext()));
                            ManageAudioActivity.this.adapter.notifyItemChanged(position);
                        }

                        @Override
                        public void onFavoriteChanged(ManageAudioEntity.AudioEntity entity) {
                            // Stores the favorite flag through the dbHelper captured in onCreate,
                            // before marking the section and redrawing the row.
                            dbHelper.updateFavorite(entity.mp3Id, entity.isFavorite);
                            markSectionChanged(item);
                            ManageAudioActivity.this.adapter.notifyItemChanged(position);
                        }
                    })
                    .show();
        }
    }

    /**
     * Reverses only the order of the headers. Clips keep their order inside each header. The icon
     * shows the new direction.
     */
    private void onSortClick(View view) {
        sortDescending = !sortDescending;
        sortIcon.setImageResource(sortDescending ? R.drawable.manage_audio_sort_up_icon
                : R.drawable.manage_audio_sort_down_icon);

        Collections.reverse(items);
        adapter.setNewInstance(items);
        FirebaseEventUtil.sendSimpleEvent(getContext(), "sound_ma_sort_click");
    }

    /**
     * The isPressed guard ignores the setChecked calls made by updateCheckState, so only a user
     * tap checks or unchecks every visible clip and shows or hides the delete bar.
     */
    private void onAllCheckChanged(CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) {
            return;
        }

        for (final ManageAudioEntity.AudioEntity child : visibleAudios) {
            child.check = isChecked;
        }
        if (isChecked) {
            deleteLayout.setVisibility(View.VISIBLE);
        } else {
            deleteLayout.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * After the user confirms, it collects every checked clip in visibleAudios into pendingDelete
     * and deletes them. Clips hidden by the filter were unchecked by refreshSelection, so they are
     * never collected.
     */
    private void onDeleteClick(View view) {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "sound_ma_delete");
        DialogUtil.showDialog(this, -1, R.string.result_activity_mp3_delete_content,
                R.string.result_activity_mp3_delete_pos, R.string.sleeping_time_dlg_cancel, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        pendingDelete.clear();

                        FirebaseEventUtil.sendSimpleEvent(getContext(), "sound_ma_delete_btnOk");
                        for (final ManageAudioEntity.AudioEntity child : visibleAudios) {
                            if (child.check) {
                                pendingDelete.add(child);
                            }
                        }
                        deleteAudios(pendingDelete);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        FirebaseEventUtil.sendSimpleEvent(getContext(), "sound_ma_delete_btnCancel");
                    }
                });
    }

    /**
     * If the tapped row is the last or second-to-last visible row, it scrolls the row into view.
     * It then recomputes the select-all box and the delete bar from the check flags.
     */
    private void scrollToPosition(boolean isFirst, int position) {
        int lastPos = layoutManager.findLastVisibleItemPosition();
        if (position == lastPos - 1 || position == lastPos) {
            recyclerView.scrollToPosition(position);
        }
        updateCheckState();
    }

    /**
     * For a header in the last two visible rows, it reads the on-screen y of its date view. If
     * that y is lower than 50dp above the screen bottom, it scrolls down by 100dp. For example,
     * with a 2000px screen where 50dp is 150px, a y of 1880 is past 1850 and scrolls.
     */
    private void onPositionScrolled(int position) {
        int lastPos = layoutManager.findLastVisibleItemPosition();
        if (position == lastPos - 1 || position == lastPos) {
            int[] location = new int[2];
            View view = adapter.getViewByPosition(position, R.id.date);
            view.getLocationInWindow(location);
            if (location[1] > StatusBarUtil.getScreenHeight(getContext())
                    - DensityUtil.dpToPx(getContext(), 50.0F)) {
                recyclerView.scrollBy(0, DensityUtil.dpToPx(getContext(), 100.0F));
            }
        }
    }

    /**
     * Checking All unchecks every label box and clears the filter. The label listeners ignore
     * those changes because the boxes are not pressed. If no label was selected, nothing is
     * rebuilt. A tap that unchecks All is undone at once.
     */
    private void onAllLabelsChecked(CheckBox[] checkBoxes, CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) {
            return;
        }
        if (isChecked) {
            if (selectedLabels.size() != 0) {
                for (int i = 0; i < checkBoxes.length; i++) {
                    checkBoxes[i].setChecked(false);
                }
                selectedLabels.clear();
                refreshSelection();
                adapter.setNewInstance(items);
                adapter.notifyDataSetChanged();
            }
        } else {
            buttonView.setChecked(true);
        }
    }

    /**
     * Unchecking All here does not trigger its listener, because the box is not pressed. If this
     * leaves no label selected, refreshSelection checks All again.
     */
    private void onLabelChecked(int pos, CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) {
            return;
        }
        allBox.setChecked(false);

        // Box 9 is the favorite filter (-1); later boxes shift down by one
        int value = pos + 1;
        // The array index becomes a label value as follows: index 0 gives 1, index 8 gives 9,
        // index 9 gives -1, index 10 gives 11 minus 1 = 10, and index 13 gives 13. The labels
        // therefore run from 1 to 13, plus -1 for favorites.
        if (value == 10) {
            value = -1;
        }
        if (value > 10) {
            value -= 1;
        }
        // Removing the value before re-adding it keeps the list free of duplicates, and leaves the
        // value out when the box was unchecked.
        for (Iterator<Integer> iterator = selectedLabels.iterator(); iterator.hasNext(); ) {
            if (value == iterator.next()) {
                iterator.remove();
                break;
            }
        }
        if (isChecked) {
            selectedLabels.add(value);
        }
        refreshSelection();
        adapter.setNewInstance(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Expects clips with equal time strings to sit next to each other. A header starts at index 0
     * and at every change of time, and takes the secId and createDate of its first clip. For times
     * A, A, B this gives two headers holding 2 and 1 clips. An empty input gives an empty items
     * list.
     */
    private void groupByDate(List<ManageAudioEntity.AudioEntity> original) {
        items = new ArrayList<>();
        List<BaseNode> children = new ArrayList<>();
        for (int i = 0; i < original.size(); i++) {
            if (i == 0) {
                ManageAudioEntity item =
                        new ManageAudioEntity();
                item.secId = original.get(i).secId;
                item.date = original.get(i).createDate;
                item.setExpanded(original.get(i).time.equals(
                        TimeFormatter.usDateFormat.format(time)));
                items.add(item);
                children = new ArrayList<>();
                // The header's data is the same list object that the following clips are added to.
                item.data = children;
            } else if (!original.get(i).time.equals(original.get(i - 1).time)) {
                ManageAudioEntity item =
                        new ManageAudioEntity();
                item.secId = original.get(i).secId;
                item.date = original.get(i).createDate;
                item.setExpanded(original.get(i).time.equals(
                        TimeFormatter.usDateFormat.format(time)));
                items.add(item);
                children = new ArrayList<>();
                item.data = children;
            }
            children.add(original.get(i));
        }
        if (!sortDescending) {
            Collections.reverse(items);
        }
        time = 0;
    }

    /**
     * Hides the delete bar, then shows it again if any visible clip is checked. Select-all is
     * checked only if every visible clip is checked, and is disabled when no clip is visible.
     */
    private void updateCheckState() {
        if (deleteLayout.getVisibility() == View.VISIBLE) {
            deleteLayout.setVisibility(View.GONE);
        }

        if (visibleAudios.size() == 0) {
            allCheck.setChecked(false);
            allCheck.setEnabled(false);
            return;
        }

        allCheck.setEnabled(true);
        boolean checkAll = true;
        for (final ManageAudioEntity.AudioEntity audioEntity : visibleAudios) {
            if (!audioEntity.check) {
                checkAll = false;
                break;
            }
        }
        for (ManageAudioEntity.AudioEntity audioEntity : visibleAudios) {
            if (audioEntity.check) {
                deleteLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
        // The listener for this box ignores this change because the box is not pressed, so the
        // clips' check flags stay as they are.
        allCheck.setChecked(checkAll);
    }

    /**
     * Reuses the bulk delete path with a single clip.
     */
    private void deleteSingle(ManageAudioEntity.AudioEntity item) {
        pendingDelete.clear();
        pendingDelete.add(item);
        deleteAudios(pendingDelete);
    }

    /**
     * Stops playback, copies the clips so the main thread can look them up by index after
     * deleteFiles clears the shared list, shows "1 of n", and runs deleteFiles on the IO thread.
     */
    @SuppressLint("StringFormatMatches")
    private void deleteAudios(List<ManageAudioEntity.AudioEntity> pendingDelete) {
        SoundPlayer.getInstance().stopPlayback();
        final List<ManageAudioEntity.AudioEntity> batch = new ArrayList<>(pendingDelete);

        progressText.setText(String.format(getString(R.string.manager_audio_deleting_title),
                "1", "" + pendingDelete.size()));
        progressContainer.setVisibility(View.VISIBLE);

        // The true argument to observeOn delays an error until the indices already queued have
        // been delivered.
        taskDisposable = Observable.<Integer>create(
                emitter -> deleteFiles(pendingDelete, emitter))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), true)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(index -> {
                            // Each item leaves both in-memory lists on the main thread as its
                            // index arrives, even when the file could not be deleted and its row
                            // was kept.
                            visibleAudios.remove(batch.get(index));
                            allAudios.remove(batch.get(index));
                            // Shows progress for the clip whose index just arrived.
                            onDeleteProgress(batch, index);
                        },
                        this::onDeleteError, this::onDeleteFinished);
    }

    /**
     * Shows 0% and runs the download on the IO thread. Progress updates the text, and both success
     * and failure hide the overlay.
     */
    private void downloadAudio(String url, final String fileName) {
        progressText.setText(String.format(getString(R.string.downloading_title), "0%"));
        progressContainer.setVisibility(View.VISIBLE);

        taskDisposable = Observable.<Integer>create(
                emitter -> download(url, fileName, emitter))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(progress -> onDownloadProgress(progress),
                        this::onDownloadError, this::onDownloadComplete);
    }

    /**
     * Connects the downloader's callbacks to the emitter: each progress value is emitted, success
     * completes the stream, and failure ends it with an IOException. onSingleComplete emits
     * nothing.
     */
    private void download(String url, final String fileName, ObservableEmitter<Integer> emitter) throws Exception {
        FileDownloader.getInstance().download(url, Mp3Paths.getMp3Dir(this), fileName,
                new FileDownloader.DownloadListener() {
                    @Override
                    public void onDownloading(int progress) {
                        emitter.onNext(progress);
                    }

                    @Override
                    public void onDownloadSuccess(String path) {
                        FirebaseEventUtil.sendSimpleEvent(getContext(),
                                "Server_Noise_Download_Success");
                        emitter.onComplete();
                    }

                    @Override
                    public void onDownloadFailed() {
                        FirebaseEventUtil.sendSimpleEvent(getContext(), "Server_Noise_Download_Fail");
                        emitter.onError(new IOException("DownloadFailed"));
                    }

                    @Override
                    public void onSingleComplete(int completeNumber, int totalNumber, int singleProgress, boolean result, String content, float rateDownload) {

                    }
                });
    }

    private void onDownloadProgress(Integer progress) throws Exception {
        progressText.setText(String.format(getString(R.string.downloading_title), progress + "%"));
    }

    private void onDownloadError(Throwable throwable) throws Exception {
        ToastUtils.showToast(getApplicationContext(), R.string.downloading_fail_title, Toast.LENGTH_SHORT);
        progressContainer.setVisibility(View.GONE);
    }

    private void onDownloadComplete() throws Exception {
        progressContainer.setVisibility(View.GONE);
    }

    /**
     * With no clips at all, it only updates the check state, and visibleAudios and items stay as
     * they are. With no filter, every clip is visible. With a filter, any playing clip is stopped,
     * and a clip is kept if its label is selected or if -1 is selected and the clip is a favorite.
     * For example, with {2, -1}, a non-favorite clip labelled 5 is dropped and unchecked.
     */
    private void refreshSelection() {
        if (allAudios.size() == 0) {
            updateCheckState();
            return;
        }
        visibleAudios.clear();

        if (selectedLabels.size() == 0) {
            allBox.setChecked(true);
            visibleAudios.addAll(allAudios);
        } else {
            for (final ManageAudioEntity.AudioEntity child : allAudios) {
                if (child.isPlaying) {
                    child.isPlaying = false;
                    SoundPlayer.getInstance().stopPlayback();
                }
                if (selectedLabels.contains(child.labelIndex)) {
                    visibleAudios.add(child);
                } else if (selectedLabels.contains(-1) && child.isFavorite) {
                    visibleAudios.add(child);
                } else {
                    child.check = false;
                }
            }
        }
        groupByDate(visibleAudios);
        updateCheckState();
    }

    /**
     * loadDisposable is always assigned in onCreate. taskDisposable holds only the most recent
     * delete or download and stays null until the first one.
     */
    private Disposable loadDisposable;
    private Disposable taskDisposable;

    /**
     * Runs on the IO thread. Each index is emitted before its clip is processed, so progress reads
     * "k of n" while clip k is being worked on. The server-side delete result only decides which
     * event is sent. The database is closed in the finally block even when an exception ends the
     * stream.
     */
    private void deleteFiles(List<ManageAudioEntity.AudioEntity> pendingDelete, ObservableEmitter<Integer> emitter) throws Exception {
        try {
            int index = 0;
            for (final ManageAudioEntity.AudioEntity item : pendingDelete) {
                emitter.onNext(index);

                markSectionChanged(item);
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Server_Noise_Delete_Request");
                boolean result = SyncHelper.deleteMp3(getContext(), item.fileName);
                if (result) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Server_Noise_Delete_Success");
                }

                // 删除文件
                String fileName = Mp3Paths.findMp3Path(getContext(), item.fileName);
                // Starts true, so a clip whose file is already gone still loses its database row.
                boolean fileDeleted = true;
                if (FileUtil.exists2(fileName)) {
                    File file = new File(fileName);
                    fileDeleted = file.delete();
                }
                // 删除文件成功才删除db
                if (fileDeleted) {
                    Mp3DbHelper.getInstance(getContext()).deleteMp3Rows(item.mp3Id, false);
                }

                index++;
            }

            // When called from deleteAudios, this clears the shared pendingDelete field, not a
            // copy.
            pendingDelete.clear();

            emitter.onComplete();
        } finally {
            Mp3DbHelper.getInstance(getContext()).closeDatabase();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No null check is needed here because onCreate always assigns loadDisposable.
        if (!loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        if (taskDisposable != null && !taskDisposable.isDisposed()) {
            taskDisposable.dispose();
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * The index is 0-based, so it shows index plus 1. For example, index 1 of 3 clips reads "2" of
     * "3".
     */
    private void onDeleteProgress(List pendingDelete, Integer index) throws Exception {
        progressText.setText(String.format(getString(R.string.manager_audio_deleting_title),
                "" + (index + 1), "" + pendingDelete.size()));
    }

    /**
     * Clips already emitted before the error have been removed from visibleAudios, so the regroup
     * shows what is left, and the overlay is hidden.
     */
    private void onDeleteError(Throwable throwable) throws Exception {
        String message = "MP3Delete:" + throwable.getMessage();
        groupByDate(visibleAudios);
        updateCheckState();
        adapter.setNewInstance(items);
        adapter.notifyDataSetChanged();
        progressContainer.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the headers from the trimmed visibleAudios, resets the check state and delete bar,
     * and hides the progress overlay.
     */
    private void onDeleteFinished() throws Exception {

        groupByDate(visibleAudios);
        updateCheckState();
        adapter.setNewInstance(items);
        adapter.notifyDataSetChanged();

        progressContainer.setVisibility(View.GONE);
    }
}
