/*
 * Replaces the x axis text labels with one drawable per index. Each is drawn as a 20 dp square
 * centred on the pixel x of its index, with its top at the label position pos that the base
 * renderer passes in.
 */
package com.evdavan.view.chart;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * X axis renderer that draws icons[i] under x = i instead of text labels (the five note actions
 * of the notes card).
 */
public class IconXAxisRenderer extends XAxisRenderer {

    private final List<Drawable> icons;
    private final float[] point = new float[2];

    public IconXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans, List<Drawable> icons) {
        super(viewPortHandler, xAxis, trans);
        this.icons = icons;
    }

    @Override
    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        int size = (int) Utils.convertDpToPixel(20f);
        for (int i = 0; i < icons.size(); i++) {
            point[0] = i;
            point[1] = 0f;
            mTrans.pointValuesToPixel(point);
            // Icons whose centre lies outside the viewport's x range are not drawn.
            if (!mViewPortHandler.isInBoundsX(point[0])) {
                continue;
            }
            // The icon is centred on x: at pixel 100 with a size of 60 px, it spans 70 to 130.
            int left = (int) (point[0] - size / 2f);
            int top = (int) pos;
            Drawable icon = icons.get(i);
            icon.setBounds(left, top, left + size, top + size);
            icon.draw(c);
        }
    }
}
