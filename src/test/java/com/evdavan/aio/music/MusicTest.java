/*
 * Robolectric tests of the soundscape feature: loading the sound list from a stub server, playback
 * through the proxy and the player service, the sleep timer, notification controls, and making,
 * saving, playing and deleting mixes. The class starts its own stub server so that one test can
 * take it offline, and it points RetrofitClient at it for each test and back at the shared server
 * afterwards. The player, mix and timer state live in process-wide singletons, so resetMusic
 * clears them before and after every test; bindPlayer then wires a fresh MusicPlayService to the
 * app's bind calls. Screens opened by the app are built from its started intents through next, and
 * their controllers are kept in CONTROLLERS so tests can pause, resume and recreate them.
 * MediaPlayer timing runs on the paused main looper, advanced by idle, while network and Room work
 * runs on real threads that await polls for.
 */
package com.evdavan.aio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdavan.aio.R;
import com.evdavan.aio.Screens;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.activity.MixActivity;
import com.evdavan.aio.activity.MusicListActivity;
import com.evdavan.aio.activity.MusicPlayActivity;
import com.evdavan.aio.bean.MixPartEntity;
import com.evdavan.aio.bean.MixPlayerEntity;
import com.evdavan.aio.bean.MixSingleEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.music.entity.MixEntity;
import com.evdavan.aio.music.entity.PlaybackMode;
import com.evdavan.aio.music.service.MusicPlayService;
import com.evdavan.aio.music.utils.ClockSongUtils;
import com.evdavan.aio.music.utils.HttpProxyUtils;
import com.evdavan.aio.network.RetrofitClient;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.viewmodel.MusicListViewModel;
import com.evdavan.aio.viewmodel.MusicViewModelStoreOwner;
import com.evdavan.control.musicdb.MusicDb;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import util.JsonUtil;
import util.MixPlayerUtils;
import util.ui.PreferenceUtil;

