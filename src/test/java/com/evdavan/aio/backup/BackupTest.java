/*
 * Carries a VIP user's night from the app's stores up to the stub server and back onto a wiped
 * app, all inside Robolectric. setUp points the app at the shared StubServer, fixes the phone's
 * ANDROID_ID, wipes everything with freshInstall and makes Rx io work run on the subscribing
 * thread. Each test stores a night with storeNight, waits for launch to see VIP, and gets the
 * night uploaded: by leaving its result page, or by the record tab's backup button. It then wipes
 * again, launches again and waits for the record tab to list the night again. await is the one way
 * the tests wait, by polling the main looper.
 */
package com.evdavan.aio.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdavan.aio.Fixtures;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.activity.SplashActivity;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.fragment.RecordDayFragment;
import com.evdavan.aio.record.VipResultActivity;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.play.Mp3Paths;
import com.evdavan.view.NoiseDetailDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.audio.db.FactorDbHelper;
import app.audio.db.Mp3DbHelper;
import app.audio.db.NoteDbHelper;
import app.audio.db.SampleDbHelper;
import app.audio.db.SoundDbHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;
import util.TimeFormatter;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

/** A VIP night backed up after it ends, shared clips, and the night back on a fresh install of the same phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackupTest {

    /**
     * The id written as ANDROID_ID in setUp and the key used to set VIP and read held nights on
     * the stub server; freshInstall leaves it in place, so the second launch reaches the first
     * install's data.
     */
    static final String ID = "5e1f00aa77c0ffee";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.shared();
        server.reset();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ID);
        freshInstall();
        // The trampoline scheduler runs queued io work on the thread that subscribes, so
        // background calls finish while the test thread drives the looper; tearDown's
        // RxJavaPlugins.reset restores the default schedulers.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        server.reset();
    }

    /** The app's databases, preferences and clips gone, the phone's id kept; the user accepts the privacy terms again. */
    private void freshInstall() {
        // These helpers keep their instances in static fields, two of them under "INSTANCE" rather
        // than "instance"; they are nulled before the databases are deleted so that no cached
        // helper is left pointing at a removed file.
        for (Class<?> helper : new Class<?>[]{SampleDbHelper.class, Mp3DbHelper.class, FactorDbHelper.class}) {
            ReflectionHelpers.setStaticField(helper, "instance", null);
        }
        ReflectionHelpers.setStaticField(NoteDbHelper.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(SoundDbHelper.class, "INSTANCE", null);
        for (String db : app.databaseList()) app.deleteDatabase(db);
        File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs");
        // list() and listFiles() return null when the folder does not exist yet, which both loop
        // conditions allow for; each file name without ".xml" is a preference name, and commit()
        // clears it before the next step runs.
        String[] names = prefs.list();
        for (int i = 0; names != null && i < names.length; i++) {
            app.getSharedPreferences(names[i].replace(".xml", ""), 0).edit().clear().commit();
        }
        File[] clips = new File(Mp3Paths.getMp3Dir(app)).listFiles();
        for (int i = 0; clips != null && i < clips.length; i++) clips[i].delete();
        // Setting the privacy flag stands for the user accepting the terms again.
        PreferenceUtil.init(app);
        PreferenceUtil.setPrivacyDialogShown(true);
    }

    /**
     * At most 500 rounds, each moving the main looper on 20 ms and sleeping 10 ms of real time so
     * work on other threads can land: about 10 s of looper time and at least 5 s of wall time. The
     * condition is read once more by the assertion, so a timeout fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A kept night as the sleep screen leaves it: section, a sample a minute, the end mark, two clips, the score. */
    private long storeNight(long start, int minutes) throws Exception {
        // The clips are dated 30 and 60 minutes after the start (1800000 ms apart), 1024 and 2048
        // bytes long, with label indexes 1 and 2. They hang off the returned section id, which
        // clips() and querySectionPushed use later.
        long id = Fixtures.storeNight(app, start, minutes, "[1]");
        for (int i = 1; i <= 2; i++) {
            File clip = new File(Mp3Paths.newMp3Path(app, start + i * 1800000L));
            Files.write(clip.toPath(), new byte[1024 * i]);
            long row = Mp3DbHelper.getInstance(app).insertMp3(clip.getName(), clip.length(), start + i * 1800000L, 8000L, 52L, 1, 12f, "[40.0,55.0]", id);
            Mp3DbHelper.getInstance(app).updateLabelIndex(row, i);
        }
        SampleDbHelper db = SampleDbHelper.getInstance(app);
        db.querySection(id);
        db.updateSectionScore(id, -1, 7.5f, ContextUtil.getVersionCode(app));
        return id;
    }

    /**
     * Fails after the await limit unless the server was told the phone is VIP beforehand.
     */
    private static void launch() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        await(VipSettings::isVip);
    }

    private List<ManageAudioEntity.AudioEntity> clips(long id) {
        return Mp3DbHelper.getInstance(app).queryBySectionCompat(id, true, ContextUtil.getVersionCode(app));
    }

    private String shareClip(VipResultActivity screen, ManageAudioEntity.AudioEntity clip) throws InterruptedException {
        while (shadowOf(app).getNextStartedActivity() != null) ; // what the launch opened
        NoiseDetailDialog dialog = new NoiseDetailDialog(screen, screen, clip, false);
        dialog.show();
        dialog.findViewById(R.id.share_container).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        dialog.dismiss();
        // The started intent wraps the share intent in EXTRA_INTENT, and that inner intent's text
        // carries the clip's link.
        return shadowOf(app).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Keeps the last RecordDayFragment found among the fragments, or null if there is none.
     */
    private static RecordDayFragment recordTab(MainActivity main) {
        main.findViewById(R.id.record).performClick();
        RecordDayFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecordDayFragment) tab = (RecordDayFragment) f;
        }
        return tab;
    }

    @Test
    public void aBackedUpNightShowsOnAFreshInstallAndItsDeleteReachesTheServer() throws Exception {
        server.setVip(ID, true);
        launch(); // token and VIP from the server
        PreferenceUtil.putBooleanPref(VipSettings.KEY_AUTO_BACKUP, true); // More's backup switch
        // The night starts 9 hours ago and lasts 420 minutes, 7 hours, so it ended 2 hours before
        // the test's clock.
        long start = System.currentTimeMillis() - 9 * 3600000L;
        long id = storeNight(start, 420);

        // the night's result page backs the night up when it is left
        Intent intent = new Intent(app, VipResultActivity.class).putExtra(VipResultActivity.EXTRA_SECTION_END_ID, id);
        ActivityController<VipResultActivity> result = Robolectric.buildActivity(VipResultActivity.class, intent).setup();
        String fid = shareClip(result.get(), clips(id).get(0)); // a clip shared: sound/query, then sound/upload
        assertEquals(fid, shareClip(result.get(), clips(id).get(0))); // found by its SHA-1 the second time
        assertEquals(2, server.requests("sound/query").size());
        assertEquals(1, server.requests("sound/upload").size());
        // Stopping the page starts the backup. The test waits for the section's pushed value to
        // reach 2 before it destroys the page and expects the server to hold one night with both
        // clips.
        result.pause().stop();
        await(() -> SampleDbHelper.getInstance(app).querySectionPushed(id) == 2);
        result.destroy();
        List<JsonObject> held = server.nights(ID);
        assertEquals(1, held.size());
        assertEquals(2, held.get(0).getAsJsonArray("noise").size());

        freshInstall();
        launch(); // the launch's refresh brings VIP back from the server
        RecordDayFragment recordTab = recordTab(Robolectric.buildActivity(MainActivity.class).setup().visible().get());
        // After the wipe the list can only fill from the server, so one row means the night came
        // back.
        await(() -> recordTab.recycler.getChildCount() == 1);
        // the night comes from the server: the daily sync of MainActivity (digest, fetch_sections) or the
        // record tab's own calendar calls (calendar_digest, calendar_data), whichever answers first
        assertFalse(server.requests("basis/fetch_sections").isEmpty() && server.requests("basis/calendar_data").isEmpty());
        // Expected text: the start and the start plus 420 × 60000 ms, each formatted and joined by
        // " - ".
        String span = TimeFormatter.formatTime(start) + " - " + TimeFormatter.formatTime(start + 420 * 60000L);
        assertEquals(span, ((TextView) recordTab.recycler.getChildAt(0).findViewById(R.id.time)).getText().toString());
        // Both clip rows return under the same section id as before the wipe.
        assertEquals(2, clips(id).size());

        recordTab.recycler.getChildAt(0).findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the delete must leave the server with no night for this phone.
        await(() -> server.nights(ID).isEmpty());
    }

    @Test
    public void aNightTheDailySyncReportedIsBackedUpWithItsClipsFromTheRecordTab() throws Exception {
        server.setVip(ID, true);
        launch();
        long start = System.currentTimeMillis() - 9 * 3600000L;
        long id = storeNight(start, 420);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get(); // its daily sync reports the night
        // Exactly one sleep report, sent by MainActivity's setup.
        assertEquals(1, server.requests("basis/sleep_report").size());
        recordTab(main).mBackupLayout.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> SampleDbHelper.getInstance(app).querySectionPushed(id) == 2);
        assertEquals(2, server.nights(ID).get(0).getAsJsonArray("noise").size());

        freshInstall();
        launch();
        RecordDayFragment tab = recordTab(Robolectric.buildActivity(MainActivity.class).setup().visible().get());
        await(() -> tab.recycler.getChildCount() == 1);
        assertEquals(2, clips(id).size());
    }
}
