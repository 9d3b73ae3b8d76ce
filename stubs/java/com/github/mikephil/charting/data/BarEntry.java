// Replacement of MPAndroidChart for this build: a bar's value, or the values of a stacked bar.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private float[] mYVals;
    private float mPositiveSum;
    private float mNegativeSum;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }

    /** A stacked bar: the segments are drawn one on the other, positives upwards, negatives downwards. */
    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        mYVals = vals;
        calcSums();
    }

    private static float sum(float[] vals) {
        float s = 0f;
        if (vals != null) for (float v : vals) s += v;
        return s;
    }

    private void calcSums() {
        mPositiveSum = 0f;
        mNegativeSum = 0f;
        if (mYVals == null) return;
        for (float v : mYVals) {
            if (v >= 0f) mPositiveSum += v;
            else mNegativeSum += -v;
        }
    }

    public float[] getYVals() {
        return mYVals;
    }

    public boolean isStacked() {
        return mYVals != null;
    }

    /** Sum of the positive segments (the y value itself for a plain bar that is positive). */
    public float getPositiveSum() {
        return isStacked() ? mPositiveSum : Math.max(getY(), 0f);
    }

    /** Sum of the negative segments as a positive number. */
    public float getNegativeSum() {
        return isStacked() ? mNegativeSum : Math.max(-getY(), 0f);
    }
}
