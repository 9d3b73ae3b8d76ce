/*
 * Lets the user choose between smart snooze and a fixed interval picked from the alarm_snooze_arr
 * string array, shown as a single-choice list. onCreate builds one item per option, marks the
 * incoming interval as selected and shows the incoming mode. Row clicks move the selection and the
 * interval, while the two mode rows switch smartMode and enable the list only in regular mode.
 * Both the back arrow and the system back key return smartMode and the interval under result code
 * 97, the code AlarmSettingActivity reads for snooze.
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
import com.evdavan.control.play.AlarmPlayer;

import java.util.ArrayList;
import java.util.List;

import util.analytics.FirebaseEventUtil;
import util.android.support.CommonRecyclerActivity;
import util.rxview.DensityUtil;
import util.rxview.RxView;

public class AlarmSnoozeActivity extends CommonRecyclerActivity {

    private static final String TAG = "AlarmSnoozeActivity";

    public static final String KEY_SMART_MODE = "key_int_alarm_snooze_smart_mode";
    public static final String KEY_REGULAR_INTERVAL = "key_int_alarm_snooze_regular_interval";
    /**
     * Cached on first use and shared by all instances; later calls ignore their context.
     */
    public static String[] snoozeOptions;

    /**
     * Handed to the adapter in newRecyclerAdapter and filled in onCreate with one item per option,
     * so a position is also an index into the options.
     */
    List<SnoozeItem> items = new ArrayList<>();

    public static String[] getSnoozeOptions(Context context) {
        if (snoozeOptions == null) {
            snoozeOptions = context.getResources().getStringArray(R.array.alarm_snooze_arr);
        }
        return snoozeOptions;
    }

    private View smartContainer;
    private View regularContainer;
    private ImageView smartImage;
    private ImageView regularImage;
    private TextView tipsText;
    private boolean smartMode = true;
    /**
     * Index into the snooze options; 3 is the default when no extra is given.
     */
    private int interval = 3;

    /**
     * Switching mode leaves interval as it is, so the last chosen interval is still returned in
     * smart mode.
     */
    private RxView.Consumer<View> clickListener = new RxView.Consumer<View>() {
        @Override
        public void accept(View view) {
            if (view == smartContainer) {
                smartMode = true;
                updateMode(true);
                FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_snooze_smart");
            } else if (view == regularContainer) {
                smartMode = false;
                updateMode(false);
                FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_snooze_regular");
            }
        }
    };

    private void onBackClick(View view) {
        finishWithResult();
    }


    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.alarm_snooze_activity;
    }

    @Override
    protected int getItemViewLayoutRes() {
        return R.layout.alarm_phase_activity_list_item;
    }

    @Override
    @NonNull
    protected LinearLayoutManager getLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    protected int getRecyclerViewIdRes() {
        return R.id.recycler;
    }

    @NonNull
    @Override
    protected RecyclerAdapter newRecyclerAdapter() {
        return new SnoozeAdapter(items);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTitle(R.string.alarm_setting_activity_snooze_title);
        super.onCreate(savedInstanceState);
        SnoozeItem item;
        for (int i = 0; i < getSnoozeOptions(getContext()).length; i++) {
            item = new SnoozeItem(getSnoozeOptions(getContext())[i]);
            items.add(item);
        }
        smartMode = getIntent().getBooleanExtra("smartMode", true);
        interval = getIntent().getIntExtra("smartModeInterval", 3);
        SnoozeItem recyclerModel;
        if (getRecyclerAdapter().getList() != null) {
            // interval must be below the number of options, or get throws an
            // IndexOutOfBoundsException.
            recyclerModel = (SnoozeItem) getRecyclerAdapter().getList().get(interval);
            recyclerModel.selected = true;
        }

        smartContainer = findViewById(R.id.smart_container);
        RxView.clicks(smartContainer).subscribe(clickListener);
        smartImage = findViewById(R.id.smart_image);
        regularContainer = findViewById(R.id.regular_container);
        RxView.clicks(regularContainer).subscribe(clickListener);
        regularImage = findViewById(R.id.regular_image);
        tipsText = findViewById(R.id.snooze_tips);

        // Runs after the views above are found, since updateMode uses smartImage, regularImage and
        // tipsText.
        updateMode(smartMode);

        findViewById(R.id.back_image).setOnClickListener(this::onBackClick);
    }


    private class SnoozeItem extends RecyclerItem {

        String label;

        boolean selected;

        SnoozeItem(String label) {
            this.label = label;
        }
    }

    private class SnoozeAdapter extends RecyclerAdapter {

        protected SnoozeAdapter(List<? extends RecyclerItem> list) {
            super(list);
        }

        @Override
        public int getItemCount() {
            return getList().size();
        }

        /**
         * Left empty; all binding is done in onBindViewHolder after the superclass call.
         */
        @Override
        protected void bindViewHolder(int position, RecyclerItem recyclerModel, ViewHolder viewHolder) {

        }

        @NonNull
        @Override
        protected ViewHolder getViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);

            SnoozeItem recyclerModel = (SnoozeItem) getList().get(position);
            synchronized (recyclerModel) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                itemViewHolder.nameText.setText(recyclerModel.label);
                int color;
                // The selected row is drawn in the primary blue and its check image is selected;
                // all others are white.
                if (recyclerModel.selected) {
                    color = getContext().getResources().getColor(R.color.primary_blue_color);
                } else {
                    color = getContext().getResources().getColor(R.color.white);
                }
                itemViewHolder.nameText.setTextColor(color);
                itemViewHolder.checkImage.setSelected(recyclerModel.selected);
            }
        }

    }

    private class ItemViewHolder extends ViewHolder {

        public TextView nameText;

        public ImageView checkImage;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_text);
            checkImage = itemView.findViewById(R.id.check_image);
        }
    }


    @Override
    protected void onRecyclerViewItemClick(View v, int pos) {
        try {
            SnoozeItem softItem;
            for (int i = 0; i < getRecyclerAdapter().getItemCount(); i++) {
                softItem = (SnoozeItem) getRecyclerAdapter().getList().get(i);
                softItem.selected = false;
            }
            softItem = (SnoozeItem) getRecyclerAdapter().getList().get(pos);
            softItem.selected = true;
            getRecyclerAdapter().notifyDataSetChanged();
            interval = pos;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            AlarmPlayer.getInstance(getContext()).stop();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The list is disabled in smart mode, so intervals can only be picked in regular mode, and the
     * tip text follows the mode.
     */
    public void updateMode(boolean smart) {
        smartImage.setSelected(smart);
        regularImage.setSelected(!smart);
        DensityUtil.setEnabled(getRecyclerView(), !smart);
        tipsText.setText(smart ? R.string.alarm_snooze_activity_snooze_smart_tips
                : R.string.alarm_snooze_activity_snooze_regular_tips);
    }

    /**
     * Sends the mode and interval with code 97; AlarmSettingActivity reads the same extra names,
     * with defaults true and 3.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("smartMode", smartMode);
        intent.putExtra("smartModeInterval", interval);
        setResult(97, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        finishWithResult();
    }
}
