/*
 * Draws a circular progress ring with a centred percentage label. setProgress clamps the value to
 * maxProgress and starts an 800 ms animator whose updates set progress and redraw. onDraw paints a
 * full background ring, then an arc from the top sweeping 3.6 degrees per unit of progress, then
 * the label. The view is kept square, and onSizeChanged rebuilds the gradient and clears the
 * cached arc bounds so both follow the new size.
 */
package com.evdavan.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.evdavan.aio.R;

import util.rxview.DensityUtil;

public class CirclePercentView extends View {

    ValueAnimator animator;
    private Paint paint;
    private int radius;  //圆半径与环宽之比
    private int bgColor;   //圆形背景色
    private int progressColor;  //进度条色值
    private int progressTextColor;  //进度百分比字体色值
    private float progressTextSize; //进度百分比字体大小
    private float labelSize;    //标签字体大小
    private float progress;    //进度百分比
    private int maxProgress;   //圆形最大值
    private boolean useGradient;   //是否使用渐变颜色
    private int startColor;    //渐变色起始色值
    private int endColor;     //渐变色结束色值
    private LinearGradient gradient;
    private RectF arcBounds;
    private Rect textBounds;
    private String progressText;

    /**
     * Built without attributes: only radius and maxProgress get defaults, so the colours and text
     * size stay zero until their setters run.
     */
    public CirclePercentView(Context context) {
        super(context);
        radius = DEFAULT_RADIUS;
        maxProgress = DEFAULT_MAX;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);//空心圆
        paint.setStrokeCap(Paint.Cap.ROUND);//两端圆头
        paint.setAntiAlias(true);  //抗锯齿
    }

    private void onProgressUpdate(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();
        invalidate();
    }

    /**
     * Cancels a running animator first so two animators do not both write progress; the new one
     * runs for 800 ms toward target.
     */
    private void animateTo(float target) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
        animator = ValueAnimator.ofFloat(target);
        animator.setDuration(800);
        animator.addUpdateListener(animation -> {
            onProgressUpdate(animation);
        });
        animator.start();
    }

    public CirclePercentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Each attribute falls back to a resource colour or a density-scaled size when it is
        // missing from the XML.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CirclePercentView);
        bgColor = typedArray.getColor(R.styleable.CirclePercentView_bgColor, getResources().getColor(R.color.white_transparent_8));
        progressColor = typedArray.getColor(R.styleable.CirclePercentView_progressColor, getResources().getColor(R.color.status_awake));
        radius = typedArray.getInt(R.styleable.CirclePercentView_radius, DEFAULT_RADIUS);
        useGradient = typedArray.getBoolean(R.styleable.CirclePercentView_useGradient, false);
        startColor = typedArray.getColor(R.styleable.CirclePercentView_startColor, getResources().getColor(R.color.colorPrimary));
        endColor = typedArray.getColor(R.styleable.CirclePercentView_endColor, getResources().getColor(R.color.colorPrimaryDark));
        progressTextColor = typedArray.getColor(R.styleable.CirclePercentView_progressTextColor, getResources().getColor(R.color.white_transparent_80));
        progressTextSize = typedArray.getDimension(R.styleable.CirclePercentView_progressTextSize, DensityUtil.spToPx(getContext(), 16));
        labelSize = typedArray.getDimension(R.styleable.CirclePercentView_labelSize, DensityUtil.spToPx(getContext(), 10));
        progress = typedArray.getFloat(R.styleable.CirclePercentView_progress, 0);
        maxProgress = typedArray.getInt(R.styleable.CirclePercentView_maxProgress, DEFAULT_MAX);
        // The TypedArray must be recycled after its last read.
        typedArray.recycle();
        initPaint();
    }

    public CirclePercentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = DEFAULT_RADIUS;
        maxProgress = DEFAULT_MAX;
        initPaint();
    }

    private String getProgressText() {
        // Values strictly between 0 and 1 show <1 %, values over 100 show 100%, and the rest are
        // rounded. For example, 0.4 gives <1 %, 100.5 gives 100%, 99.6 gives 100% and 0 gives 0%.
        return progress < 1 && progress > 0.0f ? "<1 %" : progress > 100.0f ? "100%" : "" + Math.round(progress) + "%";
    }

    public int getProgressTextColor() {
        return progressTextColor;
    }

    public void setProgressTextColor(int progressTextColor) {
        this.progressTextColor = progressTextColor;
    }

    public float getProgressTextSize() {
        return progressTextSize;
    }

    public void setProgressTextSize(float progressTextSize) {
        this.progressTextSize = progressTextSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // radius is the ratio of the circle radius to the ring width, so it must be nonzero. Width
        // 200 with the default 5 gives a ring 20 wide around a centre 100 from each edge.
        int strokeWidth = getWidth() / 2 / radius;
        int circleR = getWidth() / 2;
        //圆形背景
        paint.setStyle(Paint.Style.STROKE);
        // The shader is cleared first because the previous arc may have left the gradient on the
        // shared paint.
        paint.setShader(null);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(bgColor);
        // Drawing at circleR minus half the stroke keeps the whole ring inside the view: radius 90
        // with stroke 20 reaches 100.
        canvas.drawCircle(circleR, circleR, circleR - strokeWidth / 2, paint);
        //圆弧
        if (arcBounds == null) {
            // Built on the first draw after each size change, from the width at that time.
            arcBounds = new RectF(strokeWidth / 2, strokeWidth / 2, circleR * 2 - strokeWidth / 2, circleR * 2 - strokeWidth / 2);
        }
        if (useGradient) {
            // Setting the shader instead of a colour means useGradient overrides progressColor for
            // the arc.
            paint.setShader(gradient);
        } else {
            paint.setColor(progressColor);
        }
        // Sweep is 3.6 degrees per unit, so progress 100 draws a full circle and 25 a quarter,
        // clockwise from the top.
        canvas.drawArc(arcBounds, -90, 3.6f * progress, false, paint);

        //百分比文字
        if (textBounds == null) {
            textBounds = new Rect();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressTextColor);
        paint.setTextSize(progressTextSize);
        paint.setStrokeWidth(0f);
        progressText = getProgressText();
        paint.getTextBounds(progressText, 0, progressText.length(), textBounds);
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();//获取字体高度相关值
        // Baseline that centres the font's top-to-bottom span vertically. Height 200 with top -40
        // and bottom 10 gives (200-10-40)/2 + 40 = 115, so the text spans 75 to 125 around the
        // centre 100.
        int y = getMeasuredHeight() - fontMetricsInt.bottom + fontMetricsInt.top;
        y = y / 2 - fontMetricsInt.top;
        // Centred horizontally using the measured bounds of the label text.
        canvas.drawText(progressText, getMeasuredWidth() / 2 - textBounds.width() / 2, y, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is forced to the measured width, keeping the view square.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient runs top to bottom along the right edge, using the start and end colours as
        // they are at this size change; later colour setters show only after the next one.
        gradient = new LinearGradient(getWidth(), 0, getWidth(), getHeight(), startColor, endColor, Shader.TileMode.MIRROR);
        arcBounds = null;
    }

    /**
     * These setters do not invalidate the view, so a change appears on the next draw.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    /**
     * Values above maxProgress are clamped; lower values, including negatives, go to the animator
     * unchanged.
     */
    public void setProgress(float progress) {
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        this.animateTo(progress);
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setGradient(boolean useGradient) {
        this.useGradient = useGradient;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public static final int DEFAULT_RADIUS = 5;
    public static final int DEFAULT_MAX = 100;
}
