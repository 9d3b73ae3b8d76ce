// Replacement of MPAndroidChart for this build: the base of the bar and line renderers (which entries are in view).
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.BarLineScatterCandleBubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class BarLineScatterCandleBubbleRenderer extends DataRenderer {

    protected XBounds mXBounds = new XBounds();

    public BarLineScatterCandleBubbleRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
    }

    /** The index range of a data set's entries to draw: min to max, of which the first range steps are revealed by phase X. */
    protected class XBounds {
        public int min;
        public int max;
        public int range;

        /**
         * From the last entry at or left of the lowest visible x to the first entry at or right of
         * the highest, so that lines run on to the edges.
         */
        public void set(BarLineScatterCandleBubbleDataProvider chart, IDataSet<?> dataSet) {
            float low = chart.getLowestVisibleX();
            float high = chart.getHighestVisibleX();
            int count = dataSet.getEntryCount();
            int lo = 0;
            while (lo < count - 1 && dataSet.getEntryForIndex(lo + 1).getX() <= low) lo++;
            int hi = count - 1;
            while (hi > lo && dataSet.getEntryForIndex(hi - 1).getX() >= high) hi--;
            min = lo;
            max = Math.max(lo, hi);
            range = (int) ((max - min) * Math.max(0f, Math.min(1f, mAnimator.getPhaseX())));
        }
    }
}
