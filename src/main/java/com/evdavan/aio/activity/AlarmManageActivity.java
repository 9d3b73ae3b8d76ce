/*
 * Shows the saved alarms in a list and lets the user edit, add, preview or delete them, with
 * preview and delete offered from a small popup menu. Alarms come from AlarmUtils at creation and
 * are written back through AlarmUtils.saveAlarms on pause and after each deletion. Row clicks and
 * the add button both launch AlarmSettingActivity: a row click sends the row index under "pos",
 * and the add button sends only the "type" flag. The row's more button anchors the popup, whose
 * actions use the index captured when it opened. The help screen opens by itself at most once per
 * instance, and on every tap of the help icon.
 */
package com.evdavan.aio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.evdavan.aio.R;
import com.evdavan.aio.adapter.AlarmManageAdapter;
import com.evdavan.aio.bean.AlarmEntity;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.alarm.AlarmUtils;

import util.StatusBarUtil;
import util.analytics.FirebaseEventUtil;
import util.android.support.CommonActivity;
import util.android.widget.ToastUtils;
import android.widget.Toast;
import util.rxview.DensityUtil;
import util.ui.PreferenceUtil;

public class AlarmManageActivity extends CommonActivity {

    private RecyclerView recyclerView;

    private AlarmManageAdapter adapter;

    /**
     * Holds the most recently opened more-menu popup; delete and preview dismiss whichever popup
     * this points to, and each new popup replaces the old reference.
     */
    PopupWindow popupWindow;

    private ImageView addImage;

    /**
     * Sticky per-instance flag: once true, openHelpOnce returns at once for the rest of this
     * activity's life.
     */
    private boolean helpShown = false;

    @Override
    protected String getTag() {
        return "AlarmManageActivity";
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The row index is passed as "pos" and refers to the adapter's list order.
        Intent intent = new Intent(getActivity(), AlarmSettingActivity.class);
        intent.putExtra("pos", position);
        startActivity(intent);
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        recyclerView.scrollToPosition(position);
        showMorePopup(view, position);
    }

    private void onAddClick(View view) {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_add_click");
        // Unlike a row click, no "pos" is sent here; only the "type" flag, set to true.
        Intent intent = new Intent(getActivity(), AlarmSettingActivity.class);
        intent.putExtra("type", true);
        startActivity(intent);
    }

    private void openHelpOnce() {
        // The stored preference can only turn the flag on, never off. With helpShown false and
        // "showHelp" false, the help screen opens and helpShown becomes true, so a second call
        // returns early. With "showHelp" true, nothing opens at all.
        helpShown = helpShown || PreferenceUtil.getBooleanPref("showHelp", Boolean.FALSE);
        if (helpShown) {
            return;
        }
        helpShown = true;
        Intent intent = new Intent(AlarmManageActivity.this, AlarmHelpActivity.class);
        startActivity(intent);
    }

    private void onHelpClick(View view) {
        // Unlike the automatic launch in openHelpOnce, this one carries "help" = true, so the two
        // launches differ by that extra.
        Intent intent = new Intent(AlarmManageActivity.this, AlarmHelpActivity.class);
        intent.putExtra("help", true);
        startActivity(intent);
    }

    private void onDeleteClick(int position, View view) {
        // When the deleted alarm is active and equal to AlarmUtils.getNextAlarm(), the foreground
        // service is adjusted after removal. getNextAlarm is asked again: a null answer stops the
        // alarm notification, and any other answer restarts the service. Inactive or non-next
        // alarms are only removed from the list.
        FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_more_delete");
        // 删除alarm
        AlarmEntity alarm = (AlarmEntity) adapter.getData().get(position);
        // 是activated，并且是下个alarm，要重新规划
        if (alarm.isAlarmActivated()
                && alarm.equals(AlarmUtils.getNextAlarm())) {
            adapter.removeAt(position);
            if (AlarmUtils.getNextAlarm() == null) {
                AlarmForegroundService.stopAlarmNotification(getContext());
            } else {
                AlarmForegroundService.startAlarm(getContext());
            }
        } else { // 未激活或不是下个alarm
            adapter.removeAt(position);
        }
        // Re-shown after any deletion; onResume hides it again when ten or more alarms remain.
        addImage.setVisibility(View.VISIBLE);
        ToastUtils.showToast(getContext(), getResources().getString(R.string.alarm_delete_success_title), Toast.LENGTH_SHORT);
        popupWindow.dismiss();
        // Saved last, after the list and the service state have been updated.
        AlarmUtils.saveAlarms();
    }

