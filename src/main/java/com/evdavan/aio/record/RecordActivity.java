/*
 * Shows the sleep records for one time passed in the launching intent, lists them with
 * RecordViewModel.getSectionsSince, and lets the user delete a record or open its details.
 * onCreate reads the intent before init runs, because init passes sectionTime to the view model
 * query. A confirmed delete removes the row at once and asks the view model to delete it. When the
 * deletion succeeds, a RecordFragment.SectionEvent carrying the record id is posted so
 * RecordFragment drops the same record.
 */
package com.evdavan.aio.record;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.evdavan.aio.R;
import com.evdavan.aio.adapter.RecordAdapter;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.viewmodel.RecordViewModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import util.TimeFormatter;
import util.analytics.FirebaseEventUtil;
import util.android.support.CommonActivity;
import util.DialogUtil;

public class RecordActivity extends CommonActivity {
    public static final String TAG = "RecordActivity";
    public static final String EXTRA_SECTION_TIME = "extra_section_time";
    /**
     * Same value as RecordFragment.REQUEST_CODE_DETAILS. It is passed when opening
     * VipRecordDetailsActivity.
     */
    private static final int REQUEST_CODE_DETAILS = 1030;

    private RecyclerView recyclerView;
    private RecordAdapter adapter;
    RecordViewModel viewModel;
    private final List<SectionModel> sections = new ArrayList<>();
    private long sectionTime;

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.record_activity;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    protected int getTitleRes() {
        return R.string.record_details_activity_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setTitle(getTitleRes());
        super.onCreate(savedInstanceState);
        // initIntent must run first, because init reads sectionTime; in the other order the query
        // would run with 0.
        initIntent();
        init();
    }

    private void init() {
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new RecordAdapter(sections);
        recyclerView.setAdapter(adapter);

        viewModel = new ViewModelProvider(this).get(RecordViewModel.class);
        // Every list the LiveData emits replaces the adapter contents through showSections, with
        // this activity as lifecycle owner.
        viewModel.getSectionsSince(this, sectionTime).observe(this, this::showSections);

        FirebaseEventUtil.sendSimpleEvent(getContext(), "Calendar_Multireport_Show");

        // Only taps on the delete and root_view children reach onItemChildClick.
        adapter.addChildClickViewIds(R.id.delete, R.id.root_view);
        adapter.setOnItemChildClickListener(this::onItemChildClick);
    }

    @SuppressLint("StringFormatInvalid")
    private void initIntent() {
        if (getIntent() != null) {
            // Without the extra, sectionTime is -1, and that -1 is used both for the title date
            // and for the query.
            sectionTime = getIntent().getLongExtra(EXTRA_SECTION_TIME, -1);

            // The month-day text of sectionTime is substituted into the records_date string, which
            // the SuppressLint above covers.
            String format = String.format(getContext().getResources().getString(R.string.records_date),
                    TimeFormatter.monthDayFormat.format(sectionTime));
            TextView tvTitle = findViewById(R.id.title_text);
            tvTitle.setText(format);
        }
    }

    private void showSections(List res) {
        // setList replaces the list wholesale with the raw list from the view model.
        adapter.setList(res);
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Any child click other than delete can only be root_view, which opens the details screen.
        if (view.getId() == R.id.delete) {
            try {
                // The model is read now and captured by the dialog callback, so onPositive deletes
                // the record that was tapped.
                SectionModel model = this.adapter.getData().get(position);
                DialogUtil.showDialog(getActivity(), -1,
                        R.string.record_fragment_delete_dlg_content,
                        R.string.record_fragment_delete_dlg_yes,
                        R.string.record_fragment_delete_dlg_no, new MaterialDialog.ButtonCallback(){
                            private void onDeleteResult(SectionModel model, Boolean success) {
                                if (success) {
                                    // Only on success do other screens hear of the deletion; the
                                    // event carries the real section_id.
                                    EventBus.getDefault().post(new RecordFragment.SectionEvent(model.section_id));
                                    FirebaseEventUtil.sendSimpleEvent(getContext(), "Records_Delete_btnYes");
                                } else {
                                    // On failure the row stays removed from this list; only a long
                                    // toast is shown.
                                    Toast.makeText(getContext(), getString(R.string.sync_no_server), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // deleteSection returns a LiveData whose Boolean result arrives
                                // later and is handled in onDeleteResult.
                                viewModel.deleteSection(RecordActivity.this, model).observe(RecordActivity.this,
                                        success -> onDeleteResult(model, success));

                                // The row is removed immediately, without waiting for the delete
                                // result.
                                RecordActivity.this.adapter.removeAt(position);
                            }
                        });
            } catch (Throwable e) {
                // Any error while reading the row or building the dialog is printed and the click
                // is dropped.
                e.printStackTrace();
            }
        } else {
            SectionModel model = (SectionModel) this.adapter.getData().get(position);
            Intent intent = new Intent(getContext(), VipRecordDetailsActivity.class);
            // The details screen receives the record's section_id under "extra_section_end_id".
            intent.putExtra("extra_section_end_id", model.section_id);
            startActivityForResult(intent, REQUEST_CODE_DETAILS);
        }
    }
}