/** Soundscapes from the Sleep tab: listed from the test server, played, timed, mixed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MusicTest {

    /**
     * Started once for the class and stopped in stopServer; tests toggle it offline.
     */
    static StubServer server;
    /**
     * The address the app used before this class, restored after each test so other test classes
     * reach the shared server again.
     */
    static String appServer;
    /**
     * Room rejects queries on the main thread, so io runs them here. The one thread is a daemon so
     * it does not keep the JVM alive after the tests.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "test-io");
        t.setDaemon(true);
        return t;
    });
    Application app;
    ServiceController<MusicPlayService> service;
    MainActivity main;
    MusicListActivity list;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(null); // its own, to take it offline
        appServer = System.getProperty(StubServer.PROPERTY);
    }

    /** The player service as Android would bind it; MediaPlayer prepares in 100 ms and lasts 10 min. */
    public static ServiceController<MusicPlayService> bindPlayer(Application app) {
        // Every data source reports a 600000 ms duration and prepares 100 ms after prepareAsync,
        // so play waits 300 ms and a seek to 599000 ends a song within a second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600_000, 100));
        ServiceController<MusicPlayService> service = Robolectric.buildService(MusicPlayService.class).create();
        // Registers the created service's binder so the app's bindService connects to this very
        // instance, which tests then inspect through service.get().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayService.class),
                service.get().onBind(null));
        return service;
    }

    /** Forgets what the process-wide player, database and list model kept from an earlier test. */
    public static void resetMusic() {
        // Unbinding comes first so the reset fields below are not touched by a still-connected
        // service.
        MusicPlayerUtils.INSTANCE.unBindService();
        ReflectionHelpers.setStaticField(MusicPlayerUtils.class, "mode", PlaybackMode.SINGLE_SONG);
        ReflectionHelpers.setStaticField(MusicPlayerUtils.class, "current", -1);
        // Zeroing the last click time keeps the skip guard from ignoring the first skip of the
        // next test.
        ReflectionHelpers.setStaticField(MusicPlayerUtils.class, "clickTime", 0L);
        ((List<?>) ReflectionHelpers.getStaticField(MusicPlayerUtils.class, "data")).clear();
        ClockSongUtils.INSTANCE.stopTime();
        MixPlayerUtils.INSTANCE.stop();
        // Dropping the database singleton makes the next getInstance open it for the current
        // test's application.
        ReflectionHelpers.setStaticField(MusicDb.class, "INSTANCE", null);
        // Clearing the store gives model() and the screens a new list model, so tile positions
        // come from this test's load.
        MusicViewModelStoreOwner.getInstance().clearStore();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app is pointed at this class's server before anything can create a network client.
        pointAppAt(server.baseUrl());
        resetMusic();
        service = bindPlayer(app);
    }

    @After
    public void tearDown() {
        resetMusic();
        pointAppAt(appServer);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** RetrofitClient reads the server's address once, when it loads. */
    static void pointAppAt(String baseUrl) {
        System.setProperty(StubServer.PROPERTY, baseUrl);
        // BASE_URL is set and a new instance is constructed, because the existing client kept the
        // address read when the class loaded.
        RetrofitClient.BASE_URL = baseUrl;
        ReflectionHelpers.setStaticField(RetrofitClient.class, "INSTANCE", ReflectionHelpers.callConstructor(RetrofitClient.class));
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock and runs what falls due, so minutes of player
        // and timer time pass instantly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of an idle plus a 10 ms real sleep, about five seconds, letting network
        // and database threads post results. A final idle runs their last callbacks, and the
        // assertion fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Builds the screen of this type that the app started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
        // Intents for other screens and intents with no component are discarded while searching,
        // so an earlier screen's intent cannot be built by mistake.
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
            intent = shadowOf(from.getApplication()).getNextStartedActivity();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // A later call for the same class replaces the stored controller.
        CONTROLLERS.put(type, controller);
        return controller.setup().get();
    }

    /** The controllers of the screens opened by next(), to pause and resume them as Android would. */
    static final Map<Class<?>, ActivityController<?>> CONTROLLERS = new HashMap<>();

    /** The Sleep tab's sounds card opens the list; the mix page lists the "add" tile and the stored mixes. */
    MusicListActivity openList() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the app to set the mix_music preference after start-up before the list is
        // opened.
        await(() -> PreferenceUtil.getBooleanPref("mix_music", false));
        main.findViewById(R.id.sound_container).performClick();
        MusicListActivity list = next(main, MusicListActivity.class);
        // Four or more tiles means the list has loaded from the server.
        await(() -> grid(list) != null && grid(list).getAdapter().getItemCount() >= 4);
        return list;
    }

    static RecyclerView grid(Activity list) {
        return list.findViewById(R.id.recycler);
    }

    static void tap(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grid position of the tile with this name. */
    static int tile(String name) {
        List<MusicFragmentListEntity.MusicFragmentList> tiles = model().allTrackList;
        // The index in the model's list is used as the grid position, which assumes the grid shows
        // the tiles in list order; an unknown name fails with the name as message.
        for (int i = 0; i < tiles.size(); i++) if (name.equals(tiles.get(i).getName())) return i;
        throw new AssertionError(name);
    }

    static MusicListViewModel model() {
        // Goes through the shared store owner, so it returns the same model instance the list and
        // mix screens use.
        return new ViewModelProvider(MusicViewModelStoreOwner.getInstance()).get(MusicListViewModel.class);
    }

    static MediaPlayer player(MusicPlayService s, int i) {
        // The service's private list of players; index 0 is the single song, and a played mix
        // fills one entry per part.
        return ((List<MediaPlayer>) ReflectionHelpers.getField(s, "players")).get(i);
    }

    static String source(MediaPlayer player) {
        // The data-source string the shadow recorded, which is the proxy URL for streamed sounds.
        return ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
    }

    /** Taps the named tile from the Sleep tab's sounds card and opens the player it starts. */
    MusicPlayActivity play(String name) throws Exception {
        list = openList();
        tap(grid(list), tile(name));
        MusicPlayActivity play = next(list, MusicPlayActivity.class);
        // 300 ms covers the 100 ms prepare set in bindPlayer, so playback has started when play
        // returns.
        idle(300);
        return play;
    }

    static String current() {
        return MusicPlayerUtils.INSTANCE.getCurrentSong().getSongName();
    }

    static void click(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        idle(300);
    }

    /** Skips less than 500 ms apart (real time) count once. */
    static void send(PendingIntent button) throws Exception {
        // The 510 ms is real time, since the skip guard reads the real clock and not the looper's.
        Thread.sleep(510);
        button.send();
        idle(300);
    }

    /** Room refuses the main thread. */
    static <T> T io(Callable<T> query) {
        try {
            // Blocks until the query ends on the IO thread; any failure, including an exception
            // thrown by the query, is rethrown unchecked.
            return IO.submit(query).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aServedMixPlaysFromTheSleepTabThroughTheProxy() throws Exception {
        MusicPlayActivity play = play("Peaceful Night");

        assertTrue(MusicPlayerUtils.INSTANCE.isPlaying());
        // The file's path on the stub server; the player must get the proxy's URL for it, not this
        // one.
        String url = server.baseUrl() + "media/media.example/mix/Peaceful_Night.mp3";
        String source = source(player(service.get(), 0));
        assertEquals(HttpProxyUtils.INSTANCE.getProxy().getProxyUrl(url), source);
        byte[] served = Files.readAllBytes(server.folder().toPath().resolve("media/media.example/mix/Peaceful_Night.mp3"));
        // Reading through the proxy URL must return exactly the served file's bytes.
        try (InputStream in = new URL(source).openStream()) {
            assertTrue(Arrays.equals(served, in.readAllBytes()));
        }
        // The playing sound is saved in the "music" preference, and the Sleep tab's card shows its
        // name and a selected play button.
        assertTrue(PreferenceUtil.getStringPref("music", "").contains("Peaceful Night"));
        assertEquals("Peaceful Night", ((TextView) main.findViewById(R.id.sound_name2)).getText().toString());
        assertTrue(main.findViewById(R.id.sound_play2).isSelected());
        Screens.shot(play, "music_player");
        // a recreated list still marks the playing tile on the page that it shows
        MusicListActivity again = (MusicListActivity) CONTROLLERS.get(MusicListActivity.class).recreate().get();
        await(() -> grid(again) != null && grid(again).getAdapter().getItemCount() >= 4);
        // The recreated list is polled and then its play control is clicked before the playing
        // tile's marker is checked.
        click(again.getWindow().getDecorView(), R.id.sound_play2);
        View tile = grid(again).findViewHolderForAdapterPosition(tile("Peaceful Night")).itemView;
        assertEquals(View.VISIBLE, tile.findViewById(R.id.play_iv).getVisibility());
    }

    @Test
    public void aLoadErrorOffersARetry() throws Exception {
        // Offline before the list opens, so its first load fails and shows the retry dialog.
        server.setOffline(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sound_container).performClick();
        MusicListActivity list = next(main, MusicListActivity.class);
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // Back online before the retry, so the positive button's reload fills the grid.
        server.setOffline(false);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> grid(list) != null && grid(list).getAdapter().getItemCount() >= 4);
    }

    @Test
    public void thePlayerPausesSeeksSkipsAndLoops() throws Exception {
        MusicPlayActivity play = play("Peaceful Night"); // queue: Well Nature, Evening Rain, Peaceful Night
        View root = play.getWindow().getDecorView();
        // The first click pauses, and the selected state of the button follows.
        click(root, R.id.play_iv);
        assertFalse(MusicPlayerUtils.INSTANCE.isPlaying());
        assertFalse(root.findViewById(R.id.play_iv).isSelected());
        click(root, R.id.play_iv);
        assertTrue(MusicPlayerUtils.INSTANCE.isPlaying());

        // Waits out the skip guard; from the last queued song, next wraps to the first, Well
        // Nature, and last returns to Peaceful Night.
        Thread.sleep(510);
        click(root, R.id.next);
        assertEquals("Well Nature", current());
        assertEquals("Well Nature", ((TextView) play.findViewById(R.id.sound_name)).getText().toString());
        Thread.sleep(510);
        click(root, R.id.last);
        assertEquals("Peaceful Night", current());

        SeekBar bar = play.findViewById(R.id.progress_view);
        // 599000 ms is one second before the 10-minute end, so the 1500 ms idle reaches
        // completion.
        seek(bar, 599_000);
        assertTrue(player(service.get(), 0).getCurrentPosition() >= 599_000);
        idle(1500); // single-song mode: the song starts again
        assertEquals("Peaceful Night", current());
        assertTrue(player(service.get(), 0).getCurrentPosition() < 2000);
        click(root, R.id.mode);
        assertEquals(PlaybackMode.LOOP, MusicPlayerUtils.INSTANCE.getMode());
        // In loop mode the completion moves to the next song, and from the last song that wraps to
        // Well Nature.
        seek(bar, 599_000);
        idle(1500); // loop mode: on to the next, round to the first
        assertEquals("Well Nature", current());
    }

    /** A drag of the player's seek bar. */
    static void seek(SeekBar bar, int ms) {
        ((SeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener")).onProgressChanged(bar, ms, true);
        idle(10);
    }

    @Test
    public void theSleepTimerPausesTheMusic() throws Exception {
        MusicPlayActivity play = play("Evening Rain");
        // Opens the timer choices, a popup window whose rows are found through lastWindow.
        play.findViewById(R.id.set_time).performClick();
        idle(100);
        List<View> rows = new ArrayList<>();
        find(lastWindow(), R.id.item_ll, rows);
        rows.get(0).performClick(); // 10 min
        // After 9 of the 10 minutes the music still plays; 61 s more pass the limit and the timer
        // pauses it and shows 00:00.
        idle(9 * 60_000);
        assertTrue(MusicPlayerUtils.INSTANCE.isPlaying());
        idle(61_000);
        assertFalse(MusicPlayerUtils.INSTANCE.isPlaying());
        assertEquals("00:00", ((TextView) play.findViewById(R.id.set_time)).getText().toString());
    }

    static View lastWindow() throws Exception {
        // WindowManagerGlobal holds the root view of every attached window; the last one is the
        // most recently added window, here the timer popup.
        Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        return views.get(views.size() - 1);
    }

    static void find(View v, int id, List<View> out) {
        // Depth-first, adding every view with the id in tree order.
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    @Test
    public void theNotificationButtonsDriveThePlayer() throws Exception {
        play("Peaceful Night");
        // The start command makes the service post its foreground notification with the control
        // actions.
        service.startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // Action 0 is previous, so from Peaceful Night the queue goes back to Evening Rain.
        send(n.actions[0].actionIntent); // previous
        assertEquals("Evening Rain", current());
        send(n.actions[2].actionIntent); // next
        assertEquals("Peaceful Night", current());
        send(n.actions[1].actionIntent); // play/pause
        assertFalse(MusicPlayerUtils.INSTANCE.isPlaying());
        send(n.actions[1].actionIntent);
        assertTrue(MusicPlayerUtils.INSTANCE.isPlaying());
        // Stop also rewinds, so the position is 0, not just paused.
        send(n.actions[3].actionIntent); // stop
        assertFalse(MusicPlayerUtils.INSTANCE.isPlaying());
        assertEquals(0, player(service.get(), 0).getCurrentPosition());
        send(n.contentIntent);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicPlayActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void aMixIsMadeSavedPlayedAndDeleted() throws Exception {
        MusicListActivity list = openList();
        // Position 0 is the add tile, which opens the mix editor; the list is paused as Android
        // would while the editor covers it.
        tap(grid(list), 0);
        CONTROLLERS.get(MusicListActivity.class).pause();
        MixActivity mix = next(list, MixActivity.class);
        RecyclerView parts = mix.findViewById(R.id.recycler);
        // Five parts; index 2 is the pro part, which sends a non-VIP user to a screen whose class
        // name contains Vip instead of adding it.
        await(() -> parts.getAdapter().getItemCount() == 5); // Birds, Rain, Wind (pro), Fan, White Noise
        tap(parts, 2); // a pro part: the paywall for a non-VIP user
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().contains("Vip"));
        tap(parts, 0);
        // Each chosen part adds a mix player once it is prepared; the await waits for it.
        await(() -> MixPlayerUtils.INSTANCE.getMixPlayers().size() == 1);
        tap(parts, 3);
        await(() -> MixPlayerUtils.INSTANCE.getMixPlayers().size() == 2);
        idle(300);
        for (MixPlayerEntity p : MixPlayerUtils.INSTANCE.getMixPlayers()) {
            assertTrue(p.getPlayer().isPlaying() && p.getPlayer().isLooping());
        }
        ViewGroup volumes = mix.findViewById(R.id.volume_layout);
        ((SeekBar) ((ViewGroup) volumes.getChildAt(0)).getChildAt(1)).setProgress(40);
        assertEquals(0.4f, shadowOf(MixPlayerUtils.INSTANCE.getMixPlayers().get(0).getPlayer()).getLeftVolume(), 0.001);

        mix.findViewById(R.id.save).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        Screens.shot(save, "mix_save");
        save.findViewById(R.id.done).performClick();
        // The editor finishes once the save dialog's done button has stored the mix.
        await(mix::isFinishing);
        List<MixSingleEntity> rows = io(() -> MusicDb.getInstance(app).musicDao().getMixSingles());
        assertEquals("Mix 1", rows.get(0).getName());
        // The row's mix JSON is a list with one entry per chosen part, in the order chosen.
        List<MixEntity> saved = JsonUtil.INSTANCE.fromJson(rows.get(0).getMixJson(), new TypeToken<List<MixEntity>>() { }.getType());
        assertEquals(2, saved.size());
        assertEquals(0.4f, saved.get(0).getVolume(), 0.001);

        // a second mix: the editor opens with nothing chosen, and the page shows each mix once, under its row's id
        CONTROLLERS.get(MixActivity.class).pause().stop().destroy();
        CONTROLLERS.get(MusicListActivity.class).resume();
        tap(grid(list), 0);
        CONTROLLERS.get(MusicListActivity.class).pause();
        MixActivity again = next(list, MixActivity.class);
        await(() -> ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount() == 5);
        // A new editor must start with no part checked or loading, even though the previous editor
        // had chosen parts.
        for (MixPartEntity part : model().fetchMixParts().getValue()) assertFalse(part.isCheck() || part.isLoading());
        tap(again.findViewById(R.id.recycler), 1);
        await(() -> MixPlayerUtils.INSTANCE.getMixPlayers().size() == 1);
        again.findViewById(R.id.save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        await(again::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        for (MixSingleEntity row : io(() -> MusicDb.getInstance(app).musicDao().getMixSingles())) {
            // Every stored mix appears as exactly one tile, and that tile carries the row's id as
            // its luId.
            long tiles = model().allTrackList.stream().filter(t -> row.getName().equals(t.getName())).count();
            assertEquals(row.getName(), 1, tiles);
            assertEquals(row.getId(), model().allTrackList.get(tile(row.getName())).getLuId());
        }

        shadowOf(Looper.getMainLooper()).idle();
        CONTROLLERS.get(MusicListActivity.class).resume();
        tap(grid(list), tile("Mix 1"));
        idle(300);
        // Playing the saved mix loads one service player per part, with the saved path and volume.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(service.get(), "players")).size());
        assertEquals(saved.get(0).getPath(), source(player(service.get(), 0)));
        assertEquals(0.4f, shadowOf(player(service.get(), 0)).getLeftVolume(), 0.001);
        assertTrue(player(service.get(), 1).isPlaying());

        // Playing another sound first, because a mix that is playing shows no delete button.
        tap(grid(list), tile("Peaceful Night")); // the playing mix shows no delete button
        int at = tile("Mix 1");
        grid(list).findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The confirmed deletion is checked in the database on the IO thread; the table ends with
        // 4 rows.
        await(() -> io(() -> MusicDb.getInstance(app).musicDao().getMixSingles()).size() == 4);
    }

    @Test
    public void sleepStartsFromThePlayer() throws Exception {
        // With recording permission granted, the player's sleep button starts the sleep screen
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MusicPlayActivity play = play("Peaceful Night");
        play.findViewById(R.id.button_container).performClick();
        idle(100);
        assertEquals(SleepingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A section start id above the -1 default shows that starting sleep stored a new section.
        assertTrue(SleepingActivity.readSectionStartId(app, -1) > 0);
    }
}
