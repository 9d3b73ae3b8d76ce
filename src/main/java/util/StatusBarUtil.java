package util;

import android.content.Context;

import com.evdavan.aio.App;

/** Status bar and screen sizes, in pixels. */
public class StatusBarUtil {

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /** The same, through the application context. */
    public static int getStatusBarHeight() {
        return getStatusBarHeight(App.context);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
