/*
 * Runs the main records tab. It observes RecordViewModel.getSections, and when no records exist it
 * shows sample rows under an empty mask. It also drives the backup button icons, sends non-VIP
 * users to the VIP page for backup and calendar, and handles row deletion. The static isEmpty flag
 * marks the sample state; while it is set, row clicks are ignored and backup does nothing.
 * selectedDates is filled by CalendarEvent, cleared after each deletion and handed to
 * CalendarDialog. createView registers with EventBus before init, and onDestroyView unregisters
 * both the bus and the preference listener.
 */
package com.evdavan.aio.record;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.db.AudioDbHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.activity.MainTab;
import com.evdavan.aio.adapter.RecordAdapter;
import com.evdavan.aio.backup.BackupTask;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.UpdateEvent;
import com.evdavan.aio.fragment.CommonFragment;
import com.evdavan.aio.viewmodel.RecordViewModel;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.LogUtil;
import util.SleepRecordUtils;
import util.DialogUtil;
import util.analytics.FirebaseEventUtil;
import util.android.widget.ToastUtils;
import util.ui.PreferenceUtil;

public class RecordFragment extends CommonFragment {

    public static final String TAG = "RecordFragment";
    public static final String TAG_BACKUP = "RecordFragment2";
    public static final String TAG_CALENDAR = "RecordFragment_Calendar";

    /**
     * Matches RecordActivity's request code for the details screen.
     */
    public static final int REQUEST_CODE_DETAILS = 1030;

    public AudioDbHelper helper;
    private View viewMoreContainer;
    private ConstraintLayout emptyMaskContainer;

    private RecyclerView recyclerView;
    private RecordAdapter adapter;
    RecordViewModel viewModel;

    private final List<SectionModel> sections = new ArrayList<>();
    /**
     * hasLoaded and lastLoadTime limit requestAd in onResume to once every two minutes after the
     * first call.
     */
    private boolean hasLoaded = false;
    private long lastLoadTime = 0L;

    /**
     * Read from "key_int_vip_type" in init, defaulting to 0. The values -3 and -4 show the
     * subscription management dialog instead of the VIP page.
     */
    private int vipType;
    private boolean isVip;
    private View backupContainer;
    private ImageView backupStateIcon;
    private Animation rotateAnim;
    private ImageView backupIcon;
    /**
     * Static, so it is shared by every instance. It is true while the list holds sample rows
     * rather than real records.
     */
    public static boolean isEmpty;
    private View calendarContainer;
    private CalendarDialog calendarDialog;
    /**
     * Null until a CalendarEvent arrives or showCalendar runs; deletions replace it with a new
     * empty list.
     */
    private List<Long> selectedDates;

