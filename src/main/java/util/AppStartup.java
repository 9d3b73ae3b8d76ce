package util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide start-up state and the screens of one music/breathing session.
 * isReady() is true once the main (or sleeping) screen has started in this process.
 * The session screens are recorded with addActivity and closed together by finishSession.
 */
public class AppStartup {

    private static final AppStartup INSTANCE = new AppStartup();

    private volatile boolean ready;

    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static AppStartup getInstance() {
        return INSTANCE;
    }

    /** Marks the app as started. */
    public void start() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    /** Records a screen of the current session. */
    public synchronized void addActivity(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    /** Forgets the recorded screens (a new session begins). */
    public synchronized void clearActivities() {
        activities.clear();
    }

    /** Finishes the recorded screens that are still open and forgets them. */
    public synchronized void finishSession() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
