// Replacement of MPAndroidChart for this build: a layout drawn by the chart over the entry a tap selected.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    private final MPPointF mOffset = new MPPointF();
    private final MPPointF mDrawOffset = new MPPointF();
    private Chart<?> mChart;

    /** Inflates layoutResource into this view and lays it out at its natural size. */
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        measureAndLayout();
    }

    private void measureAndLayout() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public void setChartView(Chart<?> chart) {
        mChart = chart;
    }

    public Chart<?> getChartView() {
        return mChart;
    }

    /** Where the marker's top left corner goes relative to the entry's point. */
    public MPPointF getOffset() {
        return mOffset;
    }

    /** The offset, moved so that the marker stays inside the chart that draws it. */
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        MPPointF offset = getOffset();
        mDrawOffset.x = offset.x;
        mDrawOffset.y = offset.y;
        Chart<?> chart = mChart;
        if (chart != null) {
            if (posX + mDrawOffset.x < 0) mDrawOffset.x = -posX;
            else if (posX + getWidth() + mDrawOffset.x > chart.getWidth())
                mDrawOffset.x = chart.getWidth() - posX - getWidth();
            if (posY + mDrawOffset.y < 0) mDrawOffset.y = -posY;
            else if (posY + getHeight() + mDrawOffset.y > chart.getHeight())
                mDrawOffset.y = chart.getHeight() - posY - getHeight();
        }
        return mDrawOffset;
    }

    /** Called before each draw with the selected entry; subclasses fill their views, then call this. */
    public void refreshContent(Entry e, Highlight highlight) {
        measureAndLayout();
    }

    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffsetForDrawingAtPoint(posX, posY);
        int saveId = canvas.save();
        canvas.translate(posX + offset.x, posY + offset.y);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
