/*
 * Helpers for drawing content behind the status bar. makeStatusBarTransparent and
 * setStatusBarDarkMode set window flags that let layout extend under the bar. padContentViews,
 * addStatusBarPadding, setHeightToStatusBar and setTopMarginToStatusBar then push views down by
 * StatusBarUtil.getStatusBarHeight() so they are not covered. The flag helpers need to run before
 * the offset helpers matter.
 */
package util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class StatusBarHelper {

    /**
     * 给内容区的每个子view顶部加上状态栏高度的内边距
     */
    public static void padContentViews(Activity activity) {
        // android.R.id.content is the frame that holds the views passed to setContentView.
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);

        int count = rootView.getChildCount();
        // Only direct children are padded, not deeper descendants.
        for (int i = 0; i < count; i++) {
            addStatusBarPadding(rootView.getChildAt(i));
        }

    }

    public static void addStatusBarPadding(View statusBarView) {
        // The height is added to the existing top padding, so calling this twice on one view adds
        // it twice.
        statusBarView.setPadding(statusBarView.getPaddingLeft(),
                StatusBarUtil.getStatusBarHeight() + statusBarView.getPaddingTop(),
                statusBarView.getPaddingRight(),
                statusBarView.getPaddingBottom());
    }

    /**
     * 根据传过来的boolean值设置状态栏文字颜色，为true时状态栏使用深色文字
     *
     * 这是在6.0之后才支持的
     */
    public static void setStatusBarDarkMode(Activity activity, boolean darkMode) {
        View decorView = activity.getWindow().getDecorView();
        if (darkMode) {
            // Below Android 6.0 a true darkMode changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            // setSystemUiVisibility replaces every flag, so this call also drops LIGHT_STATUS_BAR
            // and brings back light text.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    public static void setHeightToStatusBar(View statusBarView) {
        // getLayoutParams is null until the view has a parent or was inflated with params, and
        // this method dereferences it.
        ViewGroup.LayoutParams lp = statusBarView.getLayoutParams();

        // The change is not applied until the view is laid out again.
        lp.height = StatusBarUtil.getStatusBarHeight();
    }

    public static void setTopMarginToStatusBar(View statusBarView) {
        ViewGroup.LayoutParams lp = statusBarView.getLayoutParams();

        // Views without margin-capable params are left unchanged without any error.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
            marginLp.topMargin = StatusBarUtil.getStatusBarHeight();
        }
    }

    /**
     * 使活动的状态栏透明化
     */
    public static void makeStatusBarTransparent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The translucent flag has to be cleared, or the bar stays tinted and
            // setStatusBarColor has no visible effect.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // LAYOUT_FULLSCREEN lets content draw under the status bar, which is why the padding and
        // margin helpers exist.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
