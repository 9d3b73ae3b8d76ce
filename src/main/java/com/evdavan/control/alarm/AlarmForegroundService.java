/*
 * Runs a foreground service that keeps an alarm notification posted and rings the next alarm when
 * its window opens. startAlarm starts it with the next alarm's time, or stops it when no alarm is
 * left. Each start command and each minute tick runs checkAndStartAlarm. Once an alarm qualifies,
 * its settings are copied into AlarmUtils.blankAlarm, SleepingActivity opens, the ringing
 * notification replaces the idle one, and a one-second handler loop raises the volume. That loop
 * ends the ring 10 minutes after the alarm time, and the static isInFuture flag marks a ring in
 * progress.
 */
package com.evdavan.control.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import app.logging.core.Log2;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.AlarmManageActivity;
import com.evdavan.aio.bean.AlarmEntity;
import com.evdavan.aio.bean.Stages;
import com.evdavan.aio.sleeping.AlarmViews;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.control.NotifierRouterActivity;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.play.AlarmPlayer;

import java.io.File;
import java.util.Date;

import util.LogUtil;
import util.TaskRunner;
import util.TimeFormatter;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;

/**
 * Foreground service that rings the alarm.
 */
public class AlarmForegroundService extends Service
{

    public static final String TAG = "AlarmForegroundService";
    /**
     * Both notification builders post on this one channel, which is created with no sound, so
     * audible ringing is left to AlarmPlayer.
     */
    private static final String CHANNEL_ID = "alarm";
    /**
     * The idle and ringing notifications share this ID, so each startForeground call replaces the
     * notification on screen instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 92895825;
    private static final int REQUEST_CODE = 0;
    /**
     * Set after startForeground returns without throwing and cleared in onDestroy; here it is only
     * read for logging.
     */
    public static boolean isForegroundStarted;

    public static final String EXTRA_FUTURE = "future";
    /**
     * Set when playAlarmSound starts without throwing; cleared when the ring window ends and by
     * stopAlarmService.
     */
    public static volatile boolean isAlarmPlaying;

    private VolumeReceiver volumeReceiver;
    private TimeBroadcastReceiver timeBroadcastReceiver;
    public boolean isRunning = true;
    /**
     * Set by the first volume broadcast during a ring, which also stops the player; while it is
     * set, the handler stops raising the volume. A new ring resets it.
     */
    private boolean volumeChanged = false;

    public static Notification buildDefaultNotification(Context context)
    {
        return buildNotification(context, R.string.app_name, R.string.notifier_running);
    }

    public static Notification buildNotification(Context context, @StringRes int titleId, @StringRes int textId)
    {
        final String contentTitle = context.getResources().getString(titleId);
        final String contentText = context.getResources().getString(textId);
        return createForegroundNotification(context, contentTitle, contentText);
    }

    /**
     * The text is AlarmUtils.getNextAlarm() formatted as a time range inside the
     * notifier_alarm_running string.
     */
    public static Notification buildAlarmNotification(Context context, long time, Intent mainIntent)
    {
        final String contentTitle = context.getResources().getString(R.string.app_name);
        final String contentText = AlarmUtils.formatAlarmTimeRange(AlarmUtils.getNextAlarm());
        return createAlarmNotification(context, mainIntent, contentTitle, context.getResources().getString(R.string.notifier_alarm_running, contentText));
    }


    /**
     * Tags the intent with extra_alarm_notifier = 2, where AlarmRouterActivity passes 1 to
     * SleepingActivity.
     */
    public static Notification buildAlarmIntentNotification(Context context, long time, Class activity)
    {
        Intent intent = new Intent(context, activity);
        intent.putExtra("extra_alarm_notifier", 2);
        return buildAlarmNotification(context, time, intent);
    }

