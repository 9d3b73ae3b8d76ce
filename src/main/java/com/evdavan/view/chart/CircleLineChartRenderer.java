/*
 * Draws the point markers of each visible line data set that has circles enabled, in place of the
 * base renderer's circle drawing. Each entry is mapped to pixels through its axis transformer and
 * clipped to the viewport. It is then drawn as a filled disc with an optional smaller hole on top.
 */
package com.evdavan.view.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Line renderer that draws each point's circle straight on the canvas: a disc in the set's
 * circle colour with a hole of the hole colour on top.
 */
public class CircleLineChartRenderer extends LineChartRenderer {

    /**
     * Reused for each entry's x and y, so no array is allocated per point.
     */
    private final float[] point = new float[2];

    public CircleLineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawCircles(Canvas c) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        float phaseY = mAnimator.getPhaseY();
        for (ILineDataSet dataSet : mChart.getLineData().getDataSets()) {
            if (!dataSet.isVisible() || !dataSet.isDrawCirclesEnabled() || dataSet.getEntryCount() == 0) {
                continue;
            }
            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
            float radius = dataSet.getCircleRadius();
            float holeRadius = dataSet.getCircleHoleRadius();
            for (int j = 0; j < dataSet.getEntryCount(); j++) {
                Entry e = dataSet.getEntryForIndex(j);
                point[0] = e.getX();
                // The y value is scaled by the animation phase: y 40 at phase 0.5 is drawn at 20.
                point[1] = e.getY() * phaseY;
                trans.pointValuesToPixel(point);
                // Once a point lies past the right edge, the set's remaining entries are skipped,
                // which relies on them being in ascending x. Points off the other edges are
                // skipped one by one.
                if (!mViewPortHandler.isInBoundsRight(point[0])) {
                    break;
                }
                if (!mViewPortHandler.isInBoundsLeft(point[0]) || !mViewPortHandler.isInBoundsTop(point[1]) || !mViewPortHandler.isInBoundsBottom(point[1])) {
                    continue;
                }
                mRenderPaint.setColor(dataSet.getCircleColor(j));
                c.drawCircle(point[0], point[1], radius, mRenderPaint);
                // The hole is drawn only when it is smaller than the disc: a radius of 4 with a
                // hole of 2 leaves a ring 2 wide in the circle colour.
                if (dataSet.isDrawCircleHoleEnabled() && holeRadius < radius) {
                    mCirclePaintInner.setColor(dataSet.getCircleHoleColor());
                    c.drawCircle(point[0], point[1], holeRadius, mCirclePaintInner);
                }
            }
        }
    }
}
