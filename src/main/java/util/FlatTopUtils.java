/*
 * Reports whether the screen top is free of a display cut-out, and treats each case where this
 * cannot be known as flat.
 */
package util;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/** Whether the screen's top edge is flat, i.e. has no cut-out (notch). */
public class FlatTopUtils {

    public static boolean isFlatTop(Activity activity) {
        // Cut-out insets exist from Android P onward; earlier versions count as flat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // Insets are null while the view is not attached.
        if (insets == null) {
            return true;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        return cutout == null || cutout.getSafeInsetTop() == 0;
    }
}
