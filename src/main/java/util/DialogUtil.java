/*
 * Builds and shows MaterialDialog instances through a few overloads. The int overloads pass their
 * missing arguments as NONE, with cancelable true by default, down to the fullest int overload.
 * That overload sets each builder option only when its argument is given, and the String overload
 * does the same with null. Both end in show, which attaches the optional callback and dismiss
 * listener and displays the dialog.
 */
package util;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Shows a MaterialDialog: title, content, a positive and a negative button. Resource arguments
 * (strings, colours) of -1 mean "none": no title, no such button, the default colour. The
 * callback gets the button presses; it may be null.
 */
public class DialogUtil {

    /**
     * Marks an int argument as absent, so the matching builder option is not set.
     */
    private static final int NONE = -1;

    public static void showDialog(Activity activity, int title, int content, int positive, int negative,
                                  MaterialDialog.ButtonCallback callback) {
        // The dialog is cancelable by default, with no colours, background or dismiss listener.
        showDialog(activity, title, content, positive, negative, NONE, NONE, NONE, true, callback, null);
    }

    public static void showDialog(Activity activity, int title, int content, int positive, int negative,
                                  boolean cancelable, MaterialDialog.ButtonCallback callback) {
        showDialog(activity, title, content, positive, negative, NONE, NONE, NONE, cancelable, callback, null);
    }

    public static void showDialog(Activity activity, int title, int content, int positive, int negative,
                                  int positiveColor, int negativeColor, boolean cancelable,
                                  MaterialDialog.ButtonCallback callback, DialogInterface.OnDismissListener dismissListener) {
        showDialog(activity, title, content, positive, negative, positiveColor, negativeColor, NONE, cancelable, callback, dismissListener);
    }

    public static void showDialog(Activity activity, int title, int content, int positive, int negative,
                                  int positiveColor, int negativeColor, int backgroundColor, boolean cancelable,
                                  MaterialDialog.ButtonCallback callback, DialogInterface.OnDismissListener dismissListener) {
        // Nothing is shown for a missing or finishing activity, since the dialog's window would
        // have nothing to attach to.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // title and content are string resource ids, as are the button texts; a button appears
        // only when its text is given.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity).cancelable(cancelable);
        if (title != NONE) {
            builder.title(title);
        }
        if (content != NONE) {
            builder.content(content);
        }
        if (positive != NONE) {
            builder.positiveText(positive);
        }
        if (negative != NONE) {
            builder.negativeText(negative);
        }
        // Colours are passed as colour resource ids, not colour values.
        if (positiveColor != NONE) {
            builder.positiveColorRes(positiveColor);
        }
        if (negativeColor != NONE) {
            builder.negativeColorRes(negativeColor);
        }
        if (backgroundColor != NONE) {
            builder.backgroundColorRes(backgroundColor);
        }
        show(builder, callback, dismissListener);
    }

    /**
     * With texts. autoDismiss false keeps the dialog open after a button press (the caller then
     * decides, e.g. a forced upgrade that either opens the store or leaves the app).
     */
    public static void showDialog(Activity activity, String title, String content, String positive, String negative,
                                  boolean cancelable, boolean autoDismiss, MaterialDialog.ButtonCallback callback) {
        // This is the same guard as in the int overload.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // autoDismiss is set only here; the int overloads keep the builder's default.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .cancelable(cancelable)
                .autoDismiss(autoDismiss);
        if (title != null) {
            builder.title(title);
        }
        if (content != null) {
            builder.content(content);
        }
        if (positive != null) {
            builder.positiveText(positive);
        }
        if (negative != null) {
            builder.negativeText(negative);
        }
        show(builder, callback, null);
    }

    private static void show(MaterialDialog.Builder builder, MaterialDialog.ButtonCallback callback,
                             DialogInterface.OnDismissListener dismissListener) {
        // A null callback or listener is not attached, so callers may pass null for either.
        if (callback != null) {
            builder.callback(callback);
        }
        if (dismissListener != null) {
            builder.dismissListener(dismissListener);
        }
        // Builds and shows the dialog in one call. The MaterialDialog is not returned, so callers
        // cannot dismiss it themselves.
        builder.show();
    }
}
