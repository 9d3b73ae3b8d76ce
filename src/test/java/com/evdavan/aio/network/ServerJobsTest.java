/*
 * Robolectric tests that run the app's server jobs against the shared StubServer and check the
 * results in preferences, VIP state, screens and the server's request log. Each test resets the
 * server and gives the device a fixed Android id with privacy consent already recorded. It also
 * swaps Rx's io scheduler for trampoline, so network work runs in place and only main-thread
 * follow-ups need the looper. await drives the main looper until a condition holds, and launch
 * builds SplashActivity and uses await to wait for the token time preference. paths turns the
 * request log into "path code" strings so whole call sequences can be compared.
 */
package com.evdavan.aio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdavan.aio.R;
import com.evdavan.aio.Screens;
import com.evdavan.aio.activity.GiftCodeActivity;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.activity.SplashActivity;
import com.evdavan.aio.adapter.GiftCodeAdapter;
import com.evdavan.aio.viewmodel.SleepViewModel;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.upgrade.UpgradeHelper;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

/** The launch's token and VIP refresh, 401 renewal, gift codes, banners and upgrade against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServerJobsTest {

    /**
     * The Android id the server keys VIP flags and gift codes on; setUp writes it into
     * Settings.Secure, and the first test checks it arrives as the "aid" header of the init call.
     */
    static final String ID = "a1b2c3d4e5f60789";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // One server instance is shared by all tests, so it is reset both here and in tearDown;
        // otherwise VIP flags, codes, offline mode and the request log would carry into the next
        // test.
        server = StubServer.shared();
        server.reset();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ID);
        PreferenceUtil.setPrivacyDialogShown(true); // the id is read only after consent
        // Trampoline makes io subscriptions run synchronously on the subscribing thread;
        // tearDown's RxJavaPlugins.reset puts the default back.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        server.reset();
    }

    /**
     * Polls at most 500 times, each round advancing the main looper clock by 20 ms and sleeping 10
     * ms of real time, so the condition gets up to 10 s of looper time; a final idle runs what is
     * left, and the assert fails the test if it never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames lay out the lists
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Launches the app as the launcher does and waits for the daily token refresh to end. */
    static void launch() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A nonzero token time is the only sign the test takes that the launch's token refresh has
        // finished.
        await(() -> PreferenceUtil.getLongPref("UpgradeHelpertoken_time", 0) > 0);
    }

    private List<String> paths() {
        List<String> res = new ArrayList<>();
        // A request with a status code becomes for example "trade/coupon 401"; one without a code
        // is just its path.
        for (StubServer.Request r : server.requests()) res.add(r.path + (r.code != null ? " " + r.code : ""));
        return res;
    }

    @Test
    public void launchGetsTokenVipAndBannersFromTheServer() throws Exception {
        server.setVip(ID, true);
        launch();

        String token = PreferenceUtil.getStringPref(UpgradeHelper.TOKEN_KEY, "");
        assertFalse(token.isEmpty());
        assertTrue(VipSettings.isVip());
        assertTrue(PreferenceUtil.getStringPref(SleepViewModel.bannersKey, "").contains("SleepDay"));
        assertEquals(ID, server.requests("basis/init!").get(0).headers.get("aid"));

        // Zeroing the stored token time on the next line makes the second launch treat the daily
        // refresh as due again.
        server.setVip(ID, false); // the server takes VIP back at the next daily refresh
        PreferenceUtil.putLongPref("UpgradeHelpertoken_time", 0);
        launch();
        assertFalse(VipSettings.isVip());
        assertNotEquals(token, PreferenceUtil.getStringPref(UpgradeHelper.TOKEN_KEY, ""));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallRetried() throws Exception {
        launch();
        String token = PreferenceUtil.getStringPref(UpgradeHelper.TOKEN_KEY, "");
        // The code expires 86400000 ms, one day, from now.
        server.addGiftCode(ID, "ABCDEFGHJK", 7, System.currentTimeMillis() + 86400000L, 0);
        server.expireTokens();
        // The request count so far lets the sublist below hold only the calls made by the gift
        // code screen.
        int before = server.requests().size();

        RecyclerView list = Robolectric.buildActivity(GiftCodeActivity.class).setup().get().findViewById(R.id.recycler_code);
        await(() -> list.getChildCount() == 1);
        List<String> calls = paths();
        // Expected order: the coupon call is refused with 401, the app fetches a new token through
        // basis/init!, then repeats the coupon call, which succeeds.
        assertEquals(List.of("trade/coupon 401", "basis/init!", "trade/coupon 200"), calls.subList(before, calls.size()));
        assertNotEquals(token, PreferenceUtil.getStringPref(UpgradeHelper.TOKEN_KEY, ""));

        for (int i = 0; i < 5; i++) { // renewals back to back: each new token starts the count again
            server.expireTokens();
            PreferenceUtil.removePref(SleepViewModel.bannersKey);
            // The banners are asserted on the next line with no await, so the test needs the whole
            // renew-and-retry chain to finish inside fetchConfig under the trampoline scheduler.
            new SleepViewModel().fetchConfig();
            assertTrue(PreferenceUtil.getStringPref(SleepViewModel.bannersKey, "").contains("SleepDay"));
        }
    }

    private GiftCodeActivity giftCodes() throws InterruptedException {
        // visible() attaches the window so the RecyclerView lays out rows; idle runs the work
        // posted during setup.
        GiftCodeActivity screen = Robolectric.buildActivity(GiftCodeActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private String redeem(View button, String typed) throws InterruptedException {
        // Opens the redeem dialog, types a code only when one is given, presses redeem, waits for
        // a toast and returns its text; resetting ShadowToast keeps the next call's await from
        // seeing this toast.
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (typed != null) ((TextView) dialog.findViewById(R.id.code)).setText(typed);
        dialog.findViewById(R.id.redeem).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast().toString();
        ShadowToast.reset();
        return text;
    }

    @Test
    public void giftCodesAreListedSharedAndRedeemedByTheServer() throws Exception {
        // Seven days ahead: 7 × 86400000 = 604800000 ms.
        long due = System.currentTimeMillis() + 7 * 86400000L;
        server.addGiftCode(ID, "ABCDEFGHJK", 7, due, 0);
        server.addGiftCode(ID, "USEDCODE12", 30, due, 1);
        // This code's expiry is one second in the past, so its row is expected to show the expired
        // corner label.
        server.addGiftCode(ID, "OLDCODE123", 30, System.currentTimeMillis() - 1000, 0);
        GiftCodeActivity screen = giftCodes();
        RecyclerView list = screen.findViewById(R.id.recycler_code);
        await(() -> list.getChildCount() == 3);
        Screens.shot(screen, "gift_codes");
        View row = list.getChildAt(0);
        // The row groups the ten characters 3-3-4: "ABCDEFGHJK" is shown as "ABC-DEF-GHJK".
        assertEquals("ABC-DEF-GHJK", ((TextView) row.findViewById(R.id.code)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.redeem).getVisibility());
        assertEquals(app.getString(R.string.have_expired), ((TextView) list.getChildAt(2).findViewById(R.id.corner)).getText().toString());

        row.findViewById(R.id.share).performClick();
        // Sharing starts a chooser; the share Intent itself sits in the chooser's EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link carries the code, its due time in milliseconds and its length in days.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("c=ABCDEFGHJK&t=" + due + "&d=7"));

        // refused: the server's answer picks the message; VIP stays off
        assertEquals(app.getString(R.string.redeem_invalid), redeem(row.findViewById(R.id.redeem), null));
        View typeIn = screen.findViewById(R.id.redeemed);
        assertEquals(app.getString(R.string.redeem_used), redeem(typeIn, "USEDCODE12"));
        assertEquals(app.getString(R.string.redeem_expired), redeem(typeIn, "OLDCODE123"));
        assertFalse(VipSettings.isVip());

        server.setCouponAnswer("ABCDEFGHJK", 200); // only this test's call makes a code redeemable
        assertEquals(app.getString(R.string.redeem_success), redeem(row.findViewById(R.id.redeem), null));
        assertTrue(VipSettings.isVip());
        // After a successful redeem the first row hides its redeem button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.redeem).getVisibility());
    }

    @Test
    public void serverDownKeepsTheAppGoing() throws Exception {
        server.setVip(ID, true);
        // With the server offline, launch still returns, so the token time is recorded even though
        // the calls fail, while VIP and banners stay unset.
        server.setOffline(true);
        launch();
        assertFalse(VipSettings.isVip());
        assertEquals("", PreferenceUtil.getStringPref(SleepViewModel.bannersKey, ""));

        GiftCodeActivity screen = giftCodes();
        // The list never gets rows offline, so the test waits for the progress view to hide
        // instead.
        await(() -> screen.findViewById(R.id.progress_container).getVisibility() == View.GONE);
        assertTrue(((GiftCodeAdapter) ((RecyclerView) screen.findViewById(R.id.recycler_code)).getAdapter()).getData().isEmpty());
        assertEquals(app.getString(R.string.sync_no_server), redeem(screen.findViewById(R.id.redeemed), "ABCDEFGHJK"));
    }

    @Test
    public void mainScreenOffersTheServersUpgrade() throws Exception {
        // The upgrade offered is one version code above the installed one, pointing at a page on
        // the stub server.
        server.setUpgrade(0, ContextUtil.getVersionCode(app) + 1, server.baseUrl() + "pages/upgrade.html");
        PreferenceUtil.putBooleanPref(VipSettings.KEY_API_PURCHASE_RESPONSE_OK, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update", dialog.getTitleView().getText().toString());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(server.baseUrl() + "pages/upgrade.html", open.getDataString());
        // Tapping the button records an upgrade time, and the main screen is expected to stay
        // open.
        assertTrue(PreferenceUtil.getLongPref(UpgradeHelper.UPGRADE_TIME_KEY, 0) > 0);
        assertFalse(main.isFinishing());
    }
}
