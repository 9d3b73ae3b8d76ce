/*
 * Extends DrawerLayout with a configurable drawer side, open and close helpers that use that side,
 * and custom touch routing. A down event left of outSideWidth is refused, so the rest of that
 * gesture does not reach this layout. Any other up event opens the drawer if it is closed.
 * outSideWidth starts at 0, so no touch at a non-negative x is refused until setOutSideWidth is
 * called.
 */
package com.evdavan.aio.sleeping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import util.LogUtil;

public class MyDrawerLayout extends DrawerLayout {
    private static final String TAG = "MyDrawerLayout";
    /**
     * Default side is right and end combined, used by every helper without a gravity argument.
     */
    private int drawerGravity = Gravity.RIGHT | Gravity.END;
    private int outSideWidth;
    /**
     * Recomputed on every event and true only for a refused down event.
     */
    private boolean outSideClicked;

    public MyDrawerLayout(@NonNull Context context) {
        super(context);
    }

    public MyDrawerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDrawerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawerGravity(int drawerGravity) {
        this.drawerGravity = drawerGravity;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LogUtil.e(TAG, "dispatchTouchEvent, e = " + ev);
        LogUtil.e(TAG, "dispatchTouchEvent, outSideWidth = " + outSideWidth);

        // With outSideWidth 100, a down at x 60 is refused and a down at x 150 passes.
        outSideClicked = ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() <  outSideWidth;
        LogUtil.e(TAG, "dispatchTouchEvent, outSideClicked = " + outSideClicked);
        if (outSideClicked) {
            // A down event that returns false is not consumed, so Android sends the later events
            // of that gesture elsewhere.
            return false;
        }
        // A tap release anywhere outside the refused strip opens a closed drawer before the
        // superclass sees the up event.
        if (ev.getAction() == MotionEvent.ACTION_UP && !isDrawerOpen(drawerGravity)) {
            openDrawer(drawerGravity);
        }

        return super.dispatchTouchEvent(ev);
    }

    public int getDrawerGravity() {
        return drawerGravity;
    }

    public void openDrawer() {
        super.openDrawer(drawerGravity);
        LogUtil.e(TAG, "openDrawer, drawerGravity = " + drawerGravity);
    }

    public void closeDrawer() {
        super.closeDrawer(drawerGravity);
        LogUtil.e(TAG, "closeDrawer, drawerGravity = " + drawerGravity);
    }

    public boolean isDrawerOpen() {
        return super.isDrawerOpen(drawerGravity);
    }

    /**
     * Same as openDrawer() but lets the caller choose whether to animate.
     */
    public void openDrawer(boolean animate) {
        super.openDrawer(drawerGravity, animate);
    }

    public void closeDrawer(boolean animate) {
        super.closeDrawer(drawerGravity, animate);
    }

    public void setOutSideWidth(int outSideWidth) {
        this.outSideWidth = outSideWidth;
    }
}
