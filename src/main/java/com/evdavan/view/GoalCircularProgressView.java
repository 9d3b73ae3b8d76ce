/*
 * Draws a circular progress ring: a full underlay circle in a flat color and, over it, an arc from
 * startAngle sweeping sweepAngle degrees clockwise, painted with a vertical two-color linear
 * gradient. The view measures itself to a square of the smaller offered size, and onSizeChanged
 * fits arcBounds inside it by half the stroke. Both arcs share a single Paint; initPaint creates
 * it, and it has to exist before onDraw, which onFinishInflate or onSizeChanged ensures.
 */
package com.evdavan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdavan.aio.R;

import util.rxview.DensityUtil;

public class GoalCircularProgressView extends View {
    /**
     * Android angles start at three o'clock and grow clockwise, so 180 starts the arc at nine
     * o'clock.
     */
    private static final float DEFAULT_START_ANGLE = 180F;
    private static final float DEFAULT_SWEEP_ANGLE = 0F;
    private static final int DEFAULT_STROKE_DP = 2;
    private static final int DEFAULT_UNDERLAY_COLOR = Color.parseColor("#D4DADD");
    private static final int DEFAULT_OVERLAY_COLOR = Color.parseColor("#09C392");
    public static final int PROGRESS_SCALE = 1000;
    private Context context;
    private Paint paint;
    /**
     * Field initializers run after the View constructor, so getContext() is available; XML can
     * replace this value in initAttributes.
     */
    private float strokeWidth = DensityUtil.dpToPx(getContext(),2f);

    private int underlayColor = DEFAULT_UNDERLAY_COLOR;
    private int overlayColor = DEFAULT_OVERLAY_COLOR;
    private int secondaryOverlayColor = DEFAULT_OVERLAY_COLOR;
    private float startAngle = DEFAULT_START_ANGLE;
    private float sweepAngle = DEFAULT_SWEEP_ANGLE;
    private final RectF arcBounds = new RectF();
    private boolean round = false;

    private Shader overlayShader;

    public GoalCircularProgressView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public GoalCircularProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public GoalCircularProgressView(@NonNull Context context) {
        this(context, null);

        initAttributes(context, null);
    }

    private void initAttributes(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        this.context = context;

        // Views created without XML keep the field defaults.
        if (attributeSet != null) {
            final TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.CircularProgressView);

            underlayColor = arr.getColor(5, DEFAULT_UNDERLAY_COLOR);
            overlayColor = secondaryOverlayColor = arr.getColor(0, DEFAULT_OVERLAY_COLOR);
            overlayColor = arr.getColor(2, DEFAULT_OVERLAY_COLOR);
            secondaryOverlayColor = arr.getColor(1, DEFAULT_OVERLAY_COLOR);
            // getDimension returns pixels. The fallback is 2 dp converted to pixels.
            strokeWidth = arr.getDimension(4, DensityUtil.dpToPx(context, DEFAULT_STROKE_DP));
            round = arr.getBoolean(3, false);

            arr.recycle();
        }
    }

    /**
     * strokeWidth and round reach the paint only here. This runs from onFinishInflate,
     * onSizeChanged and the stroke-width and round setters.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        if (round) {
            paint.setStrokeCap(Paint.Cap.ROUND);
        }else{
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

    }
    /**
     * Builds a new gradient on every call from the current size, running from the top center to
     * the bottom center, with the two colors spread evenly because the positions are null; onDraw
     * calls it on every draw, so size changes take effect.
     */
    public Shader getOverlayColor(){
         overlayShader = new LinearGradient(getWidth() >> 1, 0, getWidth() >> 1, getHeight(),
                new int[]{Color.parseColor("#709BE6"), Color.parseColor("#7F66F7")}, null, Shader.TileMode.CLAMP);
        return overlayShader;
    }
    public float getStartAngle() {

        return startAngle;
    }

    public float getSweepAngle() {
        return sweepAngle;
    }

    public int getUnderlayColor() {
        return underlayColor;
    }

    @Override
    protected void onAttachedToWindow() {

        onVisible();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {

        onHidden();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clears the gradient that the previous draw left on the shared paint, so the underlay
        // uses its flat color.
        paint.setShader(null);
        paint.setColor(getUnderlayColor());
        canvas.drawArc(arcBounds, 0, 360, false, paint);
        float sweep = sweepAngle;
        // 4 dp of arc length is converted to degrees on the arc's radius and subtracted, never
        // below zero. A full circle or more is drawn unshortened.
        if (sweepAngle<360){
            int off = DensityUtil.dpToPx(getContext(),4f);
            // At density 2, off is 8 px; an arc 196 px wide has radius 98, so 8 / 98 ≈ 0.082 rad,
            // about 4.7 degrees, and a 90 degree sweep is drawn as about 85.3.
            float offDegrees = (float) Math.toDegrees(off / (arcBounds.width() / 2f));
            sweep = Math.max(0f, sweepAngle - offDegrees);
        }
        paint.setColor(overlayColor);
        paint.setShader(getOverlayColor());
        canvas.drawArc(arcBounds, startAngle, sweep, false, paint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the smaller of the two spec sizes whatever their modes: 300 by 200 becomes 200 by
        // 200.
        final int smallest = Math.min(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
        );

        setMeasuredDimension(smallest, smallest);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {

        // Half the stroke lies outside the arc's path, so insetting by half keeps it inside the
        // view: a stroke of 4 in a 200 px view gives bounds 2..198.
        arcBounds.set(
                strokeWidth / 2,
                strokeWidth / 2,
                w - strokeWidth / 2,
                h - strokeWidth / 2
        );

        // The paint is recreated so that a changed strokeWidth takes effect.
        initPaint();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE) {
            onVisible();
        } else {
            onHidden();
        }
    }

    public void setOverlayColor(@ColorInt int color) {
        overlayColor = color;
        secondaryOverlayColor = color;
        invalidate();
    }

    public void setRound(boolean round) {

        this.round = round;
        initPaint();
        invalidate();
    }

    public void setStartAngle(float angle) {
        startAngle = angle;
        invalidate();
    }

    public void setStrokeWidth(@Dimension(unit = Dimension.PX) float width) {
        strokeWidth = width;
        // Reruns onSizeChanged with the current size to rebuild both the bounds and the paint for
        // the new width.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public void setSweepAngle(float angle) {
        sweepAngle = angle;
        invalidate();
    }

    public void setSweepPercent(float percent) {
        // Converts a percentage of a full turn: 25 gives 90 degrees.
        setSweepAngle(360f * percent / 100f);
    }

    public void setUnderlayColor(@ColorInt int color) {
        underlayColor = color;
        invalidate();
    }

    private void onVisible() {
    }

    private void onHidden() {
    }
}
