/*
 * A RelativeLayout the user can drag around the screen by rewriting its top and start margins.
 * When a drag ends, it animates sideways to whichever side edge is nearer. It casts its layout
 * params to RelativeLayout.LayoutParams, so it must sit inside a RelativeLayout parent. Moves are
 * computed from raw screen coordinates, so the view shifting under the finger does not distort the
 * deltas. A small movement threshold keeps taps from counting as drags, and taps pass through to
 * the default touch handling.
 */
package com.evdavan.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class PageDragView extends RelativeLayout {

    /**
     * Raw position at ACTION_DOWN, used only to tell a drag from a tap.
     */
    private int downX;
    private int downY;
    /**
     * Raw position of the previous event; each MOVE applies only the change since then.
     */
    private int lastX;
    private int lastY;
    /**
     * Gap kept from the bottom, left and right screen edges; the top is clamped to 0 instead.
     */
    private int edgeMargin = 50;// px
    private boolean isDragging = false;

    public PageDragView(Context context) {
        this(context, null);
    }

    public PageDragView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageDragView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PageDragView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Each animation frame becomes the new start margin, so the view slides horizontally.
     */
    private void updateMarginStart(ValueAnimator animator) {
        int value = (int) animator.getAnimatedValue();
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.setMarginStart(value);
        setLayoutParams(lp);
    }

    /**
     * Animates the start margin from start to end over 500 ms, and the view stays where it lands.
     */
    public void animateTo(int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(this::updateMarginStart);
        animator.setDuration(500);
        animator.start();
    }

    public int getScreenHeight() {
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public int getScreenWidth() {
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            // MOVE events arrive only if the DOWN returned true, which super.onTouchEvent does
            // when the view is clickable.
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                isDragging = true;
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                int ddx = (int) (event.getRawX() - downX);
                int ddy = (int) (event.getRawY() - downY);
                // Total travel of at most 10 px on both axes still counts as a tap. For example, a
                // finger that drifted 6 px right and 4 px down is a tap, although the view still
                // moves by that amount.
                if(Math.abs(ddx) <= 10 && Math.abs(ddy) <= 10) {
                    isDragging = false;
                }

                LayoutParams lp = (LayoutParams) getLayoutParams();
                int top = lp.topMargin;
                int left = lp.getMarginStart();

                int newTop = top + dy;

                // Top is clamped to the range 0 to screenHeight - height - edgeMargin; for
                // example, a 2000 px screen and a 200 px view allow at most 1750.
                if (newTop < 0) {
                    lp.topMargin = 0;
                } else {
                    lp.topMargin = Math.min(newTop, getScreenHeight() - getHeight() - edgeMargin);
                }

                int newLeft = left + dx;
                // Start margin is clamped to the range edgeMargin to screenWidth - width -
                // edgeMargin, which keeps 50 px free on both sides.
                if (newLeft < edgeMargin) {
                    lp.setMarginStart(edgeMargin);
                } else {
                    lp.setMarginStart(Math.min(newLeft, getScreenWidth() - getWidth() - edgeMargin));
                }
                setLayoutParams(lp);

                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Snaps only after a real drag; a tap leaves the position alone and goes to super,
                // so clicks still work.
                if(isDragging) {
                    LayoutParams layoutParams = (LayoutParams) getLayoutParams();
                    int curLeft = layoutParams.getMarginStart();

                    // Picks the nearer side by comparing the view's left edge with the screen
                    // middle. On a 1080 px screen, a view at 400 animates to 50, while a 200 px
                    // wide view at 700 animates to 1080 - 200 - 50 = 830.
                    if(getScreenWidth() / 2 > curLeft) {
                        animateTo(curLeft, edgeMargin);
                    } else {
                        animateTo(curLeft, getScreenWidth() - getWidth() - edgeMargin);
                    }
                    // Returning before super consumes the UP, so a drag does not also fire a
                    // click.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
