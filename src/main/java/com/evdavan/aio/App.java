package com.evdavan.aio;

import android.app.Application;
import android.content.Context;

import com.evdavan.aio.alarm.RemindSettingActivity;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.vip.RemoteConfigManager;
import com.evdavan.control.alarm.AlarmUtils;
import com.evdavan.control.boot.BootEventReceiver;
import com.evdavan.musicCache.UserAgentHeadersInjector;

import util.ui.PreferenceUtil;

/**
 * The application. It holds the statics the code reads for a context, and does the start-up that
 * nothing else does: the music player, the stored alarms, and (once the privacy dialog has been
 * agreed to) billing.
 */
public class App extends Application {

    /** The application context; every preference goes through it. */
    public static Context context;
    public static App instance;
    public static App INSTANCE;
    public static App app;
    /** Also written by CommonActivity on every activity create. */
    public static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        // The statics come first: preferences, the Retrofit headers and the view models read them.
        context = getApplicationContext();
        instance = this;
        INSTANCE = this;
        app = this;
        application = this;
        PreferenceUtil.init(this);

        MusicPlayerUtils.INSTANCE.initPlayer(this).httpProxyHeader(new UserAgentHeadersInjector(this));
        AlarmUtils.loadAlarms(this);
        // What the boot receiver does: ring the alarms that are on, and hand the reminder on.
        BootEventReceiver.onBootUp(this);
        RemindSettingActivity.activateRemind(this);

        // The privacy dialog runs these once, on agreement; later starts run them here.
        if (PreferenceUtil.isPrivacyDialogShown()) {
            initAfterConsent(this);
            startAfterConsent(this);
        }
    }

    /** Builds the billing client, which waits for the user's consent. */
    public static void initAfterConsent(Context context) {
        RemoteConfigManager.getInstance().init(context);
    }

    /** Connects billing; the product details (prices) are loaded once it is connected. */
    public static void startAfterConsent(Context context) {
        RemoteConfigManager.getInstance().startConnection();
    }
}
