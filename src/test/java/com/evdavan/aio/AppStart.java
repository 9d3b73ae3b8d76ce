package com.evdavan.aio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.evdavan.aio.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start command (README): launches the manifest's launcher activity under Robolectric, through
 * App, the way Android would, follows the screens it opens, prints the name of each and writes a PNG
 * of each to target/screens/. A person's taps are the plain ones: agree in a dialog, the forward
 * button of a page (or a swipe to the next page when none shows), the close button of a paywall; a
 * screen that closes uncovers the one below it. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** The views a person taps to go on, in the order they are tried. */
    private static final String[] FORWARD = {"neg_container", "skip_text", "btn_container", "close_image", "close_img"};

    private int shots;

    @Test
    public void start() {
        System.out.println("== first start");
        follow(launch(), 12);
        System.out.println("== second start");
        follow(launch(), 4);
    }

    private ActivityController<? extends Activity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return show(Robolectric.buildActivity(SplashActivity.class, intent));
    }

    /** Follows what each screen opens, then closes them all (the person leaves the app). */
    private void follow(ActivityController<? extends Activity> current, int maxScreens) {
        Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
        for (int screen = 0; screen < maxScreens; screen++) {
            Intent next = waitForNext(current.get());
            for (int tap = 0; next == null && !current.get().isFinishing() && tap < 6; tap++) {
                if (!tapForward(current.get()) && !swipe(current.get())) break;
                next = waitForNext(current.get());
            }
            if (next == null && current.get().isFinishing() && !below.isEmpty()) {
                current.pause().stop().destroy();
                current = below.pop().restart().start().resume();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("back to: " + current.get().getClass().getSimpleName());
                Screens.shot(current.get(), String.format("%02d-%s", ++shots, current.get().getClass().getSimpleName()));
                continue;
            }
            if (next == null) {
                System.out.println("stops at " + current.get().getClass().getSimpleName());
                break;
            }
            if (current.get().isFinishing()) {
                current.pause().stop().destroy();
            } else {
                below.push(current.pause().stop());
            }
            try {
                current = show(Robolectric.buildActivity(classOf(next), next));
            } catch (RuntimeException e) {
                System.out.println("stops: " + next.getComponent() + " failed: " + e);
                e.printStackTrace(System.out);
                break;
            }
        }
        current.pause().stop().destroy();
        below.forEach(ActivityController::destroy);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> show(ActivityController<? extends Activity> controller) {
        Activity activity = controller.setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName();
        System.out.println("screen: " + name);
        Screens.shot(activity, String.format("%02d-%s", ++shots, name));
        return controller;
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

    /** With no forward button in sight, a person swipes a pager on to its next page. */
    private boolean swipe(Activity activity) {
        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class, 0);
        if (pager == null || pager.getAdapter() == null
                || pager.getCurrentItem() + 1 >= pager.getAdapter().getCount()) return false;
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName() + "-page" + (pager.getCurrentItem() + 1);
        System.out.println("swipe: " + name);
        Screens.shot(activity, String.format("%02d-%s", ++shots, name));
        return true;
    }

    /** The first view of the type (or, with an id, of that id) that is shown on the screen. */
    private static <T extends View> T find(View view, Class<T> type, int id) {
        if (type.isInstance(view) && (id == 0 || view.getId() == id) && view.isShown()
                && view.getGlobalVisibleRect(new Rect())) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean click(View root, Activity activity) {
        for (String name : FORWARD) {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View view = id == 0 ? null : find(root, View.class, id);
            if (view != null) {
                System.out.println("tap: " + name);
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }
}
