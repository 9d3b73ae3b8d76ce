/*
 * Settings screen for the sleep reminder. It offers an on/off switch stored under KEY_ACTIVATED
 * (default true), a time row that opens RemindTimeChooseDialog, and a notifier row that opens
 * RemindNotifierChooseDialog for VIP users or the VIP page otherwise. The dialogs report their
 * buttons through DialogInterface.OnKeyListener, using BUTTON_POSITIVE or BUTTON_NEGATIVE as the
 * key code. Saving a time calls activateRemind, which either cancels the alarm or arms it with the
 * same action and request code 123 that RemindReceiver uses. Two preference listeners keep the
 * switch and the notifier text in step with stored values; they are registered in onCreate and
 * onPostCreate and removed in onDestroy.
 */
package com.evdavan.aio.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.AlarmSettingActivity;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;

import util.TimeFormatter;
import util.analytics.FirebaseEventUtil;
import util.android.support.CommonActivity;
import util.rxview.DensityUtil;
import util.ui.PreferenceUtil;

public class RemindSettingActivity extends CommonActivity {

    private static final String TAG = "RemindSettingActivity";

    /**
     * Preference key for the index of the next notification text, which RemindReceiver reads and
     * advances.
     */
    public static final String KEY_CONTENT_INDEX = "key_remind_content_ined";
    /**
     * Request code for the VIP page opened from the notifier row.
     */
    private static final int REQUEST_CODE_VIP = 1003;
    /**
     * Read with a default of true everywhere, so the reminder counts as on until it is switched
     * off.
     */
    public static final String KEY_ACTIVATED = "RemindSettingActivity_activated";
    private View activateContainer;
    private View activateRadio;
    private ViewGroup notifierContainer;
    private TextView notifierDesc;
    private ViewGroup timeContainer;
    private TextView timeDesc;
    private RemindTimeChooseDialog timeDialog;
    private RemindNotifierChooseDialog notifierDialog;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == activateContainer) {
                onActivateToggle(v);
                FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepReminder_btnSwitch");
            } else if (v == notifierContainer) {
                onNotifierClick();
            } else if (v == timeContainer) {
                // A new dialog is built on each click; the field keeps only the newest, which is
                // the one the key listener dismisses.
                timeDialog = new RemindTimeChooseDialog(getActivity());
                timeDialog.keyListener = timeDialogKeyListener;
                timeDialog.show();
                FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepReminder_Timer");
            }
        }
    };
    /**
     * Returns false, so long presses are not consumed.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };
    private final DialogInterface.OnKeyListener timeDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // The dialogs pass BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2) as keyCode; real key
            // codes are never negative, so they cannot clash.
            if (keyCode == DialogInterface.BUTTON_POSITIVE) {
                // Arms or cancels the alarm from the just-saved time, following KEY_ACTIVATED.
                activateRemind(getContext());
                FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepReminder_Timer_btnSave");
                if (timeDesc != null) {
                    timeDesc.setText(RemindTimeChooseDialog.getTimeText(getContext()));
                }
                if (timeDialog != null) {
                    timeDialog.alertDialog.dismiss();
                }
            } else if (keyCode == DialogInterface.BUTTON_NEGATIVE) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepReminder_Timer_btnCancel");
                if (timeDialog != null) {
                    timeDialog.alertDialog.dismiss();
                }
            }
            // Returning false leaves the event unconsumed in both cases.
            return false;
        }
    };
    /**
     * Keeps the switch in step when KEY_ACTIVATED is written, including by onActivateToggle
     * itself, which then just sets the same state again.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener activatedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (KEY_ACTIVATED.equals(key)) {
                boolean activated = sharedPreferences.getBoolean(KEY_ACTIVATED, true);
                activateRadio.setSelected(activated);
            }
        }
    };
    private final DialogInterface.OnKeyListener notifierDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == DialogInterface.BUTTON_POSITIVE) {
                String[] items = getContext().getResources().getStringArray(R.array.remind_setting_activity_notifier);
                // Default 1 matches RemindReceiver; the index selects a label from the notifier
                // array, so it must lie inside that array.
                int indexNotifier = RemindNotifierChooseDialog.readNotifierIndex(getContext(), 1);
                notifierDesc.setText(items[indexNotifier]);
                if (indexNotifier == 0) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepReminder_NotiWIth_Window");
                } else if (indexNotifier == 1) {
                    FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepReminder_NotiWIth_NotiBar");
                }
            } else if (keyCode == DialogInterface.BUTTON_NEGATIVE) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepReminder_NotiWIth_btnCancel");
            }
            return false;
        }
    };
    /**
     * Kept in a field so that the same instance is passed to register and unregister.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener spListener = (preferences, s) -> onNotifierPrefChanged(preferences, s);

    /**
     * Registration failures are printed and otherwise ignored, like unregistration.
     */
    private void registerPrefListener() {
        try {
            PreferenceUtil.registerSpListener(spListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initTimeView() {
        timeContainer = findViewById(R.id.time_container);
        timeContainer.setOnClickListener(clickListener);
        timeDesc = findViewById(R.id.time_desc);
        timeDesc.setText(RemindTimeChooseDialog.getTimeText(getContext()));
    }

    private void onNotifierPrefChanged(SharedPreferences preferences, String s) {
        try {
            // Reacts only to this preference key and refreshes the notifier text when it changes.
            if ("RemindNotifierChooseDialog_notifier".equals(s)) {
                String[] items = getContext().getResources().getStringArray(R.array.remind_setting_activity_notifier);
                int indexNotifier = RemindNotifierChooseDialog.readNotifierIndex(getContext(), 1);
                if (notifierDesc != null) {
                    notifierDesc.setText(items[indexNotifier]);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * When the switch is off, both the notifier and time rows are disabled.
     */
    private void setContainersEnabled(boolean activated) {
        DensityUtil.setEnabled(notifierContainer, activated);
        DensityUtil.setEnabled(timeContainer, activated);
    }

    private void refreshTimeDesc() {
        if (timeDesc != null) {
            timeDesc.setText(RemindTimeChooseDialog.getTimeText(getContext()));
        }
    }

    /**
     * Public and static so that it can be called without an activity instance, as the time
     * dialog's save path does here.
     */
    public static void activateRemind(Context context) {
        boolean activated = PreferenceUtil.getBooleanPref(KEY_ACTIVATED, true);
        if (!activated) {
            cancelBroadcast(context, 123);
        } else {
            beginRemindWork(context);
        }
    }

    /**
     * Arms the single reminder alarm with request code 123.
     */
    private static void beginRemindWork(Context context) {
        long future = RemindTimeChooseDialog.getTimeStamp(context);
        String compareMsg = "beginRemindWork, ===================  future < current = " + TimeFormatter.slashDateTimeFormat.format(Long.valueOf(future))
                + " < " + TimeFormatter.slashDateTimeFormat.format(Long.valueOf(System.currentTimeMillis()));
        // Adds whole days to the stored timestamp until it is no longer in the past, unlike
        // RemindReceiver.scheduleRemind, which rebuilds it from time parts.
        if (future < System.currentTimeMillis()) {
            // 设定的时间点比当前时间早, 到明天
            while (future < System.currentTimeMillis()) {
                // Example: stored 22:00 three days ago, now 21:00; three additions give 22:00
                // today. 24*60*60*1000 = 86,400,000 fits in an int.
                future += 24 * 60 * 60 * 1000;
            }
            RemindTimeChooseDialog.saveTimeMillis(context, future);
        }
        String futureMsg = "beginRemindWork, future2 = " + TimeFormatter.slashDateTimeFormat.format(Long.valueOf(future));

        if (future >= System.currentTimeMillis()) {
            Intent intent = new Intent(RemindReceiver.ACTION_REMIND);
            intent.setClass(context, RemindReceiver.class);
            // The same intent and code as RemindReceiver.scheduleRemind, so FLAG_UPDATE_CURRENT
            // replaces whichever alarm was set last.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) context.getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, future, pendingIntent);
        }
    }

    /**
     * Builds a PendingIntent that matches the scheduled one (same action, component and request
     * code), which is what AlarmManager.cancel compares against.
     */
    private static void cancelBroadcast(Context context, int requestCode) {
        Intent intent = new Intent(RemindReceiver.ACTION_REMIND);
        intent.setClass(context, RemindReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager systemService = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (systemService != null) {
            systemService.cancel(pendingIntent);
        }
    }

    /**
     * The radio's selected state is the source of truth; it is flipped first, then copied to the
     * rows and to the preference.
     */
    private void onActivateToggle(View v) {
        activateRadio.setSelected(!activateRadio.isSelected());
        boolean activated = activateRadio.isSelected();
        setContainersEnabled(activated);
        PreferenceUtil.putBooleanPref(KEY_ACTIVATED, activated);
        if (activated) {
            // The auto-start guide opens on API 28 and above, or on API 26 and above when the
            // manufacturer string contains "huawei", unless "autorun_guide_never" is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.MANUFACTURER.toLowerCase().contains("huawei"))) {
                boolean never = PreferenceUtil.getBooleanPref("autorun_guide_never", false);
                if (!never) {
                    AlarmSettingActivity.openAutoStartGuide(getContext());
                }
            }
            // activateRemind reads the flag just written as true and so arms the alarm.
            activateRemind(getContext());
        } else {
            cancelBroadcast(getContext(), 123);
        }
    }

    private void onNotifierClick() {
        // Only VIP users can change the notifier; others are sent to the VIP page.
        if (VipSettings.isVip()) {
            notifierDialog = new RemindNotifierChooseDialog(getActivity());
            notifierDialog.keyListener = notifierDialogKeyListener;
            notifierDialog.show();
            FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepReminder_NotiWIth_Pro");
        } else {
            VipNavigator.startVipPage(getActivity(), null, -1, null, REQUEST_CODE_VIP);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepReminder_NotiWIth_Free");
        }
    }

    private void unregisterPrefListener() {
        try {
            PreferenceUtil.unregisterSpListener(spListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initActivateView() {
        // Read with the same default of true as every other reader.
        boolean activated = PreferenceUtil.getBooleanPref(KEY_ACTIVATED, true);
        activateContainer = findViewById(R.id.activate_container);
        activateContainer.setOnClickListener(clickListener);
        activateRadio = findViewById(R.id.activate_radio);
        activateRadio.setSelected(activated);
    }

    private void initNotifierView() {
        notifierContainer = findViewById(R.id.notifier_container);
        notifierContainer.setOnClickListener(clickListener);
        notifierContainer.setOnLongClickListener(longClickListener);
        // The stored index selects from this array, so it must lie inside it.
        String[] items = getContext().getResources().getStringArray(R.array.remind_setting_activity_notifier);
        int indexNotifier = RemindNotifierChooseDialog.readNotifierIndex(getContext(), 1);
        notifierDesc = findViewById(R.id.notifier_desc);
        notifierDesc.setText(items[indexNotifier]);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Returns the application context, used here for preferences, resources, events and alarms;
     * the dialogs and VIP page get getActivity() instead.
     */
    @Override
    protected Context getContext() {
        return getApplicationContext();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.remind_setting_activity;
    }

    /**
     * The listeners registered here and in onPostCreate are removed again in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.more_fragment_sleep_reminder);
        super.onCreate(savedInstanceState);
        FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepReminder_Settings_Show");
        initActivateView();
        initTimeView();
        initNotifierView();
        registerPrefListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeDialog != null) {
            // Drops the dialog's references to its AlertDialog and to timeDialogKeyListener, an
            // inner class that refers back to this activity.
            timeDialog.alertDialog = null;
            timeDialog.keyListener = null;
        }
        // activatedListener is removed directly, while spListener goes through the wrapper that
        // catches failures.
        PreferenceUtil.unregisterSpListener(activatedListener);
        unregisterPrefListener();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Refreshes the time text once the view is fully created.
        refreshTimeDesc();
        PreferenceUtil.registerSpListener(activatedListener);
        // Enables or disables the rows to match the switch as initViews set it from the stored
        // flag.
        setContainersEnabled(activateRadio.isSelected());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the notifier index on every resume, so the text shows changes made while the
        // screen was hidden, such as after returning from the VIP page.
        initNotifierView();
    }
}
