package com.evdavan.aio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evdavan.aio.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start command (README): launches the manifest's launcher activity under Robolectric, through
 * App, the way Android would, follows the screens it opens, prints the name of each and writes a PNG
 * of each to target/screens/. A person's taps are the plain ones: agree in a dialog, the forward
 * button of a page, the close button of a paywall. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** The views a person taps to go on, in the order they are tried. */
    private static final String[] FORWARD = {"neg_container", "skip_text", "btn_container", "close_image"};

    private int shots;

    @Test
    public void start() {
        System.out.println("== first start");
        follow(launch(), 12);
        System.out.println("== second start");
        follow(launch(), 4);
    }

    private Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(App.context != null ? App.context : org.robolectric.RuntimeEnvironment.getApplication(),
                        SplashActivity.class);
        return show(Robolectric.buildActivity(SplashActivity.class, intent));
    }

    private void follow(Activity current, int maxScreens) {
        for (int screen = 0; screen < maxScreens && current != null; screen++) {
            Intent next = waitForNext(current);
            for (int tap = 0; next == null && tap < 6; tap++) {
                if (!tapForward(current)) break;
                next = waitForNext(current);
            }
            if (next == null) {
                System.out.println("stops at " + current.getClass().getSimpleName());
                return;
            }
            try {
                current = show(Robolectric.buildActivity(classOf(next), next));
            } catch (RuntimeException e) {
                System.out.println("stops: " + next.getComponent() + " failed: " + e);
                e.printStackTrace(System.out);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity show(ActivityController<? extends Activity> controller) {
        Activity activity = controller.setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName();
        System.out.println("screen: " + name);
        Screens.shot(activity, String.format("%02d-%s", ++shots, name));
        return activity;
    }

    /** Lets the screen's own timers run (Splash routes after 500 ms) and returns what it started. */
    private Intent waitForNext(Activity current) {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                String name = dialog.getClass().getSimpleName();
                System.out.println("dialog: " + name);
                Screens.shot(dialog, String.format("%02d-%s-%s", ++shots, current.getClass().getSimpleName(), name));
                if (!click(dialog.getWindow().getDecorView(), current)) dialog.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent next = shadowOf(current.getApplication()).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                next = shadowOf(current.getApplication()).getNextStartedActivity();
            }
            if (next != null) return next;
        }
        return null;
    }

    private boolean tapForward(Activity activity) {
        return click(activity.getWindow().getDecorView(), activity);
    }

    private static boolean click(View root, Activity activity) {
        for (String name : FORWARD) {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null && view.isShown()) {
                System.out.println("tap: " + name);
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }
}
