/*
 * Posts app notifications and formats durations for display. buildAndShowNotification fills a
 * custom layout, points the tap action at MainActivity, creates its channel on Android 8.0 and
 * later, and hands the result to postNotification, which swallows any failure. The format helpers
 * each turn milliseconds or seconds into text in a different style: compact strings, clock format,
 * separate parts, localized resources, or sized and colored spans.
 */
package util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.widget.RemoteViews;

import androidx.annotation.ColorInt;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.MainActivity;

import util.rxview.DensityUtil;

public class NotificationHelper {
    /**
     * Any Throwable, including one from a null manager, is only printed, so callers get no signal
     * that the post failed.
     */
    public static void postNotification(Context context, int notifyId, Notification notification) {
        try {
            getNotificationManager(context).notify(notifyId, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales size by screen density to pixels with truncation, e.g. size 14 at density 2.75 gives
     * 38. The markers passed to SpanUtil must match the " min" and " h" that formatDurationMinutes
     * writes, leading spaces included.
     */
    public static SpannableStringBuilder formatDurationStyled(Context context, long millis, @ColorInt int color, int size) {
        float density = DensityUtil.getDensity(context);
        int textSize = (int)(size * density);
        String text = formatDurationMinutes(millis);
        SpannableStringBuilder spannable = SpanUtil.applySize(text, textSize, " min", " h");
        return SpanUtil.buildColorSpan(spannable, color, " min", " h");
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * Creates group group_second and a channel with the given id at default importance, with no
     * sound, a green light and private lock-screen visibility. buildAndShowNotification calls it
     * before every post.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel(Context context, String channelId) {
        NotificationChannelGroup channelGroup = new NotificationChannelGroup("group_second", "通知渠道组2");
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.createNotificationChannelGroup(channelGroup);

        NotificationChannel channel = new NotificationChannel(channelId, "通知渠道2", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.GREEN);
        channel.setGroup("group_second");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setSound(null, null);
        getNotificationManager(context).createNotificationChannel(channel);
    }

    /**
     * Works in whole seconds by integer division: 45,500 ms gives 45s, 125,000 ms gives 2min with
     * the leftover seconds dropped, and 3,725,000 ms gives 1h2min.
     */
    public static String formatDurationShort(long millis) {
        long seconds = millis / 1000;
        if (seconds < 60) {
            return String.format("%ss", seconds);
        } else if (seconds < 3600) {
            long minutes = seconds / 60;
            return String.format("%smin", minutes);
        } else {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            return String.format("%sh%smin", hours, minutes);
        }
    }

    /**
     * Same split as formatDurationShort but in clock style with seconds kept: 45,000 ms gives
     * 00:45, 125,000 ms gives 02:05, and 3,725,000 ms gives 1:02:05 with the hour unpadded.
     */
    public static String formatDurationClock(long millis) {
        long seconds = millis / 1000;
        if (seconds < 60) {
            return String.format("00:%02d", seconds);
        } else if (seconds < 3600) {
            long minutes = seconds / 60;
            long sec = seconds % 60;
            return String.format("%02d:%02d", minutes, sec);
        } else {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            long sec = seconds % 60;
            return String.format("%d:%02d:%02d", hours, minutes, sec);
        }
    }

    /**
     * Seconds and minutes are always two digits, while hours are zero-padded only below an hour.
     * Example: 3,725,000 ms gives 05, 02, 1.
     */
    @SuppressLint("DefaultLocale")
    public static String[] splitDurationParts(long millis) {
        String[] timeParts = new String[3]; // 秒、分钟、小时
        long seconds = millis / 1000;

        if (seconds < 60) {
            timeParts[0] = String.format("%02d", seconds); // 秒
            timeParts[1] = String.format("%02d", 0); // 分钟
            timeParts[2] = String.format("%02d", 0); // 小时
        } else if (seconds < 3600) {
            long minutes = seconds / 60;
            long sec = seconds % 60;
            timeParts[0] = String.format("%02d", sec); // 秒
            timeParts[1] = String.format("%02d", minutes); // 分钟
            timeParts[2] = String.format("%02d", 0); // 小时
        } else {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            long sec = seconds % 60;
            timeParts[0] = String.format("%02d", sec); // 秒
            timeParts[1] = String.format("%02d", minutes); // 分钟
            timeParts[2] = String.format("%d", hours); // 小时
        }

        return timeParts;
    }


    /**
     * Never shows seconds and always ends with a space: 59,999 ms gives "0 min " and 3,725,000 ms
     * gives "1 h 2 min ".
     */
    public static String formatDurationMinutes(long millis) {
        long seconds = millis / 1000;
        if (seconds < 3600) {
            long minutes = seconds / 60;
            return String.format("%s min ", minutes);
        } else {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            return String.format("%s h %s min ", hours, minutes);
        }
    }

    /**
     * 格式化短时间
     * @param second 秒数
     */
    public static String formatSecondsText(Context contex, int second) {
        String text = null;
        // Under a minute only the xs resource is used; otherwise xmin_xs gets minutes and leftover
        // seconds unpadded, e.g. 125 gives 2 and 5.
        if (second < 60) {
            text = String.format(contex.getResources().getString(R.string.xs), String.valueOf(second));
        } else {
            text = String.format(contex.getResources().getString(R.string.xmin_xs), String.valueOf(second / 60), String.valueOf(second % 60));
        }
        return text;
    }

    /**
     * 格式化分秒
     * @param second 秒数
     */
    public static String formatMinSec(Context context, int second) {
        // Pads minutes and seconds to two digits for the time_min_s resource: 65 gives 01 and 05,
        // and 6,000 gives 100 and 00 because minutes are never capped. Any exception is printed
        // and an empty string returned.
        try {
            String text = null;
            if (second < 60) {
                text = String.format(context.getResources().getString(R.string.time_min_s), "00", second < 10 ? "0" + second : String.valueOf(second));
            } else {
                text = String.format(context.getResources().getString(R.string.time_min_s), second / 60 < 10
                        ? "0" + second / 60 : String.valueOf(second / 60), second % 60 < 10 ? "0" + second % 60 : String.valueOf(second % 60));
            }
            return text;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void showNotification(Context context, int notificationId, String title, String message) {
        // Uses the fixed channel id channel_id, so every notification sent this way shares one
        // channel.
        buildAndShowNotification(context, notificationId, "channel_id", title, message);
    }

    public static void buildAndShowNotification(Context context, int id, String channelId, String title, String message) {
        String text = title;
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notifier_msg_layout);
        customView.setTextViewText(R.id.title, text);
        customView.setTextViewText(R.id.content, message);
        customView.setImageViewResource(R.id.logo, R.drawable.notifier_small_icon);

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so
        // every notification opens the same MainActivity intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The custom view replaces the standard content layout, so the title and message appear
        // only through the title and content views set above; the ticker also shows the title.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notifier_small_icon)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setCustomContentView(customView)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Channels exist only from Android 8.0, and a notification posted to a channel that was
        // never created is not shown, so the channel is created right before build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelIdf = channelId;
            createChannel(context, channelIdf);
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();
        NotificationHelper.postNotification(context, id, notification);
    }

    public static void noopNotify(Context context, String title, String message) {

    }

    public static final int  UNIT_SECONDS=  0;
    public static final int  UNIT_MINUTES=  1;
    public static final int  UNIT_HOURS=  2;
}