    /**
     * Shared by view_more_container and button_container. button_container always switches
     * MainActivity to the sleep tab. The other view only acts for non-VIP users, showing the
     * subscription dialog for vipType -3 or -4 and otherwise the VIP page with request code 1002.
     */
    private final View.OnClickListener viewMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_container) {
                ((MainActivity) requireActivity()).setCurrentTab(MainTab.SLEEP);
                return;
            }

            try {
                if (getContext() != null && !VipSettings.isVip()) {
                    if (vipType == -3) {
                        VipSettings.showManageSubscriptionDialog(getActivity(),
                                R.string.google_suspension_period_content);
                        return;
                    }
                    if (vipType == -4) {
                        VipSettings.showManageSubscriptionDialog(getActivity(),
                                R.string.google_retention_period_content);
                        return;
                    }

                    VipNavigator.startVipPage(getFragment(),
                            TAG,-1,"view_more", 1002);
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Records_btnViewMore_FreeUser");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same -3/-4 checks as the view-more listener, then opens the VIP page with the caller's tag,
     * section name and padding type. Request code 1002 is what onActivityResult checks.
     */
    private void guardVipFeature(String fragmentTag, String section, int paddingType) {
        if (vipType == -3) {
            VipSettings.showManageSubscriptionDialog(getActivity(),
                    R.string.google_suspension_period_content);
            return;
        }
        if (vipType == -4) {
            VipSettings.showManageSubscriptionDialog(getActivity(),
                    R.string.google_retention_period_content);
            return;
        }

        VipNavigator.startVipPage(getFragment(),
                fragmentTag, paddingType,section, 1002);
    }

    /**
     * Reacts only to the "key_int_is_vip" key and re-reads VIP status from VipSettings. Becoming
     * VIP hides the three upsell views and removes the type 1 row; losing VIP shows them again.
     * All rows are then rebound.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener vipPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            if ("key_int_is_vip".equals(key)) {
                isVip = VipSettings.isVip();

                if (isVip) {
                    viewMoreContainer.setVisibility(View.GONE);
                    findViewById(R.id.vip_backup).setVisibility(View.GONE);
                    findViewById(R.id.vip_calendar).setVisibility(View.GONE);

                    clearVipRows();
                } else {
                    viewMoreContainer.setVisibility(View.VISIBLE);
                    findViewById(R.id.vip_backup).setVisibility(View.VISIBLE);
                    findViewById(R.id.vip_calendar).setVisibility(View.VISIBLE);
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.record_fragment;
    }

    /**
     * Order matters: the views and click listeners come first, then the VIP preference listener
     * and vipType, and last the list and its view model observer.
     */
    private void init() {
        helper = new AudioDbHelper();
        viewMoreContainer = findViewById(R.id.view_more_container);
        emptyMaskContainer = (ConstraintLayout) findViewById(R.id.empty_mask_container);
        viewMoreContainer.setOnClickListener(viewMoreClickListener);
        findViewById(R.id.button_container).setOnClickListener(viewMoreClickListener);

        isVip = VipSettings.isVip();

        // Any failure in the backup or calendar setup is printed and init carries on. Some of
        // those fields may then stay null, which is why updateBackupState checks backupStateIcon.
        try {
            backupContainer = findViewById(R.id.backup_container);
            backupContainer.setVisibility(View.GONE);
            backupStateIcon = backupContainer.findViewById(R.id.backup_state);
            backupIcon = backupContainer.findViewById(R.id.backup);
            findViewById(R.id.vip_backup).setVisibility(isVip ? View.GONE : View.VISIBLE);
            findViewById(R.id.vip_calendar).setVisibility(isVip ? View.GONE : View.VISIBLE);

            viewMoreContainer.setVisibility(isVip ? View.GONE : View.VISIBLE);
            rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_anim);
            backupContainer.setOnClickListener(this::onBackupClick);

            // If a backup is already running when the view is built, the loading icon spins.
            // clearAnimation first stops any earlier animation on the icon.
            if (BackupTask.getInstance().isRunning()) {
                backupStateIcon.clearAnimation();
                backupStateIcon.setImageResource(R.drawable.main_activity_backup_loading);
                backupStateIcon.startAnimation(rotateAnim);
            }

            calendarContainer = findViewById(R.id.calendar_container);
            calendarContainer.setOnClickListener(v -> {
                // VIP status is re-read on each click rather than taken from the isVip field.
                if (VipSettings.isVip()) {
                    showCalendar();
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Calendar_Click_Pro");
                } else {
                    guardVipFeature(TAG_CALENDAR, "calendar", 2);
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Calendar_Click_Free");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        PreferenceUtil.registerSpListener(vipPrefListener);
        vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        adapter = new RecordAdapter(sections);
        recyclerView.setAdapter(adapter);

        viewModel = new ViewModelProvider(this).get(RecordViewModel.class);
        // The observer's lifecycle owner is this fragment's view.
        viewModel.getSections(requireContext()).observe(getViewLifecycleOwner(), this::onSectionsChanged);
        // Only taps on the delete and root_view children reach onItemChildClick.
        adapter.addChildClickViewIds(R.id.delete, R.id.root_view);
        adapter.setOnItemChildClickListener(this::onItemChildClick);
    }

    /**
     * For VIP users it does nothing while a backup runs or while the list holds sample rows;
     * otherwise it spins the icon and starts BackupTask with the application context. The result
     * returns as a BackupEvent. Non-VIP users get the VIP page or the subscription dialog.
     */
    private void startBackup() {
        if (VipSettings.isVip()) {
            if (BackupTask.getInstance().isRunning()) {
                return;
            }

            if (isEmpty) {
                return;
            }

            backupStateIcon.setImageResource(R.drawable.main_activity_backup_loading);
            backupStateIcon.startAnimation(rotateAnim);

            BackupTask.getInstance().startBackup(getContext().getApplicationContext());

            FirebaseEventUtil.sendSimpleEvent(getContext(), "Backup_Click_Pro");
        } else {
            guardVipFeature(TAG_BACKUP, "backup", 2);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Backup_Click_Free");
        }
    }

    /**
     * Called after rows are removed. If nothing is left, or only a single row of type 1 is left,
     * the sample rows are loaded and the empty mask is shown. The second test looks at the list
     * the first branch may already have replaced.
     */
    private void checkEmpty() {
        if (adapter.getData().size() == 0) {
            isEmpty = true;
            loadSections();
            emptyMaskContainer.setVisibility(View.VISIBLE);
        }

        if (adapter.getData().size() == 1 && adapter.getData().get(0).type == 1) {
            isEmpty = true;
            adapter.getData().clear();
            loadSections();
            emptyMaskContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Backup counts as finished only if every row has a non-zero pushed value, so an empty list
     * counts as finished. For example, pushed values [5, 0] give not finished: the plain backup
     * icons show and the container stays clickable.
     */
    private void updateBackupState() {
        if (backupStateIcon == null) {
            return;
        }

        boolean pushFinished = true;
        for (SectionModel section : adapter.getData()) {
            if (section.pushed == 0L) {
                pushFinished = false;
                break;
            }
        }
        backupStateIcon.setImageResource(pushFinished ?
                R.drawable.main_activity_backup_complete : R.drawable.main_activity_backup);
        backupIcon.setImageResource(pushFinished ?
                R.drawable.main_activity_backup_success : R.drawable.main_activity_backup_frame);

        if (!pushFinished) {
            backupContainer.setClickable(true);
        } else {
            backupContainer.setClickable(false);
        }
    }

    /**
     * Replaces the list with sample sections and hides the loading view. Callers set isEmpty so
     * these rows cannot be clicked or backed up.
     */
    private void loadSections() {
        adapter.getData().clear();
        List<SectionModel> list = SleepRecordUtils.loadSampleSections();
        adapter.setList(list);
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    private void onBackupClick(View view) {
        // Defaults to true, so the explanation dialog shows until the user opts out; after that a
        // tap starts the backup directly.
        boolean dialogShow = PreferenceUtil.getBooleanPref("key_backup_dialog_show", Boolean.TRUE);
        if (dialogShow) {
            showBackupDialog();
        } else {
            startBackup();
        }
    }

    /**
     * Observer for the view model's list. An empty list switches to the sample state; real data
     * clears isEmpty, hides the mask, refreshes the backup icons and hides the loading view.
     */
    private void onSectionsChanged(List data) {
        if (data.size() == 0) {
            isEmpty = true;
            emptyMaskContainer.setVisibility(View.VISIBLE);
            loadSections();
        } else {
            isEmpty = false;
            emptyMaskContainer.setVisibility(View.GONE);
            adapter.setList(data);
            updateBackupState();
            findViewById(R.id.loading_layout).setVisibility(View.GONE);
        }
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Sample rows cannot be deleted or opened.
        if (isEmpty) {
            return;
        }

        if (view.getId() == R.id.delete) {
            try {
                // Deleting is refused while a backup is running; the early return also skips the
                // analytics event below.
                if (BackupTask.getInstance().isRunning()) {
                    ToastUtils.showToast(getContext(), R.string.record_backing_up, Toast.LENGTH_SHORT);
                    return;
                }

                SectionModel model = this.adapter.getData().get(position);
                DialogUtil.showDialog(getActivity(), -1,
                        R.string.record_fragment_delete_dlg_content,
                        R.string.record_fragment_delete_dlg_yes,
                        R.string.record_fragment_delete_dlg_no, new MaterialDialog.ButtonCallback(){
                            private void onDeleteResult(Boolean success) {
                                if (success) {
                                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Records_Delete_btnYes");
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.sync_no_server), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                FirebaseEventUtil.sendSimpleEvent(getContext(), "Records_Delete_btnNo");
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The result is observed with the view lifecycle owner, so it is
                                // dropped once the view is destroyed.
                                viewModel.deleteSection(requireContext(), model).observe(getViewLifecycleOwner(),
                                        success -> onDeleteResult(success));

                                // Removed at once, before the delete result arrives.
                                RecordFragment.this.adapter.removeAt(position);

                                // An id of -1 is ignored by this fragment's own SectionEvent
                                // handler, so only other subscribers act on it.
                                EventBus.getDefault().post(new SectionEvent(-1));

                                updateBackupState();
                                // Recomputing the backup state and emptiness after removal keeps
                                // the icon and mask in line with the rows that remain.
                                checkEmpty();
                                selectedDates = new ArrayList<>();
                            }
                        });
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Records_btnDelete");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Sent for every delete tap that gets past the backup check, including when the try
            // block failed.
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Records_btnSettings");
        } else {
            SectionModel model = (SectionModel) this.adapter.getData().get(position);
            Intent intent = new Intent(getContext(), VipRecordDetailsActivity.class);
            intent.putExtra("extra_section_end_id", model.section_id);
            // Opens the details screen for the tapped record's section_id with request code 1030.
            startActivityForResult(intent, REQUEST_CODE_DETAILS);
        }
    }

    /**
     * Only records the load time and, for non-VIP users, sends an analytics event.
     */
    private void requestAd() {
        hasLoaded = true;
        lastLoadTime = System.currentTimeMillis();
        if (!VipSettings.isVip()) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Ad_Records_Request");
        }
    }

    /**
     * Removes only the first row of type 1, if there is one.
     */
    private void clearVipRows() {
        BaseQuickAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }

        SectionModel vipItem = null;
        for (SectionModel item : (List<SectionModel>) adapter.getData()) {
            if (item.type == 1) {
                vipItem = item;
                break;
            }
        }

        if (vipItem != null) {
            this.adapter.remove(vipItem);
        }
    }

    @Override
    protected void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before init so events are received as soon as the view exists; onDestroyView
        // undoes this.
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1002 is the VIP page's request code. A successful purchase hides the upsell views, while
        // isVip is left to the preference listener.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            viewMoreContainer.setVisibility(View.GONE);
            findViewById(R.id.vip_backup).setVisibility(View.GONE);
            findViewById(R.id.vip_calendar).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

        if (backupStateIcon != null) {
            // Stops the backup spinner so it does not outlive the view.
            backupStateIcon.clearAnimation();
        }

        // Pairs with the registration in init; without it the listener would keep touching views
        // that are gone.
        PreferenceUtil.unregisterSpListener(vipPrefListener);
    }

    // EventBus
    public static class SectionEvent {
        /**
         * -1 means no particular record; any other value is a section_id to remove from this list.
         */
        public long sectionId;

        public SectionEvent(long id) {
            sectionId = id;
        }
    }

    /**
     * Removes the first row whose section_id matches, then checks for emptiness and resets the
     * calendar selection. When nothing matches, nothing changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RecordFragment.SectionEvent event) {
        if (event.sectionId == -1) {
            return;
        }

        BaseQuickAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }

        SectionModel toDelete = null;
        for (SectionModel section : (List<SectionModel>) adapter.getData()) {
            if (section.section_id == event.sectionId) {
                toDelete = section;
                break;
            }
        }

        if (toDelete != null) {
            this.adapter.remove(toDelete);
            checkEmpty();
            selectedDates = new ArrayList<>();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Example: after a request at time t, resuming at t+90 s does nothing, while resuming at t+130
     * s passes the 120000 ms check and calls requestAd again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!hasLoaded) {
            requestAd();
        } else {
            if (System.currentTimeMillis() - lastLoadTime >= 120000) {
                requestAd();
            }
        }
    }

    /**
     * The LiveData returned by getSections is not observed here. The mask is hidden and isEmpty
     * cleared at once, whatever data follows. The null check means nothing happens before init.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UpdateEvent event) {
        if (viewModel != null) {
            viewModel.getSections(requireContext());
            isEmpty = false;
            emptyMaskContainer.setVisibility(View.GONE);
        }
    }

    public static class CalendarEvent {
        public List<Long> dates;

        public CalendarEvent(List<Long> res) {
            dates = res;
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CalendarEvent event) {
        LogUtil.e(TAG, "SCORE::onEventMainThread, CalendarEvent");
        // Stores the event's list itself, not a copy.
        selectedDates = event.dates;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BackupTask.BackupEvent event) {
        LogUtil.e(TAG, "SCORE::onEventMainThread, SyncEvent");
        backupStateIcon.clearAnimation();
        // The backup counts as a success only when failCount is 0. On failure the icons show "not
        // backed up" and clickability is left as it was.
        boolean success = event.failCount == 0;
        backupStateIcon.setImageResource(success ?
                R.drawable.main_activity_backup_complete : R.drawable.main_activity_backup);
        backupIcon.setImageResource(success ?
                R.drawable.main_activity_backup_success : R.drawable.main_activity_backup_frame);

        if (success) {
            backupContainer.setClickable(false);
        }
    }

    /**
     * The "never" checkbox starts checked. Unless the user unticks it, any dismissal, including
     * Cancel, turns the dialog off through the dismiss listener.
     */
    private void showBackupDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.base_dlg_bg)
                .title(R.string.record_backup_title)
                .titleColorRes(R.color.white_transparent_80)
                .content(R.string.record_backup_dialog_content)
                .contentColorRes(R.color.white_transparent_50)
                .positiveText(R.string.record_backup_dialog_ok)
                .positiveColorRes(R.color.status_light)
                .negativeText(R.string.sleeping_time_dlg_cancel)
                .negativeColorRes(R.color.white_transparent_50)
                .checkBoxPromptRes(R.string.sleeping_never, true, null)
                .widgetColorRes(R.color.ic_blue_light)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        FirebaseEventUtil.sendSimpleEvent(getContext(), "Backup_Dialog_btnCancel");
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // startBackup checks VIP status itself, so a free user who confirms is
                        // sent to the VIP page.
                        startBackup();
                        dialog.dismiss();
                        if (VipSettings.isVip()) {
                            FirebaseEventUtil.sendSimpleEvent(getContext(), "Backup_Dialog_btnBackup_Pro");
                        } else {
                            FirebaseEventUtil.sendSimpleEvent(getContext(), "Backup_Dialog_btnBackup_Free");
                        }
                    }
                })
                .build();
        dialog.show();
        // Stop showing this dialog once the "never" box was ticked
        dialog.setOnDismissListener(dialog1 -> {
            if (dialog.isPromptCheckBoxChecked()) {
                PreferenceUtil.putBooleanPref("key_backup_dialog_show", Boolean.FALSE);
            }
        });
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Backup_Dialog_Show");
    }

    /**
     * Only one calendar dialog at a time; a null selection is replaced by an empty list before it
     * is handed over.
     */
    private void showCalendar() {
        if (calendarDialog != null && calendarDialog.isDialogShowing()) {
            return;
        }

        if (selectedDates == null) {
            selectedDates = new ArrayList<>();
        }
        calendarDialog = new CalendarDialog(requireActivity(), selectedDates);
        calendarDialog.showDialog();
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Calendar_Dialog_Show");
    }
}
