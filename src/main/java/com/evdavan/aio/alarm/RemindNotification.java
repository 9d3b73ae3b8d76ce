/*
 * Builds reminder notifications and posts them through NotificationHelper, in two forms. One
 * overload fills the remind_notification layout with the given text and opens RemindRouterActivity
 * on tap. On Android O and later it also registers a fixed channel group and channel under the
 * caller's channel id. The other overload takes ready-made small and expanded RemoteViews and
 * passes them through a NotificationSamples.RemindChannel. That channel supplies the id, name,
 * importance, description and lock-screen visibility, and it is registered on O and later. Both
 * paths register the channel before posting, since on O and later a notification needs an existing
 * channel.
 */
package com.evdavan.aio.alarm;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.evdavan.aio.R;

import com.evdavan.control.alarm.NotificationSamples;

import util.NotificationHelper;
import util.android.support.ActivityCounter;

public class RemindNotification {

    public static final String tag = "RemindWorker";
    private Context context;

    /**
     * Registers the group first so setGroup can point the channel at it. Both calls run for every
     * reminder; creating a channel id that already exists does not reset the importance the user
     * has chosen for it.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel(Context context, String channelId) {
        String groupId = "group_second";
        NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(groupId, "通知渠道组2");
        getNotificationManager(context).createNotificationChannelGroup(notificationChannelGroup);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "通知渠道2", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setGroup(groupId);
        getNotificationManager(context).createNotificationChannel(notificationChannel);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void showNotification(Context context, int id, String channelId, String content) {

        // The layout's title view shows the content text, which is also used as the ticker.
        RemoteViews mContentViews = new RemoteViews(context.getPackageName(), R.layout.remind_notification);
        mContentViews.setTextViewText(R.id.title, content);

        String countLog = "showMsg, count = " + ActivityCounter.count;

        Intent bigImageIntent = new Intent(context, RemindRouterActivity.class);
        bigImageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification from this overload
        // shares one PendingIntent to RemindRouterActivity.
        PendingIntent bigImagePendingIntent = PendingIntent.getActivity(context, 0, bigImageIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        final int versionCode = Build.VERSION.SDK_INT;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // setOnlyAlertOnce means reposting under the same id updates the notification without
        // playing the default sound again.
        builder.setSmallIcon(R.drawable.notifier_small_icon)
                .setTicker(content)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(bigImagePendingIntent)
                .setCustomContentView(mContentViews)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setOnlyAlertOnce(true);

        // createChannel needs API O, so this check guards it; older versions ignore the channel
        // id.
        if (versionCode >= Build.VERSION_CODES.O) {
            createChannel(context, channelId);
            builder.setChannelId(channelId);
        }

        NotificationHelper.postNotification(context, id, builder.build());
    }

    /**
     * Posts the reminder with the given small and expanded custom views on the remind channel
     * (NotificationSamples.RemindChannel, high importance). Tapping it opens target in a new task.
     */
    public static void showNotification(Context context, RemoteViews contentView, RemoteViews bigContentView, int id, Class<?> target) {
        // The views go into the channel object and are read back from it below, so the channel's
        // getters decide what the collapsed and heads-up views show.
        NotificationSamples.RemindChannel channel = NotificationSamples.getRemindChannel(context);
        channel.setContentView(contentView);
        channel.setHeadsUpContentView(bigContentView);

        Intent intent = new Intent(context, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the notification id as the request code gives each id its own PendingIntent, so
        // tapping one reminder does not reuse another reminder's target.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // DecoratedCustomViewStyle wraps the custom views in the system header and frame. The
        // expanded view is the bigContentView argument itself, not a value read from the channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.getChannelId())
                .setSmallIcon(R.drawable.notifier_small_icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setCustomContentView(channel.getContentView())
                .setCustomBigContentView(bigContentView)
                .setCustomHeadsUpContentView(channel.getHeadsUpContentView())
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // The channel is rebuilt from the RemindChannel settings before each post. On older
        // versions the PRIORITY_HIGH set above stands in for channel importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channel.getChannelId(),
                    channel.getChannelName(), channel.getImportance());
            notificationChannel.setDescription(channel.getDescription());
            notificationChannel.setLockscreenVisibility(channel.getVisibility());
            getNotificationManager(context).createNotificationChannel(notificationChannel);
        }

        NotificationHelper.postNotification(context, id, builder.build());
    }

}
