// Replacement of MPAndroidChart for this build: the bar rectangles (left, top, right, bottom in values) of one data set.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarBuffer {

    /** Four floats per bar (or per stack segment): left, top, right, bottom. */
    public final float[] buffer;
    protected int index = 0;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected int mDataSetIndex = 0;
    protected boolean mInverted = false;
    protected float mBarWidth = 1f;

    /** size: the number of floats needed, 4 per bar segment. */
    public BarBuffer(int size, int dataSetCount, boolean containsStacks) {
        buffer = new float[size];
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void setDataSet(int index) {
        mDataSetIndex = index;
    }

    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    /** Number of floats filled by the last feed. */
    public int size() {
        return index;
    }

    public void reset() {
        index = 0;
    }

    private void addBar(float left, float top, float right, float bottom) {
        if (index + 4 > buffer.length) return;
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }

    /**
     * Fills the buffer from the data set: the first phaseX share of the bars, each reaching from 0
     * to its value scaled by phaseY; a stacked bar gives one rectangle per segment, positive
     * segments piled upwards from 0 and negative ones downwards.
     */
    public void feed(IBarDataSet data) {
        reset();
        float half = mBarWidth / 2f;
        int count = (int) Math.ceil(data.getEntryCount() * phaseX);
        count = Math.min(count, data.getEntryCount());
        for (int i = 0; i < count; i++) {
            BarEntry e = data.getEntryForIndex(i);
            if (e == null) continue;
            float x = e.getX();
            float[] vals = e.getYVals();
            if (vals == null) {
                addSegment(x - half, x + half, 0f, e.getY());
                continue;
            }
            float posBase = 0f;
            float negBase = 0f;
            for (float v : vals) {
                if (v >= 0f) {
                    addSegment(x - half, x + half, posBase, posBase + v);
                    posBase += v;
                } else {
                    addSegment(x - half, x + half, negBase, negBase + v);
                    negBase += v;
                }
            }
        }
    }

    private void addSegment(float left, float right, float from, float to) {
        float top = Math.max(from, to) * phaseY;
        float bottom = Math.min(from, to) * phaseY;
        if (mInverted) {
            float t = top;
            top = bottom;
            bottom = t;
        }
        addBar(left, top, right, bottom);
    }
}
