// Replacement of MPAndroidChart for this build: draws each bar data set as rectangles from 0 to the values, in colour or gradient.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChartRenderer extends BarLineScatterCandleBubbleRenderer {

    protected BarDataProvider mChart;
    /** Reused rectangle for highlights. */
    protected RectF mBarRect = new RectF();
    protected BarBuffer[] mBarBuffers;
    protected Paint mShadowPaint;
    protected Paint mBarBorderPaint;
    /** Corner radius in pixels of every bar (0 = square corners). */
    protected float mRadius = 0f;
    private final RectF mShadowRect = new RectF();

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.FILL);
        mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL);
        mBarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Rounds the corners of the bars with this radius in pixels (this build's addition; a radius
     * larger than half a bar's width or height gives round ends).
     */
    public void setRadius(float radius) {
        mRadius = radius;
    }

    @Override
    public void initBuffers() {
        BarData data = mChart.getBarData();
        if (data == null) {
            mBarBuffers = new BarBuffer[0];
            return;
        }
        mBarBuffers = new BarBuffer[data.getDataSetCount()];
        for (int i = 0; i < mBarBuffers.length; i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            mBarBuffers[i] = new BarBuffer(set.getEntryCount() * 4 * (set.isStacked() ? set.getStackSize() : 1),
                    data.getDataSetCount(), set.isStacked());
        }
    }

    private boolean buffersFit(BarData data) {
        if (mBarBuffers == null || mBarBuffers.length != data.getDataSetCount()) return false;
        for (int i = 0; i < mBarBuffers.length; i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            if (mBarBuffers[i].buffer.length < set.getEntryCount() * 4 * (set.isStacked() ? set.getStackSize() : 1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        if (!buffersFit(data)) initBuffers();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            if (set.isVisible()) drawDataSet(c, set, i);
        }
    }

    protected void drawBarRect(Canvas c, float left, float top, float right, float bottom, Paint paint) {
        if (mRadius > 0f) {
            float r = Math.min(mRadius, Math.min((right - left) / 2f, (bottom - top) / 2f));
            c.drawRoundRect(left, top, right, bottom, r, r, paint);
        } else {
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float barWidth = mChart.getBarData().getBarWidth();
        boolean drawBorder = dataSet.getBarBorderWidth() > 0f;
        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));

        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();

        if (mChart.isDrawBarShadowEnabled()) {
            // a full-height column behind every revealed bar
            mShadowPaint.setColor(dataSet.getBarShadowColor());
            int count = Math.min((int) Math.ceil(dataSet.getEntryCount() * phaseX), dataSet.getEntryCount());
            for (int i = 0; i < count; i++) {
                float x = dataSet.getEntryForIndex(i).getX();
                mShadowRect.set(x - barWidth / 2f, 0f, x + barWidth / 2f, 0f);
                trans.rectValueToPixel(mShadowRect);
                if (!mViewPortHandler.isInBoundsLeft(mShadowRect.right)) continue;
                if (!mViewPortHandler.isInBoundsRight(mShadowRect.left)) break;
                drawBarRect(c, mShadowRect.left, mViewPortHandler.contentTop(), mShadowRect.right,
                        mViewPortHandler.contentBottom(), mShadowPaint);
            }
        }

        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(barWidth);
        buffer.feed(dataSet);
        trans.pointValuesToPixel(buffer.buffer);

        boolean singleColor = dataSet.getColors().size() == 1;
        mRenderPaint.setShader(null);
        if (singleColor) mRenderPaint.setColor(dataSet.getColor());

        for (int j = 0; j < buffer.size(); j += 4) {
            float left = buffer.buffer[j], top = buffer.buffer[j + 1];
            float right = buffer.buffer[j + 2], bottom = buffer.buffer[j + 3];
            if (!mViewPortHandler.isInBoundsLeft(right)) continue;
            if (!mViewPortHandler.isInBoundsRight(left)) break;
            int pos = j / 4;
            if (!singleColor) mRenderPaint.setColor(dataSet.getColor(pos));
            GradientColor gradient = null;
            if (dataSet.getGradientColors() != null && !dataSet.getGradientColors().isEmpty()) {
                gradient = dataSet.getGradientColor(pos);
            } else if (dataSet.getGradientColor() != null) {
                gradient = dataSet.getGradientColor();
            }
            if (gradient != null) {
                // from the start colour at the bar's bottom to the end colour at its top
                mRenderPaint.setShader(new LinearGradient(left, bottom, left, top,
                        gradient.getStartColor(), gradient.getEndColor(), Shader.TileMode.MIRROR));
            }
            drawBarRect(c, left, top, right, bottom, mRenderPaint);
            if (drawBorder) drawBarRect(c, left, top, right, bottom, mBarBorderPaint);
        }
        mRenderPaint.setShader(null);
    }

    /** Sets mBarRect to the pixels of the bar at x from y1 to y2 (values, scaled by phase Y). */
    protected void prepareBarHighlight(float x, float y1, float y2, float barWidthHalf, Transformer trans) {
        float phaseY = mAnimator.getPhaseY();
        mBarRect.set(x - barWidthHalf, y1 * phaseY, x + barWidthHalf, y2 * phaseY);
        trans.rectValueToPixel(mBarRect);
    }

    /** Lays the set's highlight colour, half transparent, over each selected bar. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData data = mChart.getBarData();
        if (data == null || indices == null) return;
        for (Highlight h : indices) {
            IBarDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) continue;
            // This stub finds the entry by exact x equality, so a highlight whose x is not exactly
            // an entry's x draws nothing, whereas MPAndroidChart looks up the entry closest to the
            // highlight's x.
            BarEntry e = findEntry(set, h.getX());
            if (e == null) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setAlpha(set.getHighLightAlpha());
            // This stub always highlights a stacked bar whole, from minus its negative sum to its
            // positive sum, whereas MPAndroidChart highlights only the stack segment picked by the
            // highlight's stack index unless full-bar highlighting is on.
            float top = e.isStacked() ? e.getPositiveSum() : e.getY();
            float bottom = e.isStacked() ? -e.getNegativeSum() : 0f;
            prepareBarHighlight(e.getX(), top, bottom, data.getBarWidth() / 2f, trans);
            drawBarRect(c, mBarRect.left, mBarRect.top, mBarRect.right, mBarRect.bottom, mHighlightPaint);
        }
    }

    private static BarEntry findEntry(IBarDataSet set, float x) {
        for (int i = 0; i < set.getEntryCount(); i++) {
            BarEntry e = set.getEntryForIndex(i);
            if (e.getX() == x) return e;
        }
        return null;
    }

    /** Values and icons of the sets that ask for them, above positive bars and below negative ones. */
    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        float[] pt = new float[2];
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            // Unlike MPAndroidChart, this stub does not check the chart's limit on visible entries
            // before drawing values, ignores whether values belong above or inside the bar, and
            // writes one total for a stacked entry rather than one value per stack.
            if (!set.isVisible() || (!set.isDrawValuesEnabled() && !set.isDrawIconsEnabled())) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            int count = Math.min((int) Math.ceil(set.getEntryCount() * mAnimator.getPhaseX()), set.getEntryCount());
            for (int j = 0; j < count; j++) {
                BarEntry e = set.getEntryForIndex(j);
                pt[0] = e.getX();
                pt[1] = e.getY() * mAnimator.getPhaseY();
                trans.pointValuesToPixel(pt);
                if (!mViewPortHandler.isInBoundsX(pt[0])) continue;
                float y = e.getY() >= 0 ? pt[1] : pt[1] + set.getValueTextSize() + Utils.convertDpToPixel(4f);
                drawEntryValue(c, set, e, pt[0], y);
            }
        }
    }

    @Override
    public void drawExtras(Canvas c) {
        // bars have nothing drawn over the axes
    }
}
