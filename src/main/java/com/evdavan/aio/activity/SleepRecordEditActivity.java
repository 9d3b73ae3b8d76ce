/*
 * Opens one sleep section, chosen by the "section_id" extra, in a NoteDetailView where notes and
 * action counts can be edited. Both the back image and the Back key go through saveAndExit. If the
 * view reports changes and SampleDbHelper marks the section as pushed, saveAndExit builds a
 * SleepRecordEditEntity and passes it to the view model's saveRecordEdit. Any change also returns
 * RESULT_OK to the caller; without changes the activity finishes with no result set.
 */
package com.evdavan.aio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.audio.db.SampleDbHelper;

import com.evdavan.aio.App;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.SleepRecordEditEntity;
import com.evdavan.aio.record.NoteDetailView;
import com.evdavan.aio.viewmodel.SleepRecordEditViewModel;

import java.util.HashMap;
import java.util.Map;

import util.DeviceIdUtils;
import util.android.support.CommonActivity;

public class SleepRecordEditActivity extends CommonActivity {

    private static final String TAG = "SleepRecordEditActivity";

    /**
     * True when SampleDbHelper reports this section as pushed; edits are only sent to the view
     * model in that case.
     */
    private boolean sectionExists;

    private ViewGroup scrollContainer;

    /**
     * Stays null if the constructor throws in onCreate; every later use checks for null.
     */
    NoteDetailView sectionView;

    long sectionId;

    private SectionModel section;

    SleepRecordEditViewModel viewModel;

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_sleep_record_edit;
    }


    @Override
    protected String getTag() {
        return TAG;
    }


    private void onBackClicked(View view) {
        saveAndExit();
    }

    public void saveAndExit() {
        if (sectionExists && sectionView != null && sectionView.modified) {
            Map actions = new HashMap<>();
            // Keys are each item's code as a string, values its count; if two items share a code,
            // the later one's count wins.
            for (NoteDetailView.ActionNoteItem actionItem : sectionView.actionItems) {
                actions.put("" + actionItem.code, actionItem.count);
            }
            SleepRecordEditEntity editEntity = new SleepRecordEditEntity();
            editEntity.setSectionId(sectionId);
            editEntity.setNoteText(sectionView.noteText);
            editEntity.setNoteAction(actions);
            // The entity is tagged with the device's Android ID, taken through the application
            // context.
            editEntity.setAid(DeviceIdUtils.getAndroidId(App.context));
            viewModel.saveRecordEdit(editEntity);
        }

        // Set whenever the view reports changes, including when sectionExists is false and nothing
        // was sent above.
        if (sectionView != null && sectionView.modified) {
            setResult(Activity.RESULT_OK, new Intent());
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is set before super.onCreate runs.
        super.setTitle(R.string.edit_title);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, and both database lookups below use that value.
        sectionId = intent.getLongExtra("section_id", 0);

        sectionExists = SampleDbHelper.getInstance(getContext()).isSectionPushed(sectionId);

        section = SampleDbHelper.getInstance(getContext()).querySection(sectionId);

        scrollContainer = (ViewGroup) findViewById(R.id.scroll_container);
        // A failure here is only printed: if the constructor fails, sectionView stays null; if
        // createView fails, the container stays empty but sectionView is set.
        try {
            sectionView = new NoteDetailView(getActivity(), section);
            scrollContainer.addView(sectionView.createView());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        View view = findViewById(R.id.back_image);
        view.setOnClickListener(v -> {
            onBackClicked(v);
        });

        // Obtained last in onCreate; saveAndExit relies on it only after creation is complete.
        viewModel = new ViewModelProvider(this).get(SleepRecordEditViewModel.class);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (sectionView != null) {
            // Refreshes the section view once creation has fully finished.
            sectionView.refresh();
        }
    }
}
