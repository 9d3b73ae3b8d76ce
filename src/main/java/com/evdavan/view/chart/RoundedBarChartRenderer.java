package com.evdavan.view.chart;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Bar renderer with rounded bar tops (the duration, goal and noise cards).
 */
public class RoundedBarChartRenderer extends RoundedBarChartRenderer2 {

    public RoundedBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler, false);
    }
}
