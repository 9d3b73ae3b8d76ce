/*
 * Robolectric tests of the alarm feature, driven through the list, setting, phase, sound, preview
 * and sleeping screens and through AlarmForegroundService, on a clock the tests move. setUp sets
 * the clock to Wednesday 08:02 and reloads the two seeded alarms, a 07:00 weekday alarm and a
 * 09:00 weekend alarm. Each test then changes alarms through the screens or directly on
 * AlarmEntity, starts the service from the intent the app recorded, and advances the main looper
 * with minute-tick broadcasts. It then checks ringing, snooze, stop and the next scheduled time.
 * tearDown clears the static state those steps leave behind, so one test's player, ring or
 * sampling flag does not reach the next.
 */
package com.evdavan.control.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.App;
import com.evdavan.aio.R;
import com.evdavan.aio.Screens;
import com.evdavan.aio.activity.AlarmHelpActivity;
import com.evdavan.aio.activity.AlarmManageActivity;
import com.evdavan.aio.activity.AlarmPhaseActivity;
import com.evdavan.aio.activity.AlarmPreviewActivity;
import com.evdavan.aio.activity.AlarmSettingActivity;
import com.evdavan.aio.activity.AlarmSoundActivity;
import com.evdavan.aio.bean.AlarmEntity;
import com.evdavan.aio.sleeping.AlarmViews;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.bean.Stages;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.play.AlarmPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import util.AlarmSounds;
import util.TaskRunner;

/**
 * Alarms from the alarm list, the setting screen, the ring on the sleeping screen and the reboot,
 * on Robolectric's clock (ClockRunner), starting on Wednesday 15 January 2025 at 08:02.
 */
