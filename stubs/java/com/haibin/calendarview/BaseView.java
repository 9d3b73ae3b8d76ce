// Replacement of haibin CalendarView (com.haibin.calendarview) for this build: what MonthView and WeekView share:
// the paints and cell sizes their subclasses draw with, and touch (tap a day, swipe to the next/previous page).
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseView extends View {
    protected Paint mCurMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mOtherMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSchemePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSchemeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSelectTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mCurDayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int mItemHeight;
    protected int mItemWidth;
    protected float mTextBaseLine;

    /** The days shown, row by row, seven a row. */
    List<Calendar> mItems = new ArrayList<>();
    CalendarView mCalendarView;
    private float downX;
    private float downY;

    public BaseView(Context context) {
        super(context);
    }

    /** Called by CalendarView once, after it made this view. */
    void setup(CalendarView calendarView) {
        mCalendarView = calendarView;
        mItemHeight = calendarView.itemHeight;
        setup(mCurMonthTextPaint, calendarView.curMonthTextColor);
        setup(mOtherMonthTextPaint, calendarView.otherMonthTextColor);
        setup(mSchemeTextPaint, calendarView.schemeTextColor);
        setup(mSelectTextPaint, calendarView.selectedTextColor);
        setup(mCurDayTextPaint, calendarView.curDayTextColor);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(calendarView.selectedThemeColor);
        // Scheme marks take the selected theme colour in this stub, while the library gives them a
        // colour of their own from a separate scheme theme colour attribute.
        mSchemePaint.setColor(calendarView.selectedThemeColor);
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
    }

    private void setup(Paint paint, int color) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(mCalendarView.dayTextSize);
        paint.setColor(color);
    }

    /** Called before the days are drawn, when the cell sizes are known. */
    protected void onPreviewHook() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = Math.max(1, mItems.size() / 7);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rows * mItemHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mItemWidth = (w - getPaddingLeft() - getPaddingRight()) / 7;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // This view turns a swipe into paging itself; in the library the month and week
                // views sit in pagers that do the swiping.
                if (Math.abs(dx) > 3 * ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(dy)) {
                    if (dx < 0) mCalendarView.scrollToNext(true);
                    else mCalendarView.scrollToPre(true);
                } else if (mItemWidth > 0) {
                    int column = (int) ((event.getX() - getPaddingLeft()) / mItemWidth);
                    int index = (int) (event.getY() / mItemHeight) * 7 + column;
                    if (column >= 0 && column < 7 && index >= 0 && index < mItems.size()) {
                        mCalendarView.onDayClick(mItems.get(index));
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
