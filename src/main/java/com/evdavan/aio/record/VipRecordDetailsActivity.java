/*
 * Shows the details of one recorded sleep section as a vertical stack of detail views, with
 * actions to back the section up, share a report link and download a noise file behind a progress
 * overlay. onCreate reads the section id from the intent, then builds the views, then gets the
 * view model; initViews depends on the section found first, since backup state and the detail
 * views come from it. Backup runs as a background task that writes the pushed flag to the
 * database, then updates the icons on the main thread and posts an UpdateEvent. A preference
 * listener registered in initViews and removed in onDestroy reacts to VIP status changes.
 */
package com.evdavan.aio.record;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.audio.db.SampleDbHelper;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.AboutActivity;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.UpdateEvent;
import com.evdavan.aio.viewmodel.VipRecordDetailsViewModel;
import com.evdavan.aio.vip.BackupHelper;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.play.Mp3Paths;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import util.DialogUtil;
import util.TaskRunner;
import util.analytics.FirebaseEventUtil;
import util.android.support.CommonActivity;
import util.android.widget.ToastUtils;
import util.download.FileDownloader;
import util.ui.PreferenceUtil;

public class VipRecordDetailsActivity extends CommonActivity {
    /**
     * Intent extra with the section id; when it is absent or negative the activity finishes.
     */
    public static final String EXTRA_SECTION_END_ID = "extra_section_end_id";
    public static final int[] NOTE_ICONS = {R.drawable.record_detail_activity_action_note_bath, R.drawable.record_detail_activity_action_note_water, R.drawable.record_detail_activity_action_note_love, R.drawable.record_detail_activity_action_note_dream, R.drawable.record_detail_activity_action_note_baby};
    public static final String TAG = "VipDetailsActivity";
    /**
     * Kept in creation order; backupSection relies on index 2 being the Mp3DetailView. Stays null
     * when no section was found, and every loop over it checks for null.
     */
    private ArrayList<DetailView> detailViews;
    private Animation rotateAnimation;
    private VipSleepChartView reportView;
    private Mp3DetailView mp3Detail;
    private SleepChartView chartView;
    private FactorDetailView statusView;
    private VipRecordDetailsViewModel viewModel;
    private SectionModel section;

    private RelativeLayout backupContainer;
    private ImageView backupState;
    private int vipType;

    private ImageView backupImage;
    private ImageView vipImage;
    /**
     * Read from the database in initViews; while true, backup clicks and backupSection do nothing.
     */
    boolean backedUp = false;

    /**
     * Subscription of the latest download, disposed in onDestroy if still active.
     */
    private Disposable disposable;
    /**
     * Same view as progressContainer (both R.id.progress_container); the back key hides it.
     */
    public View progressView;

