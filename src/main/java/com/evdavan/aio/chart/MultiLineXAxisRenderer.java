package com.evdavan.aio.chart;

import android.graphics.Canvas;
import android.text.TextUtils;

import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.github.mikephil.charting.components.XAxis;

public class MultiLineXAxisRenderer extends XAxisRenderer {

	public MultiLineXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis,
			Transformer trans) {
		super(viewPortHandler, xAxis, trans);
	}

	@Override
	protected void drawLabel(Canvas c, String label, float x, float y,
			MPPointF anchor,
			float angleDegrees) {
		if (TextUtils.isEmpty(label)) {
			return;
		}
		// Each line sits two thirds of mAxisLabelPaint's text size below the one before. At size 30 the lines
		// fall at y, y + 20 and y + 40.
		String[] line = label.split("\n");
		for (int i = 0; i < line.length; i++) {
			float vOffset = i * mAxisLabelPaint.getTextSize() * 2 / 3;
			Utils.drawXAxisValue(c, line[i], x, y + vOffset,
					mAxisLabelPaint, anchor, angleDegrees);
		}
	}
}
