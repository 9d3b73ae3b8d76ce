/*
 * End-to-end Robolectric tests of a night of sleep, plus unit checks of the stage, clip and score
 * rules. A test winds the clock back with setClockBack, opens the sleeping screen with startNight,
 * and runs SleepSamplingService with startService, which routes every AudioRecord to a Mic; the
 * Mic feeds a WAV built by wav() and, for each chunk it serves, sends one accelerometer event and
 * moves the clock on by that chunk's length. Control passes between the service's reading thread
 * and the test thread through the Mic's holdAt, held and end fields, so the test can pause the
 * sound, inspect the screen and then let it run to the end. Static singletons and flags are reset
 * in setUp and released in tearDown, because they outlive a single test. A night is then ended
 * with pull, and the results are read from sample.db, the clip table, the mp3 directory and the
 * result screen.
 */
package com.evdavan.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdavan.aio.R;
import com.evdavan.aio.Screens;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.activity.SplashActivity;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.Stages;
import com.evdavan.aio.record.VipResultActivity;
import com.evdavan.aio.sleeping.DurGoalTimeDialog;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.view.NoteBottomSheetDialog;
import com.evdavan.control.play.Mp3Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleUnaryOperator;

import app.audio.db.Mp3DbHelper;
import app.audio.db.NoteDbHelper;
import app.audio.db.StageEstimator;
import app.audio.db.SampleDbHelper;
import util.TaskRunner;
import util.pickerview.LoopView;
import util.ui.PreferenceUtil;
import util.TimeSync;

