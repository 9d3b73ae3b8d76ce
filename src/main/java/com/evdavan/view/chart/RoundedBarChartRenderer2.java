/*
 * Draws each data set's bars as rounded paths in place of the base renderer's rectangles.
 * drawDataSet fills the set's BarBuffer with bar rects and converts them to pixels. It walks the
 * rects alongside the entries to learn each rect's stack segment and sign, picks a colour or
 * gradient, and asks roundTop and roundBottom which ends to round. drawRoundedBar then fills the
 * path, reusing the path and rect fields from bar to bar.
 */
package com.evdavan.view.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Bar renderer with rounded bar ends (radius = half the bar width): the top end, or both ends
 * when allRound. A stacked entry is drawn as its upper segments only, so a [start, span] entry
 * shows a bar floating from start to start + span (the regularity chart).
 */
public class RoundedBarChartRenderer2 extends BarChartRenderer {

    private final boolean allRound;
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundedBarChartRenderer2(BarDataProvider chart, ChartAnimator animator,
                                    ViewPortHandler viewPortHandler, boolean allRound) {
        super(chart, animator, viewPortHandler);
        this.allRound = allRound;
    }

    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();

        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.feed(dataSet);
        // Converts the buffer to pixel coordinates in place; from here on the rect edges are
        // screen positions.
        trans.pointValuesToPixel(buffer.buffer);

        boolean isSingleColor = dataSet.getColors().size() == 1;
        if (isSingleColor) {
            mRenderPaint.setColor(dataSet.getColor());
        }

        // The buffer holds one rect (left, top, right, bottom) per bar, or per stack segment in
        // entry order; entry and segment follow the rects.
        int entryIndex = 0;
        int segment = 0;
        for (int j = 0; j < buffer.size(); j += 4) {
            BarEntry entry = dataSet.getEntryForIndex(entryIndex);
            float[] stack = entry.getYVals();
            int segments = stack == null ? 1 : stack.length;
            // Only the first segment of an entry with two or more values is the base: an entry [2,
            // 5] gives a rect from 0 to 2, which is skipped, and one from 2 to 7, which is drawn.
            boolean base = stack != null && segments > 1 && segment == 0;
            boolean negative = stack == null ? entry.getY() < 0 : stack[segment] < 0;
            // The entry and segment advance before the skip and bounds checks below, so they stay
            // in step with the rects even when a rect is not drawn.
            if (++segment >= segments) {
                segment = 0;
                entryIndex++;
            }
            if (base) {
                continue;
            }
            // A bar whose right edge lies left of the viewport is skipped. Once a bar's left edge
            // is past the right side, the remaining bars are not drawn.
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) {
                continue;
            }
            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
                break;
            }
            if (!isSingleColor) {
                // Colours are indexed per rect, so in a stacked set each segment takes the next
                // colour.
                mRenderPaint.setColor(dataSet.getColor(j / 4));
            }
            mRenderPaint.setShader(null);
            GradientColor gradient = dataSet.getGradientColor();
            if (dataSet.getGradientColors() != null && !dataSet.getGradientColors().isEmpty()) {
                gradient = dataSet.getGradientColor(j / 4);
            }
            if (gradient != null) {
                // The gradient runs vertically, from the bar's bottom in the start colour to its
                // top in the end colour.
                mRenderPaint.setShader(new LinearGradient(buffer.buffer[j], buffer.buffer[j + 3],
                        buffer.buffer[j], buffer.buffer[j + 1],
                        gradient.getStartColor(), gradient.getEndColor(), Shader.TileMode.MIRROR));
            }
            boolean roundTop = roundTop(negative);
            boolean roundBottom = roundBottom(negative);
            drawRoundedBar(c, buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3],
                    roundTop, roundBottom);
        }
        mRenderPaint.setShader(null);
    }

    /**
     * Whether the bar's upper end is rounded.
     */
    protected boolean roundTop(boolean negative) {
        // The base ignores negative; RoundNegativeBarChartRenderer decides by it.
        return true;
    }

    /**
     * Whether the bar's lower end is rounded.
     */
    protected boolean roundBottom(boolean negative) {
        return allRound;
    }

    private void drawRoundedBar(Canvas c, float left, float top, float right, float bottom,
                                boolean roundTop, boolean roundBottom) {
        // The radius is half the bar width, capped by the height, or by half the height when both
        // ends are rounded: a width of 20 and a height of 6 give 6 with one end rounded and 3 with
        // both.
        float radius = Math.min((right - left) / 2f, Math.abs(bottom - top) / (roundTop && roundBottom ? 2f : 1f));
        float t = roundTop ? radius : 0f;
        float b = roundBottom ? radius : 0f;
        rect.set(left, top, right, bottom);
        path.reset();
        // The radii pairs run top-left, top-right, bottom-right, bottom-left, so the first four
        // values set the top corners and the last four the bottom ones.
        path.addRoundRect(rect, new float[]{t, t, t, t, b, b, b, b}, Path.Direction.CW);
        c.drawPath(path, mRenderPaint);
    }
}
