/*
 * Shows the all-time history by placing one HistoryAllFragment into the layout's fragment
 * container.
 */
package com.evdavan.aio.activity;

import android.os.Bundle;

import com.evdavan.aio.R;
import com.evdavan.aio.fragment.HistoryAllFragment;

import util.android.support.CommonActivity;

/**
 * The all-time history page (opened from the trends tab's "all" box): hosts HistoryAllFragment.
 */
public class HistoryAllActivity extends CommonActivity {

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_history_all;
    }

    @Override
    protected String getTag() {
        return "HistoryAllActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // fragment itself, and replacing it again would drop that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new HistoryAllFragment())
                    .commit();
        }
    }
}
