/*
 * Binds alarm entries into a list in which each row shows the alarm's hour-minute time, an on/off
 * toggle and a repeat text built from a weekday bit mask. Tapping the toggle flips the entity's
 * activated flag in place and, when switching on, moves its time to the next trigger. It then logs
 * an analytics event and either stops the alarm notification service, when AlarmUtils reports no
 * next alarm, or starts it again. Switching on may also open an autorun guide screen on some
 * devices and call the listener set through setOpenListener.
 */
package com.evdavan.aio.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.AutorunGuideActivity;
import com.evdavan.aio.bean.AlarmEntity;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.alarm.AlarmHelper;
import com.evdavan.control.alarm.AlarmUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import util.TimeFormatter;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

public class AlarmManageAdapter extends BaseQuickAdapter<AlarmEntity, BaseViewHolder> {

    /**
     * Day labels looked up by day number minus one, so the array needs an entry for the highest
     * day AlarmHelper.getWeekdaysFromMask can return.
     */
    String[] weekNames;
    AlarmOpenListener openListener;

    public AlarmManageAdapter(@Nullable List<AlarmEntity> data, String[] week_names) {
        super(R.layout.alarm_manage_item, data);
        weekNames = week_names;
    }

    /**
     * Mask 0 gives the "never" string, the two masks noted below get fixed strings, and any other
     * mask becomes each returned day's label with a space before it. For example, days 1 and 3
     * give " " + weekNames[0] + " " + weekNames[2], leading space included.
     */
    private String buildRepeatText(int weekMarks) {
        String result = "";
        // 31: Monday to Friday, 127: every day of the week
        if (weekMarks == 0) {
            result = getContext().getString(R.string.alarm_setting_repeat_never);
        } else if (weekMarks == 31) {
            result = getContext().getString(R.string.alarm_setting_repeat_weekdays);
        } else if (weekMarks == 127) {
            result = getContext().getString(R.string.alarm_setting_repeat_everyday);
        } else {
            ArrayList<Integer> days = AlarmHelper.getWeekdaysFromMask(weekMarks);
            for (int i = 0; i < days.size(); i++) {
                Integer integer = days.get(i);
                result += " " + weekNames[integer - 1];
            }
        }
        return result;
    }

    @Override
    protected void convert(@NotNull BaseViewHolder holder, AlarmEntity alarm) {
        holder.setText(R.id.time, TimeFormatter.hourMinuteFormat.format(alarm.getAlarmTime()));
        ImageView activateRadio = holder.getView(R.id.activate_radio);
        activateRadio.setSelected(alarm.isAlarmActivated());

        holder.setText(R.id.repeat, buildRepeatText(alarm.getWeekMarks()));
        // The lambda captures this row's alarm and radio, and convert runs on every bind, so a
        // recycled view always gets a listener for its current entity.
        activateRadio.setOnClickListener(v -> onSwitchClicked(alarm, activateRadio, v));
    }

    private void onSwitchClicked(AlarmEntity alarm, ImageView activateRadio, View v) {
        // The flag is changed on the AlarmEntity object itself, and the radio's selected state is
        // read back from it on the next line.
        alarm.setAlarmActivated(!alarm.isAlarmActivated());
        activateRadio.setSelected(alarm.isAlarmActivated());
        if (alarm.isAlarmActivated()) {
            // The time is recomputed from the old time and the weekday mask only on activation;
            // switching off leaves the stored time as it was.
            alarm.setAlarmTime(AlarmUtils.computeNextTrigger(alarm.getAlarmTime(), alarm.getWeekMarks()));
        }
        FirebaseEventUtil.sendLongEvent(getContext(), "Alarm_btnSwitch", alarm.isAlarmActivated() ? 1 : 0);
        // The service is stopped only when AlarmUtils finds no upcoming alarm after this change.
        // Otherwise it is started again whether this alarm was switched on or off.
        if (AlarmUtils.getNextAlarm() == null) {
            AlarmForegroundService.stopAlarmNotification(getContext());
        } else {
            if (alarm.isAlarmActivated()) {
                // The guide is offered on API 28 and above, and on API 26 and 27 only when the
                // manufacturer name contains "huawei", ignoring case.
                if (Build.VERSION.SDK_INT >= 28 || (Build.VERSION.SDK_INT >= 26 && Build.MANUFACTURER.toLowerCase().contains("huawei"))) {
                    // The "autorun_guide_never" preference, read with a default of false,
                    // suppresses the guide once set.
                    if (!PreferenceUtil.getBooleanPref("autorun_guide_never", Boolean.FALSE)) {
                        openAutorunGuide(getContext());
                    }
                }
                if (openListener != null) {
                    openListener.open();
                }
            }
            AlarmForegroundService.startAlarm(getContext());
        }
    }

    public void setOpenListener(AlarmOpenListener listener) {
        this.openListener = listener;
    }

    /**
     * Opens AutorunGuideActivity with an "extra_manufacturer" value of 2 for Huawei and 0 for
     * other makers, and opens nothing when the maker name contains "samsung".
     */
    public static void openAutorunGuide(Context mContext) {
        String manufacturer = Build.MANUFACTURER;
        if (!manufacturer.toLowerCase().contains("samsung")) {
            if (manufacturer.toLowerCase().contains("huawei")) {
                Bundle bundle = new Bundle();
                bundle.putInt("extra_manufacturer", 2);
                ContextUtil.startActivityWithBundle(mContext, AutorunGuideActivity.class, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("extra_manufacturer", 0);
                ContextUtil.startActivityWithBundle(mContext, AutorunGuideActivity.class, bundle);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NotNull BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The divider state is set on every bind because holders are recycled, so a holder hidden
        // as the last row may later show a middle row.
        if (position == getData().size() - 1) {
            holder.setGone(R.id.line, true);
        } else {
            holder.setGone(R.id.line, false);
        }
    }


    /**
     * Called from onSwitchClicked when a tap switches an alarm on and AlarmUtils still reports a
     * next alarm.
     */
    public interface AlarmOpenListener {
        void open();
    }

}
