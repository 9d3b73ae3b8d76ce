/*
 * Draws a circular progress indicator in one of three styles picked by style: a ring of tick
 * marks, a filled pie sector, or a stroked arc. The tick and arc styles also draw a small circle
 * at the progress end, and every style draws formatted text in the center. Attributes are read
 * once in the constructor and copied into the two shape paints. onSizeChanged then fixes the
 * center, radius and arc bounds and builds the gradient shader, which depends on those bounds.
 * onDraw rotates the canvas by startDegree so each drawing routine can treat angle 0 as the
 * progress start, and draws the text after restoring; only progress survives an instance-state
 * save and restore.
 */
package com.evdavan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Dimension;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdavan.aio.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import util.rxview.DensityUtil;

/**
 * a circle progress view
 */
public class CircleProgressBarWithIndicator extends View {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STYLE_LINE, STYLE_FILL, STYLE_ARC})
    private @interface ProgressStyleFlag {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SHADER_LINEAR, SHADER_RADIAL, SHADER_SWEEP})
    private @interface ShaderTypeFlag {
    }

    /**
     * Style values; drawProgress treats any value other than FILL or ARC as LINE.
     */
    private static final int STYLE_LINE = 0;

    private static final int STYLE_FILL = 1;

    private static final int STYLE_ARC = 2;

    /**
     * Shader type values; updateShader sets no shader for any other value when the start and end
     * colors differ.
     */
    private static final int SHADER_LINEAR = 0;

    private static final int SHADER_RADIAL = 1;

    private static final int SHADER_SWEEP = 2;


    /**
     * radius, centerX and centerY are set in onSizeChanged; radius is half the smaller side,
     * giving the largest circle centered in the view.
     */
    private float radius;

    private float centerX;

    private float centerY;

    @ColorInt
    private int backgroundColor;

    @ColorInt
    private int startColor;

    @ColorInt
    private int endColor;

    @ColorInt
    private int textColor;

    @ProgressStyleFlag
    private int style;

    @ShaderTypeFlag
    private int shaderType;

    /**
     * progress divided by max gives the filled fraction used by every style and by the default
     * text.
     */
    private int progress;

    /**
     * Canvas rotation applied in onDraw; the default -90 moves angle 0 to the top, so progress
     * grows clockwise from twelve o'clock.
     */
    private int startDegree;

    private Paint.Cap cap;

    /**
     * When true the background is drawn only where there is no progress; otherwise it covers the
     * whole ring and the progress is painted over it.
     */
    private boolean drawBackgroundOutsideProgress;

    /**
     * Radial length of each tick in LINE style, in pixels.
     */
    private float lineWidth;

    private float textSize;

    /**
     * Stroke width shared by both shape paints, in pixels.
     */
    private float strokeWidth;

    /**
     * Number of ticks around the full circle in LINE style.
     */
    private int lineCount;

    /**
     * Square in which arcs and sectors are drawn; reassigned in onSizeChanged and then inset.
     */
    private final RectF arcBounds = new RectF();

    /**
     * Reused by drawText on every draw to measure the label's height.
     */
    private final Rect textBounds = new Rect();

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private int max = DEFAULT_MAX;

    private static final float FULL_CIRCLE_DEGREES = 360f;

    private static final float QUARTER_CIRCLE_DEGREES = 90f;

    private static final int DEFAULT_MAX = 100;

    private static final int DEFAULT_START_DEGREE = -90;

    private static final int DEFAULT_LINE_COUNT = 45;

    private static final float DEFAULT_LINE_WIDTH = 4f;

    private static final float DEFAULT_TEXT_SIZE = 11f;

    private static final float DEFAULT_STROKE_WIDTH = 1f;

    private static final String DEFAULT_PROGRESS_COLOR = "#fff2a670";

    private static final String DEFAULT_BACKGROUND_COLOR = "#ffe3e3e5";

    /**
     * Field initializers run after the View constructor has stored the context, so getContext()
     * works here; this 3 dp value is also the minimum marker size through
     * getProgressMaxStrokeWidth.
     */
    private final float indicatorStrokeWidth = DensityUtil.dpToPx(getContext(),3f);

    /**
     * Set to null to draw no label at all.
     */
    private ProgressFormatter progressFormatter = new PercentFormatter();

    /**
     * Turns progress and max into the center label; a null or empty result skips the text, since
     * TextUtils.isEmpty treats both as empty.
     */
    public interface ProgressFormatter {

        CharSequence format(int progress, int maxProgress);

    }

    /**
     * default percent formatter for {@link ProgressFormatter}
     */
    private static final class PercentFormatter implements ProgressFormatter {

        private static final String FORMAT = "%d%%";

        @Override
        public CharSequence format(int progress, int maxProgress) {
            // progress 37 with max 200 gives 0.185 times 100 = 18.5, truncated to 18, so the text
            // is "18%"; float division means max 0 does not throw.
            return String.format(FORMAT, (int) (progress / (float) maxProgress * 100));
        }

    }

    /**
     * Delegates to the two-argument constructor with a null attribute set.
     */
    public CircleProgressBarWithIndicator(Context context) {
        this(context, null);
    }

    public CircleProgressBarWithIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must come first, because initPaints copies style, strokeWidth, colors and cap
        // into the paints.
        initAttributes(context, attrs);
        initPaints();
    }

    /**
     * The angle is in degrees, measured clockwise from the positive x axis because screen y grows
     * downward, the same convention as drawArc. Center (100, 100), radius 50, angle 90 gives (100,
     * 150), straight below; the int parameters truncate the callers' float values.
     */
    private Point getPointOnCircle(int circleCeX,int circleCeY,int radius,float angle){

        Point point = new Point();
        double radian = Math.toRadians(angle);
        int px = (int)Math.round(circleCeX + radius*Math.cos(radian));
        int py = (int)Math.round(circleCeY + radius*Math.sin(radian));
        point.x=px;
        point.y=py;
        return point;
    }

    /**
     * Spaces lineCount ticks evenly; the default 45 puts them 8 degrees apart. Tick i lies i steps
     * clockwise, because the negated angle and the subtracted sine cancel to y = centerY +
     * r·sin(i·step). Each tick runs from an outer radius, half the widest stroke inside radius,
     * inward by lineWidth.
     */
    private void drawTickLines(@NonNull Canvas canvas) {
        final float angle = (float) (2 * Math.PI / lineCount);
        final float start = radius - getProgressMaxStrokeWidth() / 2f;
        final float stop = radius - lineWidth - getProgressMaxStrokeWidth() / 2f;

        // Truncated: progress 50 of max 100 with 45 ticks gives 22.5, so 22 ticks are filled,
        // indices 0 to 21.
        final int filledLines = (int) ((progress / (float) max) * (float) lineCount);

        for (int i = 0; i < lineCount; i++) {
            final float startX = centerX + stop * (float) Math.cos(i * -angle);
            final float startY = centerY - stop * (float) Math.sin(i * -angle);

            final float endX = centerX + start * (float) Math.cos(i * -angle);
            final float endY = centerY - start * (float) Math.sin(i * -angle);

            // With the flag set, filled ticks get no background stroke underneath; otherwise every
            // tick gets one and filled ticks are painted over it.
            if (drawBackgroundOutsideProgress) {
                if (i >= filledLines) {
                    canvas.drawLine(startX, startY, endX, endY, backgroundPaint);
                }
            } else {
                canvas.drawLine(startX, startY, endX, endY, backgroundPaint);
            }

            if (i < filledLines) {
                canvas.drawLine(startX, startY, endX, endY, progressPaint);
            }

            // The marker sits at the midpoint of the last filled tick; with no filled tick,
            // filledLines - 1 is -1 and no marker is drawn.
            if(i == filledLines-1){
              canvas.drawCircle((startX+endX)/2f,(startY+endY)/2f,getProgressMaxStrokeWidth() / 2f,progressPaint);
            }

        }
    }

    /**
     * Every angle drawn below is relative to the canvas that onDraw has rotated, so 0 falls at
     * startDegree on screen.
     */
    private void drawProgress(@NonNull Canvas canvas) {
        switch (style) {
            default:
            case STYLE_LINE:
                drawTickLines(canvas);
                break;
            case STYLE_FILL:
                drawSectorProgress(canvas);
                break;
            case STYLE_ARC:
                drawArcProgress(canvas);
                drawArcExtra(canvas);
                break;
        }
    }

    private void drawArcExtra(Canvas canvas){

    }

    /**
     * Runs on the unrotated canvas, so the label stays upright. initPaints centers the text
     * alignment, so x = centerX centers it horizontally, and adding half the measured height to
     * centerY places the baseline so the glyphs sit around the middle.
     */
    private void drawText(@NonNull Canvas canvas) {
        if (progressFormatter == null) {
            return;
        }
        final CharSequence text = progressFormatter.format(progress, max);
        if (TextUtils.isEmpty(text)) {
            return;
        }

        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        // getTextBounds needs a String, so the CharSequence is converted; the height is then
        // halved with integer division.
        textPaint.getTextBounds(String.valueOf(text), 0, text.length(), textBounds);
        canvas.drawText(text, 0, text.length(), centerX, centerY + textBounds.height() / 2, textPaint);
    }

    /**
     * Background and progress arcs share arcBounds and both start at 0. Progress 25 of max 100
     * gives 90 degrees: with the flag set the background covers 90 to 360 and the progress covers
     * 0 to 90.
     */
    private void drawArcProgress(@NonNull Canvas canvas) {
        if (drawBackgroundOutsideProgress) {
            final float arcAngle = progress * FULL_CIRCLE_DEGREES / max;

            canvas.drawArc(arcBounds, // 1st background circle
                    arcAngle, FULL_CIRCLE_DEGREES - arcAngle,
                    false, backgroundPaint);

        } else {

            canvas.drawArc(arcBounds, // 1st background circle
                    0, FULL_CIRCLE_DEGREES,
                    false, backgroundPaint);
        }
        float angle = progress * FULL_CIRCLE_DEGREES / max;
        canvas.drawArc(arcBounds,
                0, // the right side of the circle
                angle,
                false, progressPaint);

        // The marker is placed at the progress end on the arc's own radius, half of arcBounds'
        // width, in the same rotated coordinates as the arc, with a radius of half the widest
        // stroke.
        Point pt = getPointOnCircle((int) arcBounds.centerX(),(int) arcBounds.centerY(),(int)(arcBounds.width()/2f),angle);
            canvas.drawCircle(pt.x,pt.y,getProgressMaxStrokeWidth() / 2f,progressPaint);
    }

    /**
     * Uses the same angle split as drawArcProgress, but useCenter true draws wedges through the
     * center; in STYLE_FILL both paints are in FILL mode, so the wedges are solid.
     */
    private void drawSectorProgress(@NonNull Canvas canvas) {
        if (drawBackgroundOutsideProgress) {
            final float arcAngle = progress * FULL_CIRCLE_DEGREES / max;

            canvas.drawArc(arcBounds, // 1st background circle
                    arcAngle, FULL_CIRCLE_DEGREES - arcAngle,
                    true, backgroundPaint);

        } else {

            canvas.drawArc(arcBounds, // 1st background circle
                    0, FULL_CIRCLE_DEGREES,
                    true, backgroundPaint);
        }
        canvas.drawArc(arcBounds,
                0, // the right side of the circle
                progress * FULL_CIRCLE_DEGREES / max,
                true, progressPaint);
    }

    /**
     * The larger of the configured stroke and the fixed indicator width; it sizes the markers and
     * the inset of arcBounds so that a marker fits inside the view.
     */
    private float getProgressMaxStrokeWidth() {
        return Math.max(strokeWidth, indicatorStrokeWidth);
    }

    /**
     * Reads the CircleProgressBar styleable by index, each read with a fallback for an absent
     * attribute. Dimensions come back as whole pixels, and the fallbacks are dp values converted
     * by DensityUtil. The array is recycled only after the last read.
     */
    private void initAttributes(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        final TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.CircleProgressBar);

        lineCount = arr.getInt(1, DEFAULT_LINE_COUNT);
        style = arr.getInt(12, STYLE_LINE);
        shaderType = arr.getInt(5, SHADER_LINEAR);
        // The stored integer selects a cap by its position in Paint.Cap.values(): BUTT, ROUND,
        // SQUARE; a value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        cap = arr.hasValue(8) ? Paint.Cap.values()[arr.getInt(8, 0)] : Paint.Cap.BUTT;

        lineWidth = arr.getDimensionPixelSize(2, DensityUtil.dpToPx(getContext(), DEFAULT_LINE_WIDTH));
        textSize = arr.getDimensionPixelSize(11, DensityUtil.dpToPx(getContext(), DEFAULT_TEXT_SIZE));
        strokeWidth = arr.getDimensionPixelSize(9, DensityUtil.dpToPx(getContext(), DEFAULT_STROKE_WIDTH));

        // endColor only matters in updateShader; when it equals startColor, no gradient is used.
        startColor = arr.getColor(6, Color.parseColor(DEFAULT_PROGRESS_COLOR));
        endColor = arr.getColor(4, Color.parseColor(DEFAULT_PROGRESS_COLOR));
        textColor = arr.getColor(10, Color.parseColor(DEFAULT_PROGRESS_COLOR));
        backgroundColor = arr.getColor(3, Color.parseColor(DEFAULT_BACKGROUND_COLOR));

        startDegree = arr.getInt(7, DEFAULT_START_DEGREE);
        drawBackgroundOutsideProgress = arr.getBoolean(0, false);

        arr.recycle();
    }

    /**
     * No shader is attached here because gradients need the bounds computed in onSizeChanged;
     * until then progressPaint draws in startColor.
     */
    private void initPaints() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);

        progressPaint.setStyle(style == STYLE_FILL ? Paint.Style.FILL : Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(startColor);
        progressPaint.setStrokeCap(cap);

        backgroundPaint.setStyle(style == STYLE_FILL ? Paint.Style.FILL : Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStrokeCap(cap);
    }

    /**
     * Rebuilds progressPaint's shader from the current bounds, colors, type, cap and style. Shader
     * coordinates follow the canvas at draw time, which onDraw has rotated by startDegree, so the
     * gradients turn with the progress start.
     */
    private void updateShader() {
        if (startColor != endColor) {
            Shader shader;
            final float angle;
            Matrix matrix;
            switch (shaderType) {
                case SHADER_LINEAR:
                    // The gradient runs from the top to the bottom of arcBounds, and the local
                    // matrix then turns it a quarter turn about the center so that it runs
                    // horizontally.
                    shader = new LinearGradient(arcBounds.left, arcBounds.top, arcBounds.left, arcBounds.bottom, startColor, endColor, Shader.TileMode.CLAMP);
                    matrix = new Matrix();
                    matrix.setRotate(QUARTER_CIRCLE_DEGREES, centerX, centerY);
                    shader.setLocalMatrix(matrix);
                    break;
                case SHADER_RADIAL:
                    shader = new RadialGradient(centerX, centerY, radius, startColor, endColor, Shader.TileMode.CLAMP);
                    break;
                case SHADER_SWEEP:
                    // This angle is in radians: strokeWidth 10 on radius 100 gives 10 / π · 2 /
                    // 100 ≈ 0.064, about 3.65 degrees, so the sweep is rotated by −3.65, which
                    // moves its seam before angle 0. ARC style with BUTT caps gets no rotation.
                    final float progressWidth = (float) (strokeWidth / Math.PI * 2 / radius);
                    angle = cap == Paint.Cap.BUTT && style == STYLE_ARC ? 0f : (float) -Math.toDegrees(progressWidth);

                    // A sweep gradient starts at angle 0 and goes clockwise, the same origin the
                    // arcs use, so startColor sits at the progress start and endColor at the full
                    // turn.
                    shader = new SweepGradient(centerX, centerY, new int[]{startColor, endColor}, new float[]{0, 1});
                    matrix = new Matrix();
                    matrix.setRotate(angle, centerX, centerY);
                    shader.setLocalMatrix(matrix);
                    break;
                default:
                    shader = null;
                    break;
            }

            progressPaint.setShader(shader);
        } else {
            // Any earlier gradient has to be removed, because a paint's shader overrides its flat
            // color.
            progressPaint.setShader(null);
            progressPaint.setColor(startColor);
        }
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public int getStartDegree() {
        return startDegree;
    }

    public boolean isDrawBackgroundOutsideProgress() {
        return drawBackgroundOutsideProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the shape is rotated; save and restore keep the rotation away from the text.
        canvas.save();
        canvas.rotate(startDegree, centerX, centerY);
        drawProgress(canvas);
        canvas.restore();

        drawText(canvas);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState below.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        setProgress(savedState.progress);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only progress is written; every other setting comes back from XML attributes or setters
        // after the view is recreated.
        final Parcelable superState = super.onSaveInstanceState();

        final SavedState state = new SavedState(superState);
        state.progress = progress;
        return state;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Integer division truncates odd sizes: w = 201 gives centerX 100. With w 200, h 300, a 2
        // px stroke and a 6 px indicator, the center is (100, 150) and the radius 100; the bounds
        // are 3..197 by 53..247, and after the inset by 3 they are 6..194 by 56..244, an arc
        // radius of 94.
        centerX = w / 2;
        centerY = h / 2;
        radius = Math.min(centerX, centerY);
        // Each call assigns all four edges, which resets the earlier inset, so repeated calls do
        // not keep shrinking the bounds.
        arcBounds.top = centerY - radius+indicatorStrokeWidth/2;
        arcBounds.bottom = centerY + radius-indicatorStrokeWidth/2;
        arcBounds.left = centerX - radius+indicatorStrokeWidth/2;
        arcBounds.right = centerX + radius-indicatorStrokeWidth/2;

        // Runs before the inset, so the linear gradient spans the larger bounds.
        updateShader();
        arcBounds.inset(getProgressMaxStrokeWidth() / 2f, getProgressMaxStrokeWidth() / 2f);

    }

    /**
     * The sweep shader's rotation depends on cap, but it is recomputed only when updateShader next
     * runs after a color, shader type or size change.
     */
    public void setCap(Paint.Cap cap) {
        this.cap = cap;
        progressPaint.setStrokeCap(cap);
        backgroundPaint.setStrokeCap(cap);
        invalidate();
    }

    public void setDrawBackgroundOutsideProgress(boolean inside) {
        drawBackgroundOutsideProgress = inside;
        invalidate();
    }

    /**
     * A count of 0 draws no ticks, because the loop body never runs.
     */
    public void setLineCount(int count) {
        lineCount = count;
        invalidate();
    }

    public void setLineWidth(@Dimension(unit = Dimension.PX) float width) {
        lineWidth = width;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressBackgroundColor(@ColorInt int color) {
        backgroundColor = color;
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setProgressEndColor(@ColorInt int color) {
        endColor = color;
        updateShader();
        invalidate();
    }

    public void setProgressFormatter(ProgressFormatter formatter) {
        progressFormatter = formatter;
        invalidate();
    }

    public void setProgressStartColor(@ColorInt int color) {
        startColor = color;
        updateShader();
        invalidate();
    }

    /**
     * Reruns onSizeChanged with the current size, because both the inset and the sweep shader
     * depend on the stroke width.
     */
    public void setProgressStrokeWidth(@Dimension(unit = Dimension.PX) float strokeWidth) {
        this.strokeWidth = strokeWidth;
        progressPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStrokeWidth(strokeWidth);
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public void setProgressTextColor(@ColorInt int color) {
        textColor = color;
        invalidate();
    }

    public void setProgressTextSize(@Dimension(unit = Dimension.PX) float size) {
        textSize = size;
        invalidate();
    }

    /**
     * Rebuilds progressPaint's shader immediately; when the start and end colors are equal, the
     * flat color is used whatever the type.
     */
    public void setShader(@ShaderTypeFlag int shader) {
        shaderType = shader;
        updateShader();
        invalidate();
    }

    public void setStartDegree(int degree) {
        startDegree = degree;
        invalidate();
    }

    /**
     * Changes only the paints' fill mode; the sweep shader keeps the style that was in force when
     * it was last built.
     */
    public void setStyle(@ProgressStyleFlag int style) {
        this.style = style;
        progressPaint.setStyle(style == STYLE_FILL ? Paint.Style.FILL : Paint.Style.STROKE);
        backgroundPaint.setStyle(this.style == STYLE_FILL ? Paint.Style.FILL : Paint.Style.STROKE);
        invalidate();
    }

    /**
     * Parcelable holder for progress. Reads and writes must run in the same order: the superclass
     * data first, then one int.
     */
    private static final class SavedState extends View.BaseSavedState {

        /**
         * Parcelable requires this to rebuild the state from a parcel and to create typed arrays.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int progress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            progress = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(progress);
        }
    }

}
