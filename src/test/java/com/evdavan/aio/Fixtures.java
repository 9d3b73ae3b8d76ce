package com.evdavan.aio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evdavan.aio.fragment.SleepFragment;

import java.util.function.BooleanSupplier;

import app.audio.db.SampleDbHelper;
import util.SleepTimeRange;
import util.navigation.ContextUtil;

/**
 * Set-up the test classes share: a night stored through the app's db helpers, and waiting for the main thread.
 * (Not named TestApp: Robolectric would take a class of that name for the application.)
 */
public final class Fixtures {

    private Fixtures() {
    }

    /** A night as the sleep button stores it: its section row with these factors, a sample a minute, the end mark. */
    public static long storeNight(Context ctx, long start, int minutes, String factors) {
        SampleDbHelper db = SampleDbHelper.getInstance(ctx);
        long id = new SleepTimeRange(0, 0).nextId();
        db.insertSection(id, start, -1, SleepFragment.STATE_IDLE, db.queryLastSampleIdFromSequence() + 1, -1, factors, "[]",
                0, ContextUtil.getVersionCode(ctx), 8 * 3600 * 1000, start);
        for (int m = 0; m < minutes; m++) {
            float max = 30 + (m * 7 % 23);
            db.insertSample(id, max - 10, max, max - 5, 60, start + m * 60000L, 60000L, 1, 30f, 0.01f, 0.02f, 0.01f);
        }
        long end = start + minutes * 60000L;
        db.updateSectionEnd(id, end, -1, db.queryLastSampleId(), end);
        return id;
    }

    /** Runs the main thread until the condition holds (three seconds at the most), then asserts it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
