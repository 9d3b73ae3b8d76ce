/*
 * Opens MainActivity on its More tab and checks what each row starts, or for the feedback row the
 * dialog it shows. moreTab idles the looper and clears started activities, so launches made while
 * the main screen set up never answer a tap. tap clicks a row, idles and pops the next started
 * intent, or null if there is none. The second test makes the user VIP so the backup row stops
 * opening the VIP screen and stores its switch instead.
 */
package com.evdavan.aio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.AboutActivity;
import com.evdavan.aio.activity.AlarmManageActivity;
import com.evdavan.aio.activity.GiftCodeActivity;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.activity.WebViewActivity;
import com.evdavan.aio.alarm.RemindSettingActivity;
import com.evdavan.aio.vip.MainMenuVipActivity;
import com.evdavan.view.RatingStartDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import util.ui.PreferenceUtil;

/** The More tab's rows, each doing what its code does. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity moreTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    private Intent tap(Activity activity, int row) {
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void moreRowsOpenTheirScreensShareAndRate() {
        MainActivity main = moreTab();
        // rows and screens are paired by index, so both arrays must keep the same length and
        // order.
        int[] rows = {R.id.code_setting_container, R.id.alarm_setting_container, R.id.remind_container,
                R.id.about_container, R.id.vip_container};
        Class<?>[] screens = {GiftCodeActivity.class, AlarmManageActivity.class, RemindSettingActivity.class,
                AboutActivity.class, MainMenuVipActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(screens[i].getName(), tap(main, rows[i]).getComponent().getClassName());
        }
        // The share row starts an outer intent whose EXTRA_INTENT holds the text to share.
        Intent share = tap(main, R.id.share_container).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT), link = main.getString(R.string.play_google_url);
        assertEquals(main.getString(R.string.more_share_content) + link, text);
        // indexOf gives the first match; its landing at text length minus link length means no
        // earlier match exists.
        assertEquals(text.length() - link.length(), text.indexOf(link)); // the store link once
        assertEquals(main.getString(R.string.http_sleep_emobistudio_com_faq), tap(main, R.id.faq_container).getDataString());
        assertEquals(Intent.ACTION_SEND, tap(main, R.id.contact_container).getAction());
        tap(main, R.id.feedback_container);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingStartDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backupToggleIsStoredForVipOnlyAndAboutOpensTheTerms() throws InterruptedException {
        MainActivity main = moreTab();
        // Before VIP is set, the backup row opens the VIP screen instead of toggling.
        assertEquals(MainMenuVipActivity.class.getName(), tap(main, R.id.backup_setting_container).getComponent().getClassName());
        PreferenceUtil.putIntPref("key_int_is_vip", 1);
        Thread.sleep(1001); // a row takes one tap a second
        tap(main, R.id.backup_setting_container);
        // After the second tap the switch is stored as true and the row's image is selected.
        assertTrue(PreferenceUtil.getBooleanPref("auto_backup", false));
        assertTrue(main.findViewById(R.id.backup_image).isSelected());

        // The About screen is built on its own; its terms link reaches WebViewActivity through the
        // "url" extra.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Intent terms = tap(about, R.id.terms_text);
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(about.getString(R.string.about_terms_url), terms.getStringExtra("url"));
    }
}
