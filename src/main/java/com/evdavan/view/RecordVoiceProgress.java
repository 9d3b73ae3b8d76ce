/*
 * Draws a recorded voice as a row of vertical rounded bars mirrored around the view's middle line,
 * and tints the part already played. Samples come from setVoice, or, before any are given, from a
 * built-in pattern repeated to the bar count. Either way they are shifted down by 25, floored at
 * 0.1, and scaled against their peak plus 5, so the tallest bar stays short of the full height.
 * Bar spacing and stroke width come from the measured width. onDraw paints every bar grey and then
 * repaints the first progress/max share in white.
 */
package com.evdavan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import util.rxview.DensityUtil;

public class RecordVoiceProgress extends View {
    private float horizontalPadding = 5f;
    private float barSpacing = 8;
    /**
     * Starts at 60, but becomes the sample count once setVoice is given data.
     */
    private int barCount = 60;
    /**
     * Largest normalized sample plus 5; bar heights are divided by it.
     */
    private float peakScale = 1;

    private float max = 100f;
    private float progress = 0f;

    private int barColor = Color.parseColor("#808283");

    private int viewWidth;
    private int viewHeight;

    private Paint paint;
    private final Context context;

    private float[] voiceData;

    /**
     * Repeated end to end when there is no voice data, so the bar at index 13 reuses the first
     * value.
     */
    private float[] defaultWave = new float[] {0.1f, 27f, 30f, 26f, 28f, 30f, 35f, 29f, 28f, 30f, 27f, 26f, 0.1f};

    public RecordVoiceProgress(Context context) {
        this(context, null);
    }

    public RecordVoiceProgress(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordVoiceProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaint();
    }

    /**
     * Fills only when voiceData is null and uses the current barCount, so after a clear it follows
     * the length of the last data set rather than 60.
     */
    private void ensureVoiceData() {
        if (voiceData == null) {
            int len = defaultWave.length;
            voiceData = new float[barCount];
            for (int i = 0; i < barCount; i++) {
                voiceData[i] = defaultWave[i % len];
            }

            normalizeVoiceData();
        }
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void normalizeVoiceData() {
        // Reset so a new data set is not scaled against an older peak.
        peakScale = 1;
        float[] target = new float[voiceData.length];
        for (int i = 0; i < voiceData.length; i++) {
            // Values drop by 25, and anything at or below 25 becomes 0.1: 27, 30 and 35 become 2,
            // 5 and 10, so the default pattern ends with peakScale 15.
            float current = voiceData[i] - 25f;
            current = current > 0 ? current : 0.1f;

            if (peakScale < current) {
                peakScale = current;
            }

            target[i] = current;
        }

        // The headroom of 5 keeps the tallest bar short of the edges; with a peak of 10, that bar
        // reaches 10/15 of the half height.
        peakScale += 5f;
        voiceData = target;
    }

    /**
     * Same rules for both axes: EXACTLY wins; otherwise the result is 25 dp, capped by an AT_MOST
     * limit.
     */
    private int measureSize(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = DensityUtil.dpToPx(context, 25);
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }

        return result;
    }

    public float getMax() {
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(barColor);
        // cx is the vertical centre, and each sample maps to a half-length of sample × cx /
        // peakScale. With height 75 px and peakScale 15, a sample of 10 runs from 12.5 to 62.5.
        float cx = viewHeight / 2f;
        float lss = cx / peakScale;
        float sy;
        float ey;
        for (int i = 0; i < barCount; i++) {
            sy = cx - voiceData[i] * lss;
            ey = cx + voiceData[i] * lss;
            canvas.drawLine(horizontalPadding + i * barSpacing, sy, horizontalPadding + i * barSpacing, ey,
                    paint);
        }

        paint.setColor(Color.WHITE);

        // Number of bars to highlight: progress 50 of max 100 over 60 bars gives 30. The
        // voiceData.length bound below caps progress above max.
        int lai = (int) (progress / max * barCount);
        if(lai == 0) {
            return;
        }
        for (int i = 0; i < lai && i < voiceData.length; i++) {
            sy = cx - voiceData[i] * lss;
            ey = cx + voiceData[i] * lss;
            canvas.drawLine(horizontalPadding + i * barSpacing, sy, horizontalPadding + i * barSpacing, ey,
                    paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = measureSize(widthMeasureSpec);
        viewHeight = measureSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);

        // Spreads the bars across the width minus padding; a width of 610 px gives (610 - 10) / 60
        // = 10 px spacing and an 8 px stroke.
        barSpacing = (viewWidth - 2 * horizontalPadding) / barCount;
        paint.setStrokeWidth(barSpacing - 2);

        // Fills in default data before the first draw, which reads voiceData without a null check.
        ensureVoiceData();
    }

    public void setMax(float max) {
        this.max = max;
    }

    /**
     * Redraws at once, while setMax does not, so set max before progress.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        this.invalidate();
    }

    public void setVoice(float[] voice) {
        // Null or empty input falls back to the default pattern.
        if(null == voice || voice.length == 0) {
            voiceData = null;
            ensureVoiceData();
            return;
        }

        voiceData = voice;
        // barCount follows the data length; once measured, spacing and stroke width are recomputed
        // for the new count.
        barCount = voice.length;

        normalizeVoiceData();
        // Before measurement the width is 0, and onMeasure derives the spacing for the new count
        // instead.
        if (viewWidth > 0) {
            barSpacing = (viewWidth - 2 * horizontalPadding) / barCount;
            paint.setStrokeWidth(barSpacing - 2);
        }
        invalidate();
    }
}
