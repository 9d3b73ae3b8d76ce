/*
 * Draws each day cell of a month calendar. The selected day gets a filled circle, and days with a
 * scheme get a small coloured dot below the centre, which turns white inside the selection circle.
 * The day number is drawn with a paint chosen by selection, today and current-month state.
 * onPreviewHook computes the circle radius from the cell size before the cells are drawn.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.haibin.calendarview.MonthView;
import com.haibin.calendarview.Calendar;

public class SimpleMonthView extends MonthView {

    public SimpleMonthView(Context context) {
        super(context);
    }

    // Radius of the selection circle, derived from the cell size
    private int circleRadius;

    @Override
    protected void onLoopStart(int x, int y) {

    }

    @Override
    protected void onPreviewHook() {
        // Two fifths of the smaller cell side, using integer division. For example, with width 100
        // and height 90: 90 / 5 = 18, times 2 gives 36.
        circleRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
        mSchemePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        int cx = x + mItemWidth / 2;
        // Example: with mItemHeight = 90, 90 / 4 = 22, 22 * 3 = 66, plus 5 gives cy = 71. onDrawSelected draws its dot at
        // the same offset.
        int cy = y + mItemHeight / 4 * 3 + 5;
        mSchemePaint.setColor(calendar.getSchemeColor());
        // A fixed 6-pixel dot in the colour of that day's scheme.
        canvas.drawCircle(cx, cy, 6, mSchemePaint);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;

        canvas.drawCircle(cx, cy, circleRadius, mSelectedPaint);

        if (hasScheme) {
            mSchemePaint.setColor(Color.WHITE);
            // The dot's radius of 6 and its offset match the dot drawn in onDrawScheme.
            canvas.drawCircle(cx, y + mItemHeight / 4 * 3 + 5, 6, mSchemePaint);
        }
        // Returning false tells MonthView not to call onDrawScheme for this cell as well; that is
        // why the white dot is drawn here.
        return false;
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        float cy = y + mTextBaseLine;

        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, cy, mSelectTextPaint);
        } else if (hasScheme) {
            // Today's paint wins over the month paints; days outside the current month use the
            // other-month paint.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, cy, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, cy, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }
    }
}
