/*
 * Lets the user pick an alarm phase from a fixed list and returns the choice to the caller. The
 * list is built from the alarm_phase_arr string array, with the fifth entry marked as recommended.
 * The starting selection and the alarm time come from the "alarmPhase" and "alarmTime" extras.
 * Each tap moves the single selected mark, rewrites the tip text via AlarmUtils.buildAlarmText and
 * logs an analytics event named after the phase's lead time. Both the back arrow and the system
 * back key end the screen through finishWithResult, which hands the index back with result code
 * 98.
 */
package com.evdavan.aio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.R;
import com.evdavan.control.alarm.AlarmUtils;

import java.util.ArrayList;
import java.util.List;

import util.analytics.FirebaseEventUtil;
import util.android.support.CommonRecyclerActivity;
import util.android.support.RecyclerViewItemDecoration;

public class AlarmPhaseActivity extends CommonRecyclerActivity {

    private static final String TAG = "AlarmPhaseActivity";
    public static final String KEY_ALARM_PHASE = "key_int_alarm_phase";
    private TextView tipsText;
    /**
     * One PhaseItem per phase name, in array order, so a list index doubles as the phase value.
     */
    List<PhaseItem> items = new ArrayList<>();
    private int phase;
    /**
     * Defaults to now and is overwritten from the "alarmTime" extra in onCreate before the first
     * tip is built.
     */
    private long alarmTime = System.currentTimeMillis();

    public static String[] cachedPhaseNames;

    /**
     * Loads the names once per process; afterwards it returns the same array whatever context is
     * passed.
     */
    public static String[] getPhaseNames(Context context) {
        if (cachedPhaseNames == null) {
            cachedPhaseNames = context.getResources().getStringArray(R.array.alarm_phase_arr);
        }
        return cachedPhaseNames;
    }

    private void onBackClick(View view) {
        finishWithResult();
    }

    private void updateTips() {
        String alarmTimeStr = AlarmUtils.buildAlarmText(alarmTime, phase);
        String tips = "";
        // A phase of zero or below uses the no-phase wording, and any positive index uses the
        // phase wording; both are filled with the formatted alarm time.
        if (phase <= 0) {
            tips = getContext().getString(R.string.alarm_phase_activity_no_phase_tips, alarmTimeStr);
        } else {
            tips = getContext().getString(R.string.alarm_phase_activity_phase_tips, alarmTimeStr);
        }
        tipsText.setText(tips);
    }

    @Override
    @NonNull
    protected LinearLayoutManager getLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public void finishWithResult() {
        // The chosen index is sent twice, under "phase" and "phase1", with result code 98, whether
        // the user leaves by the back arrow or the back key.
        Intent intent = new Intent();
        intent.putExtra("phase", phase);
        intent.putExtra("phase1", phase);
        setResult(98, intent);
        finish();
    }

    @Override
    @NonNull
    protected RecyclerAdapter newRecyclerAdapter() {
        return new PhaseAdapter(items);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.setTitle(R.string.alarm_setting_activity_phase_title);
        super.onCreate(savedInstanceState);

        // Only index 4 gets the recommendation suffix appended to its name.
        for (int i = 0; i < getPhaseNames(getContext()).length; i++) {
            String name = getPhaseNames(getContext())[i];
            if (i == 4) {
                name += getString(R.string.alarm_setting_activity_phase_rec);
            }
            PhaseItem item = new PhaseItem(name);
            items.add(item);
        }
        findViewById(R.id.back_image).setOnClickListener(v -> onBackClick(v));

        // The incoming phase is used directly as a list index to mark the initial selection, so it
        // must lie within the list; 0 is used when the extra is absent.
        phase = getIntent().getIntExtra("alarmPhase", 0);
        alarmTime = getIntent().getLongExtra("alarmTime", System.currentTimeMillis());
        if (getRecyclerAdapter().getList() != null) {
            ((PhaseItem) getRecyclerAdapter().getList().get(phase)).selected = true;
        }

        final RecyclerView.ItemDecoration itemDecoration = RecyclerViewItemDecoration.createDivider(
                getContext(),
                R.drawable.base_horizontal_line
        );
        if (getRecyclerView() != null) {
            getRecyclerView().addItemDecoration(itemDecoration);
        }
        tipsText = findViewById(R.id.alarm_phase_tips);
        updateTips();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRecyclerViewItemClick(View view, int p) {
        try {
            // Clears every mark before setting the tapped one, so a single item ends up selected;
            // any failure in this block is printed and swallowed.
            for (int i = 0; i < getRecyclerAdapter().getItemCount(); i++) {
                ((PhaseItem) getRecyclerAdapter().getList().get(i)).selected = false;
            }
            ((PhaseItem) getRecyclerAdapter().getList().get(p)).selected = true;
            getRecyclerAdapter().notifyDataSetChanged();
            phase = p;
            updateTips();
            // The analytics event name follows the lead time: index 0 logs "alarm_phase_disable",
            // while index 3 maps to 20 minutes and logs "alarm_phase_20m".
            long minutes = phaseMinutes(p);
            if (minutes == 0) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_phase_disable");
            } else {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_phase_" + minutes + "m");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // Maps a phase index to its lead time in minutes
    private static long phaseMinutes(long p) {
        // Index 0 gives 0, indexes 1 to 5 give 10, 15, 20, 30 and 45, and any other index falls
        // back to 45.
        long minutes = 45;
        if (p == 0) {
            minutes = 0;
        } else if (p == 1) {
            minutes = 10;
        } else if (p == 2) {
            minutes = 15;
        } else if (p == 3) {
            minutes = 20;
        } else if (p == 4) {
            minutes = 30;
        } else if (p == 5) {
            minutes = 45;
        }
        return minutes;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.alarm_phase_activity;
    }

    @Override
    protected int getItemViewLayoutRes() {
        return R.layout.alarm_phase_activity_list_item;
    }

    @Override
    protected int getRecyclerViewIdRes() {
        return R.id.recycler;
    }

    private class PhaseItem extends RecyclerItem {
        String name;
        boolean selected;

        PhaseItem(String name) {
            this.name = name;
        }

    }

    private class PhaseViewHolder extends ViewHolder {

        public TextView nameText;
        public ImageView checkImage;

        public PhaseViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.name_text);
            checkImage = view.findViewById(R.id.check_image);
        }
    }

    class PhaseAdapter extends RecyclerAdapter {

        protected PhaseAdapter(List<? extends RecyclerItem> recyclerModels) {
            super(recyclerModels);
        }

        /**
         * Left empty; all binding happens in onBindViewHolder below.
         */
        protected void bindViewHolder(int p, RecyclerItem i,
                                      ViewHolder viewHolder) {

        }

        @Override
        public int getItemCount() {
            return getList().size();
        }

        @NonNull
        @Override
        protected ViewHolder getViewHolder(View view) {
            return new PhaseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            final PhaseItem item = (PhaseItem) getList().get(position);
            synchronized (item) {
                PhaseViewHolder viewHolder = (PhaseViewHolder) holder;
                viewHolder.nameText.setText(item.name);
                // A selected item is drawn in the primary blue with its check image selected;
                // every other item is white and unchecked.
                int color = AlarmPhaseActivity.this.getContext().getResources().getColor(item.selected ? R.color.primary_blue_color : R.color.white);
                viewHolder.nameText.setTextColor(color);
                viewHolder.checkImage.setSelected(item.selected);
            }
        }
    }
}
