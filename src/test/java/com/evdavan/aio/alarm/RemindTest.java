package com.evdavan.aio.alarm;

import static com.evdavan.control.alarm.AlarmTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.evdavan.aio.App;
import com.evdavan.aio.R;
import com.evdavan.aio.Screens;
import com.evdavan.aio.activity.SplashActivity;
import com.evdavan.aio.sleeping.SleepingFragment;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.alarm.ClockRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import util.android.support.ActivityCounter;
import util.ui.PreferenceUtil;

/**
 * Bedtime reminders from the More tab's reminder screen to the popup or notification at their time,
 * on Robolectric's clock (ClockRunner), starting on Wednesday 15 January 2025 at 08:02.
 */
@RunWith(ClockRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = {"com.evdavan", "util"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemindTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(at(15, 8, 2));
        // the alarms below are handed on by the test a minute after they are due, as a phone does
        // (handed on at the very millisecond, the same time would be set again)
        ShadowAlarmManager.setAutoSchedule(false);
        // not sleeping and no screen open (earlier tests' screens may have left these set)
        SleepingFragment.sIsAlive = false;
        ActivityCounter.count = 0;
    }

    @Test
    public void aReminderSetOnItsScreenIsStoredShownAndScheduledAndThePopupChoiceIsVips() {
        RemindSettingActivity setting = Robolectric.buildActivity(RemindSettingActivity.class).setup().get();
        assertTrue(setting.findViewById(R.id.activate_radio).isSelected());

        // 22:30 by default; the minute wheel moves on to 45
        setting.findViewById(R.id.time_container).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        com.evdavan.control.alarm.AlarmTest.pick(time.findViewById(R.id.min_loop_view), 3);
        time.findViewById(R.id.positive_container).performClick();
        assertEquals("22:45", ((TextView) setting.findViewById(R.id.time_desc)).getText().toString().trim());
        assertEquals(at(15, 22, 45), nextAlarm().triggerAtTime, 1000);

        // the way to notify: the paywall for a free user, the choice for a VIP
        String[] ways = app.getResources().getStringArray(R.array.remind_setting_activity_notifier);
        assertEquals(ways[1], ((TextView) setting.findViewById(R.id.notifier_desc)).getText().toString());
        setting.findViewById(R.id.notifier_container).performClick();
        assertTrue(shadowOf(setting).getNextStartedActivityForResult() != null);
        assertEquals(time, ShadowDialog.getLatestDialog());
        PreferenceUtil.putIntPref(VipSettings.KEY_IS_VIP, 1);
        setting.findViewById(R.id.notifier_container).performClick();
        Dialog way = ShadowDialog.getLatestDialog();
        way.findViewById(R.id.popup_container).performClick();
        way.findViewById(R.id.positive_container).performClick();
        assertEquals(0, RemindNotifierChooseDialog.readNotifierIndex(app, 1));
        assertEquals(ways[0], ((TextView) setting.findViewById(R.id.notifier_desc)).getText().toString());
    }

    @Test
    public void atItsTimeThePopupOpensAndTomorrowsReminderIsSet() {
        RemindNotifierChooseDialog.saveNotifierIndex(app, 0);
        RemindTimeChooseDialog.saveTime2(app, 22, 45, Calendar.PM);
        RemindSettingActivity.activateRemind(app);

        advance(Duration.ofHours(14).plusMinutes(44));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindDialogActivity.class.getName(), popup.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(RemindDialogActivity.class, popup).setup().get();
        Screens.shot(dialog, "remind_popup");
        assertEquals(at(16, 22, 45), nextAlarm().triggerAtTime);
    }

    @Test
    public void atItsTimeTheNotificationShowsAContentTextAndItsTapGoesThroughTheRouter() {
        RemindTimeChooseDialog.saveTime2(app, 22, 45, Calendar.PM);
        RemindSettingActivity.activateRemind(app);

        advance(Duration.ofHours(14).plusMinutes(44));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(nm).getNotification(2001);
        View content = shown.contentView.apply(app, null);
        String text = ((TextView) content.findViewById(R.id.content)).getText().toString();
        assertTrue(text, Arrays.asList(app.getResources().getStringArray(R.array.remind_notification_content_array)).contains(text));
        assertEquals(at(16, 22, 45), nextAlarm().triggerAtTime);

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(RemindRouterActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(RemindRouterActivity.class, tap).setup();
        assertNull(shadowOf(nm).getNotification(2001));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSwitchedOffReminderDoesNotFire() {
        RemindTimeChooseDialog.saveTime2(app, 22, 45, Calendar.PM);
        RemindSettingActivity.activateRemind(app);
        RemindSettingActivity setting = Robolectric.buildActivity(RemindSettingActivity.class).setup().get();
        setting.findViewById(R.id.activate_container).performClick();
        assertFalse(setting.findViewById(R.id.activate_radio).isSelected());

        advance(Duration.ofHours(15));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2001));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    /** A fresh install: the app's start hands on the reminder its screen shows (on, 22:30), as the boot receiver does. */
    @Test
    public void theAppsStartSetsTheDefaultReminder() {
        ((App) app).onCreate(); // the app started at this test's clock
        assertEquals(at(15, 22, 30), nextAlarm().triggerAtTime);
    }

    /** A reminder stored days ago is set again for its next evening when the app starts. */
    @Test
    public void anOldReminderIsSetAgainAtTheAppsStart() {
        RemindTimeChooseDialog.saveTimeMillis(app, at(12, 22, 30));
        ((App) app).onCreate();
        assertEquals(at(15, 22, 30), nextAlarm().triggerAtTime);
    }

    /** A reminder rebuilt from its stored parts keeps its evening hour (AM_PM set with HOUR). */
    @Test
    public void aPastReminderIsSetAgainForTheNextDayAtItsHour() {
        RemindTimeChooseDialog.saveTimeMillis(app, at(14, 22, 30));
        RemindReceiver.scheduleRemind(app);
        assertEquals(at(16, 22, 30), nextAlarm().triggerAtTime);
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    /** Moves the clock on, then hands on the alarms due by then. */
    private void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
        if (due != null && due.triggerAtTime <= ShadowSystem.currentTimeMillis()) {
            alarms.fireAlarm(due);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
