package com.evdavan.aio.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import b.b.a.a.e.a.h;
import b.b.a.a.e.b.f_2;
import b.b.a.a.j.j;
import b.b.a.a.k.i;
import b.b.a.a.k.l;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.o;

/**
 * Line renderer that can stroke with a hard-banded vertical gradient, built once by
 * setGradientLimits.
 */
public class GradientLineRenderer extends j {

	private boolean gradientEnabled;
	private float limitValue;
	private int limitColor;
	float[] gradientPositions;
	int[] gradientColors;
	private float[] linePoints = new float[4];
	
	public GradientLineRenderer(h chart, b.b.a.a.a.a_2 chartAnimator,
			l viewPortHandler) {
		super(chart, chartAnimator, viewPortHandler);
	}
	
	public void setSingleLimit(boolean show, float limitValue, int limitColor) {
		gradientEnabled = show;
		this.limitValue = limitValue;
		this.limitColor = limitColor;
	}
	
	/**
	 * limits must be non-empty and ascending, and colors needs exactly limits.length + 1 entries,
	 * one per band. max - min must be non-zero. Positions use max and min as read now, so later
	 * axis changes are not reflected.
	 */
	public void setGradientLimits(boolean show, float[] limits, int[] colors) {
		gradientEnabled = show;
		float[] positions =new float[limits.length+1];
		float max = ((LineChart) i).getAxisLeft().v();
		float min = ((LineChart) i).getAxisLeft().w();
		float base = max - min;
		// Positions are fractions counted down from max. For example, with max 100, min 0 and
		// limits {30, 60}, positions are 0.4, 0.7 and 1.
		positions[0] = (max - limits[limits.length -1]) / base;
		for (int i =1; i < limits.length; i++) {
			positions[i] =  (limits[limits.length -i] - limits[limits.length - (i+1)]) / base + positions[i -1];
		}
		positions[limits.length] = 1;
		this.gradientPositions = new float[2 * positions.length];
		this.gradientColors = new int[colors.length * 2];
		int index = 0;
		// Each band gets its colour twice with equal edges. The example gives stops [0, 0.4, 0.4,
		// 0.7, 0.7, 1], so colours switch sharply instead of blending.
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
	protected void s(f_2 dataSet) {

        float phaseX = b_4.i();

        i trans = i.a(dataSet.a1());

        this.g.a(i, dataSet);

        float intensity = dataSet.L();
        n.reset();

        if (g.c >= 1) {

            int firstIndex = g.a + 1;

            Entry prevPrev = null;
            Entry prev = dataSet.X(Math.max(firstIndex - 2, 0));
            Entry cur = dataSet.X(Math.max(firstIndex - 1, 0));
            Entry next = cur;
            int nextIndex = -1;

            // A missing first entry skips the fill and the stroke alike.
            if (cur == null) return;

            // let the spline start
            n.moveTo(cur.o(), cur.e() * phaseX);
            
            for (int j = this.g.a + 1; j <= this.g.c + this.g.a; j++) {

                prevPrev = prev;
                prev = cur;
                // Reuses the entry already fetched as next in the previous step.
                cur = nextIndex == j ? next : dataSet.X(j);

                // On the last entry, next is clamped to itself, so the final control point leans
                // on no entry beyond the data.
                nextIndex = j + 1 < dataSet.e1() ? j + 1 : j;
                next = dataSet.X(nextIndex);

                // Control points come from the neighbours on either side scaled by intensity. They
                // get the same phase factor as the end points below.
                float cpx = prev.o() + (cur.o() - prevPrev.o()) * intensity;
                float cpy = prev.e() + (cur.e() - prevPrev.e()) * intensity;

                float cpx2 = cur.o() - (next.o() - prev.o()) * intensity;
                float cpy2 = cur.e() - (next.e() - prev.e()) * intensity;

                n.cubicTo(cpx, cpy * phaseX, cpx2, cpy2 * phaseX, cur.o(), cur.e() * phaseX);
            }
        }

        // if filled is enabled
        if (dataSet.Z()) {
            o_2.reset();
            // The copy is taken before n is transformed below, so the fill gets the untransformed
            // path.
            o_2.addPath(n);
            t(l, dataSet, o_2, trans, g);
        }

        c.setColor(dataSet.g1());
        if (gradientEnabled) {
	        // Positions from setGradientLimits run from max downward, matching this top-to-bottom
	        // gradient.
	        c.setShader(new LinearGradient(0, a_5.q().top,0,a_5.q().bottom,gradientColors,gradientPositions,Shader.TileMode.MIRROR));
        }
        c.setStyle(Paint.Style.STROKE);

        trans.l(n);

        l.drawPath(n, c);

        c.setPathEffect(null);
    }

	@Override
    protected void w(Canvas c, f_2 dataSet) {
        int colorCount = dataSet.e1();

        boolean isDrawSteppedEnabled = dataSet.c0() == o.a_2.STEPPED;
        int pointsPerEntryPair = isDrawSteppedEnabled ? 4 : 2;

        i trans = i.a(dataSet.a1());

        float phaseY = b_4.i();

        this.c.setStyle(Paint.Style.STROKE);

        Canvas canvas = c;
        if (dataSet.A()){
            canvas = this.l;
        }

        this.g.a(i, dataSet);
        
        // if drawing filled is enabled
        if (dataSet.Z() && colorCount > 0) {
            x(c, dataSet, trans, g);
        }

        if (dataSet.B0().size() > 1) {

            // A stepped segment writes eight floats, indices 0 to 7, so the buffer must hold more
            // than pointsPerEntryPair * 2.
            if (linePoints.length <= pointsPerEntryPair * 2)
                linePoints = new float[pointsPerEntryPair * 4];

            for (int j = this.g.a; j <= this.g.c + this.g.a; j++) {

                Entry e = dataSet.X(j);

                if (e == null) continue;

                linePoints[0] = e.o();
                linePoints[1] = e.e() * phaseY;

                // The last entry in range has no successor and draws a zero-length segment onto
                // itself.
                if (j < this.g.b) {

                    Entry e2 = dataSet.X(j + 1);

                    if (e2 == null) break;

                    if (isDrawSteppedEnabled) {
                        linePoints[2] = e2.o();
                        linePoints[3] = linePoints[1];
                        linePoints[4] = linePoints[2];
                        linePoints[5] = linePoints[3];
                        linePoints[6] = e2.o();
                        linePoints[7] = e2.e() * phaseY;
                    } else {
                        linePoints[2] = e2.o();
                        linePoints[3] = e2.e() * phaseY;
                    }
                } else {
                    linePoints[2] = linePoints[0];
                    linePoints[3] = linePoints[1];
                }

                trans.o(linePoints);

                if (!a_5.J(linePoints[0])) break;

                if (!a_5.I(linePoints[2])
                        || (!a_5.K(linePoints[1]) && !a_5
                        .H(linePoints[3])))
                    continue;

                this.c.setColor(dataSet.d0(j));

                canvas.drawLines(linePoints, 0, pointsPerEntryPair * 2, this.c);
            }
        } else { // only one color per dataset

            // Each entry takes pointsPerEntryPair * 2 floats. For example, 10 entries, not
            // stepped, gives 10 * 2 * 4 = 80 floats.
            if (linePoints.length < Math.max(colorCount * pointsPerEntryPair, pointsPerEntryPair) * 2)
                linePoints = new float[Math.max(colorCount * pointsPerEntryPair, pointsPerEntryPair) * 4];

            Entry e1, e2;

            e1 = dataSet.X(this.g.a);

            if (e1 != null) {

                int j = 0;
                for (int x = this.g.a; x <= this.g.c + this.g.a; x++) {

                    // Each segment joins entry x - 1 to entry x. At x == 0 entry 0 is paired with
                    // itself.
                    e1 = dataSet.X(x == 0 ? 0 : (x - 1));
                    e2 = dataSet.X(x);

                    if (e1 == null || e2 == null) continue;

                    linePoints[j++] = e1.o();
                    linePoints[j++] = e1.e() * phaseY;

                    if (isDrawSteppedEnabled) {
                        linePoints[j++] = e2.o();
                        linePoints[j++] = e1.e() * phaseY;
                        linePoints[j++] = e2.o();
                        linePoints[j++] = e1.e() * phaseY;
                    }

                    linePoints[j++] = e2.o();
                    linePoints[j++] = e2.e() * phaseY;
                }

                if (j > 0) {
                    trans.o(linePoints);

                    // For example, g.c = 9, not stepped, gives 10 * 2 * 2 = 40 floats, that is 10
                    // lines.
                    final int size = Math.max((this.g.c + 1)
                            * pointsPerEntryPair, pointsPerEntryPair) * 2;
                    
                    this.c.setColor(dataSet.g1());
                    if (gradientEnabled) {
                    	this.c.setShader(new LinearGradient(0, a_5.q().top,0,a_5.q().bottom,gradientColors,gradientPositions,Shader.TileMode.MIRROR));
                    }

                    canvas.drawLines(linePoints, 0, size, this.c);
                }
            }
        }

        this.c.setPathEffect(null);
    }

}
