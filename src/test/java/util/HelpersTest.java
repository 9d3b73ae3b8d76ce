package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;


/** The rules of the shared helpers that the jobs rest on, called as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sectionIdsGrowWithTimeAndNeverRepeat() throws Exception {
        // SleepFragment makes a new SleepTimeRange per night: a later night's id is larger, and its
        // top bits are the time it was made
        long earlier = new SleepTimeRange(0, 0).nextId();
        Thread.sleep(2);
        long later = new SleepTimeRange(0, 0).nextId();
        assertTrue(later > earlier);
        assertEquals(System.currentTimeMillis(), (later >> 22) + SleepTimeRange.EPOCH, 1000);

        // SyncHelper numbers a backup's nights in one loop: more than a millisecond's 4096 ids, and a
        // clock set back, still give growing ids
        long[] clock = {SleepTimeRange.EPOCH + DAY};
        SleepTimeRange sync = new SleepTimeRange(0L, 0L) {
            @Override
            long currentTimeMillis() {
                return clock[0];
            }
        };
        long last = -1;
        for (int i = 0; i < 4100; i++) {
            long id = sync.nextId();
            assertTrue(id > last);
            last = id;
            if (i == 4098) clock[0] -= 60_000;
        }
    }

    @Test
    public void workOfOneTagRunsInTurnOffTheCallerAndTagsRunSideBySide() throws Exception {
        Thread caller = Thread.currentThread();
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        Set<Thread> threads = Collections.synchronizedSet(new HashSet<>());
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            int n = i;
            expected.add(n);
            TaskRunner.execute("HelpersTest.download", () -> {
                threads.add(Thread.currentThread());
                order.add(n);
            });
        }
        // a task of one tag waits on one of another (as a download and the sampling loop): tags don't queue behind each other
        CountDownLatch other = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.execute("HelpersTest.download", () -> {
            try {
                if (other.await(5, TimeUnit.SECONDS)) done.countDown();
            } catch (InterruptedException ignored) {
            }
        });
        TaskRunner.getExecutor("HelpersTest.sampling", 1).execute(other::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(expected, order);
        assertEquals(1, threads.size());
        assertFalse(threads.contains(caller));
    }

    @Test
    public void cancellingATagStopsItsWorkAndTheTagServesAgain() throws Exception {
        // AlarmSoundActivity cancels its tag when it closes: the running task is interrupted,
        // the waiting one dropped
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        AtomicBoolean waitingRan = new AtomicBoolean();
        TaskRunner.execute("HelpersTest.alarmSound", () -> {
            running.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        TaskRunner.execute("HelpersTest.alarmSound", () -> waitingRan.set(true));
        assertTrue(running.await(5, TimeUnit.SECONDS));
        TaskRunner.cancelByTag("HelpersTest.alarmSound");
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));

        CountDownLatch again = new CountDownLatch(1);
        TaskRunner.execute("HelpersTest.alarmSound", again::countDown);
        assertTrue(again.await(5, TimeUnit.SECONDS));
        assertFalse(waitingRan.get());
    }

    @Test
    public void theWindowsThatScreensWaitFor() {
        // the rating prompt comes back a week after "not now" (SleepFragment, RatingStartDialog)
        String key = PreferenceKeys.notNowSomeDaysKey;
        assertTrue(IntervalChecker.isIntervalPassed(app, key, 7 * DAY));
        IntervalChecker.putLong(app, key, System.currentTimeMillis() - 7 * DAY + 60_000);
        assertFalse(IntervalChecker.isIntervalPassed(app, key, 7 * DAY));
        IntervalChecker.putLong(app, key, System.currentTimeMillis() - 7 * DAY);
        assertTrue(IntervalChecker.isIntervalPassed(app, key, 7 * DAY));

        // "two days since the first open" counts whole 24-hour days, not dates
        long now = System.currentTimeMillis();
        assertEquals(1, TimeUtils.daysBetween(now - 2 * DAY + 60_000, now));
        assertEquals(2, TimeUtils.daysBetween(now - 2 * DAY, now));

        // a home card shows inside its displayFrom..displayTo window by the app's clock
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long clock = TimeSync.currentTime();
        String hourAgo = format.format(clock - 3600_000), inAnHour = format.format(clock + 3600_000);
        assertTrue(TimeRangeUtils.INSTANCE.isInRange(hourAgo, inAnHour));
        assertFalse(TimeRangeUtils.INSTANCE.isInRange(format.format(clock - DAY), hourAgo));
        assertFalse(TimeRangeUtils.INSTANCE.isInRange(inAnHour, format.format(clock + DAY)));
        assertFalse(TimeRangeUtils.INSTANCE.isInRange("", inAnHour));
        assertFalse(TimeRangeUtils.INSTANCE.isInRange("soon", inAnHour));
    }

    /** Averages shown with one or two decimals round half up from the value shown (History, the night's chart). */
    @Test
    public void averagesRoundHalfUp() {
        assertEquals(85.4, MathUtil.divide(1707, 20, 1), 0);
        assertEquals(1.01, MathUtil.divide(3_618_000, 3_600_000, 2), 0);
    }
}
