/*
 * Robolectric tests of where the app goes at start. The notification routing activity finishes
 * itself during setup. If app startup has not run, it forwards to the splash screen. Once startup
 * has run, it forwards to the sleeping screen and carries the current status as the event extra. A
 * launcher start with no install referrer still reaches the guide screen and leaves an empty
 * referrer both in preferences and from ReferrerManager. A last test checks the referrer's
 * sanitizing and truncating helpers.
 */
package com.evdavan.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evdavan.aio.activity.GuideActivity;
import com.evdavan.aio.activity.SplashActivity;
import com.evdavan.aio.sleeping.SleepingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import app.status.StatusDispatcher;
import util.AppStartup;
import util.ui.PreferenceUtil;

/** The notification trampoline and the install referrer at launch. */
@RunWith(RobolectricTestRunner.class)
public class StartRouteTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity through setup, requires that it finished itself there, and returns the
     * next activity intent the application recorded, which is where it routed.
     */
    private Intent routed(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void notificationTapOpensSplashBeforeTheAppStartedAndTheNightAfter() throws Exception {
        // The private ready flag is forced false by reflection, so routing sees a process the tap
        // started before start() has run.
        Field ready = AppStartup.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.set(AppStartup.getInstance(), false); // a process the tap starts
        assertEquals(SplashActivity.class.getName(), routed(NotifierRouterActivity.class).getComponent().getClassName());

        AppStartup.getInstance().start();
        Intent night = routed(NotifierRouterActivity.class);
        assertEquals(SleepingActivity.class.getName(), night.getComponent().getClassName());
        // The default of -99 makes a missing extra fail the comparison.
        assertEquals(StatusDispatcher.getStatus(), night.getIntExtra("extra_int_event", -99));
    }

    @Test
    public void launchGoesOnWithNoInstallReferrer() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Lets half a second of main-looper time pass, so the splash's delayed step runs and
        // starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(GuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferenceUtil.getStringPref(ReferrerManager.KEY_INSTALL_REFERRER, ""));
        assertEquals("", ReferrerManager.getInstance().getReferrer(app));
    }

    @Test
    public void referrerEventTextIsSanitizedAndTruncated() {
        ReferrerManager referrer = ReferrerManager.getInstance();
        // The '=', both '&' and the '!' are each replaced one for one by '_', and letters and the
        // existing '_' stay as they are.
        assertEquals("utm_source_x__y_", referrer.sanitizeText("utm_source=x&&y!", "_"));
        assertEquals("abc", referrer.truncate("abc", 28));
        // With a limit of 4, "abcdef" keeps 3 characters. With 28, the short text comes back
        // unchanged.
        assertEquals("abc", referrer.truncate("abcdef", 4));
    }
}
