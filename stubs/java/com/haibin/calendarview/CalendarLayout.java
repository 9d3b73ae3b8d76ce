// Replacement of haibin CalendarView (com.haibin.calendarview) for this build: the vertical container of a
// CalendarView and the content under it; expand shows the month page, shrink the week row.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {
    private boolean onlyWeekView;

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    private CalendarView calendarView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CalendarView) return (CalendarView) child;
        }
        throw new IllegalStateException("CalendarLayout holds no CalendarView");
    }

    public boolean isExpand() {
        return calendarView().isMonthView();
    }

    /** Shows the month page, unless the layout is set to the week row only. */
    public void expand() {
        if (!onlyWeekView) calendarView().showMonthView(true);
    }

    public void shrink() {
        calendarView().showMonthView(false);
    }

    public void setModeBothMonthWeekView() {
        onlyWeekView = false;
    }

    public void setModeOnlyWeekView() {
        onlyWeekView = true;
        shrink();
    }
}
