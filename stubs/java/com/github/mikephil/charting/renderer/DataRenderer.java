// Replacement of MPAndroidChart for this build: the base of the renderers that draw data sets, with their paints.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public abstract class DataRenderer extends Renderer {

    protected ChartAnimator mAnimator;
    /** Paint for the data itself (bars, lines, circles). */
    protected Paint mRenderPaint;
    protected Paint mHighlightPaint;
    protected Paint mValuePaint;
    private final DecimalFormat mDefaultValueFormat = new DecimalFormat("#,##0.0");

    public DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(viewPortHandler);
        mAnimator = animator;
        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.FILL);
        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public Paint getPaintRender() {
        return mRenderPaint;
    }

    /** Prepares per-data-set buffers after the data changed. */
    public abstract void initBuffers();

    public abstract void drawData(Canvas c);

    public abstract void drawValues(Canvas c);

    public abstract void drawExtras(Canvas c);

    public abstract void drawHighlighted(Canvas c, Highlight[] indices);

    /**
     * Writes an entry's value (one decimal) centred above (x, y) when the set draws values, and
     * its icon at (x, y) moved by the set's icons offset when the set draws icons.
     */
    protected void drawEntryValue(Canvas c, IDataSet<?> dataSet, Entry e, float x, float y) {
        if (dataSet.isDrawValuesEnabled()) {
            String text = mDefaultValueFormat.format(e.getY());
            mValuePaint.setColor(dataSet.getValueTextColor());
            mValuePaint.setTextSize(dataSet.getValueTextSize());
            c.drawText(text, x, y - Utils.convertDpToPixel(4f), mValuePaint);
        }
        Drawable icon = e.getIcon();
        if (icon != null && dataSet.isDrawIconsEnabled()) {
            MPPointF offset = dataSet.getIconsOffset();
            int cx = (int) (x + Utils.convertDpToPixel(offset.x));
            int cy = (int) (y + Utils.convertDpToPixel(offset.y));
            int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
            icon.setBounds(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            icon.draw(c);
        }
    }
}
