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
    protected void s(int x, int y) {

    }

    @Override
    protected void h() {
        // Integer division happens first: min 99 gives 99 / 5 = 19, then 19 * 2 = 38.
        circleRadius = Math.min(r, q) / 5 * 2;
        i.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void w(Canvas canvas, Calendar calendar, int x, int y) {
        int cx = x + r / 2;
        // Example: with q = 90, 90 / 4 = 22, 22 * 3 = 66, plus 5 gives cy = 71. x draws its dot at
        // the same offset.
        int cy = y + q / 4 * 3 + 5;
        i.setColor(calendar.p());
        canvas.drawCircle(cx, cy, 6, i);
    }

    @Override
    protected boolean x(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        int cx = x + r / 2;
        int cy = y + q / 2;

        canvas.drawCircle(cx, cy, circleRadius, j);

        if (hasScheme) {
            i.setColor(Color.WHITE);
            // The dot's radius of 6 and its offset match the dot drawn in w.
            canvas.drawCircle(cx, y + q / 4 * 3 + 5, 6, i);
        }
        return false;
    }

    @Override
    protected void y(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + r / 2;
        float cy = y + s;

        // Selected cells always use one paint. Other cells choose by the two calendar flags and
        // whether a scheme is present.
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.i()), cx, cy, l);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.i()), cx, cy, calendar.z() ? m : calendar.A() ? k : d);
        } else {
            canvas.drawText(String.valueOf(calendar.i()), cx, cy, calendar.z() ? m : calendar.A() ? c : d);
        }
    }
}
