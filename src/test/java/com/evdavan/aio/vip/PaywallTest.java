/*
 * Robolectric tests that open each paywall from the place that starts it, check the prices it
 * shows, and drive its buy, restore, close and VIP paths, always ending unpaid. Every test shares
 * static state: the FirebaseEventUtil flags that pick which paywall opens, the product map in
 * VipPriceHelper.formatter, and the app preferences. The flag values are captured when the test
 * instance is built and put back in tearDown, and the product map and preferences are cleared
 * there too, so a test may overwrite them freely. Started activities are read from the
 * application's queue with next() and then built for real with open(), which runs the main looper
 * once so work posted during start-up is done before the assertions.
 */
package com.evdavan.aio.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdavan.aio.R;
import com.evdavan.aio.Screens;
import com.evdavan.aio.activity.GuideActivity;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.activity.RetainVipActivity;
import com.evdavan.aio.alarm.RemindSettingActivity;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.support.account.AccountSignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import util.RecommendUtils;
import util.analytics.FirebaseEventUtil;
import util.android.widget.ToastUtils;
import util.ui.PreferenceUtil;

/** The paywalls open from their callers; buying and restoring end unpaid; closing; VIP users pass. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaywallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured per test instance, since JUnit builds a new instance for each test method, so
     * tearDown can put back whatever value a test assigned.
     */
    private final String vipPay2 = FirebaseEventUtil.vipPay2;
    private final String vipLong = FirebaseEventUtil.vipLong;
    private final String vipGuidePay1 = FirebaseEventUtil.vipGuidePay1;

    @Before
    public void setUp() throws Exception {
        // ToastUtils keeps these two private static fields across tests; nulling them by
        // reflection makes each test start with no toast and no last message.
        for (String name : new String[]{"toast", "lastMessage"}) {
            Field field = ToastUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null because both fields are static.
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        FirebaseEventUtil.vipPay2 = vipPay2;
        FirebaseEventUtil.vipLong = vipLong;
        FirebaseEventUtil.vipGuidePay1 = vipGuidePay1;
        // The product map is static and the buy test adds to it; clearing it keeps later tests on
        // the no-product prices.
        VipPriceHelper.formatter.getProductInfos().clear();
        // commit writes synchronously, so the next test already reads empty preferences.
        PreferenceUtil.getPrefs(app).edit().clear().commit();
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock on by the given time and runs what falls due;
        // idle(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Activity host() {
        // setup() takes the bare activity through create, start and resume, so it can start other
        // activities.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Intent next() {
        // Removes and returns the oldest intent started through the application, or null once the
        // queue is empty, which the tests use to prove that nothing opened.
        return shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's component name and T from the caller's assignment, so
        // a wrong expectation fails with a ClassCastException there.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // visible() attaches the window, so views are measured and laid out for clicks and
        // screenshots.
        T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle(0);
        return activity;
    }

    private static String text(Activity activity, int id) {
        // Every id passed here must name a TextView or a subclass of it.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** MainActivity's Pro entry (showVipDialog), which goes through startVipPage. */
    private Intent fromProEntry() {
        // Index 0 with a throwaway host; the started intent is read back from the application's
        // queue rather than from the host.
        MainActivity.showVipDialog(host(), 0);
        return next();
    }

    @Test
    public void startVipPageRoutesByCountdownAndSwitches() {
        Activity caller = host();
        // With default flags and no countdown stored, an Activity caller gets the main paywall for
        // a result, carrying its source, pager index and sound name as extras.
        VipNavigator.startVipPage(caller, "MainActivity", 2, "sleep_icon", 1002);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(MainMenuVipActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1002, started.requestCode);
        assertEquals("MainActivity", started.intent.getStringExtra("extra_activity_from"));
        assertEquals(2, started.intent.getIntExtra("extra_pager_index", -1));
        assertEquals("sleep_icon", started.intent.getStringExtra("extra_sound_name"));
        // Leaves only the intents the next Pro-entry calls start in the queue.
        shadowOf(app).clearNextStartedActivities();

        // With vip_long set to this value, the same entry picks the alternative main paywall
        // instead.
        FirebaseEventUtil.vipLong = "vip_long#1";
        assertEquals(MainMenuVip1Activity.class.getName(), fromProEntry().getComponent().getClassName());

        // Inside the countdown window [start, start + 300 s]: the half-price offer.
        SecondVipActivity.setCountdownStartTime(app, System.currentTimeMillis() - 299_000L);
        // 299 s back is one second before the window closes, so the half-price offer still wins
        // over the vip_long choice.
        assertEquals(SecondVipActivity.class.getName(), fromProEntry().getComponent().getClassName());
        // The same from a Fragment (the record and more tabs), which gets the result.
        FragmentActivity owner = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment synchronously, so it has a host before startVipPage uses
        // it.
        owner.getSupportFragmentManager().beginTransaction().add(fragment, "tab").commitNow();
        VipNavigator.startVipPage(fragment, "RecordFragment", -1, "view_auto", 1002);
        // A start from a fragment shows up in the application's queue, not on the activity shadow.
        assertEquals(SecondVipActivity.class.getName(), next().getComponent().getClassName());
        FirebaseEventUtil.vipPay2 = "vip_pay2#1";
        // While the countdown runs, vip_pay2 at this value swaps the half-price page for the
        // countdown page.
        assertEquals(CountDownVipActivity.class.getName(), fromProEntry().getComponent().getClassName());

        // Window over: back to the main paywall; a VIP user has no countdown.
        SecondVipActivity.setCountdownStartTime(app, System.currentTimeMillis() - 301_000L);
        // 301 s back is one second past the 300 s window, so routing falls back to the vip_long
        // choice still set above.
        assertEquals(MainMenuVip1Activity.class.getName(), fromProEntry().getComponent().getClassName());
        SecondVipActivity.setCountdownStartTime(app, System.currentTimeMillis());
        // Even with a countdown that began just now, a VIP user gets none.
        VipSettings.setVip(1);
        assertFalse(SecondVipActivity.isCountdownActive(app));

        // Neither an Activity nor a Fragment: nothing opens, nothing is thrown.
        VipNavigator.startVipPage(app, "x", -1, null, 1002);
        assertNull(next());
    }

    @Test
    public void eachPaywallOpensFromItsCallerWithItsPrices() throws Exception {
        // With no store products loaded, each paywall shows these fixed prices.
        MainMenuVipActivity main = open(fromProEntry());
        assertEquals("$29.99/year", text(main, R.id.year_container));
        assertEquals("$9.99/month", text(main, R.id.month_container));
        assertEquals("$4.99/week", text(main, R.id.week_container));
        assertEquals("Subscription: $29.99/year, or $9.99/month. Cancel any time.", text(main, R.id.subs_text));
        Screens.shot(main, "paywall-main");

        // The first open of MainActivity stores the countdown start and opens the offer.
        SecondVipActivity.setCountdownStartTime(app, System.currentTimeMillis());
        SecondVipActivity second = open(fromProEntry());
        assertEquals("$19.99/year", text(second, R.id.new_price_text));
        assertEquals("$29.99/year", text(second, R.id.origin_price_text));
        // The minute reads 04 or 05 depending on whether the first tick has already gone by when
        // the text is read.
        assertTrue(text(second, R.id.countdown_minute_text).matches("0[45]"));
        Screens.shot(second, "paywall-second");

        FirebaseEventUtil.vipPay2 = "vip_pay2#1";
        CountDownVipActivity countDown = open(fromProEntry());
        assertEquals("$19.99/year", text(countDown, R.id.present_price));
        assertEquals("50% OFF", text(countDown, R.id.off));
        Screens.shot(countDown, "paywall-countdown");

        // A start time of 0 lies far outside the window, so there is no countdown and vip_long
        // decides.
        SecondVipActivity.setCountdownStartTime(app, 0L);
        FirebaseEventUtil.vipLong = "vip_long#1";
        MainMenuVip1Activity main1 = open(fromProEntry());
        assertEquals("$29.99/year", text(main1, R.id.discount));
        assertEquals("$2.50/month", text(main1, R.id.year_price));

        // The guide's last page picks the onboarding paywall by vip_guide_pay1.
        String[] guides = {"7", "16", "17", "18", "19"};
        Class<?>[] guidePages = {GuideVipActivity.class, GuideVip16Activity.class, GuideVip17Activity.class,
                GuideVip18Activity.class, GuideVip19Activity.class};
        int[] yearPrices = {R.id.original, R.id.year_price, R.id.original, R.id.original, R.id.year_price};
        for (int i = 0; i < guides.length; i++) {
            FirebaseEventUtil.vipGuidePay1 = "vip_guide_pay1#" + guides[i];
            // Only created, not resumed; navigateNext is enough to start the paywall picked by
            // vip_guide_pay1.
            Robolectric.buildActivity(GuideActivity.class).create().get().navigateNext();
            Activity guide = open(next());
            assertEquals(guidePages[i], guide.getClass());
            assertEquals("$29.99/year", text(guide, yearPrices[i]));
            assertEquals("Subscription: $29.99/year, or $9.99/month. Cancel any time.", text(guide, R.id.subs_text));
            Screens.shot(guide, "paywall-" + guide.getClass().getSimpleName());
        }

        // MainActivity's recommendations: the permanent offer first, then the single weekly plan.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).get();
        // Successive calls on the same activity open different screens, the permanent offer first
        // and the weekly plan second.
        RecommendUtils.INSTANCE.openRecommend(mainActivity);
        PermanentVipActivity permanent = open(next());
        assertEquals("$2.49/month", text(permanent, R.id.year_month_price));
        assertEquals("85% OFF", text(permanent, R.id.ratio));
        RecommendUtils.INSTANCE.openRecommend(mainActivity);
        RecommendWeekActivity week = open(next());
        assertEquals("$4.99/week", text(week, R.id.year_price));

        // The clip screens' noise gate.
        NoiseVipActivity noise = open(new Intent(host(), NoiseVipActivity.class));
        assertEquals("($14.99/month)", text(noise, R.id.original_month_price));
        // Opening all of these screens never makes the user VIP.
        assertFalse(VipSettings.isVip());
    }

    @Test
    public void buyIsAnsweredUnpaidAndTheCountdownGoesOn() throws Exception {
        String notSupported = app.getString(R.string.hms_toast_not_support);
        MainMenuVipActivity main = open(fromProEntry());
        // No product from the store.
        main.findViewById(R.id.year_container).performClick();
        assertEquals(notSupported, ShadowToast.getTextOfLatestToast());
        // A product, no Huawei ID: sign in first; the sign-in stand-in answers cancelled.
        VipPriceHelper.formatter.getProductInfos().put(VipSku.SKU_29_99.getProductId(), new ProductInfo());
        main.findViewById(R.id.year_container).performClick();
        assertEquals(app.getString(R.string.hms_toast_login_before_buy), ShadowToast.getTextOfLatestToast());
        // Sign-in is started for a result from the paywall itself.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AccountSignInActivity.class.getName(), signIn.getComponent().getClassName());
        // A cancelled sign-in ends with the not-supported toast again and leaves the paywall open.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(notSupported, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // Signed in (the token a sign-in stores): no flow starts, and the offer's countdown goes on.
        VipSettings.setHmsIdToken("token");
        VipPriceHelper.formatter.getProductInfos().put(VipSku.SKU_19_99.getProductId(), new ProductInfo());
        long start = System.currentTimeMillis();
        // The offer's window starts now, so the countdown is running when the page opens.
        SecondVipActivity.setCountdownStartTime(app, start);
        SecondVipActivity second = open(fromProEntry());
        second.findViewById(R.id.year_container).performClick();
        assertEquals(notSupported, ShadowToast.getTextOfLatestToast());
        String seconds = text(second, R.id.countdown_second_text);
        // The tick recomputes the remaining time from the stored start, so moving the start 2 s
        // back and idling 1 s must change the seconds shown.
        SecondVipActivity.setCountdownStartTime(app, start - 2000);
        idle(1000);
        assertNotEquals(seconds, text(second, R.id.countdown_second_text));
        // The window ends: the offer closes itself.
        SecondVipActivity.setCountdownStartTime(app, start - 301_000);
        idle(1000);
        assertTrue(second.isFinishing());
        assertFalse(VipSettings.isVip());
    }

    @Test
    public void restoreEndsInRestoreFailed() throws Exception {
        MainMenuVipActivity main = open(fromProEntry());
        // idle(0) lets the dialog the restore click posts appear before it is read.
        main.findViewById(R.id.restore).performClick();
        idle(0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Restore failed", dialog.getTitleView().getText().toString());
        assertEquals(app.getString(R.string.vip_activity_unfortunately_there), dialog.getContentView().getText().toString());
        // The negative button only dismisses the dialog; the paywall must stay open.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        idle(0);
        assertFalse(main.isFinishing());
        assertFalse(VipSettings.isVip());
    }

    @Test
    public void closingOffersRetentionOnceAndVipCloseClosesTheOthers() throws Exception {
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).get();
        // The recommendation is opened first so that it lies under the main paywall.
        RecommendUtils.INSTANCE.openRecommend(mainActivity);
        PermanentVipActivity permanent = open(next());
        MainMenuVipActivity main = open(fromProEntry());

        // The first close opens the retention offer and keeps the main paywall alive underneath
        // it.
        main.findViewById(R.id.back_image).performClick();
        RetainVipActivity retain = open(next());
        assertFalse(main.isFinishing());
        assertEquals("$9.99", text(retain, R.id.month_price));
        Screens.shot(retain, "paywall-retain");
        // The 5-minute offer runs out: VipClose closes it and the recommendation under it.
        idle(300_500);
        assertTrue(retain.isFinishing());
        assertTrue(permanent.isFinishing());
        assertFalse(main.isFinishing());

        // Shown once: the next close leaves.
        main.findViewById(R.id.back_image).performClick();
        assertTrue(main.isFinishing());
        assertNull(next());

        // A suspended subscription gets the manage-subscription dialog, which opens Play's page.
        PreferenceUtil.putStringPref(VipSettings.KEY_VIP_SKU, VipSku.SKU_29_99.getProductId());
        // The subscription page URI built from the stored SKU and the app's package as query
        // parameters.
        Uri page = Uri.parse("https://play.google.com/store/account/subscriptions?sku="
                + VipSku.SKU_29_99.getProductId() + "&package=" + app.getPackageName());
        // Gives the view intent a store activity to resolve to, so the package manager finds a
        // handler for the page.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), store);
        Activity caller = host();
        MainActivity.showVipDialog(caller, -3);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.google_suspension_period_content), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button starts the view intent from the caller with exactly that URI.
        assertEquals(page, shadowOf(caller).getNextStartedActivity().getData());
    }

    @Test
    public void vipUserPassesTheGatesAndSeesNoPaywall() throws Exception {
        MainMenuVipActivity main = open(fromProEntry());
        // Setting VIP closes a paywall that is already open.
        VipSettings.setVip(1);
        // An open paywall closes once the user is VIP.
        assertTrue(main.isFinishing());

        SecondVipActivity.setCountdownStartTime(app, System.currentTimeMillis());
        // A VIP user gets no countdown even with a start time of now.
        assertFalse(SecondVipActivity.isCountdownActive(app));
        Robolectric.buildActivity(GuideActivity.class).create().get().navigateNext();
        // The guide skips the onboarding paywall and goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // The reminders' popup choice opens for VIP users instead of the paywall.
        RemindSettingActivity remind = Robolectric.buildActivity(RemindSettingActivity.class).setup().get();
        // The notifier option starts no paywall for a VIP user and shows its popup dialog instead.
        remind.findViewById(R.id.notifier_container).performClick();
        assertNull(next());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