@RunWith(ClockRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = {"com.evdavan", "util"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every expected time below comes from at(), so the clock is set in the same local
        // calendar.
        SystemClock.setCurrentTimeMillis(at(15, 8, 2));
        // the first run's alarms
        ReflectionHelpers.setStaticField(AlarmUtils.class, "alarms", null);
        AlarmUtils.loadAlarms(app);
        // Every data source is reported to the media player shadow as 60 s long with no
        // preparation delay, so players can prepare and start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After
    public void tearDown() {
        // Dropping the player singleton gives the next test a fresh MediaPlayer instead of one
        // left started or stopped.
        ReflectionHelpers.setStaticField(AlarmPlayer.class, "instance", null);
        AlarmForegroundService.isInFuture = false;
        AlarmUtils.blankAlarm = new AlarmEntity();
        new AlarmViews().stopSnoozeLoop();
        // One test sets this flag to act as a recorded night; clearing it keeps later tests from
        // waiting for light sleep.
        SleepSamplingService.sRunning = false;
    }

    /** January 2025 (the 15th is a Wednesday, the 18th a Saturday) at the given local time. */
    public static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() removes the seconds and milliseconds of the current time, so at(15, 8, 2) is
        // exactly 08:02:00.000 local and compares exactly with stored alarm times.
        c.clear();
        c.set(2025, Calendar.JANUARY, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void theListShowsTheSeededAlarmsSwitchesOneOnAndSurvivesARestart() {
        AlarmManageActivity manage = Robolectric.buildActivity(AlarmManageActivity.class).setup().get();
        RecyclerView list = manage.findViewById(R.id.alarm_recycler);
        // The RecyclerView lays its rows out through the main looper, so the looper is idled
        // before the rows are counted.
        idle();
        assertEquals(2, list.getChildCount());
        assertEquals("07:00", text(list.getChildAt(0), R.id.time));
        assertEquals(app.getString(R.string.alarm_setting_repeat_weekdays), text(list.getChildAt(0), R.id.repeat));
        assertEquals("09:00", text(list.getChildAt(1), R.id.time));
        assertFalse(list.getChildAt(0).findViewById(R.id.activate_radio).isSelected());

        list.getChildAt(0).findViewById(R.id.activate_radio).performClick();
        assertTrue(list.getChildAt(0).findViewById(R.id.activate_radio).isSelected());
        // switched on at Wednesday 08:02: the next weekday 07:00 is Thursday's
        assertEquals(at(16, 7, 0), AlarmUtils.getAlarms().get(0).getAlarmTime());
        assertNotNull(started(AlarmHelpActivity.class));
        // Switching an alarm on also records a start of the alarm service.
        assertEquals(AlarmForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        manage.findViewById(R.id.alarm_help).performClick();
        Activity help = Robolectric.buildActivity(AlarmHelpActivity.class, started(AlarmHelpActivity.class)).setup().get();
        Screens.shot(help, "alarm_help");

        // Acts as a restart: a new list screen is paused, then the static list is dropped and
        // reloaded, so the asserts read what loadAlarms brings back.
        Robolectric.buildActivity(AlarmManageActivity.class).setup().pause();
        ReflectionHelpers.setStaticField(AlarmUtils.class, "alarms", null);
        AlarmUtils.loadAlarms(app);
        List<AlarmEntity> restored = AlarmUtils.getAlarms();
        assertEquals(2, restored.size());
        assertTrue(restored.get(0).isAlarmActivated());
        assertEquals(at(16, 7, 0), restored.get(0).getAlarmTime());
        // Monday to Friday are 1 to 16 (31 together), Saturday is 32 and Sunday is 64, as the
        // masks 31, 63 and 96 in these tests show. So 96 is Saturday plus Sunday.
        assertEquals(96, restored.get(1).getWeekMarks());
    }

    @Test
    public void alarmsAreAddedUpToTenDeletedAndPreviewedWithSnooze() {
        ActivityController<AlarmManageActivity> controller = Robolectric.buildActivity(AlarmManageActivity.class).setup();
        AlarmManageActivity manage = controller.get();
        // Eight new alarms on top of the two seeded ones reach ten, the count at which the add
        // button is hidden.
        for (int i = 0; i < 8; i++) {
            manage.findViewById(R.id.alarm_add).performClick();
            Robolectric.buildActivity(AlarmSettingActivity.class, started(AlarmSettingActivity.class)).setup().get()
                    .findViewById(R.id.save).performClick();
        }
        // Pausing and resuming the list screen makes it show the alarms saved by the setting
        // screens before the adapter is read.
        controller.pause().resume();
        RecyclerView list = manage.findViewById(R.id.alarm_recycler);
        idle();
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(View.GONE, manage.findViewById(R.id.alarm_add).getVisibility());

        // Row 2 is the first added alarm. Its more button opens a popup, whose delete entry
        // removes it.
        list.getChildAt(2).findViewById(R.id.more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delete).performClick();
        assertEquals(9, AlarmUtils.getAlarms().size());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.alarm_add).getVisibility());
        // Reloading from storage shows the delete was saved, not only removed from memory.
        ReflectionHelpers.setStaticField(AlarmUtils.class, "alarms", null);
        AlarmUtils.loadAlarms(app);
        assertEquals(9, AlarmUtils.getAlarms().size());

        // the preview of the seeded 07:00 alarm, given a phase so that it offers snooze
        AlarmUtils.getAlarms().get(0).setAlarmPhase(2);
        AlarmUtils.getAlarms().get(0).setAlarmSoundPath(AlarmSounds.SOUND_FILES[2]);
        list.getChildAt(0).findViewById(R.id.more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.preview).performClick();
        Activity preview = Robolectric.buildActivity(AlarmPreviewActivity.class, started(AlarmPreviewActivity.class)).setup().get();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(0.5f, player().getLeftVolume(), 0.001f); // the preview plays at half volume
        preview.findViewById(R.id.snooze_text).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
        // The preview's snooze here waits three minutes, so one second more is just past the
        // restart.
        advance(Duration.ofMinutes(3).plusSeconds(1));
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // After snooze the preview plays at full volume, unlike its half-volume start.
        assertEquals(1f, player().getLeftVolume(), 0.001f);
    }

    @Test
    public void theSoundScreenOffersTheBundledSoundAndDownloadsAnotherOnTap() {
        AlarmManageActivity manage = Robolectric.buildActivity(AlarmManageActivity.class).setup().get();
        RecyclerView list = manage.findViewById(R.id.alarm_recycler);
        idle();
        // The first row is the seeded 07:00 alarm, and tapping it opens its setting screen.
        list.getChildAt(0).performClick();
        AlarmSettingActivity setting = Robolectric.buildActivity(AlarmSettingActivity.class, started(AlarmSettingActivity.class)).setup().get();
        setting.findViewById(R.id.sound_container).performClick();
        // The sound screen is started for a result, so its intent is taken from the setting
        // activity's shadow.
        Intent intent = shadowOf(setting).getNextStartedActivityForResult().intent;
        AlarmSoundActivity sounds = Robolectric.buildActivity(AlarmSoundActivity.class, intent).setup().get();
        RecyclerView rows = sounds.findViewById(R.id.recycler);
        idle();
        assertEquals("Exciting", text(rows.getChildAt(0), R.id.name_text)); // the bundled "exciting"

        // not on the phone yet: the tap downloads it from the sound server, the next tap chooses it
        File file = new File(app.getApplicationInfo().dataDir, AlarmSounds.SOUND_FILES[1]);
        assertFalse(file.exists());
        rows.getChildAt(1).performClick();
        // The download runs off the main thread, so this polls up to 500 times, 10 ms apart, for
        // the file to appear.
        for (int i = 0; i < 500 && !file.exists(); i++) {
            SystemClock.sleep(10);
        }
        // The file can exist before it is complete, so the download's queue is drained before the
        // length is checked.
        drainDownload();
        assertTrue(file.length() > 0);
        rows.getChildAt(1).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        sounds.findViewById(R.id.back_image).performClick();
        // The sound screen's result is handed to the setting screen by hand, since the two
        // activities are built separately.
        shadowOf(setting).receiveResult(intent, shadowOf(sounds).getResultCode(), shadowOf(sounds).getResultIntent());
        assertEquals("Memories", ((TextView) setting.findViewById(R.id.sound_desc)).getText().toString()); // memories.mp3
        assertEquals(AlarmSounds.SOUND_FILES[1], AlarmUtils.getAlarms().get(0).getAlarmSoundPath());
    }

    @Test
    public void anAlarmSetAFewMinutesAheadRingsRisesSnoozesAndStopsItselfTenMinutesLater() {
        // 08:20, once, smart phase 10 min: it rings from 08:10
        AlarmSettingActivity setting = addAlarm();
        // Four minute items on from the new alarm's default gives 08:20, as asserted below.
        pick(setting.findViewById(R.id.min_loop_view), 4);
        // The new alarm starts with all weekdays marked. Tapping each of the five clears them to
        // mask 0, a single ring.
        for (int day : new int[]{R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday}) {
            tap(setting.findViewById(day));
        }
        // Row 1 of the phase list is the 10 minute smart phase, so the ring may start at 08:10.
        choosePhase(setting, 1);
        setting.findViewById(R.id.save).performClick();
        AlarmEntity alarm = AlarmUtils.getAlarms().get(2);
        assertEquals(at(15, 8, 20), alarm.getAlarmTime());
        assertEquals(0, alarm.getWeekMarks());
        // a downloaded sound, as the sound screen sets it (the bundled one needs
        // --add-opens java.base/java.io under Java 17: AssetFileDescriptor.close)
        alarm.setAlarmSoundPath(AlarmSounds.SOUND_FILES[1]);
        // The data source the player is expected to use is the downloaded file under the app's
        // data directory.
        DataSource sound = DataSource.toDataSource(app.getApplicationInfo().dataDir + File.separator + AlarmSounds.SOUND_FILES[1]);

        ServiceController<AlarmForegroundService> service = startService();
        // 08:05 is still before the 10 minute window, so no ring has started.
        advanceTo(at(15, 8, 5));
        assertFalse(AlarmForegroundService.isInFuture);
        advanceTo(at(15, 8, 10));
        assertTrue(AlarmForegroundService.isInFuture);
        Intent ring = started(SleepingActivity.class);
        assertEquals(1, ring.getIntExtra("extra_int_event", 0));
        // While ringing, the service's foreground notification says the alarm is running.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.alarm_setting_alarm_is_running),
                running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(sound, player().getDataSource());

        // the sound rises to full in a minute, and then the phone vibrates
        assertTrue(player().getLeftVolume() < 0.1f);
        // The volume rise lasts a minute, so 61 s later it is full and vibration has begun.
        advance(Duration.ofSeconds(61));
        assertEquals(1f, player().getLeftVolume(), 0.001f);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());

        SleepingActivity sleeping = Robolectric.buildActivity(SleepingActivity.class, ring).setup().get();
        idle();
        Screens.shot(sleeping, "alarm_ringing");
        TextView snooze = sleeping.findViewById(R.id.snooze_text);
        assertEquals(View.VISIBLE, snooze.getVisibility());
        snooze.performClick();
        idle();
        // smart snooze: a third of the 9 min left before 08:20
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
        // Rung at 08:10 and snoozed about 08:11, 9 minutes remain before 08:20. A third of that is
        // 3 minutes, so 3 min 2 s is just past the restart.
        advance(Duration.ofMinutes(3).plusSeconds(2));
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(sound, player().getDataSource());

        // nobody stops it: 10 min after 08:20 it ends, and with no alarm left the service stops
        advanceTo(at(15, 8, 30) + 1000);
        assertFalse(AlarmForegroundService.isInFuture);
        assertFalse(alarm.isAlarmActivated());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    /** An alarm changed on its screen and left by back is kept after the app's restart. */
    @Test
    public void anAlarmEditedAndLeftByBackIsKept() {
        AlarmManageActivity manage = Robolectric.buildActivity(AlarmManageActivity.class).setup().get();
        RecyclerView list = manage.findViewById(R.id.alarm_recycler);
        idle();
        list.getChildAt(0).performClick();
        AlarmSettingActivity setting = Robolectric.buildActivity(AlarmSettingActivity.class, started(AlarmSettingActivity.class)).setup().get();
        tap(setting.findViewById(R.id.saturday));
        // Leaving by back, without save, still keeps the change.
        setting.onBackPressed();
        ReflectionHelpers.setStaticField(AlarmUtils.class, "alarms", null);
        AlarmUtils.loadAlarms(app);
        // Weekdays 31 plus Saturday 32 gives 63.
        assertEquals(63, AlarmUtils.getAlarms().get(0).getWeekMarks()); // weekdays and Saturday
    }

    /** A ring ends ten minutes after its own time, also when another alarm is set for later. */
    @Test
    public void aRingEndsTenMinutesAfterItsTimeThoughAnotherAlarmFollows() {
        AlarmEntity alarm = AlarmUtils.getAlarms().get(0);
        alarm.setAlarmTime(at(15, 8, 20));
        alarm.setWeekMarks(0);
        alarm.setAlarmSoundPath(AlarmSounds.SOUND_FILES[1]);
        alarm.setAlarmActivated(true);
        AlarmEntity later = AlarmUtils.getAlarms().get(1); // today at 11:00
        later.setAlarmTime(at(15, 11, 0));
        later.setWeekMarks(0);
        later.setAlarmActivated(true);
        // startAlarm records the service start that startService() then takes and runs.
        AlarmForegroundService.startAlarm(app);
        startService();
        advanceTo(at(15, 8, 20));
        assertTrue(AlarmForegroundService.isInFuture);
        // The 11:00 alarm is still active, yet the 08:20 ring ends on its own ten minutes.
        advanceTo(at(15, 8, 30) + 1000);
        assertFalse(AlarmForegroundService.isInFuture);
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
    }

    @Test
    public void aWeekendAlarmSetOnWednesdayRingsOnSaturdayAndStopsByThePullDoor() {
        AlarmSettingActivity setting = addAlarm();
        // One hour item on from the default gives 09:00.
        pick(setting.findViewById(R.id.hour_loop_view), 1);
        // Tapping all seven days clears the five preselected weekdays and marks Saturday and
        // Sunday: 32 + 64 = 96.
        for (int day : new int[]{R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday}) {
            tap(setting.findViewById(day));
        }
        setting.findViewById(R.id.save).performClick();
        AlarmEntity alarm = AlarmUtils.getAlarms().get(2);
        assertEquals(96, alarm.getWeekMarks());
        // From Wednesday the first weekend ring is Saturday the 18th at 09:00.
        assertEquals(at(18, 9, 0), alarm.getAlarmTime());
        alarm.setAlarmSoundPath(AlarmSounds.SOUND_FILES[3]);

        startService();
        // Hour steps cover the three days with few looper runs; the last stretch goes by minutes,
        // so the ring is seen at 09:00.
        advanceTo(at(18, 8, 0), Duration.ofHours(1));
        assertFalse(AlarmForegroundService.isInFuture);
        advanceTo(at(18, 9, 0), Duration.ofMinutes(1));
        assertTrue(AlarmForegroundService.isInFuture);

        SleepingActivity sleeping = Robolectric.buildActivity(SleepingActivity.class, started(SleepingActivity.class)).setup().get();
        idle();
        // The upward pull on the door stops the ring.
        pull(sleeping.findViewById(R.id.alarm_pull));
        idle();
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
        assertFalse(AlarmForegroundService.isInFuture);
        // the service goes on for Sunday's ring
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(at(19, 9, 0), next.getLongExtra(AlarmForegroundService.EXTRA_FUTURE, -1));
    }

    @Test
    public void whileANightIsRecordedASmartAlarmWaitsForLightSleep() {
        // 08:40 once, phase 20 min: from 08:20, but not in deep sleep while more than 10 min remain
        AlarmEntity alarm = AlarmUtils.getAlarms().get(0);
        alarm.setAlarmTime(at(15, 8, 40));
        alarm.setWeekMarks(0);
        // Phase 3 is 20 minutes, so the window opens at 08:20.
        alarm.setAlarmPhase(3);
        alarm.setAlarmSoundPath(AlarmSounds.SOUND_FILES[1]);
        alarm.setAlarmActivated(true);
        SleepSamplingService.sRunning = true;
        // At 08:25 in deep sleep, 15 minutes remain, more than 10, so the ring holds.
        SleepSamplingService.sleepState = Stages.DEEP;
        AlarmForegroundService.startAlarm(app);
        startService();
        advanceTo(at(15, 8, 25));
        assertFalse(AlarmForegroundService.isInFuture);
        SleepSamplingService.sleepState = Stages.LIGHT;
        // Light sleep at 08:26 lets it ring at the next tick.
        advanceTo(at(15, 8, 26));
        assertTrue(AlarmForegroundService.isInFuture);
    }

    @Test
    public void afterARebootOrTheAppsRestartTheServiceComesBackForTheActiveAlarm() {
        // The second seeded alarm is the 09:00 weekend one. From Wednesday its next ring is
        // Saturday the 18th.
        AlarmUtils.getAlarms().get(1).setAlarmActivated(true);
        AlarmUtils.saveAlarms();
        ReflectionHelpers.setStaticField(AlarmUtils.class, "alarms", null);
        AlarmUtils.loadAlarms(app);

        // The receiver is called directly with the boot action, as the system would deliver it.
        new com.evdavan.control.boot.BootEventReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals(at(18, 9, 0), service.getLongExtra(AlarmForegroundService.EXTRA_FUTURE, -1));

        ReflectionHelpers.setStaticField(AlarmUtils.class, "alarms", null);
        ((App) app).onCreate(); // the app's process started again
        assertEquals(at(18, 9, 0), shadowOf(app).getNextStartedService().getLongExtra(AlarmForegroundService.EXTRA_FUTURE, -1));
    }

    /** Wednesday 08:02: the next ring counts the days from today, whatever date was stored. */
    @Test
    public void theNextRingIsCountedFromToday() {
        AlarmEntity weekend = new AlarmEntity();
        weekend.setAlarmTime(at(12, 9, 0));
        weekend.setWeekMarks(96);
        // A stored Sunday the 12th at 09:00 with mask 96 moves to the next weekend day from today,
        // Saturday the 18th.
        assertEquals(at(18, 9, 0), weekend.getAlarmTime());
        AlarmEntity once = new AlarmEntity();
        once.setAlarmTime(at(10, 7, 0));
        once.setWeekMarks(0);
        // A single alarm stored for Friday the 10th at 07:00 moves to the next 07:00 from now.
        // Today's 07:00 has passed, so it is Thursday the 16th.
        assertEquals(at(16, 7, 0), once.getAlarmTime());

        assertEquals(at(16, 7, 0), AlarmUtils.computeNextTrigger(at(13, 7, 0), 31));
        // Today's 09:00 is still ahead and Wednesday is in mask 31, so the ring is today.
        assertEquals(at(15, 9, 0), AlarmUtils.computeNextTrigger(at(13, 9, 0), 31));
        assertEquals(at(16, 7, 0), AlarmUtils.computeNextTrigger(at(13, 7, 0), 0));
        // 09:00 today is ahead, but Wednesday is not in mask 96, so the ring is Saturday.
        assertEquals(at(18, 9, 0), AlarmUtils.computeNextTrigger(at(15, 9, 0), 96));
    }

    // ---- helpers ----

    private AlarmSettingActivity addAlarm() {
        AlarmManageActivity manage = Robolectric.buildActivity(AlarmManageActivity.class).setup().get();
        manage.findViewById(R.id.alarm_add).performClick();
        return Robolectric.buildActivity(AlarmSettingActivity.class, started(AlarmSettingActivity.class)).setup().get();
    }

    private void choosePhase(AlarmSettingActivity setting, int row) {
        setting.findViewById(R.id.phase_container).performClick();
        Intent intent = shadowOf(setting).getNextStartedActivityForResult().intent;
        AlarmPhaseActivity phase = Robolectric.buildActivity(AlarmPhaseActivity.class, intent).setup().get();
        RecyclerView rows = phase.findViewById(R.id.recycler);
        idle();
        rows.getChildAt(row).performClick();
        phase.findViewById(R.id.back_image).performClick();
        shadowOf(setting).receiveResult(intent, shadowOf(phase).getResultCode(), shadowOf(phase).getResultIntent());
    }

    private ServiceController<AlarmForegroundService> startService() {
        // Takes the recorded service start and requires it to target the alarm service. It then
        // creates the service, runs one start command, and drains its background check.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AlarmForegroundService.class.getName(), intent.getComponent().getClassName());
        ServiceController<AlarmForegroundService> controller =
                Robolectric.buildService(AlarmForegroundService.class, intent).create().startCommand(0, 1);
        drain();
        return controller;
    }

    /** Moves the clock on minute by minute, with the system's minute tick at each. */
    private void advanceTo(long time) {
        advanceTo(time, Duration.ofMinutes(1));
    }

    /** Moves the clock on by steps, with a minute tick after each. */
    private void advanceTo(long time, Duration step) {
        // Each step is at most step long, and the last is cut short so the clock lands on time.
        // For example, 08:02 to 08:05 is three one-minute steps.
        while (ShadowSystem.currentTimeMillis() < time) {
            advance(Duration.ofMillis(Math.min(step.toMillis(), time - ShadowSystem.currentTimeMillis())));
            // The minute tick is sent here by hand after each step.
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            idle();
        }
    }

    private static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the download to finish and its state to reach the screen. */
    private static void drainDownload() {
        // A marker task is queued under the download's name. Its countdown is taken as the
        // download being done, and idle() then runs what it posted to the main thread.
        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.execute("DownloadClient", done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** Waits for the service's background check to finish. */
    private static void drain() {
        CountDownLatch done = new CountDownLatch(1);
        // The same marker wait, under the service's tag.
        TaskRunner.execute(AlarmForegroundService.TAG, done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    private ShadowMediaPlayer player() {
        // The private mediaPlayer field of the player singleton is read by reflection.
        MediaPlayer mp = ReflectionHelpers.getField(AlarmPlayer.getInstance(app), "mediaPlayer");
        return shadowOf(mp);
    }

    /** The latest started activity of the given class, skipping the others. */
    private Intent started(Class<?> type) {
        Intent found = null;
        // Reads every recorded start and keeps the last matching one. The others are consumed, so
        // later calls no longer see them. It returns null if none match.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                found = i;
            }
        }
        return found;
    }

    /** A fast upward flick over the door. */
    private static void pull(View door) {
        long t = SystemClock.uptimeMillis();
        // Down at y 900, then 600 after 10 ms, then up at 200 after 20 ms: 700 px upward in 20 ms.
        door.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 900, 0));
        door.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 600, 0));
        door.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    private static void tap(CheckBox box) {
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    /** A slow drag of the wheel by the given number of items. */
    public static void pick(View wheel, int items) {
        // The item height comes by reflection. With h = 50 and 4 items, the drag goes from y 400
        // to 200 over a second, and the up event comes a second later.
        int h = ReflectionHelpers.callInstanceMethod(wheel, "itemHeight");
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, 400 - items * h, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, 400 - items * h, 0));
    }
}
