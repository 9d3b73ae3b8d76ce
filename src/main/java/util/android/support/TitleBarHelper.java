/*
 * Measures the gap between the bottom of the status bar and the top of the window's content view,
 * and pads a given view's top by that amount.
 */
package util.android.support;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

public class TitleBarHelper {

    public TitleBarHelper() {
        applied = false;
    }

    private final boolean applied;

    private static int getTitleBarHeight(Activity activity) {

        Rect rectangle = new Rect();
        Window window = activity .getWindow();
        window.getDecorView() .getWindowVisibleDisplayFrame( rectangle );
        int statusHeight = rectangle.top;
        int contentViewTop = window.findViewById( Window.ID_ANDROID_CONTENT ).getTop();
        // With a visible frame top of 63 and content top of 210, the padding is 147; a layout not
        // yet positioned can give 0 or a negative value.
        int titleBarHeight = contentViewTop - statusHeight;

        return titleBarHeight;
    }

    public void applyPadding(Activity activity, View contentView) {
        contentView.setPadding(0, getTitleBarHeight(activity), 0, 0);
    }

}
