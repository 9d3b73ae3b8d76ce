// Replacement of MPAndroidChart for this build: a series of bars (plain or stacked).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private int mStackSize = 1;
    private int mBarShadowColor = Color.rgb(215, 215, 215);
    private float mBarBorderWidth = 0f;
    private int mBarBorderColor = Color.BLACK;
    private int mHighLightAlpha = 120;

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
        mHighLightColor = Color.BLACK;
    }

    /**
     * Unlike MPAndroidChart, which counts the stack size once in its BarDataSet constructor, this
     * stub counts it again on every calcMinMax, such as the one run by
     * ChartData.notifyDataChanged.
     */
    @Override
    public void calcMinMax() {
        mStackSize = 1;
        super.calcMinMax();
    }

    /** A stacked bar reaches from minus its negative sum to its positive sum. */
    @Override
    protected void calcMinMax(BarEntry e) {
        if (!e.isStacked()) {
            super.calcMinMax(e);
            return;
        }
        mStackSize = Math.max(mStackSize, e.getYVals().length);
        mXMin = Math.min(mXMin, e.getX());
        mXMax = Math.max(mXMax, e.getX());
        mYMin = Math.min(mYMin, -e.getNegativeSum());
        mYMax = Math.max(mYMax, e.getPositiveSum());
    }

    @Override
    public boolean isStacked() {
        return mStackSize > 1;
    }

    @Override
    public int getStackSize() {
        return mStackSize;
    }

    @Override
    public int getBarShadowColor() {
        return mBarShadowColor;
    }

    @Override
    public float getBarBorderWidth() {
        return mBarBorderWidth;
    }

    @Override
    public int getBarBorderColor() {
        return mBarBorderColor;
    }

    @Override
    public int getHighLightAlpha() {
        return mHighLightAlpha;
    }
}
