// Replacement of MPAndroidChart for this build: draws the x axis: its line, vertical grid lines, labels (text or drawables) and limit lines.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class XAxisRenderer extends AxisRenderer {

    protected XAxis mXAxis;
    protected float[] mRenderGridLinesBuffer = new float[2];
    protected Path mRenderGridLinesPath = new Path();
    protected RectF mGridClippingRect = new RectF();

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
        mAxisLabelPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
    }

    protected void setupLabelPaint() {
        mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
    }

    @Override
    public void computeAxis(float min, float max, boolean inverted) {
        // This stub passes min and max on unchanged, so a zoomed or panned chart gets labels for
        // the whole range, whereas MPAndroidChart first narrows them to the values at the
        // content's left and right edges.
        computeAxisValues(min, max);
        computeSize();
    }

    /** Measures the widest label, for the space the chart leaves under (or over) the content. */
    protected void computeSize() {
        setupLabelPaint();
        String longest = mXAxis.getLongestLabel();
        int width = Utils.calcTextWidth(mAxisLabelPaint, longest);
        int height = (int) Math.ceil(Utils.getLineHeight(mAxisLabelPaint));
        mXAxis.mLabelWidth = width;
        mXAxis.mLabelHeight = height;
        // Here the rotated sizes equal the plain ones whatever the label rotation angle, whereas
        // MPAndroidChart measures the bounding box of the rotated label.
        mXAxis.mLabelRotatedWidth = width;
        mXAxis.mLabelRotatedHeight = height;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) return;
        setupLabelPaint();
        float yOffset = mXAxis.getYOffset();
        // Every position other than TOP, including both-sided and the inside positions, draws
        // labels below the content here, whereas MPAndroidChart places each of those on its own
        // side.
        if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
            drawLabels(c, mViewPortHandler.contentTop() - yOffset, new MPPointF(0.5f, 1f));
        } else {
            drawLabels(c, mViewPortHandler.contentBottom() + yOffset, new MPPointF(0.5f, 0f));
        }
    }

    /** Draws the label of every axis entry inside the content's width at height pos. */
    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        float[] positions = new float[mXAxis.mEntryCount * 2];
        for (int i = 0; i < mXAxis.mEntryCount; i++) positions[i * 2] = mXAxis.mEntries[i];
        mTrans.pointValuesToPixel(positions);
        List<Drawable> drawables = mXAxis.getLabelDrawables();
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float x = positions[i * 2];
            if (!mViewPortHandler.isInBoundsX(x)) continue;
            float value = mXAxis.mEntries[i];
            if (drawables != null) {
                drawLabelDrawable(c, drawables, value, x, pos, anchor);
            } else {
                String label = mXAxis.getValueFormatter().getAxisLabel(value, mXAxis);
                drawLabel(c, label, x, pos, anchor, mXAxis.getLabelRotationAngle());
            }
        }
    }

    /** The drawable of the entry's whole index, at its natural size, centred on x. */
    private void drawLabelDrawable(Canvas c, List<Drawable> drawables, float value, float x, float pos, MPPointF anchor) {
        int index = Math.round(value);
        if (index < 0 || index >= drawables.size() || Math.abs(value - index) > 0.01f) return;
        Drawable d = drawables.get(index);
        if (d == null) return;
        int size = (int) (mXAxis.mLabelHeight * 1.5f);
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : size;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : size;
        int top = (int) (pos - h * anchor.y);
        int left = (int) (x - w / 2f);
        d.setBounds(left, top, left + w, top + h);
        d.draw(c);
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mXAxis.isDrawGridLinesEnabled() || !mXAxis.isEnabled()) return;
        int save = c.save();
        c.clipRect(getGridClippingRect());
        if (mRenderGridLinesBuffer.length != mAxis.mEntryCount * 2) {
            mRenderGridLinesBuffer = new float[mXAxis.mEntryCount * 2];
        }
        float[] positions = mRenderGridLinesBuffer;
        for (int i = 0; i < positions.length; i += 2) {
            positions[i] = mXAxis.mEntries[i / 2];
            positions[i + 1] = mXAxis.mEntries[i / 2];
        }
        mTrans.pointValuesToPixel(positions);
        setupGridPaint();
        Path path = mRenderGridLinesPath;
        path.reset();
        for (int i = 0; i < positions.length; i += 2) {
            drawGridLine(c, positions[i], positions[i + 1], path);
        }
        c.restoreToCount(save);
    }

    /** The content area widened by the grid line width, so lines on its edges stay whole. */
    public RectF getGridClippingRect() {
        mGridClippingRect.set(mViewPortHandler.getContentRect());
        mGridClippingRect.inset(-mAxis.getGridLineWidth(), 0f);
        return mGridClippingRect;
    }

    protected void setupGridPaint() {
        mGridPaint.setColor(mXAxis.getGridColor());
        mGridPaint.setStrokeWidth(mXAxis.getGridLineWidth());
        mGridPaint.setPathEffect(mXAxis.getGridDashPathEffect());
    }

    /** A vertical grid line at pixel x over the content's height. */
    protected void drawGridLine(Canvas c, float x, float y, Path gridLinePath) {
        gridLinePath.moveTo(x, mViewPortHandler.contentBottom());
        gridLinePath.lineTo(x, mViewPortHandler.contentTop());
        c.drawPath(gridLinePath, mGridPaint);
        gridLinePath.reset();
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isDrawAxisLineEnabled() || !mXAxis.isEnabled()) return;
        mAxisLinePaint.setColor(mXAxis.getAxisLineColor());
        mAxisLinePaint.setStrokeWidth(mXAxis.getAxisLineWidth());
        // As with the labels, there is one line, at the top for TOP and at the bottom otherwise.
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP
                ? mViewPortHandler.contentTop() : mViewPortHandler.contentBottom();
        c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisLinePaint);
    }

    /** Vertical lines at the limit lines' x values. */
    @Override
    public void renderLimitLines(Canvas c) {
        float[] pt = new float[2];
        // This stub neither clips to the content nor draws limit-line labels, both of which
        // MPAndroidChart does.
        for (LimitLine l : mXAxis.getLimitLines()) {
            if (!l.isEnabled()) continue;
            pt[0] = l.getLimit();
            mTrans.pointValuesToPixel(pt);
            mLimitLinePaint.setColor(l.getLineColor());
            mLimitLinePaint.setStrokeWidth(l.getLineWidth());
            mLimitLinePaint.setPathEffect(l.getDashPathEffect());
            Path p = new Path();
            p.moveTo(pt[0], mViewPortHandler.contentBottom());
            p.lineTo(pt[0], mViewPortHandler.contentTop());
            c.drawPath(p, mLimitLinePaint);
        }
    }
}
