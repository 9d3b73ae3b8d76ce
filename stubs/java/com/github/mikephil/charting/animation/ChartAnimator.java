// Replacement of MPAndroidChart for this build: the animation phases (0 to 1) by which renderers scale x reach and y values.
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;

public class ChartAnimator {

    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    private final ValueAnimator.AnimatorUpdateListener mListener;

    /** listener is told on every frame, so that the chart redraws. */
    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        mListener = listener;
    }

    private ValueAnimator animator(int durationMillis, boolean x) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            float phase = (float) a.getAnimatedValue();
            if (x) mPhaseX = phase;
            else mPhaseY = phase;
        });
        if (mListener != null) animator.addUpdateListener(mListener);
        return animator;
    }

    /** Reveals the data from left to right over durationMillis. */
    public void animateX(int durationMillis) {
        mPhaseX = 0f;
        animator(durationMillis, true).start();
    }

    /** Grows the data from the bottom up over durationMillis. */
    public void animateY(int durationMillis) {
        mPhaseY = 0f;
        animator(durationMillis, false).start();
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
