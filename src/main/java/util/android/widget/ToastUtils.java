/*
 * Static helpers that show toasts through one shared Toast instance and post work to the main
 * thread. Resource and long-toast variants resolve to showToast(Context, String, int). That method
 * creates the Toast on first use and afterwards changes its text or re-shows it.
 * showToastOnMainThread routes a call through a main-looper Handler.
 */
package util.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * 统一的Toast消息发送工具类
 * 重复发送时复用同一个Toast，只更新文本后再显示
 */
public class ToastUtils {
    private static Toast toast;
    private static long lastShowTime, currentTime;
    private static String lastMessage;

    public static void runOnMainThread(Runnable runnable) {
        runOnMainThreadDelayed(runnable, 0L);
    }

    /**
     * A new Handler on the main looper is made per call; a delay of 0 or less posts the runnable
     * without delay.
     */
    public static void runOnMainThreadDelayed(Runnable runnable, long j) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (j > 0) {
            handler.postDelayed(runnable, j);
        } else {
            handler.post(runnable);
        }
    }

    /**
     * 显示字符串资源对应的消息
     * @param context   上下文对象
     * @param stringResId   字符串资源ID
     * @param time  时间类型
     */
    public static void showToast(Context context, @StringRes int stringResId, int time) {
        // -1 is treated as no resource, and a null context is ignored.
        if (context == null || stringResId == -1) {
            return;
        }

        String message = context.getString(stringResId);
        showToast(context, message, time);
    }

    public static void showLongToast(Context context, String str) {
        showToast(context, str, Toast.LENGTH_LONG);
    }

    //防止多次发送同样的消息，相同消息只重新显示已有的Toast
    public static void showToast(Context context, String msg, int type) {
        if (toast == null) {
            // The application context keeps the static Toast from holding an Activity. The
            // duration passed on this first call stays fixed, because later calls only change the
            // text. lastMessage is not set here, so an identical next message goes through
            // setText.
            toast = Toast.makeText(context.getApplicationContext(), msg, type);
            toast.show();
            lastShowTime = System.currentTimeMillis();
        } else {
            currentTime = System.currentTimeMillis();
            if (msg.equals(lastMessage)) {
                // A repeated message is re-shown only if the clock has advanced past the stored
                // lastShowTime.
                if (currentTime - lastShowTime > 0L) {
                    toast.show();
                }
            } else {
                lastMessage = msg;
                toast.setText(msg);
                toast.show();
            }
        }

        // Records currentTime as the reference time for the next repeated-message check.
        lastShowTime = currentTime;
    }

    /**
     * 在主线程发送消息
     * @param context   上下文对象
     * @param msg   需要显示的信息
     */
    public static void showToastOnMainThread(Context context, String msg) {
        runOnMainThread(() -> showLongToast(context, msg));
    }
}
