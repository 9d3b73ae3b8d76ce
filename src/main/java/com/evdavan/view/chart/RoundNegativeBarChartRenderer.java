package com.evdavan.view.chart;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Bar renderer for values on both sides of zero (debt/surplus): each bar is rounded at its end
 * away from zero, the top of a positive bar and the bottom of a negative one.
 */
public class RoundNegativeBarChartRenderer extends RoundedBarChartRenderer2 {

    public RoundNegativeBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler, false);
    }

    @Override
    protected boolean roundTop(boolean negative) {
        return !negative;
    }

    @Override
    protected boolean roundBottom(boolean negative) {
        return negative;
    }
}
