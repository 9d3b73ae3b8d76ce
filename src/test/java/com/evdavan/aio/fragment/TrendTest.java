/*
 * Robolectric tests of the trends tab's week and month pages and of the all-time history screen,
 * checked against nights written straight into the app's sample database. Each test stores nights
 * with storeNight, placed in time by shownSunday with at, or by dayOfMonth, then sets or leaves
 * the VIP preference and opens MainActivity. It then reaches the page with tab or monthTab and
 * polls the bar chart through points and bars until the expected values appear. The app's database
 * singletons and Rx schedulers are process-wide, so freshApp and tearDown reset them around every
 * test. They also reset the shared stub server, so no test sees another's nights.
 */
package com.evdavan.aio.fragment;

import static com.evdavan.aio.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.evdavan.aio.Fixtures;
import com.evdavan.aio.R;
import com.evdavan.aio.Screens;
import com.evdavan.aio.activity.HistoryAllActivity;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.record.VipResultActivity;
import com.evdavan.aio.viewmodel.MainViewModel;
import com.evdavan.aio.vip.BackupHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.audio.db.Mp3DbHelper;
import app.audio.db.NoteDbHelper;
import app.audio.db.SampleDbHelper;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;
import util.TimeFormatter;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

/** The trends tab (week and month pages) and the all-time history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrendTest {

    /**
     * The Robolectric application of the current test; the app's database helpers must be rebuilt
     * against it, which is why freshApp forgets the old instances.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The app keeps its databases and preferences in singletons: point them at this test's fresh app, and
     * leave neither them nor the shared server holding this test's nights.
     */
    @Before
    public void freshApp() throws Exception {
        // Runs before any helper is touched, so the first getInstance in this test builds a helper
        // bound to this test's application rather than a previous one.
        forgetDatabases();
        // Both the io and main-thread schedulers become trampoline, so Rx chains run synchronously
        // on the calling thread and the loaders finish within a looper idle.
        RxJavaPlugins.setIoSchedulerHandler(sch -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(sch -> Schedulers.trampoline());
        StubServer.shared().reset();
    }

    @After
    public void tearDown() throws Exception {
        // Restores the default schedulers so tests in other classes do not inherit the synchronous
        // ones.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        StubServer.shared().reset();
        forgetDatabases();
    }

    /**
     * Nulls each static field whose declared type is exactly the helper class itself, which is the
     * cached singleton; fields of any other type, including subclasses, are left alone.
     */
    static void forgetDatabases() throws Exception {
        for (Class<?> c : new Class<?>[]{SampleDbHelper.class, NoteDbHelper.class, Mp3DbHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Taps the main screen's tab and returns its page of that class. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(MainActivity activity, int tab, Class<T> page) {
        // The click only posts the fragment switch; idling the main looper commits it before the
        // fragment manager is searched.
        activity.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Matches the exact class, not subclasses, and returns null when no such page is attached
        // yet.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == page) return (T) f;
        }
        return null;
    }

    /**
     * Looks up the card first and then its bar_chart, because every card reuses the same chart id;
     * it throws if the page's view is not created yet.
     */
    static BarChart bars(Fragment page, int card) {
        return page.getView().findViewById(card).findViewById(R.id.bar_chart);
    }

    /**
     * A night as the sleep button and the recording service store it: section row, a sample a minute, end mark,
     * and the result page's score (none when negative: a night the result page never saw).
     */
    static long storeNight(Context ctx, long start, int minutes, float score) {
        // Fixtures writes the section, samples and end mark; only the returned section id is
        // needed here to attach a score.
        long id = Fixtures.storeNight(ctx, start, minutes, "[]");
        // A negative score skips the update, leaving a night that has no score, as
        // weekScoreAverageLeavesOutUnscoredNights relies on.
        if (score >= 0) SampleDbHelper.getInstance(ctx).updateSectionScore(id, -1, score, ContextUtil.getVersionCode(ctx));
        return id;
    }

    /** Sunday 00:00 of the week the week page opens on (on a Sunday it opens on the week before). */
    static Calendar shownSunday() {
        // Calendar.SUNDAY is 1 and DAY_OF_WEEK runs 1 to 7, so adding SUNDAY minus today's day
        // lands on this week's Sunday. On a Wednesday (4) that adds -3. On a Sunday the line
        // before first steps back to Saturday (7), and the add then gives -6, the Sunday a week
        // earlier.
        Calendar c = Calendar.getInstance();
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) c.add(Calendar.DATE, -1);
        c.add(Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static long at(Calendar sunday, int day, int hour, int minute) {
        // The clone keeps the caller's Sunday unchanged across calls. Day may be negative: -7 is
        // the Sunday before, and seconds and milliseconds stay zero from shownSunday.
        Calendar c = (Calendar) sunday.clone();
        c.add(Calendar.DATE, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    /** The chart's points as "x=y". */
    static List<String> points(Chart<?> chart) {
        List<String> res = new ArrayList<>();
        // A chart that has not received data yet yields an empty list, so await conditions on
        // points simply keep polling instead of failing.
        if (chart.getData() == null) return res;
        IDataSet<? extends Entry> set = chart.getData().getDataSetByIndex(0);
        // Only the first data set is read; x is truncated to an int day index and y keeps its
        // float form, for example 7.5 hours giving "0=7.5".
        for (int i = 0; i < set.getEntryCount(); i++) res.add((int) set.getEntryForIndex(i).getX() + "=" + set.getEntryForIndex(i).getY());
        return res;
    }

    static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void vipSeesTheirWeeksAndMovesBetweenThem() throws Exception {
        // Averages of this week: scores (7+8)/2 = 7.5, bedtimes 23:00 and 22:00 give 22:30, and
        // wake times 06:30 and 06:00 give 06:15.
        Calendar sunday = shownSunday();
        storeNight(context, at(sunday, 0, 23, 0), 450, 7f);     // Sunday 23:00-06:30, 7.5 h
        storeNight(context, at(sunday, 2, 22, 0), 480, 8f);     // Tuesday 22:00-06:00, 8 h
        storeNight(context, at(sunday, -7, 23, 30), 420, 6f);   // week before: Sunday 23:30-06:30, 7 h
        // The week before averages bedtimes 23:30 and 00:30 across midnight to 00:00, and scores
        // (6+5)/2 = 5.5; the 00:30 start is charted on day 1, Monday.
        storeNight(context, at(sunday, -5, 0, 30), 360, 5f);    // Tuesday 00:30 counts to Monday: 6 h
        PreferenceUtil.putIntPref("key_int_is_vip", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrendWeekFragment week = tab(activity, R.id.trends, TrendWeekFragment.class);
        // The chart loads asynchronously; waiting for both points makes sure the averages shown
        // beside it belong to the same load.
        await(() -> points(bars(week, R.id.chart_dur)).size() == 2);
        View cards = week.getView().findViewById(R.id.history_layout);
        // Without the page's colour the screenshot of the card area alone would have a transparent
        // background.
        cards.setBackgroundColor(0xff161b33); // the page's colour, drawn by the activity behind it
        Screens.shot(cards, "trend_week_vip");
        assertEquals(Arrays.asList("0=7.5", "2=8.0"), points(bars(week, R.id.chart_dur)));
        assertEquals("7.5", text(week, R.id.score_average));
        assertEquals("22:30", text(week, R.id.sleep_time_average));
        assertEquals("06:15", text(week, R.id.wake_up_average));
        // Kept so that going back one week and forward again can be checked to land on the same
        // week label.
        String shown = text(week, R.id.time);

        week.getView().findViewById(R.id.previous).performClick();
        await(() -> points(bars(week, R.id.chart_dur)).contains("1=6.0"));
        assertEquals(Arrays.asList("0=7.0", "1=6.0"), points(bars(week, R.id.chart_dur)));
        assertEquals("5.5", text(week, R.id.score_average));
        assertEquals("00:00", text(week, R.id.sleep_time_average));
        week.getView().findViewById(R.id.next).performClick();
        await(() -> points(bars(week, R.id.chart_dur)).contains("2=8.0"));
        assertEquals(shown, text(week, R.id.time));
    }

    /**
     * The date is set to the 1st before the month shift so the shift starts from a day that exists
     * in every month; the day is set after. For example dayOfMonth(1, 10, 22) is 22:00 on the 10th
     * of last month.
     */
    static long dayOfMonth(int monthsAgo, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, -monthsAgo);
        c.set(Calendar.DATE, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void vipSeesTheirMonthsAndMovesBetweenThem() throws Exception {
        // On the month chart x is the day of the month minus one, so the 1st gives "0=7.0" and the
        // 10th of last month "9=8.0".
        storeNight(context, dayOfMonth(0, 1, 23), 420, 7f);
        storeNight(context, dayOfMonth(1, 10, 22), 480, 8f);
        PreferenceUtil.putIntPref("key_int_is_vip", 1);
        // The controller is kept so the screen can be recreated later in the test.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TrendMonthFragment month = monthTab(screen.get());
        await(() -> points(bars(month, R.id.chart_dur)).equals(Arrays.asList("0=7.0")));
        Screens.shot(screen.get(), "trend_month_vip");
        String shown = text(month, R.id.time);
        month.getView().findViewById(R.id.previous).performClick();
        await(() -> points(bars(month, R.id.chart_dur)).equals(Arrays.asList("9=8.0")));
        month.getView().findViewById(R.id.next).performClick();
        await(() -> points(bars(month, R.id.chart_dur)).equals(Arrays.asList("0=7.0")));
        assertEquals(shown, text(month, R.id.time));

        // a configuration change (a rotation) builds the screen anew: the month page still shows the nights (seen so, unmended)
        TrendMonthFragment again = monthTab(screen.recreate().get());
        await(() -> points(bars(again, R.id.chart_dur)).equals(Arrays.asList("0=7.0")));
    }

    /**
     * The month page is the second tab of the TabLayout, which exists only once the week page is
     * shown; tab is called again afterwards merely to find the month fragment after the idle.
     */
    static TrendMonthFragment monthTab(MainActivity activity) {
        tab(activity, R.id.trends, TrendWeekFragment.class);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        return tab(activity, R.id.trends, TrendMonthFragment.class);
    }

    @Test
    public void aNightAddedOrDeletedRefreshesTheWeek() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar day = shownSunday();                              // the shown week always holds yesterday
        int days = 0;
        // Counts days from the shown Sunday to yesterday by day of year. For example, if today is
        // Wednesday, yesterday is Tuesday and x is 2.
        for (Calendar c = shownSunday(); c.get(Calendar.DAY_OF_YEAR) != yesterday.get(Calendar.DAY_OF_YEAR); c.add(Calendar.DATE, 1)) days++;
        final int x = days;
        storeNight(context, at(day, x, 12, 0), 90, 5f);        // a nap
        PreferenceUtil.putIntPref("key_int_is_vip", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrendWeekFragment week = tab(activity, R.id.trends, TrendWeekFragment.class);
        // 90 minutes plot as 1.5 hours.
        await(() -> points(bars(week, R.id.chart_dur)).equals(Arrays.asList(x + "=1.5")));

        // A night ends: the recording stores it and opens the result page, as SleepingActivity does.
        long night = storeNight(context, at(day, x, 22, 0), 480, 8f);
        Intent result = new Intent(context, VipResultActivity.class).putExtra(VipResultActivity.EXTRA_SECTION_END_ID, night);
        // Setting up the result screen is what the week page must react to; the await below fails
        // if the chart keeps showing 1.5.
        Robolectric.buildActivity(VipResultActivity.class, result).setup();
        await(() -> points(bars(week, R.id.chart_dur)).equals(Arrays.asList(x + "=8.0")));

        // The night is deleted on the record tab.
        RecordDayFragment records = tab(activity, R.id.record, RecordDayFragment.class);
        // The record list shows both the nap and the night on that day.
        await(() -> records.recycler.getAdapter().getItemCount() == 2);
        List<?> rows = ((BaseQuickAdapter<?, ?>) records.recycler.getAdapter()).getData();
        // The list order is not fixed here, so the row is chosen by the night's section id.
        int row = ((SectionModel) rows.get(0)).section_id == night ? 0 : 1;
        // Scrolling and idling bind the row's view holder; findViewHolderForAdapterPosition
        // returns null for rows not laid out.
        records.recycler.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        records.recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the deletion confirmed in the dialog, only the nap remains for that day.
        await(() -> points(bars(week, R.id.chart_dur)).equals(Arrays.asList(x + "=1.5")));
    }

    @Test
    public void allTimeHistoryShowsTheServersMonths() throws Exception {
        PreferenceUtil.putIntPref("key_int_is_vip", 1);
        storeNight(context, dayOfMonth(2, 10, 23), 420, 6f);
        // 1800000 ms is 30 minutes, so this night starts at 22:30 and the next at 23:30, both
        // waking around the average.
        storeNight(context, dayOfMonth(1, 5, 22) + 1800000L, 480, 8f);
        storeNight(context, dayOfMonth(1, 12, 23) + 1800000L, 360, 7f);
        long last = storeNight(context, dayOfMonth(0, 1, 23), 450, 9f);
        NoteDbHelper.getInstance(context).saveAction(last, 1, 2);
        // The nights are backed up (the record tab's backup), then the monthly rows come back as MainViewModel syncs them.
        BackupHelper.uploadSectionsAndSounds(context, SampleDbHelper.getInstance(context).querySectionsNotFullyPushed());
        // Runs the same sync MainViewModel performs, so the monthly rows the server returns for
        // the uploaded nights are in place before the history screen opens.
        new MainViewModel().loadTrendAllData(context);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.trends, TrendWeekFragment.class);
        main.findViewById(R.id.all_container).performClick();
        // The history screen is started through an intent; it is built from that intent just as
        // Android would build it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        HistoryAllActivity history = Robolectric.buildActivity(HistoryAllActivity.class, intent).setup().get();
        // The loading view is hidden once the server's months have arrived, so the chart is
        // complete from here on.
        await(() -> history.findViewById(R.id.loading).getVisibility() == View.GONE);
        Screens.shot(history, "history_all");
        assertEquals(Arrays.asList("1=7.0", "2=7.0", "3=7.5"), points(history.findViewById(R.id.chart_duration)));
        assertEquals("7.5", ((TextView) history.findViewById(R.id.score_average)).getText().toString());
        assertEquals("7 h 10 min", ((TextView) history.findViewById(R.id.duration_average)).getText().toString().trim());
        assertEquals(TimeFormatter.formatTime(dayOfMonth(0, 1, 23)), ((TextView) history.findViewById(R.id.sleep_time_average)).getText().toString());
        assertEquals(TimeFormatter.formatTime(dayOfMonth(0, 1, 6) + 600000L), ((TextView) history.findViewById(R.id.wake_up_average)).getText().toString());
        assertEquals(Arrays.asList("0=2.0", "1=0.0", "2=0.0", "3=0.0", "4=0.0"), points(history.findViewById(R.id.chart_notes)));
    }

    @Test
    public void weekScoreAverageLeavesOutUnscoredNights() throws Exception {
        Calendar sunday = shownSunday();
        storeNight(context, at(sunday, 1, 23, 0), 480, 8f);
        storeNight(context, at(sunday, 3, 22, 0), 420, -1f);    // never scored
        PreferenceUtil.putIntPref("key_int_is_vip", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrendWeekFragment week = tab(activity, R.id.trends, TrendWeekFragment.class);
        await(() -> points(bars(week, R.id.chart_dur)).size() == 2);
        assertEquals("8.0", text(week, R.id.score_average));
        assertEquals("7 h 30 min", text(week, R.id.duration_average).trim());
    }

    @Test
    public void notVipSeesTheSampleWeek() throws Exception {
        // This night must not show up: without the VIP preference the page shows its fixed sample
        // week instead of stored nights.
        storeNight(context, at(shownSunday(), 0, 23, 0), 450, 7f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrendWeekFragment week = tab(activity, R.id.trends, TrendWeekFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.shot(activity, "trend_week_sample");
        assertEquals(Arrays.asList("0=6.2", "1=10.3", "2=10.7", "3=7.9", "4=8.6", "5=10.5", "6=6.1"), points(bars(week, R.id.chart_dur)));
        assertEquals("8.5", text(week, R.id.score_average));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_subscribe_mask_container).getVisibility());
        String shown = text(week, R.id.time);
        // The sample week cannot be left, so the label is unchanged after tapping previous.
        week.getView().findViewById(R.id.previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, text(week, R.id.time));
        activity.findViewById(R.id.all_container).performClick();
        // Without VIP, the all-time entry starts some screen other than the history.
        assertNotEquals(HistoryAllActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