/**
 * A night of sleep from the Sleep tab to the result screen. The service's package is instrumented,
 * so its System.currentTimeMillis is Robolectric's clock; the night's start and end come from
 * TimeSync (SystemClock based), as the code takes them when the synced clock is in use
 * (MainActivity.wasStatusBarShown). The microphone serves a sound file made here and moves the
 * clock on by what it has served, so hours pass in seconds. A night starts that long before the
 * real time, so that it ends at the real time that the screens' own Calendar calls read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = {"com.evdavan.control"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SleepNightTest {

    // Samples per second of every WAV and of the Mic's clock: one minute of sound is 480,000
    // samples, or 960,000 bytes at 16 bits.
    private static final int RATE = 8000;
    private static final long MINUTE = 60_000L;

    // Each test's WAV files live in a folder that is deleted after the test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    // Kept in a field so tearDown can release a reader still waiting in the hold loop.
    private Mic mic;
    // A fixed seed gives the same noise, and so the same levels and clips, on every run.
    private final Random random = new Random(7);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // These helpers keep static instances; nulling them makes each test open its databases
        // against its own application.
        for (Class<?> single : new Class<?>[]{AccelerometerHelper.class, SampleDbHelper.class, Mp3DbHelper.class}) {
            ReflectionHelpers.setStaticField(single, "instance", null);
        }
        ReflectionHelpers.setStaticField(NoteDbHelper.class, "INSTANCE", null);
        // TimeSync's base is static too; resetting it lets setClockBack set a fresh base for this
        // test.
        ReflectionHelpers.setStaticField(TimeSync.class, "baseTimeSet", false);
        ReflectionHelpers.setStaticField(TimeSync.class, "baseTimeOffset", 0L);
        // a post still queued when the last test's looper was reset would hold back every later one
        SleepSamplingService.volumeLiveData = new MutableLiveData<>();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Gives getDefaultSensor an accelerometer, which the Mic uses to send motion events.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity.wasStatusBarShown = true;
    }

    @After
    public void tearDown() {
        // Clears the service's running flag so the next test does not start with it set.
        SleepSamplingService.sRunning = false;
        if (mic != null) {
            // A reader blocked in readInShortArray waits while served >= holdAt; raising holdAt to
            // the maximum lets it return.
            mic.holdAt = Long.MAX_VALUE;
        }
        ShadowAudioRecord.clearSource();
        MainActivity.wasStatusBarShown = false;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void startingANightFromTheSleepTabOpensTheSleepingScreenAndTheService() throws Exception {
        // One hour back, so a night started now ends at the real time.
        long start = setClockBack(60 * MINUTE);
        // Ten seconds of a 200 Hz tone at amplitude 3000, with no motion at all.
        Mic mic = new Mic(wav("hum", 10, t -> 3000 * Math.sin(2 * Math.PI * 200 * t)), m -> 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SleepingActivity sleeping = startNight(main);

        long sectionId = SleepingActivity.readSectionStartId(app, -1);
        // The stored start time is rounded down to the minute; start already lies on a minute, so
        // the two are equal.
        assertEquals(start / MINUTE * MINUTE, SleepingActivity.readStartTime(app, -1));
        // A night still open carries mark 1; the finished or dropped nights in the other tests
        // carry negative marks.
        assertEquals(1, SampleDbHelper.getInstance(app).querySectionMark(sectionId));
        // Pauses the sound after 5 s, that is 40,000 samples, so the screen can be read while the
        // service is still running.
        mic.holdAt = 5 * RATE;
        ServiceController<SleepSamplingService> service = startService(mic);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        mic.awaitHeld();
        assertFalse(text(sleeping, R.id.sleeping_text).isEmpty());
        // The noise meter shows the level of the tone served so far.
        assertEquals("66dB", text(sleeping, R.id.noise_text));
        assertEquals(app.getString(R.string.sleep_alarm_off), text(sleeping, R.id.alarm_text));
        // Releases the reader before destroy, so the reading thread is not left waiting.
        mic.holdAt = Long.MAX_VALUE;
        service.destroy();
    }

    @Test
    public void aNightIsRecordedClassifiedAndShownScored() throws Exception {
        long minutes = 120;
        long start = setClockBack(minutes * MINUTE);
        // quiet room (26 dB) with a restless first quarter hour and a lighter stretch (34 dB) in the
        // second hour; snoring at 40 and 45 min, talking at 100 min
        File night = wav("night", minutes * 60, t -> {
            double min = t / 60;
            double s = random.nextGaussian() * (min < 15 ? 40 : min >= 60 && min < 75 ? 50 : 20);
            // Two snoring passages: 25 s from minute 40 and 35 s from minute 45.
            if (min >= 40 && min < 40 + 25 / 60.0 || min >= 45 && min < 45 + 35 / 60.0) {
                // 1.5 s of low rumble every 4 s
                s += t % 4 < 1.5 ? 4000 * Math.sin(2 * Math.PI * 90 * t) * Math.sin(Math.PI * (t % 4) / 1.5) : 0;
            } else if (min >= 100 && min < 100 + 25 / 60.0) {
                // syllables of a voice at 220 Hz with its overtones
                double voice = Math.sin(2 * Math.PI * 220 * t) + 0.5 * Math.sin(2 * Math.PI * 440 * t) + 0.3 * Math.sin(2 * Math.PI * 660 * t);
                // The positive half of a 3 Hz sine gates the voice into about three syllables a
                // second, for 25 s from minute 100.
                s += 2500 * Math.max(0, Math.sin(2 * Math.PI * 3 * t)) * voice;
            }
            return s;
        });
        Stages[] live = new Stages[3];
        // Called on the reading thread for each chunk, with the minute of sound served so far;
        // each capture keeps the stage seen on the last chunk of its minute.
        Mic mic = new Mic(night, min -> {
            // the live stage of the minute before: restless, lying still, stirring a little
            if ((int) min == 14) live[0] = SleepSamplingService.sleepState;
            if ((int) min == 35) live[1] = SleepSamplingService.sleepState;
            if ((int) min == 74) live[2] = SleepSamplingService.sleepState;
            // Jitter of 2.5 while restless, 0.3 in minutes 60 to 74 and 0.02 when lying still.
            return min < 15 ? 2.5f : min >= 60 && min < 75 ? 0.3f : 0.02f;
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SleepingActivity sleeping = startNight(main);
        sleeping.findViewById(R.id.btn_container).performClick();
        // (45 * 60 + 1) * 8000 = 21,608,000 samples: one second into the second snoring passage.
        mic.holdAt = (45 * 60 + 1) * RATE; // snoring
        ServiceController<SleepSamplingService> service = startService(mic);
        mic.awaitHeld();
        // the meter shows the level posted last: a read that found no sound yet shows NA
        for (int i = 0; i < 250 && !text(sleeping, R.id.noise_text).matches("[5-9][0-9]dB"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(text(sleeping, R.id.noise_text), text(sleeping, R.id.noise_text).matches("[5-9][0-9]dB"));
        Screens.shot(sleeping, "night_sleeping");
        // Lets the rest of the file play, up to 120 minutes of sound, and waits until the Mic
        // reaches its end.
        mic.awaitEnd();
        pull(sleeping);
        service.destroy();
        // Clips are labelled off the main thread; the clip checks below need every label in place.
        awaitLabels();

        // samples: one a minute, with motion, loud minutes and the live stage
        long sectionId = SleepingActivity.readSectionStartId(app, -1);
        // A night finished the normal way carries mark -1.
        assertEquals(-1, SampleDbHelper.getInstance(app).querySectionMark(sectionId));
        String where = " FROM sample_table WHERE _section_id = " + sectionId;
        long first = SleepingActivity.readStartTime(app, -1); // the row of date d holds the minute before d
        assertTrue(number("SELECT COUNT(*)" + where) >= minutes - 1);
        // The first row's loudest and quietest levels are equal.
        assertEquals(number("SELECT max" + where + " AND date = " + first), number("SELECT min" + where + " AND date = " + first), 0);
        // Jitter of 2.5 in the restless first quarter hour keeps every row's movement above 1.
        assertTrue(number("SELECT MIN(acc_max_dx)" + where + " AND date > " + first + " AND date < " + (first + 14 * MINUTE)) > 1);
        // The 0.02 jitter of the still stretch keeps movement at or below 0.05 in every row from
        // minute 20 to 59.
        assertTrue(number("SELECT MAX(acc_max_dx)" + where + " AND date > " + (first + 20 * MINUTE) + " AND date < " + (first + 59 * MINUTE)) <= 0.05);
        // The row dated minute 46 holds minute 45, the loud snoring passage, so its peak is above
        // 60 dB.
        assertTrue(number("SELECT MAX(max)" + where + " AND date = " + (first + 46 * MINUTE)) > 60);
        // Noise with a deviation of 20 and no added sound keeps the average of those minutes under
        // 27 dB.
        assertTrue(number("SELECT MAX(avg)" + where + " AND date > " + (first + 20 * MINUTE) + " AND date < " + (first + 39 * MINUTE)) < 27);
        // The stages captured at minutes 14, 35 and 74 follow the three motion levels.
        assertEquals(Arrays.asList(Stages.AWAKE, Stages.DEEP, Stages.LIGHT), Arrays.asList(live));

        // clips: the longer snoring passage of hour 1 (snoring, 2) and the talking of hour 2 (1)
        List<ManageAudioEntity.AudioEntity> clips = Mp3DbHelper.getInstance(app).queryBySectionCompat(sectionId, true, 200);
        // The 25 s passage at minute 40 is not kept; the 35 s passage at minute 45 and the talking
        // at minute 100 are.
        assertEquals(2, clips.size());
        clips.sort((a, b) -> Long.compare(a.createDate, b.createDate));
        // Minutes from the night's start to each clip's creation.
        assertEquals(45, (clips.get(0).createDate - start) / MINUTE);
        assertTrue(clips.get(0).totalDur > 35_000);
        assertEquals(2, clips.get(0).labelIndex);
        assertEquals(100, (clips.get(1).createDate - start) / MINUTE);
        assertEquals(1, clips.get(1).labelIndex);
        for (ManageAudioEntity.AudioEntity clip : clips) {
            // Each kept clip has its mp3 file on disk, larger than 10 KB.
            assertTrue(new File(Mp3Paths.findMp3Path(app, clip.fileName)).length() > 10_000);
        }
        // The app's mp3 directory holds only the two kept clips' files.
        assertEquals(2, app.getDir("mp3", Context.MODE_PRIVATE).list().length);

        // the record tab behind the result screen, which scores the night
        assertTrue(((android.widget.RadioButton) main.findViewById(R.id.record)).isChecked());
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(VipResultActivity.class.getName(), result.getComponent().getClassName());
        VipResultActivity shown = Robolectric.buildActivity(VipResultActivity.class, result).setup().get();
        // Tapping a mood gives the night its star rating, after which the score is stored.
        shown.findViewById(R.id.mood_4_image).performClick();
        idle();
        SectionModel scored = SampleDbHelper.getInstance(app).querySection(sectionId);
        // The stored night spans exactly the 120 minutes from start to the pull.
        assertEquals(minutes * MINUTE, scored.sectionEndDate - scored.sectionStartDate);
        // One volume bar for each 5 minutes plus one: 120 / 5 + 1 = 25.
        assertEquals(minutes / 5 + 1, scored.volumeBars.size());
        // Every counted minute falls into exactly one stage bucket.
        assertEquals(scored.totalCount, scored.deepCount + scored.lightCount + scored.awakeCount + scored.remCount + scored.emptyCount);
        assertTrue(scored.deepCount > scored.lightCount && scored.awakeCount >= 15);
        // The restless first 15 minutes make falling asleep take 15 to 20 minutes.
        assertTrue(scored.fallAsleepDuration >= 15 * MINUTE && scored.fallAsleepDuration <= 20 * MINUTE);
        assertTrue(scored.percent >= 99);
        // The stored score is the one computeScore derives from the same night.
        assertEquals(VipResultActivity.computeScore(scored), scored.newScore, 0.001);
        assertTrue(text(shown, R.id.score_text_view).startsWith(String.valueOf(scored.newScore)));
        Screens.shot(shown, "night_result");
        // on a wide screen too, the rating bar is as wide as its five stars (a wider bar draws more)
        android.widget.RatingBar rating = shown.findViewById(R.id.rating_view);
        ((View) rating.getParent()).measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        int wide = rating.getMeasuredWidth();
        rating.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(rating.getMeasuredWidth(), wide);
    }

    @Test
    public void pullingTheDoorMarksTheNightByItsLength() throws Exception {
        // the clock only goes forward: 25 h from 28 h ago, then 10 min, then the last 2 h
        long now = System.currentTimeMillis();
        // 28 hours back leaves room for the 25 h night, the 10 min night and the last 2 h night
        // after it.
        setClockBack(28 * 60 * MINUTE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back while the tip of the first night shows
        SleepingActivity sleeping = startNight(main);
        long tipped = SleepingActivity.readSectionStartId(app, -1);
        // Back while the first night's tip shows drops that night with mark -6 and closes the
        // screen.
        sleeping.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(-6, SampleDbHelper.getInstance(app).querySectionMark(tipped));
        assertTrue(sleeping.isFinishing());

        sleeping = startNight(main);
        long first = SleepingActivity.readSectionStartId(app, -1);
        // now - 3 h is 25 h after the start, past the 24 h limit.
        advanceTo(now - 3 * 60 * MINUTE);
        pull(sleeping);
        assertEquals(app.getString(R.string.sleeping_dlg_max_content), dialogContent());
        // Also checks that the dialog's text and buttons stand out from its background.
        assertReadable("night_over_24h");
        answer(DialogAction.POSITIVE);
        // A night over 24 h is stored with mark -2.
        assertEquals(-2, SampleDbHelper.getInstance(app).querySectionMark(first));
        assertTrue(sleeping.isFinishing());

        sleeping = startNight(main);
        long second = SleepingActivity.readSectionStartId(app, -1);
        // now - 170 min is only 10 minutes after the last pull.
        advanceTo(now - 170 * MINUTE);
        pull(sleeping);
        assertEquals(app.getString(R.string.sleeping_time_not_enough), dialogContent());
        assertReadable("night_too_short");
        answer(DialogAction.POSITIVE);
        assertEquals(-3, SampleDbHelper.getInstance(app).querySectionMark(second));
        // A too-short night ends with a cancelled result and mark -3.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sleeping).getResultCode());

        // long enough, but no samples (no service ran): the user may exit
        advanceTo(now - 2 * 60 * MINUTE);
        sleeping = startNight(main);
        long third = SleepingActivity.readSectionStartId(app, -1);
        advanceTo(now);
        pull(sleeping);
        // Two hours with no samples asks whether to keep the record, and the negative answer drops
        // it with mark -5.
        assertEquals(app.getString(R.string.sleeping_activity_keep_record_content), dialogContent());
        answer(DialogAction.NEGATIVE);
        assertEquals(-5, SampleDbHelper.getInstance(app).querySectionMark(third));
        // Drains every started intent; none of them may be the result screen.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(VipResultActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void anUnfinishedNightResumesAtLaunch() throws Exception {
        setClockBack(30 * MINUTE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        startNight(main);
        // Cleared so the assertion below shows that the splash sets it.
        SleepSamplingService.stopRequested = false;

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Five seconds lets the splash's delayed start of MainActivity run.
        idleFor(5000);
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("SleepingActivity", toMain.getStringExtra("extra_activity_from"));
        assertTrue(SleepSamplingService.stopRequested);
        MainActivity resumed = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        boolean sleepingAgain = false;
        // Drains the resumed activity's queue, looking for the sleeping screen among its starts.
        for (Intent next; (next = shadowOf(resumed).getNextStartedActivity()) != null; ) {
            sleepingAgain |= SleepingActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(sleepingAgain);
    }

    @Test
    public void theGoalWheelNotesAndEditingBehindTheVipCheck() throws Exception {
        long now = System.currentTimeMillis();
        setClockBack(2 * 60 * MINUTE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SleepingActivity sleeping = startNight(main);
        long sectionId = SleepingActivity.readSectionStartId(app, -1);

        // the goal wheel: two hours more
        long goal = DurGoalTimeDialog.readTime(app);
        sleeping.findViewById(R.id.goal_click).performClick();
        idle();
        Dialog wheel = ShadowDialog.getLatestDialog();
        LoopView hours = wheel.findViewById(R.id.hour_loop_view);
        // itemHeight is not public, so it is read by reflection.
        int item = ReflectionHelpers.callInstanceMethod(hours, "itemHeight");
        // Dragging upward by two item heights moves the hour wheel two steps on.
        drag(hours, 2 * item);
        wheel.findViewById(R.id.positive_container).performClick();
        idle();
        assertEquals(goal + 2 * 60 * MINUTE, DurGoalTimeDialog.readTime(app));
        assertEquals(util.TimeFormatter.formatDurationMillis(goal + 2 * 60 * MINUTE), text(sleeping, R.id.goal_text));
        assertFalse(wheel.isShowing());

        // notes: the VIP page, then (VIP set here) the notes sheet writing note.db
        sleeping.findViewById(R.id.note_container).performClick();
        idle();
        // Not yet VIP: the notes tap opens a screen from the VIP package.
        assertTrue(shadowOf(sleeping).getNextStartedActivity().getComponent().getClassName().startsWith("com.evdavan.aio.vip."));
        PreferenceUtil.putIntPref(VipSettings.KEY_IS_VIP, 1);
        // Lets a second of real time pass before the second tap.
        Thread.sleep(1000);
        sleeping.findViewById(R.id.note_container).performClick();
        idle();
        // The sheet lives in the child manager of the screen's first fragment, under the tag
        // "sleeping".
        Fragment screen = sleeping.getSupportFragmentManager().getFragments().get(0);
        NoteBottomSheetDialog notes = (NoteBottomSheetDialog) screen.getChildFragmentManager().findFragmentByTag("sleeping");
        ((EditText) notes.getDialog().findViewById(R.id.text_note_edit)).setText("coffee at 22:00");
        assertEquals("coffee at 22:00", NoteDbHelper.getInstance(app).queryText(sectionId));
        notes.dismiss();
        idle();

        // kept at low coverage; editing the stored night is for VIP only
        advanceTo(now);
        pull(sleeping);
        assertEquals(app.getString(R.string.sleeping_activity_keep_record_content), dialogContent());
        answer(DialogAction.POSITIVE);
        SectionModel kept = SampleDbHelper.getInstance(app).querySection(sectionId);
        assertEquals(goal + 2 * 60 * MINUTE, kept.durationGoal);
        // Keeps the last result-screen intent found in the queue.
        Intent result = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            result = VipResultActivity.class.getName().equals(next.getComponent().getClassName()) ? next : result;
        }
        VipResultActivity shown = Robolectric.buildActivity(VipResultActivity.class, result).setup().get();
        // Back to non-VIP, so editing must open the VIP page first.
        PreferenceUtil.putIntPref(VipSettings.KEY_IS_VIP, 0);
        shown.findViewById(R.id.edit_factor).performClick();
        assertTrue(shadowOf(shown).getNextStartedActivity().getComponent().getClassName().startsWith("com.evdavan.aio.vip."));
        PreferenceUtil.putIntPref(VipSettings.KEY_IS_VIP, 1);
        shown.findViewById(R.id.edit_factor).performClick();
        Intent edit = shadowOf(shown).getNextStartedActivity();
        assertEquals(com.evdavan.aio.activity.SleepRecordEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the night's section id as an extra.
        assertEquals(sectionId, edit.getLongExtra("section_id", -1));
        Activity editor = Robolectric.buildActivity(com.evdavan.aio.activity.SleepRecordEditActivity.class, edit).setup().get();
        EditText note = editor.findViewById(R.id.text_note_edit);
        assertEquals("coffee at 22:00", note.getText().toString());
        // Changing the editor's text updates note.db once the looper runs.
        note.setText("coffee at 23:00");
        idle();
        assertEquals("coffee at 23:00", NoteDbHelper.getInstance(app).queryText(sectionId));
    }

    @Test
    public void lowBatteryHelpAndTheStillAwakeReminder() throws Exception {
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // Discharging at 20 % makes the sleeping screen open with the low-battery dialog.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 20);
        long now = System.currentTimeMillis();
        // 12 h 5 min back, so the sound fed later lies about 12 hours into the night.
        setClockBack(12 * 60 * MINUTE + 5 * MINUTE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SleepingActivity sleeping = startNight(main);
        assertEquals(app.getString(R.string.sleeping_activity_low_battery_content), dialogContent());
        answer(DialogAction.POSITIVE);

        sleeping.findViewById(R.id.noise_help).performClick();
        idle();
        assertEquals(app.getString(R.string.noise_hlep_content), dialogContent());
        answer(DialogAction.POSITIVE);
        sleeping.findViewById(R.id.kill_container).performClick();
        idle();
        assertEquals(app.getString(R.string.sleeping_fragment_kill_dlg_content), dialogContent());
        answer(DialogAction.POSITIVE);
        Intent help = shadowOf(app).getNextStartedActivity();
        // The kill-help answer starts a view intent for an external help page.
        assertTrue(help.getDataString().startsWith("http://dontkillmyapp.com/"));

        // 12 hours on (the phone lay untouched), a restless minute: still awake?
        advanceTo(now - 3 * MINUTE);
        // Three minutes of loud noise with a deviation of 600 and a motion jitter of 2.5.
        Mic mic = new Mic(wav("restless", 3 * 60, t -> random.nextGaussian() * 600), m -> 2.5f);
        ServiceController<SleepSamplingService> service = startService(mic);
        mic.awaitEnd();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is fetched by the id under which the service posts it.
        android.app.Notification reminder = shadowOf(notifications).getNotification(-1545582432);
        assertEquals(app.getString(R.string.check_sleep_notification_content), shadowOf(reminder).getContentText().toString());
        service.destroy();
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void stagesByTheLevelAboveTheBase() {
        StageEstimator stages = new StageEstimator();
        // The thresholds are static; the test sets them here and puts them back at 2 and 22 below.
        StageEstimator.LOW_THRESHOLD = 2;
        StageEstimator.HIGH_THRESHOLD = 22;
        // A level of -1 counts as no sound: EMPTY.
        assertEquals(Stages.EMPTY, stages.estimateStage(25, -1, 0));
        // Base 25 with the low threshold 2 gives DEEP up to and including 27, LIGHT up to and
        // including 47 (25 + 22), and AWAKE above.
        assertEquals(Stages.DEEP, stages.estimateStage(25, 27, 0));
        assertEquals(Stages.LIGHT, stages.estimateStage(25, 27.1f, 0));
        assertEquals(Stages.LIGHT, stages.estimateStage(25, 47, 0));
        assertEquals(Stages.AWAKE, stages.estimateStage(25, 47.1f, 0));
        // the old rules' wider deep band
        StageEstimator.LOW_THRESHOLD = 5;
        StageEstimator.HIGH_THRESHOLD = 25;
        // With 5 and 25 the DEEP band reaches 30 and the LIGHT band 50.
        assertEquals(Stages.DEEP, stages.estimateStage(25, 30, 0));
        assertEquals(Stages.LIGHT, stages.estimateStage(25, 50, 0));
        // Restored, since later code in the same run reads these static fields.
        StageEstimator.LOW_THRESHOLD = 2;
        StageEstimator.HIGH_THRESHOLD = 22;
        // counted in minutes on the night
        SectionModel night = new SectionModel();
        // Returns the stage's state value and adds the minutes given to the matching count of the
        // night.
        assertEquals(1, stages.toStateValueForSection(night, Stages.DEEP, 5));
        assertEquals(3, stages.toStateValueForSection(night, Stages.AWAKE, 5));
        assertEquals(5, night.deepCount);
        assertEquals(5, night.awakeCount);
        // stageForState maps a state value back to its stage.
        assertEquals(Stages.REM, StageEstimator.stageForState(stages.toStateValue(Stages.REM)));
    }

    @Test
    public void clipsKeptPerSleepHour() throws Exception {
        // the third sleep hour keeps its two longest clips
        long now = System.currentTimeMillis();
        // 2 h 12 min back, so the sound fed from now - 10 min starts 122 minutes in, within the
        // third hour of sleep.
        setClockBack(2 * 60 * MINUTE + 12 * MINUTE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SleepingActivity sleeping = startNight(main);
        long sectionId = SleepingActivity.readSectionStartId(app, -1);
        advanceTo(now - 10 * MINUTE);
        // Bursts at 60 to 70 s, 180 to 210 s and 300 to 320 s, lasting 10, 30 and 20 s, over quiet
        // noise.
        File sound = wav("coughs", 10 * 60, t -> random.nextGaussian() * 20
                + (t >= 60 && t < 70 || t >= 180 && t < 210 || t >= 300 && t < 320 ? 3000 * Math.sin(2 * Math.PI * 150 * t) : 0));
        Mic mic = new Mic(sound, m -> 0.02f);
        ServiceController<SleepSamplingService> service = startService(mic);
        mic.awaitEnd();
        pull(sleeping);
        answer(DialogAction.POSITIVE); // keep, at low coverage
        service.destroy();
        awaitLabels();
        List<ManageAudioEntity.AudioEntity> clips = Mp3DbHelper.getInstance(app).queryBySectionCompat(sectionId, true, 200);
        clips.sort((a, b) -> Long.compare(a.createDate, b.createDate));
        assertEquals(2, clips.size());
        // The 30 s burst at minute 3 and the 20 s burst at minute 5 are kept; the shortest one, at
        // minute 1, is not.
        assertEquals(3, (clips.get(0).createDate - (now - 10 * MINUTE)) / MINUTE);
        assertEquals(5, (clips.get(1).createDate - (now - 10 * MINUTE)) / MINUTE);
        assertEquals(2, app.getDir("mp3", Context.MODE_PRIVATE).list().length);
    }

    @Test
    public void theScoreOfANight() {
        // 8 h (45) + 30 % deep (20) + 10 min to fall asleep (18) + 4 stars (8)
        assertEquals(9.1f, VipResultActivity.calculateScore(8 * 60 * MINUTE, 30, 10 * MINUTE, 4), 0.001);
        // 12 h (capped 50) + 30 % (20) + asleep at once (15) + 5 stars (10)
        assertEquals(9.5f, VipResultActivity.calculateScore(12 * 60 * MINUTE, 30, 0, 5), 0.001);
        // 1 h (5) + no deep sleep (1) + 45 min to fall asleep (1) + no stars (2): 0.9, raised to 1
        assertEquals(1.0f, VipResultActivity.calculateScore(60 * MINUTE, 0, 45 * MINUTE, 0), 0.001);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Sets Robolectric's clock (and with it TimeSync) the given time before the real time, on a
     * whole minute.
     */
    private static long setClockBack(long before) {
        // Rounds down to a whole minute: a real time of 10:07:42 with 60 minutes back gives
        // 09:07:00.
        long start = (System.currentTimeMillis() - before) / MINUTE * MINUTE;
        SystemClock.setCurrentTimeMillis(start);
        // TimeSync takes its base time as a string of milliseconds.
        TimeSync.setBaseTime(String.valueOf(start));
        return start;
    }

    private static void advanceTo(long time) {
        // Callers pass times in increasing order, as the clock only goes forward.
        SystemClock.setCurrentTimeMillis(time);
    }

    /** Taps start on the Sleep tab and opens the screen it starts. */
    private SleepingActivity startNight(MainActivity main) throws InterruptedException {
        // the button takes one tap a second (of the real clock)
        Thread.sleep(1000);
        main.findViewById(R.id.button_container).performClick();
        idle();
        // The sleeping screen is started from the main activity, so its intent is read from that
        // shadow.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SleepingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SleepingActivity.class, intent).setup().get();
    }

    /** Runs the service SleepingActivity started, with the microphone serving the given sound. */
    private ServiceController<SleepSamplingService> startService(Mic mic) {
        this.mic = mic;
        // Every AudioRecord created from now on reads from this Mic.
        ShadowAudioRecord.setSourceProvider(record -> mic);
        // SleepingActivity has queued the service start on the application; that intent is used to
        // build the service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SleepSamplingService.class.getName(), intent.getComponent().getClassName());
        // onStartCommand gets flags 0 and start id 1.
        return Robolectric.buildService(SleepSamplingService.class, intent).create().startCommand(0, 1);
    }

    /** Waits until every clip handed to the classifier has its label. */
    private static void awaitLabels() throws InterruptedException {
        // A marker task queued under the same name as the classifier's work; the latch opens when
        // it runs, with a 60 s limit.
        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.execute("ModelPredictor", done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    private static void idle() {
        // Runs every task that is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogContent() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        return dialog.getContentView().getText().toString();
    }

    /** The dialog's text and buttons stand out from its background (pale buttons on a white dialog did not); a screenshot of it. */
    private static void assertReadable(String name) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        Screens.shot(dialog, name);
        // The dialog's background colour is the default colour of its decor view's
        // GradientDrawable.
        int background = ((GradientDrawable) dialog.getWindow().getDecorView().getBackground()).getColor().getDefaultColor();
        for (TextView view : new TextView[]{dialog.getContentView(), dialog.getActionButton(DialogAction.POSITIVE), dialog.getActionButton(DialogAction.NEGATIVE)}) {
            // Hidden views, such as a dialog with no negative button, are skipped.
            if (view.getVisibility() != View.VISIBLE) continue;
            int text = view.getCurrentTextColor();
            // The text colour's alpha as a fraction from 0 to 1.
            float alpha = Color.alpha(text) / 255f;
            int contrast = 0;
            for (int shift = 0; shift <= 16; shift += 8) { // the text blended onto the background, channel by channel
                int back = (background >> shift) & 0xFF;
                // Blended channel = alpha * text + (1 - alpha) * background; opaque black on white
                // gives a difference of 255 in each channel.
                contrast += Math.abs(Math.round(alpha * ((text >> shift) & 0xFF) + (1 - alpha) * back) - back);
            }
            // The mean channel difference must exceed 64: black on white gives 765 / 3 = 255,
            // while opaque 0xCCCCCC on white gives only 51.
            assertTrue(view.getText() + " can't be seen", contrast / 3 > 64);
        }
    }

    private static void answer(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        idle();
    }

    /** A fast upward flick over the sleep door, then the screen's response. */
    private static void pull(SleepingActivity sleeping) {
        View door = sleeping.findViewById(R.id.sleep_pull);
        long t = SystemClock.uptimeMillis();
        // Down at y = 900, then 600 after 10 ms and up at 200 after 20 ms: 700 px in 20 ms.
        door.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 900, 0));
        door.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 600, 0));
        door.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
        idle();
    }

    /** A slow drag upward by the given distance, then the wheel settles. */
    private static void drag(View wheel, int distance) {
        long t = SystemClock.uptimeMillis();
        // The move and up come 10 s and 20 s after the down, so the gesture is far too slow to
        // fling.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10_000, MotionEvent.ACTION_MOVE, 50, 400 - distance, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20_000, MotionEvent.ACTION_UP, 50, 400 - distance, 0));
        // Lets the wheel settle on the item the drag ended on.
        wheel.computeScroll();
    }

    private double number(String sql) {
        // Opens sample.db read-only; try-with-resources closes both the cursor and the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("sample.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            // Every query here is a single aggregate or column over one result row.
            cursor.moveToFirst();
            return cursor.getDouble(0);
        }
    }

    /** An 8 kHz mono 16-bit WAV file of the given length, sample by sample from time in s. */
    private File wav(String name, long seconds, DoubleUnaryOperator sound) throws IOException {
        File file = folder.newFile(name + ".wav");
        // Samples = seconds × 8000; two hours is 57,600,000 samples and 115,200,000 data bytes,
        // which still fits in an int.
        int total = (int) (seconds * RATE);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 1 << 16))) {
            out.writeBytes("RIFF");
            // RIFF size = 36 header bytes after this field plus the data; reverseBytes turns
            // DataOutputStream's big-endian output into WAV's little-endian.
            out.writeInt(Integer.reverseBytes(36 + total * 2));
            out.writeBytes("WAVEfmt ");
            // The fmt chunk is 16 bytes long.
            out.writeInt(Integer.reverseBytes(16));
            // PCM format 1 in the low half and one channel in the high half, written as two
            // little-endian shorts.
            out.writeInt(Integer.reverseBytes(1 | 1 << 16));
            out.writeInt(Integer.reverseBytes(RATE));
            // Byte rate: 8000 samples × 2 bytes.
            out.writeInt(Integer.reverseBytes(RATE * 2));
            // Block align 2 and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(2 | 16 << 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(total * 2));
            for (int i = 0; i < total; i++) {
                // Rounds and clamps each value to the 16-bit range, so a loud sum clips instead of
                // wrapping.
                long v = Math.max(-32768, Math.min(32767, Math.round(sound.applyAsDouble((double) i / RATE))));
                out.writeShort(Short.reverseBytes((short) v));
            }
        }
        return file;
    }

    /** Accelerometer jitter (m/s2 on x and y) by minute of the sound. */
    private interface Motion {
        float at(double minute);
    }

    /**
     * The microphone: serves the file's samples, moves the accelerometer, and moves Robolectric's
     * clock on by what it served. After the file, time stands still in a silent room.
     */
    private final class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Opened once the file runs out.
         */
        private final CountDownLatch end = new CountDownLatch(1);
        private final InputStream in;
        private final Motion motion;
        private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        /**
         * A fixed seed, so the motion is the same on every run.
         */
        private final Random shaking = new Random(3);
        /**
         * Samples served so far; written on the reading thread and read by the test thread, hence
         * volatile.
         */
        private volatile long served;
        /** The sample at which the sound stops until the test goes on. */
        private volatile long holdAt = Long.MAX_VALUE;
        /**
         * True while the reader is stopped at holdAt.
         */
        private volatile boolean held;

        Mic(File wav, Motion motion) throws IOException {
            this.in = new BufferedInputStream(new FileInputStream(wav), 1 << 16);
            this.motion = motion;
            // Skips the 44-byte header that wav() writes.
            in.skip(44);
        }

        /** Waits until the service has taken in the sound up to holdAt and asks for more. */
        void awaitHeld() throws InterruptedException {
            // Polls every millisecond, failing after 120,000 tries.
            for (int waited = 0; !held; waited++) {
                assertTrue(waited < 120_000);
                Thread.sleep(1);
            }
            // Runs the UI updates the service posted before the hold.
            idle();
        }

        void awaitEnd() throws InterruptedException {
            // Lifts any hold, so the reader plays on to the end.
            holdAt = Long.MAX_VALUE;
            // Waits in 20 ms steps, failing after 6000, and idles the main looper in between so
            // the service's posts keep running.
            for (int waited = 0; !end.await(20, TimeUnit.MILLISECONDS); waited++) {
                assertTrue(waited < 6000);
                idle();
            }
            idle();
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            try {
                // Blocks the service's read while the hold point has been reached.
                while (served >= holdAt) {
                    held = true;
                    Thread.sleep(5);
                }
                held = false;
                for (int i = 0; i < sizeInShorts; i++) {
                    // Low byte first, as the file is little-endian.
                    int lo = in.read();
                    int hi = in.read();
                    // At the end of the file the whole chunk, including any part already copied,
                    // is filled with silence; served and the clock stay put, so time stands still.
                    if (hi < 0) {
                        end.countDown();
                        Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
                        Thread.sleep(5);
                        return sizeInShorts;
                    }
                    // Joins the two bytes; the short cast restores the sign.
                    audioData[offsetInShorts + i] = (short) (hi << 8 | lo);
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            served += sizeInShorts;
            // Minute of sound served: served / 8000 / 60.
            float jitter = motion.at(served / (double) RATE / 60);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{shaking.nextFloat() * jitter, shaking.nextFloat() * jitter, 9.8f})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .build());
            // Moves the clock on by the chunk's length: 1600 samples advance it by 200 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(sizeInShorts * 1000L / RATE));
            return sizeInShorts;
        }
    }
}
