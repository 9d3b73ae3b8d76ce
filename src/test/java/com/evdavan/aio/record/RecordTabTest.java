/*
 * Robolectric tests of the main screen's record tab, the night details screen, the clip dialog and
 * the audio manager. storeNight writes a night straight into the app's databases and clip folder.
 * Each test then opens the screens and checks their views against what the databases hold
 * afterwards. freshApp drops the cached database helpers and player so they rebuild on this test's
 * application, gives each test its own Android id, and points a new RetrofitClient at the backup
 * server's root. It also runs Rx io work synchronously; tearDown restores the previous client and
 * URL. at, day and span derive the expected times, calendar keys and time ranges.
 */
package com.evdavan.aio.record;

import static com.evdavan.aio.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.evdavan.aio.Fixtures;
import com.evdavan.aio.R;
import com.evdavan.aio.Screens;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.activity.ManageAudioActivity;
import com.evdavan.aio.adapter.RecordDayAdapter;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.fragment.RecordDayFragment;
import com.evdavan.aio.network.RetrofitClient;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.vip.BackupHelper;
import com.evdavan.aio.vip.NoiseVipActivity;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.play.Mp3Paths;
import com.evdavan.control.play.SoundPlayer;
import com.evdavan.view.NoiseDetailDialog;
import com.haibin.calendarview.CalendarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import app.audio.db.Mp3DbHelper;
import app.audio.db.NoteDbHelper;
import app.audio.db.SampleDbHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import util.NotificationHelper;
import util.PreferenceKeys;
import util.TimeFormatter;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