    /**
     * Builds the notification shown while an alarm is pending or ringing. It opens the given
     * intent, is public on the lock screen, alerts only on its first post and survives clear-all.
     */
    public static Notification createAlarmNotification(Context context, Intent intent, String contentTitle, String contentText)
    {
        // create channel for O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "alarm foreground service", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("alarm foreground service");
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setSound(null, null);
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            if (mNotificationManager != null)
            {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);
        builder.setContentIntent(PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo))
                .setContentTitle(contentTitle).setSmallIcon(R.drawable.notifier_small_icon)
                .setContentText(contentText).setWhen(System.currentTimeMillis());
        // Re-posting under NOTIFICATION_ID, as onStartCommand and showRunningNotification both do,
        // makes no new sound or vibration while the notification is still shown.
        builder.setOnlyAlertOnce(true);

        Notification notification = builder.build();
        // not removed by "clear all", like Music Player
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Uses the same channel setup as createAlarmNotification, but a tap always opens
     * NotifierRouterActivity. This notification neither limits alerts to its first post nor sets
     * FLAG_NO_CLEAR.
     */
    public static Notification createForegroundNotification(Context context, String contentTitle, String contentText)
    {
        // create channel for O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "alarm foreground service", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("alarm foreground service");
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setSound(null, null);
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            if (mNotificationManager != null)
            {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);
        builder.setContentIntent(PendingIntent.getActivity(context, REQUEST_CODE, new Intent(context, NotifierRouterActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo))
                .setContentTitle(contentTitle).setSmallIcon(R.drawable.notifier_small_icon)
                .setContentText(contentText).setWhen(System.currentTimeMillis());

        Notification notification = builder.build();
        return notification;
    }

    /**
     * 1. 先检测否 存在alarm
     * 2. alarm 是否为今天 is Today
     * 3. 在 10分钟 或者 今日内 启动
     */
    private long alarmTime;
    /**
     * 600,000 ms: the latest a ring may start after the alarm time, and the point at which the
     * handler ends a running ring.
     */
    public static final long ALARM_WINDOW_MS = 10 * 60 * 1000;
    /**
     * Called from onStartCommand through TaskRunner and from the minute tick. It returns early
     * unless the next alarm exists, falls on today and is inside its window, with now taken as the
     * current time plus 10 s. For an alarm at 07:00 with a 30 min lead from getLeadTimeMillis,
     * start is 06:30 and end is 07:10, so real times just after 06:29:50 up to 07:09:50 qualify.
     */
    private void checkAndStartAlarm()
    {
        try
        {
            AlarmEntity alarm = AlarmUtils.getNextAlarm();
            /**
             *  1. 先检测否 存在alarm
             */
            if (alarm == null)
            {
                return;
            }
            /**
             * 2. alarm 是否为今天 is Today
             */
            if (!AlarmUtils.isSameDay(alarm.getAlarmTime()))
            {
                return;
            }
            long alarmTime = alarm.getAlarmTime();
            /**
             * 3. 在 10分钟 或者 今日内 启动
             */
            long delay = 10 * 1000;
            long now = delay + System.currentTimeMillis();
            long lead = AlarmUtils.getLeadTimeMillis(alarm);
            long window = ALARM_WINDOW_MS;
            long end = alarmTime + window;
            long start = alarmTime - lead;
            if (now > end || now <= start)
            {
                return;
            }

            // Smart-mode deferral: while sleep sampling runs and the lead is longer than 10 min, a
            // smart-mode alarm is skipped while the sampled stage is DEEP and more than 10 min
            // remain. The ring therefore waits for a stage other than DEEP or for the last 10 min.
            // This return also skips dismissAlarm, leaving the alarm for the next tick.
            if(SleepSamplingService.sRunning && AlarmUtils.getLeadTimeMillis(alarm) > window) {
                if (alarm.isSnoozeSmartMode() && Stages.DEEP == SleepSamplingService.sleepState && alarmTime - now > window) return;
            }


            // isInFuture makes the ring start only once; later qualifying checks skip this block
            // but still call dismissAlarm.
            if(!isInFuture) {
                // start the alarm and notification
                setInFuture(true);
                // Stored before the handler loop starts, because that loop reads it on every step.
                this.alarmTime = alarmTime;
                volumeChanged = false;
                LogUtil.e(TAG, "VLM::2::inFuture = " + isInFuture);
                showSleepingActivity(getAppContext());
                showRunningNotification(getAppContext());

                // The sound, snooze and the sound after it read this copy, not getNextAlarm
                // (which, once this alarm is dismissed below, is the following alarm).
                AlarmUtils.blankAlarm.setAlarmTime(alarm.getAlarmTime());
                AlarmUtils.blankAlarm.setAlarmActivated(alarm.isAlarmActivated());
                AlarmUtils.blankAlarm.setAlarmSound(alarm.getAlarmSound());
                AlarmUtils.blankAlarm.setWeekMarks(alarm.getWeekMarks());
                AlarmUtils.blankAlarm.setSnoozeSmartMode(alarm.isSnoozeSmartMode());
                AlarmUtils.blankAlarm.setSnoozeRegularInterval(alarm.getSnoozeRegularInterval());
                AlarmUtils.blankAlarm.setAlarmPhase(alarm.getAlarmPhase());
                AlarmUtils.blankAlarm.setAlarmSoundPath(alarm.getAlarmSoundPath());
                playAlarmSound(getAppContext());
                // The sound starts silent; the handler loop posted next calls adjustVolume(1/60)
                // once per second.
                AlarmPlayer.getInstance(getAppContext()).setVolumePercent(0.0f);
                Message message = Message.obtain();
                message.what = 1;
                // The handler acts only on what = 1; this first message arrives after 1 s, and the
                // handler re-sends each later one itself.
                handler.sendMessageDelayed(message, 1000L);
            }
            // dismiss the alarm
            AlarmUtils.dismissAlarm(alarm);


        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }


    public Context getAppContext()
    {
        return getApplicationContext();
    }

    public void showRunningNotification(Context context) {
        Intent activityIntent = new Intent(context, AlarmRouterActivity.class);
        final String contentTitle = context.getResources().getString(R.string.app_name);
        final String contentText = context.getResources().getString(R.string.alarm_setting_alarm_is_running);
        Notification notification = createAlarmNotification(context, activityIntent, contentTitle, contentText);
        startForegroundSafe(NOTIFICATION_ID, notification);
    }


    public static void showSleepingActivity(Context context) {
        LogUtil.log(TAG, "ALARM::showActivity");
        try {
            Intent intent = new Intent(context, SleepingActivity.class);
            intent.putExtra("extra_int_event", 1);
            // NEW_TASK is required because this starts an activity from a non-activity context;
            // SINGLE_TOP hands the intent to an instance already on top instead of stacking
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }


    public static void startAlarm(Context context)
    {
        LogUtil.log("BUG456", "startAlarm");
        // With no next alarm the service stops; otherwise it is started with that alarm's time as
        // EXTRA_FUTURE.
        if(AlarmUtils.getNextAlarm() == null) {
            stopAlarmService(context);
        } else {
            startAlarmService(context, AlarmUtils.getNextAlarm().getAlarmTime());
        }
    }

    public static void startAlarmService(Context context, long future)
    {
        try
        {
            // -1 is also onStartCommand's default for a missing extra, and here it starts nothing.
            if(future != -1) {
                Intent intent = new Intent(context, AlarmForegroundService.class);
                intent.putExtra(EXTRA_FUTURE, future);
                ContextUtil.startForegroundServiceSafe(context, intent, "startAlarm");
            }
            String log = "BUG123::ALARM::KEY::startAlarm, future = " + future + ", " + TimeFormatter.shortYearMinuteFormat.format(future);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    private void startForegroundSafe(int id, Notification notification)
    {
        // Any throwable from startForeground is logged and swallowed, and isForegroundStarted then
        // keeps its previous value.
        try
        {
            LogUtil.e(TAG, "LIFE::startForegroundFullOs");
            startForeground(id, notification);
            isForegroundStarted = true;
            FirebaseEventUtil.logMessage(TAG, "startForegroundFullOs");
        } catch (Throwable t)
        {
            LogUtil.e(TAG, "LIFE::startForegroundFullOs, t = " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Plays the ringing alarm's sound (AlarmUtils.blankAlarm). The label "exciting" plays the
     * bundled raw file. Any other label is used as a file name under the app's data directory.
     * Both loop.
     */
    public static void playAlarmSound(Context context)
    {
        try
        {
            String label = AlarmUtils.getAlarmLabel(AlarmUtils.blankAlarm);
            if("exciting".equals(label)) {
                AlarmPlayer.getInstance(context).playRaw(R.raw.exciting, true);
            } else {
                AlarmPlayer.getInstance(context).playFile(
                        context.getApplicationInfo().dataDir + File.separator + label, true);
            }
            isAlarmPlaying = true;
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public static void stopAlarmNotification(Context context)
    {
        // Unlike stopAlarmService, this cancels the notification directly and leaves
        // isAlarmPlaying unchanged; both do nothing for a null context.
        if (context != null)
        {
            LogUtil.log("BUG456", "stopAlarm");
            FirebaseEventUtil.logMessage(TAG, "BUG123::stopAlarm, sIsForegroundStarted = " + isForegroundStarted);
            NotificationManager manager = AlarmHelper.getNotificationManager(context);
            manager.cancel(NOTIFICATION_ID);
            LogUtil.log("BUG456", "LIFE::stopAlarm, cancel "+ NOTIFICATION_ID);
            Intent stopIntent = new Intent(context, AlarmForegroundService.class);
            context.stopService(stopIntent);
        }
    }

    public static void stopAlarmService(Context context) {
        if (context != null)
        {
            LogUtil.log("BUG456", "stopAlarmForegroundService");
            FirebaseEventUtil.logMessage(TAG, "stopAlarm, sIsForegroundStarted = " + isForegroundStarted);
            Intent stopIntent = new Intent(context, AlarmForegroundService.class);
            context.stopService(stopIntent);
            isAlarmPlaying = false;
        }
    }

    /**
     * Created with the no-argument constructor while the service is being constructed, so it runs
     * on the main looper. Each what = 1 message is one step of the ring. Unless the ring is
     * snoozed or a volume broadcast has come in, the step raises the volume and vibrates on the
     * step where the level first reaches 1. It then either ends the ring or re-sends itself 1 s
     * later. Once isInFuture is false, no new message is sent and the loop stops.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            if(msg.what != 1)
                return;
            Message message = this.obtainMessage(0);
            message.what = 1;
            if(isInFuture) {
                if(!AlarmViews.getIsSnooze()) {
                    if (!volumeChanged) {
                        float vlmOld = AlarmPlayer.getInstance(getAppContext()).getVolumePercent();
                        // change volume
                        AlarmPlayer.getInstance(getAppContext()).adjustVolume(1f / 60f);
                        float vlm = AlarmPlayer.getInstance(getAppContext()).getVolumePercent();
                        // vlm > vlmOld limits vibration to the one step that lifts the level to 1;
                        // later steps stay at 1 and do not vibrate again.
                        if(1f == vlm && vlm > vlmOld && !AlarmViews.getIsSnooze()) {
                            AlarmPlayer.getInstance(getAppContext()).vibrate();
                        }
                    }
                }

                // The time of this ring as read when it started: the copy's getAlarmTime() moves on
                // to the next day 10 s after that time, and the ring would never end.
                long alarmTmp = alarmTime;
                // The ring ends at alarm time plus 10 min. The service then goes on for the next
                // alarm (idle notification again, same ID), or stops when none is left.
                if (System.currentTimeMillis() >= alarmTmp + ALARM_WINDOW_MS) {
                    // For an alarm at 07:00, this branch runs on the first step at or after
                    // 07:10:00.
                    setInFuture(false);
                    AlarmPlayer.getInstance(getAppContext()).stop();
                    isAlarmPlaying = false;
                    FirebaseEventUtil.logMessage(TAG, "ALARM::onStartCommand, cancelNotification");
                    startAlarm(getAppContext());
                } else {
                    sendMessageDelayed(message, 1000L);
                }
            }
        }
    };

    /**
     * True only while a ring runs. onStartCommand clears it, which ends the handler loop at its
     * next message; VolumeReceiver acts only while it is set.
     */
    public static boolean isInFuture;
    public void setInFuture(boolean inFuture)
    {
        isInFuture = inFuture;
        LogUtil.log(TAG, "setInFuture, inFuture = " + isInFuture);
    }


    /**
     * Puts the service in the foreground with the idle notification straight away, then registers
     * the volume receiver and the minute tick receiver that onDestroy unregisters.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        FirebaseEventUtil.logMessage(TAG, "BUG123::onCreate");
        Notification notification = AlarmForegroundService.buildAlarmIntentNotification(getAppContext(), -1, AlarmManageActivity.class);
        startForegroundSafe(NOTIFICATION_ID, notification);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sleep.monitor.aio.volume.changed");
        volumeReceiver = new VolumeReceiver();
        // From API 34 (target) an app action needs the export flag, or registering throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(volumeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(volumeReceiver, filter);
        }

        IntentFilter timeFilter = new IntentFilter();
        // ACTION_TIME_TICK is sent once a minute and only reaches receivers registered at run
        // time; it drives the periodic alarm check.
        timeFilter.addAction(android.content.Intent.ACTION_TIME_TICK);
        timeBroadcastReceiver = new TimeBroadcastReceiver();
        registerReceiver(timeBroadcastReceiver, timeFilter);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        //We don't provide binding, so return null
        return null;
    }

    /**
     * Cancels the shared notification ID and unregisters the two receivers registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        final int cancel = NOTIFICATION_ID;
        LogUtil.e(TAG, "LIFE::onDestroy, cancelNotification, cancelNotification " + cancel);
        FirebaseEventUtil.logMessage(TAG, "onDestroy, cancelNotification");
        AlarmHelper.cancelNotification(getAppContext(), TAG, cancel);
        isForegroundStarted = false;
        unregisterReceiver(volumeReceiver);
        unregisterReceiver(timeBroadcastReceiver);
        isRunning = false;
    }

    /**
     * Each start command re-posts the idle notification, clears isInFuture and runs
     * checkAndStartAlarm through TaskRunner; a null intent only skips the second post.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless a
     * new start arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String msg = "LIFE::ALARM::onStartCommand, intent = " + intent;
        Notification notification = AlarmForegroundService.buildAlarmIntentNotification(getAppContext(), -1, AlarmManageActivity.class);
        startForegroundSafe(NOTIFICATION_ID, notification);
        if(intent != null)
        {
            long future = intent.getLongExtra(EXTRA_FUTURE, -1);
            if (future != -1)
            {
                notification = AlarmForegroundService.buildAlarmIntentNotification(getAppContext(), future, AlarmManageActivity.class);
                startForegroundSafe(NOTIFICATION_ID, notification);
            }
        }
        setInFuture(false);// reset the in-future flag
        TaskRunner.execute(TAG, () -> checkAndStartAlarm());
        return START_NOT_STICKY;
    }

    /**
     * Reacts only to the app's own volume action, and only once per ring. The first broadcast
     * while isInFuture is set stops the player and halts the volume ramp, while the ring window
     * still ends on schedule.
     */
    public class VolumeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.e("VOLUME_CHANGED_ACTION");
            final String action = intent.getAction();
            if("com.sleep.monitor.aio.volume.changed".equals(action)) {
                if(AlarmForegroundService.isInFuture && !volumeChanged)
                {
                    volumeChanged = true;
                    AlarmPlayer.getInstance(context).stop();
                }
            }
        }
    }

    public class TimeBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread once a minute and calls checkAndStartAlarm directly, unlike
         * onStartCommand, which goes through TaskRunner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (android.content.Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                checkAndStartAlarm();
                Log2.e("TimeBroadcastReceiver==>>" + TimeFormatter.slashDateTimeFormat.format(new Date(System.currentTimeMillis())));
            }
        }
    }

}
