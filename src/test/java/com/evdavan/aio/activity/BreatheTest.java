/*
 * Tests the breathing exercise under Robolectric. A length and pattern are chosen in
 * BreatheSettingActivity, stored in preferences, and read back on a fresh screen. BreatheActivity
 * is run second by second on the main looper's clock while its cue file names are collected, and
 * the end dialog is used to go again or to start sleeping. Music state and static flags are reset
 * around each test so no test leaks them into the next.
 */
package com.evdavan.aio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.R;
import com.evdavan.aio.Screens;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.MusicTest;
import com.evdavan.view.BreathingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.ui.PreferenceUtil;

/** The breathing exercise, chosen, run on Robolectric's clock, and ended. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BreatheTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MusicTest.resetMusic();
        // Every media source reports a 1500 ms length and no preparation delay, so the music and
        // cue players are ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @After
    public void tearDown() {
        MusicTest.resetMusic();
        // shouldResumeSleepPage is static; the start-sleep test sets it, and without this reset it
        // would carry into later tests.
        MainActivity.shouldResumeSleepPage = false;
        // open pauses the choreographer, and this undoes that for other tests in the same process.
        ShadowChoreographer.setPaused(false);
    }

    /**
     * One exercise second: the clock moves on a second, then tasks those callbacks posted with no
     * delay are run too.
     */
    private static void second() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scrolling first makes the list bind the item; findViewHolderForAdapterPosition gives null
     * for a position with no view.
     */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the run screen directly with the length in minutes and the pattern index as the extras
     * the settings screen sends.
     */
    private static BreatheActivity open(int minutes, int mode) {
        ShadowChoreographer.setPaused(true); // BreatheView's ring animation must not move the clock on by itself
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BreatheActivity.class)
                .putExtra("duration", minutes).putExtra("mode", mode);
        return Robolectric.buildActivity(BreatheActivity.class, intent).setup().get();
    }

    @Test
    public void lengthAndPatternAreChosenStoredAndShown() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.breathe_container).performClick();
        // The click only records the start; the settings screen is then built from that intent by
        // hand.
        Intent settings = shadowOf(main).getNextStartedActivity();
        BreatheSettingActivity first = Robolectric.buildActivity(BreatheSettingActivity.class, settings).setup().get();
        tap(first.findViewById(R.id.recycler), 0);      // 1 min
        tap(first.findViewById(R.id.recycler_mode), 0); // 4-7-8
        // Each tap stores its choice at once: length 1 and pattern index 0.
        assertEquals(1, PreferenceUtil.getIntPref("Breathe_Duration", 0));
        assertEquals(0, PreferenceUtil.getIntPref("Breathe_mode", -1));

        // A settings screen built with no intent must restore both choices from the preferences
        // alone.
        BreatheSettingActivity again = Robolectric.buildActivity(BreatheSettingActivity.class).setup().get();
        RecyclerView modes = again.findViewById(R.id.recycler_mode);
        modes.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(modes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text).isSelected());
        RecyclerView lengths = again.findViewById(R.id.recycler);
        // The chosen length's text is drawn in opaque white, ARGB 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, ((TextView) lengths.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text)).getCurrentTextColor());
        again.findViewById(R.id.start).performClick();
        // Start passes the stored choices on in the same duration and mode extras that open uses.
        Intent run = shadowOf(again).getNextStartedActivity();
        assertEquals(1, run.getIntExtra("duration", 0));
        assertEquals(0, run.getIntExtra("mode", -1));
    }

    @Test
    public void aOneMinute478RunGoesThroughWholeCyclesWithCuesToTheDialog() {
        MusicTest.bindPlayer(app);
        MusicEntity song = new MusicEntity();
        song.setName("Rain");
        song.setUrl("http://127.0.0.1:9/rain.mp3");
        // Music is started first so the test can see the run screen stop it.
        MusicPlayerUtils.INSTANCE.playDataAt(Collections.singletonList(song), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(MusicPlayerUtils.INSTANCE.isPlaying());

        BreatheActivity run = open(1, 0);
        // Opening the run screen must stop the music that was playing.
        assertFalse(MusicPlayerUtils.INSTANCE.isPlaying());
        TextView state = run.findViewById(R.id.state);
        List<String> cues = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        int playing = 0;
        for (int s = 1; s <= 60; s++) {
            second();
            // A cue counts as sounding when its player still plays one second after the cue name
            // appeared; the 1500 ms media length keeps it playing that long.
            if (!cues.isEmpty() && starts.get(starts.size() - 1) == s - 1 && run.cuePlayer.isPlaying()) playing++;
            // cueFileName is private, so it is read by reflection; an empty name means no cue has
            // been asked for yet.
            String cue = ReflectionHelpers.getField(run, "cueFileName");
            // Only a change of name is recorded, with the second it first appeared, so a cue name
            // that stays for several seconds counts once.
            if (!cue.isEmpty() && (cues.isEmpty() || !cue.equals(cues.get(cues.size() - 1)))) {
                cues.add(cue);
                starts.add(s);
            }
            // At s = 10 the first hold, which began at 7 and lasts 7 s until 14, has 14 − 10 = 4
            // seconds left.
            if (s == 10) {
                assertEquals(run.getString(R.string.breathe_hold) + "\n4", state.getText().toString());
                Screens.shot(run, "breathe_hold");
            }
        }
        // 60 s take the 3 s lead-in and 3 whole cycles of 19 s; a 4th, partial cycle is not started
        assertEquals(List.of("inhale.mp3", "hold.mp3", "exhale.mp3", "inhale.mp3", "hold.mp3", "exhale.mp3",
                "inhale.mp3", "hold.mp3", "exhale.mp3"), cues);
        // Traced 4-7-8: inhale at 3, hold at 3 + 4 = 7, exhale at 7 + 7 = 14, next inhale at 14 +
        // 8 = 22, each cycle 19 s after the one before.
        assertEquals(List.of(3, 7, 14, 22, 26, 33, 41, 45, 52), starts);
        assertEquals(9, playing); // each cue sounding a second after it was asked for
        // The third cycle ends at 3 + 3 × 19 = 60, yet the end dialog only shows after one more
        // second.
        assertFalse(ShadowDialog.getLatestDialog() instanceof BreathingDialog);
        second();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BreathingDialog && dialog.isShowing());
        Screens.shot(dialog, "breathe_dialog");
    }

    @Test
    public void theDialogGoesAgainOrStartsTheNight() {
        BreatheSettingActivity settings = Robolectric.buildActivity(BreatheSettingActivity.class).setup().get();
        BreatheActivity run = open(1, 2); // 4-4: 7 cycles of 8 s
        // Sixty seconds cover the lead-in and the seven 8 s cycles, so the end dialog is up
        // afterwards.
        for (int s = 0; s < 60; s++) second();
        ShadowDialog.getLatestDialog().findViewById(R.id.again).performClick();
        second();
        // One second after again, the private state field reads -1.
        assertEquals(-1, ReflectionHelpers.<Integer>getField(run, "state").intValue()); // the lead-in again
        // With one second already spent, 59 more make the same full minute as the first run.
        for (int s = 0; s < 59; s++) second();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.start_sleep).performClick();
        // Start sleep finishes both the run screen and the settings screen beneath it, and sets
        // MainActivity's static flag.
        assertTrue(run.isFinishing() && settings.isFinishing());
        assertTrue(MainActivity.shouldResumeSleepPage);
    }
}
