/*
 * Paints a dark mask over the view's four corners outside a rounded rectangle with a 30 px corner
 * radius, leaving the interior transparent. It draws into an offscreen layer: first a full opaque
 * rectangle, then the rounded rectangle in SRC_OUT mode, which clears every pixel the shape covers
 * because the destination there is opaque.
 */
package com.evdavan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import util.rxview.DensityUtil;

public class ImageRoundShadeView extends View{

    private Context context;
    private int viewWidth;
    private int viewHeight;
    private Paint maskPaint;
    public ImageRoundShadeView(Context context) {
        this(context,null);
    }

    public ImageRoundShadeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ImageRoundShadeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaint();
    }

    private void initPaint() {
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.parseColor("#010F20"));
    }
    /**
     * EXACTLY uses the given size; otherwise 300 dp, capped by the limit under AT_MOST. At density
     * 2 with AT_MOST 400 px the result is 400, and UNSPECIFIED gives 600.
     */
    private int measureDimension(int measureSpec){
        int result = 0;

        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if(mode==MeasureSpec.EXACTLY){
            result = size;
        }else{
            result = DensityUtil.dpToPx(context, 300f);
            if(mode==MeasureSpec.AT_MOST){
                result = Math.min(result, size);
            }
        }
        return result;

    }
    @Override
    protected void onDraw(Canvas canvas) {

        // maskPaint also serves as the layer paint; its transfer mode is null at this point
        // because the previous draw reset it, so the layer composites normally on restore.
        int save = canvas.saveLayer(new RectF(0, 0, viewWidth, viewHeight), maskPaint, Canvas.ALL_SAVE_FLAG);
        //先画一个全屏矩形
        canvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        //画一个去除矩形，在新的矩形上画圆角矩形
        canvas.drawRoundRect(0, 0, viewWidth, viewHeight, 30, 30, maskPaint);
        // Reset so the next draw starts with default blending for both the layer and the full
        // rectangle.
        maskPaint.setXfermode(null);
        canvas.restoreToCount(save);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // onDraw takes its sizes from here rather than from onSizeChanged.
        viewWidth = measureDimension(widthMeasureSpec);
        viewHeight = measureDimension(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);


    }
}
