/*
 * Tests the app's entry paths under Robolectric: SplashActivity's routing after its half-second
 * delay, the guide's privacy dialog, pager and paywall, MainActivity's four tabs with results, new
 * intents and recreation, links read by DeepLinkUtils, and the smaller screens (web page bridge,
 * permission and autorun guides, the questions pager, the celebration page). Started activities
 * are not launched by Robolectric; each test reads the intents the shadow application recorded and
 * builds the next screen itself when it needs it. Static flags and the DeepLinkUtils singleton are
 * cleared before and after every test.
 */
package com.evdavan.aio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.evdavan.aio.R;
import com.evdavan.aio.bean.SleepBanner;
import com.evdavan.aio.fragment.GuideThirdFragment;
import com.evdavan.aio.fragment.MoreFragment;
import com.evdavan.aio.fragment.RecordDayFragment;
import com.evdavan.aio.fragment.SleepFragment;
import com.evdavan.aio.fragment.TrendFragment;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.vip.GuideVipActivity;
import com.evdavan.aio.vip.SecondVipActivity;
import com.evdavan.aio.vip.hms.PrivacyDialog;
import com.evdavan.control.SleepSamplingService;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import app.audio.db.SampleDbHelper;
import util.DeepLinkUtils;
import util.ui.PreferenceUtil;

