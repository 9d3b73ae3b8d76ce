package com.evdavan.aio.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.evdavan.aio.R;
import com.evdavan.aio.Screens;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.fragment.RecordDayFragment;
import com.evdavan.aio.fragment.SleepFragment;
import com.haibin.calendarview.CalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import app.audio.db.Mp3DbHelper;
import app.audio.db.NoteDbHelper;
import app.audio.db.SampleDbHelper;
import com.evdavan.control.play.Mp3Paths;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import util.SleepTimeRange;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

/** Issue 9: stored nights browsed, opened, listened to and deleted from the main screen's record tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordTabTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** A night as the app stores it: the sleep button's section row, a sample a minute, clips, the end mark. */
    static long storeNight(Context ctx, long start, int minutes, int... clipLabels) throws Exception {
        SampleDbHelper db = SampleDbHelper.getInstance(ctx);
        long sectionId = new SleepTimeRange(0, 0).nextId();
        long firstSample = db.queryLastSampleIdFromSequence() + 1;
        db.insertSection(sectionId, start, -1, SleepFragment.STATE_IDLE, firstSample, -1, "[1, 3]", "[]",
                0, ContextUtil.getVersionCode(ctx), 8 * 3600 * 1000, start);
        for (int m = 0; m < minutes; m++) {
            float max = 30 + (m * 7 % 23);
            db.insertSample(sectionId, max - 10, max, max - 5, 60, start + m * 60000L, 60000L, 1, 30f, 0.01f, 0.02f, 0.01f);
        }
        Mp3DbHelper mp3 = Mp3DbHelper.getInstance(ctx);
        for (int i = 0; i < clipLabels.length; i++) {
            long clipStart = start + (i + 1) * 1800000L;
            File file = new File(Mp3Paths.newMp3Path(ctx, clipStart));
            java.nio.file.Files.write(file.toPath(), new byte[2048]);
            long id = mp3.insertMp3(file.getName(), file.length(), clipStart, 8000L, 52L, i / 2 + 1, 12f, "[40.0,55.0,48.0]", sectionId);
            if (clipLabels[i] != 0) mp3.updateLabelIndex(id, clipLabels[i]);
        }
        long end = start + minutes * 60000L;
        db.updateSectionEnd(sectionId, end, -1, db.queryLastSampleId(), end);
        return sectionId;
    }

    static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String day(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static TreeSet<String> marks(CalendarView view) throws Exception {
        Field field = CalendarView.class.getDeclaredField("schemes");
        field.setAccessible(true);
        return new TreeSet<>(((Map<String, ?>) field.get(view)).keySet());
    }

    static RecordDayFragment openRecordTab(MainActivity activity) throws Exception {
        activity.findViewById(R.id.record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecordDayFragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecordDayFragment) found = (RecordDayFragment) f;
        }
        return found;
    }

    @Test
    public void calendarMarksEachNightsDayAndSelectsTheLast() throws Exception {
        long lastNight = at(1, 23, 10);
        storeNight(context, lastNight, 420, 2, 1);
        long early = at(3, 1, 30);            // before 07:00: counts to the day before
        storeNight(context, early, 300);
        storeNight(context, at(12, 22, 0), 400); // outside a non-VIP user's 7 days
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordDayFragment tab = openRecordTab(activity);
        await(() -> tab.calendarView.getSelectedCalendar().getYear() > 0);

        assertEquals(new TreeSet<>(java.util.Arrays.asList(day(lastNight), day(at(4, 12, 0)))), marks(tab.calendarView));
        assertEquals(day(lastNight), tab.calendarView.getSelectedCalendar().toString());
        Screens.shot(activity, "record_tab");
    }
}
