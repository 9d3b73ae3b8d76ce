/*
 * Wraps a PopupWindow together with its context, the window manager, the content view and an
 * optional background. Subclasses set the content through setContentView or
 * setContentViewFromResource. They call preShow before showing, which rejects a missing content
 * view, runs the onShow hook, applies the background and sets size and focus flags. A touch
 * interceptor installed at construction dismisses the window on touches outside it.
 */
package util.android.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base class for windows to show popups.
 *
 */

public class PopupWindows {
    protected Context          context;
    protected PopupWindow      popupWindow;
    protected WindowManager    windowManager;
    protected View             contentView;
    protected Drawable mBackground = null;

    /**
     * Constructor.
     * @param context   Context
     */
    public PopupWindows(Context context) {
        this.context       = context;
        this.popupWindow   = new PopupWindow(context);

        // A down event outside the content's bounds, or an ACTION_OUTSIDE event (delivered because
        // the window is outside-touchable), dismisses the window and consumes the event. All other
        // events return false so normal dispatch continues.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                String message = "onTouch, event = "+event+", event.getX() = "+event.getX();
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && (event.getX() < 0
                        || event.getX() >= v.getWidth()
                        || event.getY() < 0
                        || event.getY() >= v.getHeight())) {
                    dismiss();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Kept for subclasses, which read the screen size from it to position the popup.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * On dismiss
     */
    protected void onDismiss() {
    }

    /**
     * On show
     */
    protected void onShow() {}

    /**
     * On pre show
     */
    protected void preShow() {
        // Precondition: a content view must have been set, or showing fails here with
        // IllegalStateException.
        if(contentView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");

        onShow();
        // Without a custom background an empty BitmapDrawable is used, so the window still has a
        // background drawable.
        if (mBackground == null)
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        else
            popupWindow.setBackgroundDrawable(mBackground);

        // Wrap-content sizing; touchable, focusable and outside-touchable together let the window
        // take input and receive outside-touch events.
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);
    }

    /**
     * Set background drawable.
     * @param background Background drawable
     */
    public void setBackground(Drawable background) {
        mBackground = background;
    }

    /**
     * Set content view.
     * @param layoutResID Resource id
     */
    public void setContentViewFromResource(int layoutResID) {
        // Inflating with a null parent means the root's XML layout parameters are not applied;
        // callers may set them afterwards, as QuickAction does.
        LayoutInflater inflator =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(inflator.inflate(layoutResID, null));
    }

    /**
     * Set content view.
     * @param root Root view
     */
    public void setContentView(View root) {
        // The reference is kept so that preShow can check it.
        this.contentView = root;

        popupWindow.setContentView(root);
    }

    /**
     * Set listener on window dismissed.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    /**
     * Dismiss the popup window.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }
}