/** The launch routing, onboarding, the main tabs, deep links and the start's side screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Every activity here records its started intents in this one application, which the helpers
     * below read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, since SleepSamplingService.stopRequested and the
     * DeepLinkUtils singleton are static and outlive a test.
     */
    @Before
    @After
    public void reset() {
        SleepSamplingService.stopRequested = false;
        DeepLinkUtils.INSTANCE.clearType();
        DeepLinkUtils.INSTANCE.destroy();
    }

    /**
     * Moves the main looper's clock on by ms and runs what came due; idle(0) runs only tasks that
     * are due already.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next started activity of that class, skipping the others; null when there is none. */
    private Intent started(Class<?> type) {
        // Each read takes an intent off the recorded queue, so intents of other classes are
        // dropped for good and later calls can't see them.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    /**
     * Launches Splash the way the launcher does, with an optional link as the intent's data.
     */
    private Intent launch(Uri link) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setData(link)
                .setClass(app, SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // At 400 ms Splash has started nothing; at 500 ms it has finished and started its next
        // screen, whose intent is returned.
        idle(400);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(100);
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * A null intent builds MainActivity as a plain launch; idle(0) then runs the work it posted
     * while starting.
     */
    private MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle(0);
        return main;
    }

    @Test
    public void launchSendsANewUserToTheGuideAfterHalfASecond() {
        // With no stored state the user is new, and Splash picks GuideActivity.
        assertEquals(GuideActivity.class.getName(), launch(null).getComponent().getClassName());
    }

    @Test
    public void launchSendsAReturningUserToMainAndAnUnfinishedNightOnToSleeping() {
        // With setActivityShowed true, Splash goes to MainActivity.
        SecondVipActivity.setActivityShowed(app, true);
        assertEquals(MainActivity.class.getName(), launch(null).getComponent().getClassName());

        // A section started an hour ago plus the stored sleeping start time make an unfinished
        // night; the section id is its start time, which deleteSection uses in finally.
        long start = System.currentTimeMillis() - 3_600_000L;
        SampleDbHelper db = SampleDbHelper.getInstance(app);
        db.insertSection(start, start, -1, 1, 0, -1, "", "", 0, 0, 0, 0);
        PreferenceUtil.putLongPref(SleepingActivity.KEY_SLEEPING_START_TIME, start);
        try {
            Intent toMain = launch(null);
            // Splash marks the intent for Main with this extra, and Main then starts
            // SleepingActivity itself.
            assertEquals("SleepingActivity", toMain.getStringExtra("extra_activity_from"));
            main(toMain);
            assertNotNull(started(SleepingActivity.class));
        } finally {
            db.deleteSection(start);
        }
    }

    @Test
    public void onboardingAgreesSwipesAndStartsThroughThePaywallToMain() {
        // the store's billing service, which App.startAfterConsent binds to after agreeing
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "Billing";
        // A resolver for the billing bind intent lets bindService find a service, so a bound
        // connection can be checked once the user agrees.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), store);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        // Clicking neg_container closes the dialog, stores that it was shown and binds the
        // service.
        dialog.findViewById(R.id.neg_container).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PreferenceUtil.isPrivacyDialogShown());
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());

        ViewPager pager = guide.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps to the last of the three pages without a swipe; idle lets the pager create the
        // third fragment.
        pager.setCurrentItem(2);
        idle(0);
        Fragment third = guide.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof GuideThirdFragment).findFirst().get();
        // The third page's button starts the paywall and finishes the guide.
        third.requireView().findViewById(R.id.btn_container).performClick();
        Intent paywall = started(GuideVipActivity.class);
        assertTrue(guide.isFinishing());

        GuideVipActivity vip = Robolectric.buildActivity(GuideVipActivity.class, paywall).setup().get();
        // Closing the paywall leads on to MainActivity.
        vip.findViewById(R.id.close_image).performClick();
        assertNotNull(started(MainActivity.class));
    }

    @Test
    public void privacyExitClosesTheGuideAndAVipStartGoesStraightToMain() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        idle(0);
        // In the privacy dialog btn_container is the exit: the guide finishes and consent stays
        // unrecorded.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_container).performClick();
        assertTrue(guide.isFinishing());
        assertFalse(PreferenceUtil.isPrivacyDialogShown());

        // With key_int_is_vip set to 1, navigateNext skips the paywall.
        PreferenceUtil.putIntPref("key_int_is_vip", 1);
        Robolectric.buildActivity(GuideActivity.class).setup().get().navigateNext();
        assertNotNull(started(MainActivity.class));
        // started(MainActivity) already dropped the intents queued before Main, so this checks
        // only for a paywall started after it.
        assertNull(started(GuideVipActivity.class));
    }

    @Test
    public void mainTabsSwitchThePagersFourFragmentsAndANightEndsOnRecord() {
        // visible() attaches the window, so getGlobalVisibleRect can tell the shown page from
        // hidden ones.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle(0);
        MainActivity main = controller.get();
        assertTrue(((RadioButton) main.findViewById(R.id.sleep)).isChecked());
        int[] tabs = {R.id.sleep, R.id.record, R.id.trends, R.id.more};
        Class<?>[] pages = {SleepFragment.class, RecordDayFragment.class, TrendFragment.class, MoreFragment.class};
        // Goes from the last tab down to the first, so every click changes the page; the next
        // page, (i + 1) % 4, must be off screen, which for i = 3 wraps to page 0.
        for (int i = 3; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            idle(0);
            assertEquals(i, main.viewPager.getCurrentItem());
            Fragment page = main.fragmentList.get(i);
            assertTrue(pages[i].isInstance(page) && page.requireView().getGlobalVisibleRect(new Rect()));
            assertFalse(main.fragmentList.get((i + 1) % 4).requireView().getGlobalVisibleRect(new Rect()));
        }
        // Request code 1 with RESULT_OK moves the pager to the record tab and checks its radio
        // button.
        main.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(MainTab.RECORD.getIndex(), main.viewPager.getCurrentItem());
        assertTrue(((RadioButton) main.findViewById(R.id.record)).isChecked());
        // a new intent to the running screen opens its page
        main.onNewIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.PAGE_INDEX, MainTab.TREND.getIndex()));
        assertEquals(MainTab.TREND.getIndex(), main.viewPager.getCurrentItem());
        // a recreated screen works on the pages that it shows
        main = controller.recreate().get();
        idle(0);
        // After recreate the screen's sleep and trend fragments must be attached, and a tab click
        // must still show its page.
        assertTrue(main.sleepFragment.isAdded() && main.trendFragment.isAdded());
        main.findViewById(R.id.trends).performClick();
        idle(0);
        assertTrue(main.fragmentList.get(2).requireView().getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void aDeepLinkOpensItsTabOnTheNextMainScreen() {
        SecondVipActivity.setActivityShowed(app, true);
        PreferenceUtil.putLongPref(SplashActivity.FIRST_OPEN_TIME_V161, Long.MAX_VALUE);
        // The route is read from the query after the '#/' fragment mark: router=record makes Main
        // open the record tab.
        Intent toMain = launch(Uri.parse("https://link.example/#/?isapp=1&router=record"));
        assertEquals(MainTab.RECORD.getIndex(), main(toMain).viewPager.getCurrentItem());
    }

    @Test
    public void deepLinksOpenTheirPages() throws ClassNotFoundException {
        MainActivity main = main(null);
        // Drops the intents Main queued while starting, so opens reads only each link's target.
        shadowOf(app).clearNextStartedActivities();
        // isapp=0 opens the web page; with isapp=1 the router value names the screen.
        String[][] links = {{"isapp=0", WebViewActivity.class.getName()},
                {"isapp=1&router=music", MusicListActivity.class.getName()},
                {"isapp=1&router=breathe", BreatheSettingActivity.class.getName()},
                {"isapp=1&router=challenge21", ChallengeExplainActivity.class.getName()},
                {"isapp=1&router=challenge90", ChallengeExplain90Activity.class.getName()}};
        for (String[] link : links) {
            DeepLinkUtils.INSTANCE.analysis(new Intent().setData(Uri.parse("https://link.example/#/?" + link[0])));
            DeepLinkUtils.INSTANCE.startActivity(main);
            opens(link[1]);
        }
        // a stored challenge goes to the challenge itself
        PreferenceUtil.putStringPref(ChallengeExplainActivity.informationKey, "{}");
        // A stored challenge value sends challenge21 to ChallengeActivity instead of its
        // explanation; the query here sits outside any '#/' fragment.
        DeepLinkUtils.INSTANCE.analysis(new Intent().setData(Uri.parse("https://link.example/?isapp=1&router=challenge21")));
        DeepLinkUtils.INSTANCE.startActivity(main);
        opens(ChallengeActivity.class.getName());
    }

    /** The next started page is of that class, and it opens. */
    private void opens(String type) throws ClassNotFoundException {
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(type, page.getComponent().getClassName());
        // setup() shows that the page can be built from that exact intent without throwing.
        Robolectric.buildActivity(Class.forName(type).asSubclass(Activity.class), page).setup();
        idle(0);
    }

    @Test
    public void webPageLoadsItsUrlAndAnswersItsBridge() throws Exception {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", "https://promo.example/a");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        BridgeWebView view = web.findViewById(R.id.web);
        assertEquals("https://promo.example/a", shadowOf(view).getLastLoadedUrl());
        // The bridge's native side is registered under _jsBridgeNative, and its send method is
        // what page script calls, so the test calls it by reflection.
        Object bridge = shadowOf(view).getJavascriptInterface("_jsBridgeNative");
        Method send = bridge.getClass().getMethod("send", String.class, String.class, String.class);

        // A price request with callback id cb_1 is answered through evaluated script that mentions
        // currentPrice.
        send.invoke(bridge, "jsBridge", "{\"cmd\":\"price\",\"data\":{\"sku\":\"SKU_29_99\"}}", "cb_1");
        idle(0);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("currentPrice"));
        send.invoke(bridge, "jsBridge", "{\"cmd\":\"share\",\"data\":{\"title\":\"T\",\"url\":\"https://u\"}}", "");
        idle(0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("T https://u", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // close finishes the web page.
        send.invoke(bridge, "jsBridge", "{\"cmd\":\"close\",\"data\":{}}", "");
        idle(0);
        assertTrue(web.isFinishing());
    }

    @Test
    public void permissionGuideAsksForTheMicrophoneAndReturnsOk() {
        GuidePermissionActivity guide = Robolectric.buildActivity(GuidePermissionActivity.class).setup().get();
        guide.findViewById(R.id.authorization).performClick();
        // The authorization button requests RECORD_AUDIO; the result, request code 1001, is fed
        // back by hand.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(guide).getLastRequestedPermission().requestedPermissions[0]);
        // Even a denied result ends in RESULT_OK and finishes the screen, so its caller carries on
        // either way.
        guide.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertTrue(guide.isFinishing());
    }

    /** The questions closed while an answer's pulse runs: the pulse's end finds no screen and moves on no further. */
    @Test
    public void theQuestionsCloseWhileAnAnswerPulses() {
        // For pages 2 and 4 the screen is destroyed right after an answer is tapped and 600 ms are
        // run; the test passes when nothing throws.
        for (int page : new int[]{2, 4}) {
            ActivityController<GuidedAnswerActivity> questions = Robolectric.buildActivity(GuidedAnswerActivity.class).setup();
            ((ViewPager2) questions.get().findViewById(R.id.view_pager)).setCurrentItem(page, false);
            idle(0);
            // ViewPager2 tags each page fragment "f" plus its item id, which is the position here.
            questions.get().getSupportFragmentManager().findFragmentByTag("f" + page).requireView().findViewById(R.id.item1).performClick();
            questions.pause().stop().destroy();
            idle(600);
        }
    }

    @Test
    public void autorunGuideOpensTheSettingsAndRemembersAlready() {
        AutorunGuideActivity guide = Robolectric.buildActivity(AutorunGuideActivity.class).setup().get();
        guide.findViewById(R.id.setting_container).performClick();
        // setting_container opens the notification policy access settings.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // already_container stores autorun_guide_never and closes the guide.
        guide.findViewById(R.id.already_container).performClick();
        assertTrue(PreferenceUtil.getBooleanPref("autorun_guide_never", false));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void celebrationOpensFromMainAndMarksItsBanner() {
        SleepBanner banner = new SleepBanner();
        banner.setKey("SleepDay");
        // A banner keyed SleepDay starts CelebrationActivity, and once the page is up the
        // preference under that key is true.
        main(null).openBanner(banner);
        Intent intent = started(CelebrationActivity.class);
        CelebrationActivity page = Robolectric.buildActivity(CelebrationActivity.class, intent).setup().get();
        assertTrue(PreferenceUtil.getBooleanPref("SleepDay", false));
        // The close button finishes the celebration page.
        page.findViewById(R.id.close).performClick();
        assertTrue(page.isFinishing());
    }
}