    RelativeLayout progressContainer;
    TextView progressText;
    private ViewGroup scrollContainer;
    /**
     * -1 means the extra was not supplied; finish and onPostCreate choose their analytics events
     * by it.
     */
    public long sectionEndId = -1;
    /**
     * Set once an upload returns 200, so later share clicks share the link without uploading
     * again.
     */
    private boolean shareReady = false;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the VIP flag key matters here, and nothing is touched once the activity is
            // finishing.
            if (!VipRecordDetailsActivity.this.isFinishing() && "key_int_is_vip".equals(key)) {
                // 8 is View.GONE and 0 is View.VISIBLE: VIP users don't see the VIP badge.
                VipRecordDetailsActivity.this.vipImage.setVisibility(VipSettings.isVip() ? 8 : 0);
                VipSleepChartView reportView = VipRecordDetailsActivity.this.reportView;
                if (reportView != null) {
                    reportView.release();
                }
                Mp3DetailView mp3DetailView = VipRecordDetailsActivity.this.mp3Detail;
                if (mp3DetailView != null) {
                    mp3DetailView.onStop();
                }
            }
        }
    };

    /**
     * Completion handler of the download stream.
     */
    private void hideProgress() throws Exception {
        this.progressContainer.setVisibility(8);
    }

    private void onBackupClick(View v) {
        // Non-VIP users get a subscription notice for suspended or retained subscriptions, else the upgrade page
        if (!VipSettings.isVip()) {
            int i = this.vipType;
            if (i == -3) {
                VipSettings.showManageSubscriptionDialog(this, R.string.google_suspension_period_content);
                return;
            } else if (i == -4) {
                VipSettings.showManageSubscriptionDialog(this, R.string.google_retention_period_content);
                return;
            } else {
                VipNavigator.startVipPage(this, TAG, 1, "backup", 1002);
                return;
            }
        }
        // A section already pushed gets no confirm dialog.
        if (this.backedUp) {
            return;
        }
        // Confirming swaps in the loading icon and spins it until updateBackupState clears the
        // animation.
        DialogUtil.showDialog(this, -1, R.string.backup_conten, R.string.sure_title, R.string.net_error_dialog_later, new MaterialDialog.ButtonCallback() {
            @Override // com.afollestad.materialdialogs.MaterialDialog.ButtonCallback
            public void onPositive(MaterialDialog dialog) {
                VipRecordDetailsActivity.this.backupState.clearAnimation();
                VipRecordDetailsActivity.this.backupState.setImageResource(R.drawable.main_activity_backup_loading);
                VipRecordDetailsActivity.this.backupState.startAnimation(VipRecordDetailsActivity.this.rotateAnimation);
                VipRecordDetailsActivity.this.startBackup();
            }

            @Override // com.afollestad.materialdialogs.MaterialDialog.ButtonCallback
            public void onNegative(MaterialDialog dialog) {
            }
        });
    }

    /**
     * The share link is built from section_id, so the section must be uploaded before the first
     * share.
     */
    private void onShareClick(View v) {
        if (this.shareReady) {
            String str = getString(R.string.report_share_second_title) + " https://share.example/five/share/sm/report-share.html?sid=" + this.section.section_id;
            AboutActivity.shareText(getContext(), getString(R.string.report_share_title), str);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "share_report_click");
            return;
        }
        try {
            // The observer is tied to this activity's lifecycle and is added anew on every click
            // made before shareReady.
            this.viewModel.uploadSection(this.section, this).observe(this, new Observer<Integer>() {
                @Override // androidx.lifecycle.Observer
                public void onChanged(Integer result) {
                    // Any result other than 200 only shows the failure toast and leaves shareReady
                    // false, so the next click uploads again.
                    if (result.intValue() == 200) {
                        VipRecordDetailsActivity.this.shareReady = true;
                        String str2 = VipRecordDetailsActivity.this.getString(R.string.report_share_second_title) + " https://share.example/five/share/sm/report-share.html?sid=" + VipRecordDetailsActivity.this.section.section_id;
                        AboutActivity.shareText(VipRecordDetailsActivity.this.getContext(), VipRecordDetailsActivity.this.getString(R.string.report_share_title), str2);
                        FirebaseEventUtil.sendSimpleEvent(VipRecordDetailsActivity.this.getContext(), "share_report_click");
                        return;
                    }
                    ToastUtils.showToast(VipRecordDetailsActivity.this, R.string.share_toase_failure, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Success shows the complete icons and posts an UpdateEvent with isBackup set; failure
     * restores the initial icons and shows a long toast.
     */
    private void updateBackupState(boolean success) {
        this.backupState.clearAnimation();
        this.backupState.setImageResource(success ? R.drawable.main_activity_backup_complete : R.drawable.main_activity_backup);
        this.backupImage.setImageResource(success ? R.drawable.main_activity_backup_success : R.drawable.main_activity_backup_frame);
        if (!success) {
            ToastUtils.showLongToast(this, getActivity().getString(R.string.record_toast_backup_single_fail));
            return;
        }
        UpdateEvent event = new UpdateEvent();
        event.isBackup = true;
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    /**
     * Runs on the TaskRunner thread. Nothing is uploaded unless index 2 of detailViews holds the
     * Mp3DetailView built in initViews.
     */
    private void backupSection() {
        if (this.backedUp || !(this.detailViews.get(2) instanceof Mp3DetailView)) {
            return;
        }
        boolean pushed = BackupHelper.uploadSectionAndSounds(getContext(), this.section);
        SampleDbHelper sampleDbHelper = SampleDbHelper.getInstance(getContext());
        long sectionId = this.section.section_id;
        // The pushed column gets 2 on success and 0 on failure.
        sampleDbHelper.updatePushed(sectionId, pushed ? 2L : 0L);
        // View changes must go back to the main thread because this runs in the background.
        runOnUiThread(() -> updateBackupState(pushed));
    }

    private void startBackup() {
        if (this.section == null) {
            return;
        }
        if (!this.backedUp) {
            // The task runs under BackupHelper.BACKUP_TASK_KEY, off the main thread.
            TaskRunner.execute(BackupHelper.BACKUP_TASK_KEY, () -> backupSection());
        }
    }

    /**
     * With no intent, sectionEndId stays -1 and section stays null.
     */
    private void initIntent() {
        if (getIntent() != null) {
            this.sectionEndId = getIntent().getLongExtra(EXTRA_SECTION_END_ID, -1L);
            if (this.sectionEndId >= 0) {
                this.section = SampleDbHelper.getInstance(getContext()).querySection(this.sectionEndId);
            } else {
                // finish only schedules the close: onCreate still goes on into initViews, where
                // the null section skips the detail views.
                finish();
            }
        }
    }

    private void initViews() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.backup_container);
        this.backupContainer = relativeLayout;
        // The backup container starts hidden.
        relativeLayout.setVisibility(8);
        this.backupState = (ImageView) findViewById(R.id.backup_state);
        this.backupImage = (ImageView) findViewById(R.id.backup);
        ImageView imageView = (ImageView) findViewById(R.id.vip_image);
        this.vipImage = imageView;
        imageView.setVisibility(VipSettings.isVip() ? 8 : 0);
        this.rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_anim);
        // Defaults to 0 when the preference is absent; onBackupClick checks it against -3 and -4.
        this.vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);
        if (this.section != null) {
            this.backedUp = SampleDbHelper.getInstance(getContext()).isSectionPushed(this.section.section_id);
        }
        this.backupState.setImageResource(this.backedUp ? R.drawable.main_activity_backup_complete : R.drawable.main_activity_backup);
        this.backupImage.setImageResource(this.backedUp ? R.drawable.main_activity_backup_success : R.drawable.main_activity_backup_frame);
        // Must be matched by unregisterSpListener, which onDestroy calls.
        PreferenceUtil.registerSpListener(this.prefListener);
        this.progressContainer = (RelativeLayout) findViewById(R.id.progress_container);
        this.progressText = (TextView) findViewById(R.id.progress_text);
        // Set even without a section; startBackup then returns early.
        this.backupContainer.setOnClickListener(view -> onBackupClick(view));

        if (this.section != null) {
            this.detailViews = new ArrayList<>();
            // Index order matters: report 0, goal 1, mp3 2, chart 3, factors 4.
            this.detailViews.add((reportView = new VipSleepChartView(getActivity(), this.section)));
            this.detailViews.add(new DurGoalDetailView(getActivity(), this.section));

            this.detailViews.add(mp3Detail = new Mp3DetailView(getActivity(), this.section));
            this.detailViews.add(chartView = new SleepChartView(getActivity(), this.section));
            this.detailViews.add(statusView = new FactorDetailView(getActivity(), this.section));

            this.scrollContainer = (ViewGroup) findViewById(R.id.scroll_container);
            // Each createView is wrapped on its own, so a view that throws is left out while the
            // others are still added.
            for (int i = 0; this.detailViews != null && i < this.detailViews.size(); i++) {
                try {
                    this.scrollContainer.addView(this.detailViews.get(i).createView());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            this.progressView = findViewById(R.id.progress_container);
            findViewById(R.id.share_image).setOnClickListener(view -> onShareClick(view));
        }

    }

    /**
     * Turns the downloader's callbacks into stream events: progress becomes onNext, success
     * onComplete, failure onError with an IOException; success and failure are also sent to
     * analytics.
     */
    private void downloadNoise(final String url, final String fileName, final ObservableEmitter<Integer> emitter) throws Exception {
        FileDownloader.getInstance().download(url, Mp3Paths.getMp3Dir(this), fileName, new FileDownloader.DownloadListener() {
            @Override // util.download.FileDownloader.DownloadListener
            public void onDownloadSuccess(String path) {
                FirebaseEventUtil.sendSimpleEvent(VipRecordDetailsActivity.this.getContext(), "Server_Noise_Download_Success");
                emitter.onComplete();
            }

            @Override // util.download.FileDownloader.DownloadListener
            public void onSingleComplete(int index, int order, int position, boolean isAlbum, String saveFileName, float progress) {
            }

            @Override // util.download.FileDownloader.DownloadListener
            public void onDownloading(int progress) {
                emitter.onNext(Integer.valueOf(progress));
            }

            @Override // util.download.FileDownloader.DownloadListener
            public void onDownloadFailed() {
                FirebaseEventUtil.sendSimpleEvent(VipRecordDetailsActivity.this.getContext(), "Server_Noise_Download_Fail");
                emitter.onError(new IOException("DownloadFailed"));
            }
        });
    }

    /**
     * For progress 42 the text is downloading_title formatted with "42%".
     */
    private void showDownloadProgress(Integer progress) throws Exception {
        TextView textView = this.progressText;
        textView.setText(String.format(getString(R.string.downloading_title), progress + "%"));
    }

    /**
     * A failed download shows a toast and hides the overlay; no retry is made.
     */
    private void onDownloadError(Throwable error) throws Exception {
        ToastUtils.showToast(getApplicationContext(), R.string.downloading_fail_title, 0);
        this.progressContainer.setVisibility(8);
    }

    /**
     * Without an id (-1) the upgrade back event is sent; any other value, negative ones included,
     * sends the more-reports back event.
     */
    @Override
    public void finish() {
        super.finish();
        if (this.sectionEndId != -1) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_View_MoreReports_back");
        } else {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_View_Upgrade_back_");
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.vip_record_detail_activity;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; an OK result for request 899 stops the mp3 view.
        if (requestCode == 899 && resultCode == -1) {
            Mp3DetailView mp3DetailView = this.mp3Detail;
            if (mp3DetailView != null) {
                mp3DetailView.onStop();
            }
        }
        // An OK result for request 890 refreshes the chart, then hides the factor edit control
        // when the chart now has a note.
        if (requestCode == 890 && resultCode == -1 && this.chartView != null) {
            this.chartView.refresh();
            if (this.statusView != null) {
                this.statusView.setEditVisibility(this.chartView.hasNote ? 8 : 0);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The title is set before super.onCreate.
        super.setTitle(R.string.record_details_activity_title);
        super.onCreate(savedInstanceState);
        // initIntent must run first, since initViews reads section.
        initIntent();
        initViews();
        // Created after the views; only share clicks use it, and they come after onCreate returns.
        this.viewModel = new ViewModelProvider(this).get(VipRecordDetailsViewModel.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Disposable disposable = this.disposable;
        // Stops an unfinished download so its callbacks don't touch views after destroy.
        if (disposable != null && !disposable.isDisposed()) {
            this.disposable.dispose();
        }
        PreferenceUtil.unregisterSpListener(this.prefListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is KeyEvent.KEYCODE_BACK: while the overlay is visible, back only hides it and does
        // not dispose the download.
        if (4 == keyCode) {
            View view = this.progressView;
            if (view != null && view.getVisibility() == 0) {
                this.progressView.setVisibility(8);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Views are refreshed after creation; each refresh is wrapped so a failing view doesn't
        // stop the rest.
        for (int i = 0; this.detailViews != null && i < this.detailViews.size(); i++) {
            try {
                this.detailViews.get(i).refresh();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        // Hides the factor edit control when the chart already has a note, as after request 890.
        if (this.chartView != null && this.statusView != null) {
            this.statusView.setEditVisibility(this.chartView.hasNote ? 8 : 0);
        }
        // The show event is sent only when the intent supplied a section id.
        if (this.sectionEndId != -1) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Pro_Show");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String str2 = "onRequestPermissionsResult, requestCode, grantResults=" + requestCode + ", " + Arrays.toString(grantResults);
        // Every detail view gets the result; each decides whether the request code is its own.
        for (int i = 0; this.detailViews != null && i < this.detailViews.size(); i++) {
            this.detailViews.get(i).onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the overlay at 0% before the stream starts, so the text is set even before the first
     * progress event.
     */
    public void startDownload(final String url, final String fileName) {
        this.progressText.setText(String.format(getString(R.string.downloading_title), "0%"));
        this.progressContainer.setVisibility(0);
        // downloadNoise runs on the scheduler from Schedulers.io(); progress, error and completion
        // are handled on the main thread.
        this.disposable = Observable.create((ObservableEmitter<Integer> emitter) -> downloadNoise(url, fileName, emitter))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(progress -> showDownloadProgress(progress), error -> onDownloadError(error), () -> hideProgress());
    }
}
