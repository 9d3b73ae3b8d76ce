// Replacement of MPAndroidChart for this build: maps chart values to pixels of the content area and back.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class Transformer {

    protected ViewPortHandler mViewPortHandler;

    private float mXMin = 0f;
    private float mYMin = 0f;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private boolean mInverted = false;
    private final Matrix mMatrix = new Matrix();

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /**
     * Sets the value ranges that fill the content area: x from xChartMin over deltaX, y from
     * yChartMin over deltaY (upwards unless inverted).
     */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin, boolean inverted) {
        if (deltaX == 0f || Float.isNaN(deltaX) || Float.isInfinite(deltaX)) deltaX = 1f;
        if (deltaY == 0f || Float.isNaN(deltaY) || Float.isInfinite(deltaY)) deltaY = 1f;
        mXMin = xChartMin;
        mYMin = yChartMin;
        mScaleX = mViewPortHandler.contentWidth() / deltaX;
        mScaleY = mViewPortHandler.contentHeight() / deltaY;
        mInverted = inverted;
        mMatrix.reset();
        mMatrix.setTranslate(-mXMin, -mYMin);
        mMatrix.postScale(mScaleX, inverted ? mScaleY : -mScaleY);
        mMatrix.postTranslate(mViewPortHandler.contentLeft(),
                inverted ? mViewPortHandler.contentTop() : mViewPortHandler.contentBottom());
    }

    private float xToPixel(float x) {
        return mViewPortHandler.contentLeft() + (x - mXMin) * mScaleX;
    }

    private float yToPixel(float y) {
        return mInverted ? mViewPortHandler.contentTop() + (y - mYMin) * mScaleY
                : mViewPortHandler.contentBottom() - (y - mYMin) * mScaleY;
    }

    /** Transforms an array of x, y value pairs into pixels, in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = xToPixel(pts[i]);
            pts[i + 1] = yToPixel(pts[i + 1]);
        }
    }

    /** Transforms a path drawn in values into pixels. */
    public void pathValueToPixel(Path path) {
        path.transform(mMatrix);
    }

    /** Transforms a rectangle of values (left/right in x, top/bottom in y) into pixels. */
    public void rectValueToPixel(RectF r) {
        float left = xToPixel(r.left), right = xToPixel(r.right);
        float top = yToPixel(r.top), bottom = yToPixel(r.bottom);
        r.set(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }
}
