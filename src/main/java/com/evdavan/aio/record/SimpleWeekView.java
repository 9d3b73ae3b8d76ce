/*
 * Draws each day cell of a calendar week row: a filled circle behind the selected day, a small dot
 * in the lower part of days that have a scheme, and the day number in a paint chosen by selection,
 * scheme and today state. onPreviewHook sizes the circle from the cell size before any cell is
 * drawn. onDrawScheme and onDrawSelected share mSchemePaint and set its colour before each dot
 * they draw.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekView;

/**
 * Week row that fills a circle behind the selected day and draws a small dot under days with a scheme.
 */
public class SimpleWeekView extends WeekView {
    /**
     * Radius of the selection circle, not of the scheme dot, which is a fixed 6 px.
     */
    private int dotRadius;

    public SimpleWeekView(Context context) {
        super(context);
    }

    @Override // com.haibin.calendarview.WeekView
    protected void onPreviewHook() {
        // Division comes before multiplication, so for a 120x100 cell min is 100, 100 / 5 = 20,
        // times 2 gives 40; for 98 it gives 19 * 2 = 38.
        this.dotRadius = Math.min(this.mItemWidth, this.mItemHeight) / 5 * 2;
        // Fill style makes the scheme dots solid discs.
        this.mSchemePaint.setStyle(Paint.Style.FILL);
    }

    @Override // com.haibin.calendarview.WeekView
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        int cx = (this.mItemWidth / 2) + x;
        // The dot sits at three quarters of mItemHeight plus 5 px. For 100 that is 75 + 5 = 80; for
        // 90, integer division gives 22 * 3 + 5 = 71.
        int cy = ((this.mItemHeight / 4) * 3) + 5;
        // The dot takes each day's own scheme colour.
        this.mSchemePaint.setColor(calendar.getSchemeColor());
        canvas.drawCircle(cx, cy, 6.0f, this.mSchemePaint);
    }

    @Override // com.haibin.calendarview.WeekView
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        int cx = (this.mItemWidth / 2) + x;
        int cy = this.mItemHeight / 2;
        canvas.drawCircle(cx, cy, this.dotRadius, this.mSelectedPaint);
        if (hasScheme) {
            // -1 is the ARGB int for opaque white, so a scheme dot on a selected day is redrawn in
            // white over the selection circle, at the same spot and size as in onDrawScheme.
            this.mSchemePaint.setColor(-1);
            canvas.drawCircle(cx, ((this.mItemHeight / 4) * 3) + 5, 6.0f, this.mSchemePaint);
            return false;
        }
        return false;
    }

    @Override // com.haibin.calendarview.WeekView
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        float baselineY = this.mTextBaseLine;
        int cx = (this.mItemWidth / 2) + x;
        // A selected day always uses mSelectTextPaint, whatever its scheme or isCurrentDay() value.
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, this.mSelectTextPaint);
        } else {
            // Scheme and plain days differ only in their fallback paint; today always uses
            // mCurDayTextPaint.
            if (hasScheme) {
                String day = String.valueOf(calendar.getDay());
                Paint paint;
                if (calendar.isCurrentDay()) {
                    paint = this.mCurDayTextPaint;
                } else {
                    paint = this.mSchemeTextPaint;
                }
                canvas.drawText(day, cx, baselineY, paint);
            } else {
                String day = String.valueOf(calendar.getDay());
                Paint paint;
                if (calendar.isCurrentDay()) {
                    paint = this.mCurDayTextPaint;
                } else {
                    paint = this.mCurMonthTextPaint;
                }
                canvas.drawText(day, cx, baselineY, paint);
            }
        }
    }
}
