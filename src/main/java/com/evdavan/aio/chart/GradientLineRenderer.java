/*
 * Draws line data sets as MPAndroidChart does, with an optional vertical shader that colors the
 * stroke by value band. setGradientLimits turns ascending limit values and the left axis range
 * into paired stop offsets and colors. drawCubicBezier and the single-color path of drawLinear
 * then build a LinearGradient from those arrays that spans the content area from top to bottom.
 * Each of those draws sets the shader on the shared render paint just before stroking and clears
 * it afterwards. The band arrays are shared state, so setGradientLimits has to run before any draw
 * with the gradient enabled.
 */
package com.evdavan.aio.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public class GradientLineRenderer extends LineChartRenderer {

	private boolean gradientEnabled;
	private float limitValue;
	private int limitColor;
	/**
	 * Stop offsets from the top of the content area (0) to its bottom (1), two per band: a band's
	 * start and end share one color, so each band is solid with hard edges.
	 */
	float[] gradientPositions;
	int[] gradientColors;
	/**
	 * Point buffer reused across drawLinear calls and replaced only when it is too small for the
	 * pending segment count.
	 */
	private float[] linePoints = new float[4];
	
	public GradientLineRenderer(LineDataProvider chart, com.github.mikephil.charting.animation.ChartAnimator chartAnimator,
			ViewPortHandler viewPortHandler) {
		super(chart, chartAnimator, viewPortHandler);
	}
	
	/**
	 * Only toggles gradientEnabled and stores the two values; the band arrays are left as they
	 * are.
	 */
	public void setSingleLimit(boolean show, float limitValue, int limitColor) {
		gradientEnabled = show;
		this.limitValue = limitValue;
		this.limitColor = limitColor;
	}
	
	public void setGradientLimits(boolean show, float[] limits, int[] colors) {
		gradientEnabled = show;
		// One position per band boundary plus the closing 1, so n limits give n + 1 bands.
		float[] positions =new float[limits.length+1];
		// The left axis range is read at call time, so the bands match the axis only if its range
		// is final before this call.
		float max = ((LineChart) mChart).getAxisLeft().getAxisMaximum();
		float min = ((LineChart) mChart).getAxisLeft().getAxisMinimum();
		float base = max - min;
		// Offsets are measured down from the axis maximum, and limits are read from last to first,
		// so ascending limits give rising offsets. For example, with min 0, max 100 and limits
		// {30, 70}: 0.3, then 0.3 + 0.4 = 0.7, then 1.
		positions[0] = (max - limits[limits.length -1]) / base;
		for (int i =1; i < limits.length; i++) {
			positions[i] =  (limits[limits.length -i] - limits[limits.length - (i+1)]) / base + positions[i -1];
		}
		positions[limits.length] = 1;
		this.gradientPositions = new float[2 * positions.length];
		this.gradientColors = new int[colors.length * 2];
		int index = 0;
		// Reads colors[i] for each of the limits.length + 1 bands, so colors needs at least that
		// many entries; colors[0] is the top band, above the highest limit. With the example above
		// the stops are 0, 0.3 | 0.3, 0.7 | 0.7, 1.
		for (int i =0; i < positions.length; i++) {
			gradientColors[index++] = colors[i];
			gradientColors[index++] = colors[i];
			if (i == 0) {
				gradientPositions[index -2] =  0;
				gradientPositions[index -1] = positions[i];
			} else {
				gradientPositions[index -2] = positions[i -1];
				gradientPositions[index -1] = positions[i];
			}
		}
	}
	
	@Override
	protected void drawCubicBezier(ILineDataSet dataSet) {

        // The animation phase scales every y value below, so the curve grows from the zero line as
        // the animation runs.
        float phaseX = mAnimator.getPhaseY();

        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

        this.mXBounds.set(mChart, dataSet);

        float intensity = dataSet.getCubicIntensity();
        cubicPath.reset();

        // A range of at least 1 means two or more visible entries; otherwise the path stays empty.
        if (mXBounds.range >= 1) {

            int firstIndex = mXBounds.min + 1;

            Entry prevPrev = null;
            Entry prev = dataSet.getEntryForIndex(Math.max(firstIndex - 2, 0));
            Entry cur = dataSet.getEntryForIndex(Math.max(firstIndex - 1, 0));
            Entry next = cur;
            // -1 never equals j, so the first pass fetches cur fresh; later passes reuse the entry
            // fetched as next.
            int nextIndex = -1;

            // Returning here also skips the fill and the stroke.
            if (cur == null) return;

            // let the spline start
            cubicPath.moveTo(cur.getX(), cur.getY() * phaseX);
            
            for (int j = this.mXBounds.min + 1; j <= this.mXBounds.range + this.mXBounds.min; j++) {

                prevPrev = prev;
                prev = cur;
                cur = nextIndex == j ? next : dataSet.getEntryForIndex(j);

                // At the last entry next clamps to the entry itself, so the closing tangent uses
                // only cur and prev.
                nextIndex = j + 1 < dataSet.getEntryCount() ? j + 1 : j;
                next = dataSet.getEntryForIndex(nextIndex);

                // Each control point leans along the neighbours' chord by intensity: with
                // intensity 0.2 and prevPrev.x 0, prev.x 1, cur.x 2, cpx = 1 + 2 * 0.2 = 1.4.
                float cpx = prev.getX() + (cur.getX() - prevPrev.getX()) * intensity;
                float cpy = prev.getY() + (cur.getY() - prevPrev.getY()) * intensity;

                float cpx2 = cur.getX() - (next.getX() - prev.getX()) * intensity;
                float cpy2 = cur.getY() - (next.getY() - prev.getY()) * intensity;

                cubicPath.cubicTo(cpx, cpy * phaseX, cpx2, cpy2 * phaseX, cur.getX(), cur.getY() * phaseX);
            }
        }

        // if filled is enabled
        if (dataSet.isDrawFilledEnabled()) {
            cubicFillPath.reset();
            // The copy is taken before cubicPath is transformed below, so the fill gets the untransformed
            // path.
            cubicFillPath.addPath(cubicPath);
            drawCubicFill(mBitmapCanvas, dataSet, cubicFillPath, trans, mXBounds);
        }

        // While a shader is set the paint takes its colors from the shader rather than from this
        // solid color.
        mRenderPaint.setColor(dataSet.getColor());
        if (gradientEnabled) {
	        // The gradient runs in pixel space from the content top (axis maximum) to its bottom
	        // (axis minimum), matching the offsets from setGradientLimits; MIRROR tiling decides
	        // the colors outside that span.
	        mRenderPaint.setShader(new LinearGradient(0, mViewPortHandler.getContentRect().top,0,mViewPortHandler.getContentRect().bottom,gradientColors,gradientPositions,Shader.TileMode.MIRROR));
        }
        mRenderPaint.setStyle(Paint.Style.STROKE);

        // The path is converted to pixels only after the fill copy has been taken.
        trans.pathValueToPixel(cubicPath);

        mBitmapCanvas.drawPath(cubicPath, mRenderPaint);

        // The paint is shared with later draws, so the shader is cleared to keep it from leaking
        // into other data sets.
        mRenderPaint.setShader(null);
        mRenderPaint.setPathEffect(null);
    }

	@Override
    protected void drawLinear(Canvas c, ILineDataSet dataSet) {
        int colorCount = dataSet.getEntryCount();

        // A stepped pair needs two segments, horizontal then vertical, so it takes four points
        // instead of two.
        boolean isDrawSteppedEnabled = dataSet.getMode() == LineDataSet.Mode.STEPPED;
        int pointsPerEntryPair = isDrawSteppedEnabled ? 4 : 2;

        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

        float phaseY = mAnimator.getPhaseY();

        this.mRenderPaint.setStyle(Paint.Style.STROKE);

        // Dashed lines are drawn into the off-screen bitmap canvas instead of the one passed in.
        Canvas canvas = c;
        if (dataSet.isDashedLineEnabled()){
            canvas = this.mBitmapCanvas;
        }

        this.mXBounds.set(mChart, dataSet);
        
        // if drawing filled is enabled
        if (dataSet.isDrawFilledEnabled() && colorCount > 0) {
            drawLinearFill(c, dataSet, trans, mXBounds);
        }

        // Per-entry colors take this branch: one segment per draw with its own color and no
        // gradient shader.
        if (dataSet.getColors().size() > 1) {

            if (linePoints.length <= pointsPerEntryPair * 2)
                linePoints = new float[pointsPerEntryPair * 4];

            for (int j = this.mXBounds.min; j <= this.mXBounds.range + this.mXBounds.min; j++) {

                Entry e = dataSet.getEntryForIndex(j);

                if (e == null) continue;

                linePoints[0] = e.getX();
                linePoints[1] = e.getY() * phaseY;

                // Only entries before mXBounds.max have a successor; the last one becomes a
                // zero-length segment at its own point.
                if (j < this.mXBounds.max) {

                    Entry e2 = dataSet.getEntryForIndex(j + 1);

                    if (e2 == null) break;

                    if (isDrawSteppedEnabled) {
                        linePoints[2] = e2.getX();
                        linePoints[3] = linePoints[1];
                        linePoints[4] = linePoints[2];
                        linePoints[5] = linePoints[3];
                        linePoints[6] = e2.getX();
                        linePoints[7] = e2.getY() * phaseY;
                    } else {
                        linePoints[2] = e2.getX();
                        linePoints[3] = e2.getY() * phaseY;
                    }
                } else {
                    linePoints[2] = linePoints[0];
                    linePoints[3] = linePoints[1];
                    if (isDrawSteppedEnabled) {
                        linePoints[4] = linePoints[6] = linePoints[0];
                        linePoints[5] = linePoints[7] = linePoints[1];
                    }
                }

                trans.pointValuesToPixel(linePoints);

                // Once a segment starts past the right edge, every later segment does too, so the
                // loop stops.
                if (!mViewPortHandler.isInBoundsRight(linePoints[0])) break;

                // A segment is skipped if it ends left of the viewport, or if its start is outside
                // the top and its end outside the bottom.
                if (!mViewPortHandler.isInBoundsLeft(linePoints[2])
                        || (!mViewPortHandler.isInBoundsTop(linePoints[1]) && !mViewPortHandler
                        .isInBoundsBottom(linePoints[3])))
                    continue;

                this.mRenderPaint.setColor(dataSet.getColor(j));

                // This is 4 floats for a plain segment and 8 for a stepped one.
                canvas.drawLines(linePoints, 0, pointsPerEntryPair * 2, this.mRenderPaint);
            }
        } else { // only one color per dataset

            if (linePoints.length < Math.max(colorCount * pointsPerEntryPair, pointsPerEntryPair) * 2)
                linePoints = new float[Math.max(colorCount * pointsPerEntryPair, pointsPerEntryPair) * 4];

            Entry e1, e2;

            e1 = dataSet.getEntryForIndex(this.mXBounds.min);

            if (e1 != null) {

                int j = 0;
                for (int x = this.mXBounds.min; x <= this.mXBounds.range + this.mXBounds.min; x++) {

                    // Each x joins entry x - 1 to entry x, so a segment reaching in from just
                    // before the visible range is still drawn; at x 0 both ends are entry 0.
                    e1 = dataSet.getEntryForIndex(x == 0 ? 0 : (x - 1));
                    e2 = dataSet.getEntryForIndex(x);

                    // A null entry writes nothing, so j does not advance and the batch stays
                    // packed.
                    if (e1 == null || e2 == null) continue;

                    linePoints[j++] = e1.getX();
                    linePoints[j++] = e1.getY() * phaseY;

                    if (isDrawSteppedEnabled) {
                        linePoints[j++] = e2.getX();
                        linePoints[j++] = e1.getY() * phaseY;
                        linePoints[j++] = e2.getX();
                        linePoints[j++] = e1.getY() * phaseY;
                    }

                    linePoints[j++] = e2.getX();
                    linePoints[j++] = e2.getY() * phaseY;
                }

                // j stays 0 only if every pair was skipped, and then nothing is drawn.
                if (j > 0) {
                    trans.pointValuesToPixel(linePoints);

                    // For example, mXBounds.range = 9, not stepped, gives 10 * 2 * 2 = 40 floats, that is 10
                    // lines.
                    final int size = Math.max((this.mXBounds.range + 1)
                            * pointsPerEntryPair, pointsPerEntryPair) * 2;
                    
                    this.mRenderPaint.setColor(dataSet.getColor());
                    if (gradientEnabled) {
                    	this.mRenderPaint.setShader(new LinearGradient(0, mViewPortHandler.getContentRect().top,0,mViewPortHandler.getContentRect().bottom,gradientColors,gradientPositions,Shader.TileMode.MIRROR));
                    }

                    canvas.drawLines(linePoints, 0, size, this.mRenderPaint);
                }
            }
        }

        this.mRenderPaint.setShader(null);
        this.mRenderPaint.setPathEffect(null);
    }

}
