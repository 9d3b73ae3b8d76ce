/*
 * Draws a bar chart data set like the library's bar renderer, but takes each bar's fill color from
 * the entry's data value or from a per-index color, and can fill bars with a vertical linear
 * gradient. drawDataSet first paints optional shadows that span the full content height. It then
 * feeds the data set into the bar buffer for that index, converts the buffer to pixels, and draws
 * each visible bar with an optional border. The bounds field is reused for every shadow and
 * overwritten on each pass.
 */
package com.evdavan.view;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class GradientBarRenderer extends BarChartRenderer{

    public GradientBarRenderer(com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider chart, com.github.mikephil.charting.animation.ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    private final RectF bounds = new RectF();

    @Override
    protected void drawDataSet(Canvas c, com.github.mikephil.charting.interfaces.datasets.IBarDataSet dataSet, int index) {

        Transformer trans = this.mChart.getTransformer(dataSet.getAxisDependency());

        this.mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        this.mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));

        // A border is drawn only when the border width is above zero, even though the stroke width
        // is set either way.
        final boolean drawBorder = dataSet.getBarBorderWidth() > 0.f;

        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();

        if (this.mChart.isDrawBarShadowEnabled()) {
            this.mShadowPaint.setColor(dataSet.getBarShadowColor());

            float halfBarWidth = this.mChart.getBarData().getBarWidth() / 2f;
            // The number of shadows follows the x animation phase. For example, 10 entries at
            // phaseX 0.45 gives ceil(4.5) = 5 shadows, and the min keeps the count at or below the
            // entry count.
            int visibleBarCount = (int)Math.ceil((float)dataSet.getEntryCount() * phaseX);
            visibleBarCount = Math.min(visibleBarCount, dataSet.getEntryCount());

            for (int i = 0; i < visibleBarCount; i++) {
                float x = dataSet.getEntryForIndex(i).getX();
                this.bounds.left = x - halfBarWidth;
                this.bounds.right = x + halfBarWidth;
                // Converts left and right from chart values to pixels in place before the viewport
                // checks.
                trans.rectValueToPixel(this.bounds);
                // This uses the same skip-or-stop pattern as the bar loop below. The vertical
                // extent comes from mViewPortHandler, not from the entry value.
                if (this.mViewPortHandler.isInBoundsLeft(this.bounds.right)) {
                    if (!this.mViewPortHandler.isInBoundsRight(this.bounds.left)) {
                        break;
                    }
                    this.bounds.top = this.mViewPortHandler.contentTop();
                    this.bounds.bottom = this.mViewPortHandler.contentBottom();
                    c.drawRect(this.bounds, this.mShadowPaint);
                }
            }
        }

        // Each data set index has its own buffer. feed writes four floats per bar into it: left,
        // top, right, bottom.
        com.github.mikephil.charting.buffer.BarBuffer buffer = this.mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(this.mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(this.mChart.getBarData().getBarWidth());
        buffer.feed(dataSet);
        // Buffer values are converted to screen pixels in place, so the loop below works in
        // pixels.
        trans.pointValuesToPixel(buffer.buffer);

        boolean isSingleColor = dataSet.getColors().size() == 1;

        if (isSingleColor) {
            this.mRenderPaint.setColor(dataSet.getColor());
        }

        // The step of 4 makes j/4 the entry index. For example, j = 8 is entry 2, whose rectangle
        // is buffer[8] to buffer[11].
        for(int j = 0; j < buffer.size(); j += 4) {
            // bars left of the visible area are skipped, the first one right of it ends the loop
            if (!this.mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) {
                continue;
            }

            if (this.mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
                // Each entry's getData() must be a non-null Integer, or the cast or unboxing throws.
                // With several colors, the per-index color replaces it.
                int k = (Integer) dataSet.getEntryForIndex(j/4).getData();
                this.mRenderPaint.setColor(k);
                if (!isSingleColor) {
                    this.mRenderPaint.setColor(dataSet.getColor(j / 4));
                }

                // A single gradient makes a vertical shader along the bar's left x, running from
                // the start color at coordinate j+3 to the end color at coordinate j+1. MIRROR
                // repeats it past those ends.
                if (dataSet.getGradientColor() != null) {
                    com.github.mikephil.charting.model.GradientColor gradient = dataSet.getGradientColor();
                    this.mRenderPaint.setShader(new LinearGradient(buffer.buffer[j],buffer.buffer[j+3],buffer.buffer[j],buffer.buffer[j + 1],
                            gradient.getStartColor(), gradient.getEndColor(), Shader.TileMode.MIRROR));
                }

                // When a gradient list is present, this shader replaces the single-gradient one
                // and uses the gradient for this entry's index.
                if (dataSet.getGradientColors() != null) {
                    this.mRenderPaint.setShader(new LinearGradient(buffer.buffer[j],buffer.buffer[j+3],buffer.buffer[j],buffer.buffer[j + 1],
                            dataSet.getGradientColor(j/4).getStartColor(), dataSet.getGradientColor(j/4).getEndColor(), Shader.TileMode.MIRROR));
                }

                // The fill is drawn first and the border is stroked over the same rectangle, so
                // the border stays visible.
                c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], this.mRenderPaint);
                if (drawBorder) {
                    c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], this.mBarBorderPaint);
                }

            } else {
                break;
            }
        }
    }
}
