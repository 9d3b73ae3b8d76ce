// Replacement of MPAndroidChart for this build: draws each line data set as a straight, stepped or cubic line with fill and circles.
package com.github.mikephil.charting.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.lang.ref.WeakReference;

public class LineChartRenderer extends BarLineScatterCandleBubbleRenderer {

    protected LineDataProvider mChart;
    /** Paint of the circles' inner dots. */
    protected Paint mCirclePaintInner;
    /** The lines are drawn on this chart-sized bitmap, then copied onto the view's canvas. */
    protected WeakReference<Bitmap> mDrawBitmap;
    protected Canvas mBitmapCanvas;
    protected Bitmap.Config mBitmapConfig = Bitmap.Config.ARGB_8888;
    protected Path cubicPath = new Path();
    protected Path cubicFillPath = new Path();
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] mLineBuffer = new float[16];

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mCirclePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaintInner.setStyle(Paint.Style.FILL);
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void initBuffers() {
        // lines keep no per-set buffers; drawLinear sizes its point buffer as it goes
    }

    @Override
    public void drawData(Canvas c) {
        int width = (int) mViewPortHandler.getChartWidth();
        int height = (int) mViewPortHandler.getChartHeight();
        if (width <= 0 || height <= 0) return;
        Bitmap bitmap = mDrawBitmap == null ? null : mDrawBitmap.get();
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, mBitmapConfig);
            mDrawBitmap = new WeakReference<>(bitmap);
            mBitmapCanvas = new Canvas(bitmap);
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        LineData data = mChart.getLineData();
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                if (set.isVisible()) drawDataSet(c, set);
            }
        }
        c.drawBitmap(bitmap, 0f, 0f, null);
    }

    protected void drawDataSet(Canvas c, ILineDataSet dataSet) {
        if (dataSet.getEntryCount() < 1) return;
        mRenderPaint.setStrokeWidth(dataSet.getLineWidth());
        mRenderPaint.setPathEffect(dataSet.getDashPathEffect());
        mRenderPaint.setShader(null);
        // Only cubic Bézier gets a curve here, and the horizontal Bézier mode falls through to
        // straight segments, whereas MPAndroidChart draws that mode as its own curve.
        if (dataSet.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
            drawCubicBezier(dataSet);
        } else {
            drawLinear(c, dataSet);
        }
        mRenderPaint.setPathEffect(null);
    }

    /**
     * A smooth curve through the points: each segment is a cubic whose control points follow the
     * neighbouring points, scaled by the set's cubic intensity.
     */
    protected void drawCubicBezier(ILineDataSet dataSet) {
        float phaseY = mAnimator.getPhaseY();
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mXBounds.set(mChart, dataSet);
        float intensity = dataSet.getCubicIntensity();
        cubicPath.reset();
        if (mXBounds.range >= 1) {
            int first = mXBounds.min;
            int last = mXBounds.min + mXBounds.range;
            Entry start = dataSet.getEntryForIndex(first);
            cubicPath.moveTo(start.getX(), start.getY() * phaseY);
            for (int j = first + 1; j <= last; j++) {
                Entry before = dataSet.getEntryForIndex(Math.max(j - 2, 0));
                Entry prev = dataSet.getEntryForIndex(j - 1);
                Entry cur = dataSet.getEntryForIndex(j);
                Entry next = dataSet.getEntryForIndex(Math.min(j + 1, dataSet.getEntryCount() - 1));
                float c1x = prev.getX() + (cur.getX() - before.getX()) * intensity;
                float c1y = prev.getY() + (cur.getY() - before.getY()) * intensity;
                float c2x = cur.getX() - (next.getX() - prev.getX()) * intensity;
                float c2y = cur.getY() - (next.getY() - prev.getY()) * intensity;
                cubicPath.cubicTo(c1x, c1y * phaseY, c2x, c2y * phaseY, cur.getX(), cur.getY() * phaseY);
            }
        }
        if (dataSet.isDrawFilledEnabled()) {
            cubicFillPath.reset();
            cubicFillPath.addPath(cubicPath);
            drawCubicFill(mBitmapCanvas, dataSet, cubicFillPath, trans, mXBounds);
        }
        mRenderPaint.setColor(dataSet.getColor());
        mRenderPaint.setStyle(Paint.Style.STROKE);
        trans.pathValueToPixel(cubicPath);
        mBitmapCanvas.drawPath(cubicPath, mRenderPaint);
        mRenderPaint.setPathEffect(null);
    }

    /** Closes the curve (in values) down to the fill position and paints the area under it. */
    protected void drawCubicFill(Canvas c, ILineDataSet dataSet, Path spline, Transformer trans, XBounds bounds) {
        float fillMin = dataSet.getFillFormatter().getFillLinePosition(dataSet, mChart);
        Entry first = dataSet.getEntryForIndex(bounds.min);
        Entry last = dataSet.getEntryForIndex(bounds.min + bounds.range);
        spline.lineTo(last.getX(), fillMin);
        spline.lineTo(first.getX(), fillMin);
        spline.close();
        trans.pathValueToPixel(spline);
        fillPath(c, dataSet, spline);
    }

    private void fillPath(Canvas c, ILineDataSet dataSet, Path path) {
        Drawable drawable = dataSet.getFillDrawable();
        if (drawable != null) {
            drawFilledPath(c, path, drawable);
        } else {
            drawFilledPath(c, path, dataSet.getFillColor(), dataSet.getFillAlpha());
        }
    }

    /** Paints the drawable over the content area, clipped to the path. */
    protected void drawFilledPath(Canvas c, Path filledPath, Drawable drawable) {
        int save = c.save();
        c.clipPath(filledPath);
        drawable.setBounds((int) mViewPortHandler.contentLeft(), (int) mViewPortHandler.contentTop(),
                (int) mViewPortHandler.contentRight(), (int) mViewPortHandler.contentBottom());
        drawable.draw(c);
        c.restoreToCount(save);
    }

    protected void drawFilledPath(Canvas c, Path filledPath, int fillColor, int fillAlpha) {
        mFillPaint.setColor((fillAlpha << 24) | (fillColor & 0xffffff));
        c.drawPath(filledPath, mFillPaint);
    }

    /** Straight (or stepped) segments between consecutive points; one colour per segment when the set has several. */
    protected void drawLinear(Canvas c, ILineDataSet dataSet) {
        boolean stepped = dataSet.getMode() == LineDataSet.Mode.STEPPED;
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float phaseY = mAnimator.getPhaseY();
        mRenderPaint.setStyle(Paint.Style.STROKE);
        Canvas canvas = dataSet.isDashedLineEnabled() ? mBitmapCanvas : c;
        mXBounds.set(mChart, dataSet);

        if (dataSet.isDrawFilledEnabled()) drawLinearFill(c, dataSet, trans, mXBounds);

        int segments = mXBounds.range;
        int floatsPerSegment = stepped ? 8 : 4;
        if (segments < 1) return;
        if (mLineBuffer.length < segments * floatsPerSegment) {
            mLineBuffer = new float[segments * floatsPerSegment];
        }
        int n = 0;
        for (int j = mXBounds.min + 1; j <= mXBounds.min + mXBounds.range; j++) {
            Entry a = dataSet.getEntryForIndex(j - 1);
            Entry b = dataSet.getEntryForIndex(j);
            mLineBuffer[n++] = a.getX();
            mLineBuffer[n++] = a.getY() * phaseY;
            if (stepped) {
                // along at the old height, then up or down to the new one
                mLineBuffer[n++] = b.getX();
                mLineBuffer[n++] = a.getY() * phaseY;
                mLineBuffer[n++] = b.getX();
                mLineBuffer[n++] = a.getY() * phaseY;
            }
            mLineBuffer[n++] = b.getX();
            mLineBuffer[n++] = b.getY() * phaseY;
        }
        trans.pointValuesToPixel(mLineBuffer);
        if (dataSet.getColors().size() > 1) {
            for (int s = 0; s < segments; s++) {
                mRenderPaint.setColor(dataSet.getColor(mXBounds.min + s));
                canvas.drawLines(mLineBuffer, s * floatsPerSegment, floatsPerSegment, mRenderPaint);
            }
        } else {
            mRenderPaint.setColor(dataSet.getColor());
            canvas.drawLines(mLineBuffer, 0, n, mRenderPaint);
        }
        mRenderPaint.setPathEffect(null);
    }

    /** The area between the straight (or stepped) line and the fill position. */
    protected void drawLinearFill(Canvas c, ILineDataSet dataSet, Transformer trans, XBounds bounds) {
        if (dataSet.getEntryCount() < 1) return;
        boolean stepped = dataSet.getMode() == LineDataSet.Mode.STEPPED;
        float phaseY = mAnimator.getPhaseY();
        float fillMin = dataSet.getFillFormatter().getFillLinePosition(dataSet, mChart);
        Path path = new Path();
        Entry first = dataSet.getEntryForIndex(bounds.min);
        path.moveTo(first.getX(), fillMin);
        path.lineTo(first.getX(), first.getY() * phaseY);
        Entry prev = first;
        for (int j = bounds.min + 1; j <= bounds.min + bounds.range; j++) {
            Entry e = dataSet.getEntryForIndex(j);
            if (stepped) path.lineTo(e.getX(), prev.getY() * phaseY);
            path.lineTo(e.getX(), e.getY() * phaseY);
            prev = e;
        }
        path.lineTo(prev.getX(), fillMin);
        path.close();
        trans.pathValueToPixel(path);
        fillPath(c, dataSet, path);
    }

    @Override
    public void drawExtras(Canvas c) {
        drawCircles(c);
    }

    /** A circle in the circle colour on each point, with a dot of the hole colour inside. */
    protected void drawCircles(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) return;
        float phaseY = mAnimator.getPhaseY();
        float[] pt = new float[2];
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.isVisible() || !set.isDrawCirclesEnabled() || set.getEntryCount() == 0) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            mXBounds.set(mChart, set);
            float radius = set.getCircleRadius();
            float hole = set.getCircleHoleRadius();
            // A hole colour of none paints a transparent dot here, which leaves the filled circle
            // showing, whereas MPAndroidChart cuts the hole out so the chart behind shows through.
            boolean drawHole = set.isDrawCircleHoleEnabled() && hole < radius && hole > 0f;
            mCirclePaintInner.setColor(set.getCircleHoleColor());
            for (int j = mXBounds.min; j <= mXBounds.min + mXBounds.range; j++) {
                Entry e = set.getEntryForIndex(j);
                pt[0] = e.getX();
                pt[1] = e.getY() * phaseY;
                trans.pointValuesToPixel(pt);
                if (!mViewPortHandler.isInBoundsRight(pt[0])) break;
                if (!mViewPortHandler.isInBoundsLeft(pt[0])) continue;
                mRenderPaint.setColor(set.getCircleColor(j));
                c.drawCircle(pt[0], pt[1], radius, mRenderPaint);
                if (drawHole) c.drawCircle(pt[0], pt[1], hole, mCirclePaintInner);
            }
        }
    }

    /** Vertical and (if enabled) horizontal lines through each selected point, in the set's highlight colour. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        LineData data = mChart.getLineData();
        if (data == null || indices == null) return;
        float[] pt = new float[2];
        for (Highlight h : indices) {
            ILineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) continue;
            pt[0] = h.getX();
            pt[1] = h.getY() * mAnimator.getPhaseY();
            mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pt);
            mHighlightPaint.setColor(set.getHighLightColor());
            // This stub does not apply the set's highlight dash effect, unlike MPAndroidChart, and
            // it places the lines at the highlight's own x and y rather than at a looked-up entry,
            // with no check that the point lies within the content.
            mHighlightPaint.setStrokeWidth(set.getHighlightLineWidth());
            if (set.isVerticalHighlightIndicatorEnabled()) {
                c.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(), mHighlightPaint);
            }
            if (set.isHorizontalHighlightIndicatorEnabled()) {
                c.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1], mHighlightPaint);
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) return;
        float[] pt = new float[2];
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.isVisible() || set.getEntryCount() == 0
                    || (!set.isDrawValuesEnabled() && !set.isDrawIconsEnabled())) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            mXBounds.set(mChart, set);
            // This stub lifts each value by the circle radius, or not at all when circles are off,
            // whereas MPAndroidChart lifts it by 1.75 radii, halved when circles are off, and also
            // skips all values when more entries are visible than the chart allows values for.
            float lift = set.isDrawCirclesEnabled() ? set.getCircleRadius() : 0f;
            for (int j = mXBounds.min; j <= mXBounds.min + mXBounds.range; j++) {
                Entry e = set.getEntryForIndex(j);
                pt[0] = e.getX();
                pt[1] = e.getY() * mAnimator.getPhaseY();
                trans.pointValuesToPixel(pt);
                if (!mViewPortHandler.isInBoundsX(pt[0])) continue;
                drawEntryValue(c, set, e, pt[0], pt[1] - lift);
            }
        }
    }
}
