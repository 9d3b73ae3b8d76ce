package com.evdavan.aio.chart;

import android.graphics.Canvas;
import android.text.TextUtils;

import b.b.a.a.j.q;
import b.b.a.a.k.g_2;
import b.b.a.a.k.k;
import b.b.a.a.k.l;

import com.github.mikephil.charting.components.i;

public class MultiLineXAxisRenderer extends q {

	public MultiLineXAxisRenderer(l viewPortHandler, i xAxis,
			b.b.a.a.k.i trans) {
		super(viewPortHandler, xAxis, trans);
	}

	@Override
	protected void n(Canvas c, String label, float x, float y,
			g_2 anchor,
			float angleDegrees) {
		if (TextUtils.isEmpty(label)) {
			return;
		}
		// Each line sits two thirds of e's text size below the one before. At size 30 the lines
		// fall at y, y + 20 and y + 40.
		String[] line = label.split("\n");
		for (int i = 0; i < line.length; i++) {
			float vOffset = i * e.getTextSize() * 2 / 3;
			k.n(c, line[i], x, y + vOffset,
					e, anchor, angleDegrees);
		}
	}
}
