// Replacement of MPAndroidChart for this build: a chart with an x axis and two y axes; lays out, draws and answers taps.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarLineScatterCandleBubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T>
        implements BarLineScatterCandleBubbleDataProvider {

    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected YAxisRenderer mAxisRendererLeft;
    protected YAxisRenderer mAxisRendererRight;
    protected XAxisRenderer mXAxisRenderer;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected boolean mDrawGridBackground;
    protected boolean mDrawBorders;
    protected Paint mGridBackgroundPaint;
    protected Paint mBorderPaint;
    /** Smallest space (dp) kept around the content on every side. */
    protected float mMinOffset = 15f;
    /** This replacement has no zoom or drag gestures; these only record what the callers asked. */
    protected boolean mScaleEnabled = true, mDoubleTapToZoomEnabled = true, mPinchZoomEnabled = false;
    private float mDownX, mDownY;
    private Highlight mLastHighlighted;

    public BarLineChartBase(Context context) {
        super(context);
        initAxes();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAxes();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAxes();
    }

    private void initAxes() {
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
        mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
        mBorderPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) return;
        if (mRenderer != null) mRenderer.initBuffers();
        layoutAxes();
    }

    /** Axis ranges from the data, label entries, then the content area and the value-to-pixel mapping. */
    private void layoutAxes() {
        calcMinMax();
        mAxisRendererLeft.computeAxis(mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum, mAxisLeft.isInverted());
        mAxisRendererRight.computeAxis(mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum, mAxisRight.isInverted());
        mXAxisRenderer.computeAxis(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, false);
        calculateOffsets();
    }

    @Override
    protected void calcMinMax() {
        boolean empty = mData.getEntryCount() == 0;
        mXAxis.calculate(empty ? 0f : mData.getXMin(), empty ? 0f : mData.getXMax());
        mAxisLeft.calculate(empty ? 0f : mData.getYMin(YAxis.AxisDependency.LEFT),
                empty ? 0f : mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(empty ? 0f : mData.getYMin(YAxis.AxisDependency.RIGHT),
                empty ? 0f : mData.getYMax(YAxis.AxisDependency.RIGHT));
    }

    @Override
    protected void calculateOffsets() {
        // Left starts at 0, so no extra left offset and no legend space are reserved, whereas the
        // library adds all four extra offsets and the legend's room before applying the minimum.
        float left = 0f, top = getExtraTopOffset();
        float right = getExtraRightOffset(), bottom = getExtraBottomOffset();
        if (mAxisLeft.needsOffset()) left += mAxisLeft.getRequiredWidthSpace(mAxisRendererLeft.getPaintAxisLabels());
        if (mAxisRight.needsOffset()) right += mAxisRight.getRequiredWidthSpace(mAxisRendererRight.getPaintAxisLabels());
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            float labelSpace = mXAxis.mLabelRotatedHeight + mXAxis.getYOffset();
            // Every position but TOP reserves the label space at the bottom; the library reserves
            // both edges for BOTH_SIDED and none for the inside positions.
            if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) top += labelSpace;
            else bottom += labelSpace;
        }
        float min = Utils.convertDpToPixel(mMinOffset);
        mViewPortHandler.restrainViewPort(Math.max(min, left), Math.max(min, top),
                Math.max(min, right), Math.max(min, bottom));
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange,
                mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum, mAxisLeft.isInverted());
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange,
                mAxisRight.mAxisRange, mAxisRight.mAxisMinimum, mAxisRight.isInverted());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        // axis settings made after setData still count
        layoutAxes();

        if (mDrawGridBackground) canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        if (mDrawBorders) canvas.drawRect(mViewPortHandler.getContentRect(), mBorderPaint);

        mXAxisRenderer.renderAxisLine(canvas);
        mAxisRendererLeft.renderAxisLine(canvas);
        mAxisRendererRight.renderAxisLine(canvas);
        mXAxisRenderer.renderGridLines(canvas);
        mAxisRendererLeft.renderGridLines(canvas);
        mAxisRendererRight.renderGridLines(canvas);

        int save = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
            if (valuesToHighlight()) mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
        }
        canvas.restoreToCount(save);
        if (mRenderer != null) mRenderer.drawExtras(canvas);

        // Limit lines always go over the data here; the library draws them behind it when the axis
        // asks for limit lines behind data.
        mXAxisRenderer.renderLimitLines(canvas);
        mAxisRendererLeft.renderLimitLines(canvas);
        mAxisRendererRight.renderLimitLines(canvas);

        mXAxisRenderer.renderAxisLabels(canvas);
        mAxisRendererLeft.renderAxisLabels(canvas);
        mAxisRendererRight.renderAxisLabels(canvas);

        if (mRenderer != null) mRenderer.drawValues(canvas);
        // No legend is drawn; the library's onDraw renders the legend just before the description.
        drawDescription(canvas);
        drawMarkers(canvas);
    }

    /** The marker over each selected entry, when a marker is set. */
    protected void drawMarkers(Canvas canvas) {
        if (mMarker == null || !valuesToHighlight()) return;
        float[] pt = new float[2];
        for (Highlight h : mIndicesToHighlight) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(h.getDataSetIndex());
            Entry e = getEntryForHighlight(h);
            if (set == null || e == null) continue;
            pt[0] = e.getX();
            // The marker point comes from the entry's own value (a stacked bar's total), where the
            // library uses the draw position its renderer stored in the Highlight and checks both
            // coordinates against the content, not only x.
            pt[1] = e.getY() * mAnimator.getPhaseY();
            getTransformer(set.getAxisDependency()).pointValuesToPixel(pt);
            if (!mViewPortHandler.isInBoundsX(pt[0])) continue;
            mMarker.refreshContent(e, h);
            mMarker.draw(canvas, pt[0], pt[1]);
        }
    }

    /** A tap selects the entry nearest to it along x (a second tap on it clears the selection). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                    // The tap highlights whatever the chart's highlight-per-tap setting, which the
                    // library's touch listener checks first.
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    if (h == null || h.equalTo(mLastHighlighted)) {
                        mLastHighlighted = null;
                        highlightValue(null);
                    } else {
                        mLastHighlighted = h;
                        highlightValue(h);
                    }
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The highlightable entry whose pixel x is nearest to x (null outside the content or without one). */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || !mViewPortHandler.getContentRect().contains(x, y)) return null;
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        float[] pt = new float[2];
        // Chooses by pixel x alone over every visible, highlightable set, keeping the earlier set
        // on ties and giving no stack index; the library hands this to its highlighter, which for
        // bars picks the segment under the finger.
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            if (!set.isVisible() || !set.isHighlightEnabled()) continue;
            Transformer trans = getTransformer(set.getAxisDependency());
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                pt[0] = e.getX();
                pt[1] = e.getY();
                trans.pointValuesToPixel(pt);
                float distance = Math.abs(pt[0] - x);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return best;
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    @Override
    public boolean isInverted(YAxis.AxisDependency axis) {
        return getAxis(axis).isInverted();
    }

    /** Without zoom the whole x axis is visible. */
    @Override
    public float getLowestVisibleX() {
        return mXAxis.mAxisMinimum;
    }

    @Override
    public float getHighestVisibleX() {
        return mXAxis.mAxisMaximum;
    }

    @Override
    public float getYChartMin() {
        return Math.min(mAxisLeft.mAxisMinimum, mAxisRight.mAxisMinimum);
    }

    @Override
    public float getYChartMax() {
        return Math.max(mAxisLeft.mAxisMaximum, mAxisRight.mAxisMaximum);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
    }

    /** Replaces the x axis renderer (for custom labels or grid lines). */
    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    /** Whether the content area is filled with the grid background colour. */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Whether a border is drawn around the content area. */
    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }
}