    private void onPreviewClick(int position, View view) {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_more_preview");
        Intent intent = new Intent(getActivity(), AlarmPreviewActivity.class);
        intent.putExtra("pos", position);
        startActivity(intent);
        popupWindow.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.more_alarm_setting);
        super.onCreate(savedInstanceState);

        // Seven short day labels, ordered day 1 to day 7, are handed to the adapter for rendering
        // repeat days.
        String[] repeatDays = new String[]{
                getContext().getResources().getString(R.string.alarm_repeat_day_1_short),
                getContext().getResources().getString(R.string.alarm_repeat_day_2_short),
                getContext().getResources().getString(R.string.alarm_repeat_day_3_short),
                getContext().getResources().getString(R.string.alarm_repeat_day_4_short),
                getContext().getResources().getString(R.string.alarm_repeat_day_5_short),
                getContext().getResources().getString(R.string.alarm_repeat_day_6_short),
                getContext().getResources().getString(R.string.alarm_repeat_day_7_short)
        };
        recyclerView = findViewById(R.id.alarm_recycler);
        addImage = findViewById(R.id.alarm_add);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AlarmManageAdapter(AlarmUtils.getAlarms(), repeatDays);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
        adapter.addChildClickViewIds(R.id.more);
        adapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));
        addImage.setOnClickListener(view -> onAddClick(view));
        // The adapter calls this listener, which routes through openHelpOnce so the automatic help
        // screen is limited as described there.
        adapter.setOpenListener(() -> openHelpOnce());

        final ImageView helpImg = (ImageView) findViewById(R.id.alarm_help);
        helpImg.setVisibility(View.VISIBLE);
        helpImg.setOnClickListener(view -> onHelpClick(view));
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Persists the alarm list whenever the screen leaves the foreground, including when
        // AlarmSettingActivity or AlarmPreviewActivity is opened on top.
        AlarmUtils.saveAlarms();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Rebinds every row so changes made while another screen was on top are shown. The add
            // button is hidden at ten or more alarms: with 10 it is GONE, with 9 it is VISIBLE.
            adapter.notifyDataSetChanged();
            if (adapter.getData().size() >= 10) {
                addImage.setVisibility(View.GONE);
            } else {
                addImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 展示更多
     */
    private void showMorePopup(View anchorView, int position) {
        // The popup is 100 dp wide, focusable, and dropped to the end side of the anchor, shifted
        // 130 px left. Its vertical offset is -180 by default but -100 when more than 300 px of
        // screen lie below the anchor's top. On a 1920 px screen, an anchor at y 1700 leaves 220
        // and uses -180, while one at y 500 leaves 1420 and uses -100.
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.alarm_manage_more_layout, null);
        popupWindow = new PopupWindow(popupView, DensityUtil.dpToPx(getContext(), 100.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setContentView(popupView);
        popupWindow.setFocusable(true);
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        String tab = "Y>>" + location[1];
        int yoff = -180;
        if (StatusBarUtil.getScreenHeight(getContext()) - location[1] > 300) {
            yoff = -100;
        }
        // Both handlers capture the position from when the popup opened, not the current row
        // order.
        popupView.findViewById(R.id.delete).setOnClickListener(view1 -> onDeleteClick(position, view1));
        popupView.findViewById(R.id.preview).setOnClickListener(view1 -> onPreviewClick(position, view1));

        popupWindow.showAsDropDown(anchorView, -130, yoff, Gravity.END);
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_alarm_manage;
    }

}