/** Stored nights browsed, opened, listened to and deleted from the main screen's record tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordTabTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The app keeps its databases, preferences and player in singletons: point them at this test's app. */
    @Before
    public void freshApp() {
        // Nulling these static instance fields makes each getInstance build a new object on the
        // current test's application rather than reuse one bound to an earlier test's application
        // and files.
        ReflectionHelpers.setStaticField(SampleDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(Mp3DbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(NoteDbHelper.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(SoundPlayer.class, "instance", null);
        // a user of the replacement server of its own (the Android id the app sends once the privacy dialog was agreed to)
        PreferenceUtil.setPrivacyDialogShown(true);
        // The nanoTime suffix gives each test a distinct Android id, so nights a test backs up or
        // deletes on the server are not seen by another test.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "record-" + System.nanoTime());
        // the API client at the server the backup (whose address is fixed when its class loads) talks to
        appClient = RetrofitClient.getInstance();
        // The current client and URL are kept so tearDown can put them back.
        appServer = RetrofitClient.BASE_URL;
        // Stripping the "basis/sync_report" path from the backup's report URL leaves the server's
        // root, so API calls and backups reach the same server.
        RetrofitClient.BASE_URL = BackupHelper.SYNC_REPORT_URL.replace("basis/sync_report", "");
        // The new instance is constructed after BASE_URL changed, so calls through getInstance use
        // it.
        ReflectionHelpers.setStaticField(RetrofitClient.class, "INSTANCE", ReflectionHelpers.callConstructor(RetrofitClient.class));
        // io work runs at once, so none is left running into the next test; results still reach the main thread later
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    private RetrofitClient appClient;
    private String appServer;

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RetrofitClient.BASE_URL = appServer;
        ReflectionHelpers.setStaticField(RetrofitClient.class, "INSTANCE", appClient);
    }

    /** A night as the app stores it: the sleep button's section row, a sample a minute, the end mark, clips. */
    static long storeNight(Context ctx, long start, int minutes, int... clipLabels) throws Exception {
        // Stores the section row and its samples and returns the section id that the clips and
        // score below are attached to.
        long sectionId = Fixtures.storeNight(ctx, start, minutes, "[1, 3]");
        Mp3DbHelper mp3 = Mp3DbHelper.getInstance(ctx);
        for (int i = 0; i < clipLabels.length; i++) {
            // Clip i starts (i + 1) × 1800000 ms, every 30 minutes after the start: for a 23:10
            // start, clips begin at 23:40, 00:10, 00:40.
            long clipStart = start + (i + 1) * 1800000L;
            File file = new File(Mp3Paths.newMp3Path(ctx, clipStart));
            // 2048 zero bytes make a real file whose nonzero length insertMp3 stores.
            Files.write(file.toPath(), new byte[2048]);
            long id = mp3.insertMp3(file.getName(), file.length(), clipStart, 8000L, 52L, i / 2 + 1, 12f, "[40.0,55.0,48.0]", sectionId);
            // A label of 0 keeps the label insertMp3 gave; in these tests label 2 counts as
            // snoring and 1 as dream talk, so labels 2, 1, 2 give two snoring clips and one
            // dream-talk clip.
            if (clipLabels[i] != 0) mp3.updateLabelIndex(id, clipLabels[i]);
        }
        // the result page, once the night is kept: reads it (bars and fall-asleep time are stored) and scores it
        SampleDbHelper db = SampleDbHelper.getInstance(ctx);
        db.querySection(sectionId);
        // The 7.5 score is what the details card is later expected to show first.
        db.updateSectionScore(sectionId, -1, 7.5f, ContextUtil.getVersionCode(ctx));
        return sectionId;
    }

    List<ManageAudioEntity.AudioEntity> clipsOf(long sectionId) {
        return Mp3DbHelper.getInstance(context).queryBySectionCompat(sectionId, true, ContextUtil.getVersionCode(context));
    }

    String clipCount(int n) {
        // The expected clip-count text, the record_clips string formatted with n.
        return String.format(context.getString(R.string.record_clips), n);
    }

    static String span(long start, long end) {
        return TimeFormatter.formatTime(start) + " - " + TimeFormatter.formatTime(end);
    }

    static long at(int daysAgo, int hour, int minute) {
        // Local time daysAgo days back at hour:minute with seconds and milliseconds zeroed; at(1,
        // 23, 10) is yesterday at 23:10:00.000.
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
        // Gives the calendar's "yyyyMMdd" key; Calendar months count from 0, hence the +1, so 5
        // March becomes "20xx0305".
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }

    /** The days the calendar marks ("yyyyMMdd"). */
    static TreeSet<String> marks(CalendarView view) {
        // Reads the CalendarView's private "schemes" map, whose keys are the marked days, sorted
        // by the TreeSet.
        return new TreeSet<>(ReflectionHelpers.<Map<String, ?>>getField(view, "schemes").keySet());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static RecordDayFragment openRecordTab(MainActivity activity) throws Exception {
        // Taps the record tab and idles so the fragment transaction commits, then searches the
        // fragments; the last match wins and the result is null when none is found.
        activity.findViewById(R.id.record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecordDayFragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecordDayFragment) found = (RecordDayFragment) f;
        }
        return found;
    }

    /** The record tab's first night of the selected day, opened by a tap. */
    static VipRecordDetailsActivity openFirstNight() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordDayFragment tab = openRecordTab(main);
        // The tab loads nights asynchronously, so rows are awaited before one is tapped.
        await(() -> tab.recycler.getChildCount() > 0);
        while (shadowOf(main).getNextStartedActivity() != null) ; // what the main screen opened itself
        tab.recycler.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The details screen is built from the Intent the row tap started, as the system would.
        VipRecordDetailsActivity details = Robolectric.buildActivity(VipRecordDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    @Test
    public void calendarMarksEachNightsDayAndSelectsTheLast() throws Exception {
        long lastNight = at(1, 23, 10);
        storeNight(context, lastNight, 420, 2, 1);
        storeNight(context, at(3, 6, 59), 60);  // before 07:00: counts to the day before
        storeNight(context, at(3, 7, 0), 60);   // from 07:00: its own day
        storeNight(context, at(12, 22, 0), 400); // before a non-VIP user's 7 days
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordDayFragment tab = openRecordTab(activity);
        await(() -> tab.recycler.getChildCount() > 0);

        // Expected marks: yesterday; three days ago for the 07:00 night; four days ago for the
        // 06:59 night, which counts to the day before. The twelve-day-old night is left unmarked.
        assertEquals(new TreeSet<>(Arrays.asList(day(lastNight), day(at(3, 12, 0)), day(at(4, 12, 0)))), marks(tab.calendarView));
        // The most recent marked day is selected.
        assertEquals(day(lastNight), tab.calendarView.getSelectedCalendar().toString());
        Screens.shot(activity, "record_tab");
    }

    @Test
    public void aDayShowsItsNights() throws Exception {
        long night = at(1, 23, 10);
        long id = storeNight(context, night, 420, 2, 1, 2);
        storeNight(context, at(1, 14, 0), 60); // a nap the same day, listed after the night
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordDayFragment tab = openRecordTab(activity);
        await(() -> tab.recycler.getChildCount() == 2);

        View row = tab.recycler.getChildAt(0);
        // 420 minutes is 7 h, so the row reads 23:10 - 06:10.
        assertEquals(span(night, night + 420 * 60000L), text(row, R.id.time));
        // 420 of 480 goal minutes is 0.875, shown as "87".
        assertEquals("87", text(row, R.id.progress_text)); // 7 h of an 8 h goal
        SectionModel stored = SampleDbHelper.getInstance(context).querySection(id);
        // Time asleep is the stored deep, light and REM sample counts, one minute each.
        long slept = (stored.deepCount + stored.lightCount + stored.remCount) * 60000L;
        assertTrue(slept > 0);
        assertEquals(NotificationHelper.formatDurationMinutes(slept), text(row, R.id.first_text));
        assertEquals(NotificationHelper.formatDurationMinutes(stored.fallAsleepDuration), text(row, R.id.second_text));
        assertEquals(clipCount(2), text(row, R.id.snoring));
        assertEquals(clipCount(1), text(row, R.id.dream_talk));
        assertEquals(span(at(1, 14, 0), at(1, 15, 0)), text(tab.recycler.getChildAt(1), R.id.time));
    }

    @Test
    public void vipSeesAllDaysAndABackedUpNightComesBackFromTheServer() throws Exception {
        PreferenceUtil.putIntPref(VipSettings.KEY_IS_VIP, 1);
        storeNight(context, at(12, 22, 0), 400);
        long start = at(1, 23, 10);
        long id = storeNight(context, start, 420, 2, 1);
        // The upload must succeed before the local copy is removed, since the tab below can only
        // get the night back from the server.
        assertTrue(BackupHelper.uploadSectionAndSounds(context, SampleDbHelper.getInstance(context).querySection(id)));
        SleepingActivity.clearSectionMp3(context, id, ContextUtil.getVersionCode(context)); // as on a new phone
        SampleDbHelper.getInstance(context).deleteSection(id);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordDayFragment tab = openRecordTab(activity);
        await(() -> tab.recycler.getChildCount() > 0);

        // Being VIP, the twelve-day-old night is marked too, next to the night restored from the
        // server.
        assertEquals(new TreeSet<>(Arrays.asList(day(at(12, 22, 0)), day(start))), marks(tab.calendarView));
        assertEquals(day(start), tab.calendarView.getSelectedCalendar().toString());
        View row = tab.recycler.getChildAt(0);
        assertEquals(span(start, start + 420 * 60000L), text(row, R.id.time));
        // Labels 2 and 1 give one snoring clip.
        assertEquals(clipCount(1), text(row, R.id.snoring));
        // The restored section is back in the local database with the same id and start time.
        assertEquals(start, SampleDbHelper.getInstance(context).querySection(id).sectionStartDate);
    }

    @Test
    public void openANightShowsItsCardsSharesAndReports() throws Exception {
        PreferenceUtil.putIntPref(VipSettings.KEY_IS_VIP, 1); // the notes card is VIP's
        long start = at(1, 23, 10);
        long id = storeNight(context, start, 420, 2, 1, 2);
        NoteDbHelper.getInstance(context).saveText(id, "late coffee");
        NoteDbHelper.getInstance(context).saveAction(id, 2, 3);
        VipRecordDetailsActivity details = openFirstNight();
        View cards = details.findViewById(R.id.scroll_container);
        Screens.shot(cards, "record_details");

        // The score text begins with the stored 7.5.
        assertEquals("7.5", text(cards, R.id.score_text_view).substring(0, 3));
        assertEquals(TimeFormatter.formatTime(start), text(cards, R.id.start_text));
        assertEquals(NotificationHelper.formatDurationMinutes(SampleDbHelper.getInstance(context).querySection(id).fallAsleepDuration),
                text(cards, R.id.sleep_after_text));
        assertEquals("87", text(cards, R.id.goal_progress_text));
        // Three clips were stored for this night.
        assertEquals(3, ((RecyclerView) cards.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("late coffee", text(cards, R.id.text_note_edit));
        assertEquals(2, ((RecyclerView) cards.findViewById(R.id.factor_pos_recycler)).getAdapter().getItemCount());

        details.findViewById(R.id.share_image).performClick();
        // The share is started asynchronously, so the test peeks until it appears before taking
        // it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("sid=" + id));

        cards.findViewById(R.id.error_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((TextView) report.findViewById(R.id.feedback_edit)).setText("no snoring that night");
        report.findViewById(R.id.dialog_ok).performClick();
        // The report is done once the stored section's feedback field becomes 1.
        await(() -> SampleDbHelper.getInstance(context).querySection(id).feedback == 1);
    }

    @Test
    public void clipDialogPlaysGainsFavouritesLabelsSavesAndDeletes() throws Exception {
        PreferenceUtil.putIntPref(VipSettings.KEY_IS_VIP, 1);
        // The clip dialog needs these permissions before it plays or saves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NoiseDetailDialog.PERMISSIONS);
        long id = storeNight(context, at(1, 23, 10), 420, 2, 1);
        ManageAudioEntity.AudioEntity clip = clipsOf(id).get(0);
        File file = new File(Mp3Paths.findMp3Path(context, clip.fileName));
        // Registers the clip file with ShadowMediaPlayer as 8000 ms long, so the player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        VipRecordDetailsActivity details = openFirstNight();
        RecyclerView clips = details.findViewById(R.id.recycler);
        clips.getChildAt(0).findViewById(R.id.player_image).performClick();
        NoiseDetailDialog dialog = (NoiseDetailDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SoundPlayer.PlayState.Playing, SoundPlayer.getInstance().playState);
        assertTrue(dialog.findViewById(R.id.player_image).isSelected());
        Screens.shot(dialog, "clip_dialog");

        dialog.findViewById(R.id.volume_image).performClick();
        ((SeekBar) dialog.findViewById(R.id.volume_gain)).setProgress(1500);
        // The gain bar's position is passed straight to the player as its loudness gain.
        assertEquals(1500, SoundPlayer.getInstance().loudnessGain);
        assertEquals("50%", text(dialog.findViewById(android.R.id.content), R.id.volume_ratio));

        dialog.findViewById(R.id.favorite_image).performClick();
        // Choosing bruxism stores label 4 on the clip, as asserted below.
        press(dialog.findViewById(R.id.bruxism));
        ManageAudioEntity.AudioEntity stored = clipsOf(id).get(0);
        assertTrue(stored.isFavorite);
        assertEquals(4, stored.labelIndex);

        dialog.findViewById(R.id.save_container).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast names the folder under Music where the copy was saved, followed by the clip's
        // file name.
        assertEquals(context.getString(R.string.result_activity_toast_save_succ) + " Music/evdavan/sleepnoises/" + clip.fileName,
                ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.del_image).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Of the night's two clips one is left, its file is gone and the dialog has closed.
        assertEquals(1, clipsOf(id).size());
        assertTrue(!file.exists());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void clipLabelAndSaveAreVipOnly() throws Exception {
        long id = storeNight(context, at(1, 23, 10), 420, 2);
        VipRecordDetailsActivity details = openFirstNight();
        // Waiting for the token first puts the newUser write below after the launch's server
        // answer has been handled.
        await(() -> !PreferenceUtil.getStringPref("UpgradeHelper_token", "").isEmpty()); // the server said: a new user
        PreferenceUtil.putIntPref(PreferenceKeys.newUser, 0); // not a first install (a new user's clips are locked)
        ((RecyclerView) details.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.mp3_progress_container).performClick();
        NoiseDetailDialog dialog = (NoiseDetailDialog) ShadowDialog.getLatestDialog();
        press(dialog.findViewById(R.id.bruxism));
        // A non-VIP user's label tap leaves the box unchecked and the stored label at 2, and opens
        // the VIP screen instead.
        assertTrue(!((Checkable) dialog.findViewById(R.id.bruxism)).isChecked());
        assertEquals(2, clipsOf(id).get(0).labelIndex);
        assertEquals(NoiseVipActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.save_container).performClick();
        assertEquals(NoiseVipActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    /** What TrendWeekFragment reloads on. */
    public static class SectionEvents {
        /**
         * Section ids from every SectionEvent posted while registered.
         */
        final List<Long> ids = new ArrayList<>();

        @Subscribe
        public void on(RecordFragment.SectionEvent event) {
            ids.add(event.sectionId);
        }
    }

    @Test
    public void deletingABackedUpNightRemovesRowsClipsAndMarkAndTellsTrends() throws Exception {
        PreferenceUtil.putIntPref(VipSettings.KEY_IS_VIP, 1); // VIP trends show the stored nights
        long start = at(1, 23, 10);
        long id = storeNight(context, start, 420, 2, 1);
        SampleDbHelper.getInstance(context).updatePushed(id, 2); // as a backup leaves it
        File clipDir = new File(Mp3Paths.getMp3Dir(context));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordDayFragment tab = openRecordTab(main);
        await(() -> tab.recycler.getChildCount() > 0);
        SectionEvents trends = new SectionEvents();
        // Registering only after the tab has loaded means only the deletion's events are
        // collected.
        EventBus.getDefault().register(trends);

        tab.recycler.getChildAt(0).findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> !trends.ids.isEmpty());
        // Unregistering keeps this subscriber off the default bus in later tests.
        EventBus.getDefault().unregister(trends);

        assertTrue(SampleDbHelper.getInstance(context).querySectionDigests().isEmpty());
        assertEquals(0, SampleDbHelper.getInstance(context).querySectionMark(id)); // the row goes once the server deleted it
        assertEquals(0, clipsOf(id).size());
        // Both clip files of the night are deleted from the clip folder.
        assertEquals(0, clipDir.list().length);
        assertTrue(marks(tab.calendarView).isEmpty());
        // Exactly one event, carrying the deleted night's id.
        assertEquals(Collections.singletonList(id), trends.ids);
        assertTrue(((RecordDayAdapter) tab.recycler.getAdapter()).getData().isEmpty());
    }

    static List<ManageAudioEntity> groups(ManageAudioActivity manage) {
        List<ManageAudioEntity> groups = new ArrayList<>();
        // The adapter's data mixes date groups with other nodes; only the ManageAudioEntity groups
        // are kept.
        for (Object node : ((BaseQuickAdapter<?, ?>) ((RecyclerView) manage.findViewById(R.id.recycler)).getAdapter()).getData()) {
            if (node instanceof ManageAudioEntity) groups.add((ManageAudioEntity) node);
        }
        return groups;
    }

    static int clips(ManageAudioActivity manage) {
        int n = 0;
        // Total clips shown, summed over each group's data.
        for (ManageAudioEntity group : groups(manage)) n += group.data.size();
        return n;
    }

    static void press(View box) {
        box.setPressed(true);
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manageAudioGroupsFiltersSortsAndBatchDeletes() throws Exception {
        // The older night has clips labelled 2 and 0, the newer one 2, 1, 2: five clips in two
        // date groups; only the older night's second clip is made a favourite.
        long older = storeNight(context, at(3, 0, 30), 300, 2, 0); // clips of a night on one date
        long id = storeNight(context, at(1, 0, 30), 300, 2, 1, 2);
        Mp3DbHelper.getInstance(context).updateFavorite(clipsOf(older).get(1).mp3Id, true);
        VipRecordDetailsActivity details = openFirstNight();
        details.findViewById(R.id.manage_audios).performClick();
        Intent intent = shadowOf(details).getNextStartedActivityForResult().intent;
        ManageAudioActivity manage = Robolectric.buildActivity(ManageAudioActivity.class, intent).setup().get();
        // Groups appear newest date first until sort is pressed.
        await(() -> groups(manage).size() == 2);
        assertEquals(day(at(1, 0, 30)), day(groups(manage).get(0).date));
        Screens.shot(manage, "manage_audio");

        press(manage.findViewById(R.id.sort));
        assertEquals(day(at(3, 0, 30)), day(groups(manage).get(0).date));
        press(manage.findViewById(R.id.favorite));
        // The favourite filter leaves only the older night's second clip.
        assertEquals(1, clips(manage));
        press(manage.findViewById(R.id.favorite));
        press(manage.findViewById(R.id.snoring));
        // With favourite off again, the snoring filter shows the three label-2 clips: one from the
        // older night, two from the newer.
        assertEquals(3, clips(manage));

        // Select-all and delete remove only the three shown snoring clips, leaving one clip per
        // night and two files.
        press(manage.findViewById(R.id.all_check));
        manage.findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> clips(manage) == 0);
        assertEquals(1, clipsOf(id).size());
        assertEquals(1, clipsOf(older).size());
        assertEquals(2, new File(Mp3Paths.getMp3Dir(context)).list().length);
    }
}
