// Replacement of haibin CalendarView (com.haibin.calendarview) for this build: a week-day bar over a month page
// (or, in week mode, one week row), drawn by the MonthView / WeekView classes named by the layout attributes
// month_view / week_view; schemes (marks), a selected day, a date range, paging by arrows or swipes, listeners.
package com.haibin.calendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends LinearLayout {
    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    /** onCalendarIntercept returning true blocks a tapped day; onCalendarInterceptClick is then told instead. */
    public interface OnCalendarInterceptListener {
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    public interface OnWeekChangeListener {
        void onWeekChange(List<Calendar> weekCalendars);
    }

    public interface OnViewChangeListener {
        void onViewChange(boolean isMonthView);
    }

    final int itemHeight;
    final float dayTextSize;
    final int curMonthTextColor;
    final int otherMonthTextColor;
    final int schemeTextColor;
    final int selectedTextColor;
    final int curDayTextColor;
    final int selectedThemeColor;
    private final MonthView monthView;
    private final WeekView weekView;
    private final Map<String, Calendar> schemes = new HashMap<>();
    /** A day of the page shown: its month in month mode, its week in week mode. */
    private final java.util.Calendar anchor = java.util.Calendar.getInstance();
    private Calendar selected;
    private int minKey = 19000101;
    private int maxKey = 21001231;
    private boolean monthMode = true;
    private int shownMonthKey;
    private int shownWeekKey;
    private OnCalendarSelectListener selectListener;
    private OnCalendarInterceptListener interceptListener;
    private OnMonthChangeListener monthChangeListener;
    private OnYearChangeListener yearChangeListener;
    private OnWeekChangeListener weekChangeListener;
    private OnViewChangeListener viewChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        itemHeight = dimen(attrs, "calendar_height", Math.round(56 * density));
        dayTextSize = dimen(attrs, "day_text_size", Math.round(16 * scaledDensity));
        curMonthTextColor = color(attrs, "current_month_text_color", 0xFFFFFFFF);
        otherMonthTextColor = color(attrs, "other_month_text_color", 0x4DFFFFFF);
        schemeTextColor = color(attrs, "scheme_text_color", 0xFFFFFFFF);
        selectedTextColor = color(attrs, "selected_text_color", 0xFFFFFFFF);
        curDayTextColor = color(attrs, "current_day_text_color", 0xFF338EFF);
        selectedThemeColor = color(attrs, "selected_theme_color", 0xFF338EFF);
        int weekTextColor = color(attrs, "week_text_color", 0x99FFFFFF);
        int weekBarHeight = dimen(attrs, "week_bar_height", Math.round(40 * density));

        // The week bar's text size is fixed at 0.8 of the day text size; the library reads its own
        // week text size attribute and can use a custom week bar class.
        addView(new WeekBar(context, weekTextColor, dayTextSize * 0.8f), new LayoutParams(LayoutParams.MATCH_PARENT, weekBarHeight));
        monthView = (MonthView) make(string(attrs, "month_view"), "month_view");
        weekView = (WeekView) make(string(attrs, "week_view"), "week_view");
        monthView.setup(this);
        weekView.setup(this);
        addView(monthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(weekView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        weekView.setVisibility(GONE);

        anchor.set(java.util.Calendar.HOUR_OF_DAY, 12);
        selected = day(anchor); // today
        refresh();
    }

    private BaseView make(String className, String attrName) {
        if (className == null) throw new IllegalStateException("CalendarView needs the attribute " + attrName);
        try {
            return (BaseView) Class.forName(className).getConstructor(Context.class).newInstance(getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + className, e);
        }
    }

    private TypedArray styled(AttributeSet attrs, String name) {
        int id = getResources().getIdentifier(name, "attr", getContext().getPackageName());
        return id == 0 || attrs == null ? null : getContext().obtainStyledAttributes(attrs, new int[]{id});
    }

    private int color(AttributeSet attrs, String name, int defValue) {
        TypedArray a = styled(attrs, name);
        if (a == null) return defValue;
        int value = a.getColor(0, defValue);
        a.recycle();
        return value;
    }

    private int dimen(AttributeSet attrs, String name, int defValue) {
        TypedArray a = styled(attrs, name);
        if (a == null) return defValue;
        int value = a.getDimensionPixelSize(0, defValue);
        a.recycle();
        return value;
    }

    private String string(AttributeSet attrs, String name) {
        TypedArray a = styled(attrs, name);
        if (a == null) return null;
        String value = a.getString(0);
        a.recycle();
        return value;
    }

    private static int key(java.util.Calendar c) {
        return c.get(java.util.Calendar.YEAR) * 10000 + (c.get(java.util.Calendar.MONTH) + 1) * 100 + c.get(java.util.Calendar.DAY_OF_MONTH);
    }

    private static Calendar day(java.util.Calendar c) {
        Calendar calendar = new Calendar();
        calendar.setYear(c.get(java.util.Calendar.YEAR));
        calendar.setMonth(c.get(java.util.Calendar.MONTH) + 1);
        calendar.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));
        return calendar;
    }

    private void moveAnchor(int year, int month, int day) {
        anchor.set(year, month - 1, day);
        if (key(anchor) < minKey) anchor.set(minKey / 10000, minKey / 100 % 100 - 1, minKey % 100);
        if (key(anchor) > maxKey) anchor.set(maxKey / 10000, maxKey / 100 % 100 - 1, maxKey % 100);
    }

    /** Copies the scheme of the day from the scheme map (or clears it) and sets its flags. */
    private void mark(Calendar calendar, int todayKey) {
        Calendar scheme = schemes.get(calendar.toString());
        calendar.setScheme(scheme != null ? scheme.getScheme() : null);
        calendar.setSchemeColor(scheme != null ? scheme.getSchemeColor() : 0);
        calendar.setCurrentDay(calendar.key() == todayKey);
        calendar.setCurrentMonth(calendar.getYear() == anchor.get(java.util.Calendar.YEAR)
                && calendar.getMonth() == anchor.get(java.util.Calendar.MONTH) + 1);
    }

    /** Rebuilds the days of the month page and of the week row, redraws, and tells the listeners of a new page. */
    private void refresh() {
        int todayKey = key(java.util.Calendar.getInstance());
        java.util.Calendar c = (java.util.Calendar) anchor.clone();
        int month = c.get(java.util.Calendar.MONTH);
        c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        // Weeks always start on Sunday in this stub; the library lets an attribute choose Sunday,
        // Monday or Saturday as the first day.
        c.add(java.util.Calendar.DATE, java.util.Calendar.SUNDAY - c.get(java.util.Calendar.DAY_OF_WEEK));
        List<Calendar> monthItems = new ArrayList<>();
        do {
            for (int i = 0; i < 7; i++, c.add(java.util.Calendar.DATE, 1)) monthItems.add(day(c));
        } while (c.get(java.util.Calendar.MONTH) == month);
        c = (java.util.Calendar) anchor.clone();
        c.add(java.util.Calendar.DATE, java.util.Calendar.SUNDAY - c.get(java.util.Calendar.DAY_OF_WEEK));
        List<Calendar> weekItems = new ArrayList<>();
        for (int i = 0; i < 7; i++, c.add(java.util.Calendar.DATE, 1)) weekItems.add(day(c));
        for (Calendar calendar : monthItems) mark(calendar, todayKey);
        for (Calendar calendar : weekItems) mark(calendar, todayKey);
        mark(selected, todayKey);
        monthView.mItems = monthItems;
        weekView.mItems = weekItems;
        monthView.requestLayout();
        monthView.invalidate();
        weekView.invalidate();

        int year = anchor.get(java.util.Calendar.YEAR);
        int monthKey = year * 100 + month + 1;
        if (monthKey != shownMonthKey) {
            boolean newYear = year != shownMonthKey / 100;
            shownMonthKey = monthKey;
            if (monthChangeListener != null) monthChangeListener.onMonthChange(year, month + 1);
            if (newYear && yearChangeListener != null) yearChangeListener.onYearChange(year);
        }
        if (weekItems.get(0).key() != shownWeekKey) {
            shownWeekKey = weekItems.get(0).key();
            if (weekChangeListener != null) weekChangeListener.onWeekChange(weekItems);
        }
    }

    /** A tap on a day of either view. */
    void onDayClick(Calendar calendar) {
        if (calendar.key() < minKey || calendar.key() > maxKey) {
            if (selectListener != null) selectListener.onCalendarOutOfRange(calendar);
            return;
        }
        if (interceptListener != null && interceptListener.onCalendarIntercept(calendar)) {
            interceptListener.onCalendarInterceptClick(calendar, true);
            return;
        }
        selected = calendar;
        moveAnchor(calendar.getYear(), calendar.getMonth(), calendar.getDay());
        refresh();
        if (selectListener != null) selectListener.onCalendarSelect(calendar, true);
    }

    boolean isMonthView() {
        return monthMode;
    }

    /** Month page or week row (CalendarLayout's expand / shrink); the week shown is the selected day's when it is on the page. */
    void showMonthView(boolean month) {
        if (month == monthMode) return;
        if (!month && selected.getYear() == anchor.get(java.util.Calendar.YEAR)
                && selected.getMonth() == anchor.get(java.util.Calendar.MONTH) + 1) {
            moveAnchor(selected.getYear(), selected.getMonth(), selected.getDay());
        }
        monthMode = month;
        monthView.setVisibility(month ? VISIBLE : GONE);
        weekView.setVisibility(month ? GONE : VISIBLE);
        refresh();
        if (viewChangeListener != null) viewChangeListener.onViewChange(month);
    }

    /** Days before the min or after the max day cannot be shown as a page of their own nor selected. */
    public void setRange(int minYear, int minYearMonth, int minYearDay, int maxYear, int maxYearMonth, int maxYearDay) {
        minKey = minYear * 10000 + minYearMonth * 100 + minYearDay;
        maxKey = maxYear * 10000 + maxYearMonth * 100 + maxYearDay;
        moveAnchor(anchor.get(java.util.Calendar.YEAR), anchor.get(java.util.Calendar.MONTH) + 1, anchor.get(java.util.Calendar.DAY_OF_MONTH));
        refresh();
    }

    /**
     * Only the shown page moves here, and the day is neither selected nor reported to the select
     * listener; in the library, scrolling to a day also selects it.
     */
    public void scrollToCalendar(int year, int month, int day) {
        moveAnchor(year, month, day);
        refresh();
    }

    /** Next month (or week); nothing past the range's max day. */
    public void scrollToNext(boolean smoothScroll) {
        // The smoothScroll flag is ignored and the page changes at once; the library animates the
        // change when the flag is true.
        java.util.Calendar c = (java.util.Calendar) anchor.clone();
        if (monthMode) {
            c.set(java.util.Calendar.DAY_OF_MONTH, 1);
            c.add(java.util.Calendar.MONTH, 1);
        } else {
            c.add(java.util.Calendar.DATE, 7 + java.util.Calendar.SUNDAY - c.get(java.util.Calendar.DAY_OF_WEEK));
        }
        if (key(c) > maxKey) return;
        scrollToCalendar(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    /** Previous month (or week); nothing before the range's min day. */
    public void scrollToPre(boolean smoothScroll) {
        // As in scrollToNext, smoothScroll has no effect here.
        java.util.Calendar c = (java.util.Calendar) anchor.clone();
        if (monthMode) {
            c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        } else {
            c.add(java.util.Calendar.DATE, java.util.Calendar.SUNDAY - c.get(java.util.Calendar.DAY_OF_WEEK));
        }
        c.add(java.util.Calendar.DATE, -1); // the last day of the previous page
        if (key(c) < minKey) return;
        if (monthMode) c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        scrollToCalendar(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    /** Shows the page of the selected day (whose fields the caller may have changed). */
    public void scrollToSelectCalendar() {
        if (selected.getYear() > 0) {
            moveAnchor(selected.getYear(), selected.getMonth(), selected.getDay());
        }
        refresh();
    }

    /** No day selected any more; getSelectedCalendar() then gives an empty Calendar (year 0). */
    public void clearSingleSelect() {
        selected = new Calendar();
        refresh();
    }

    /** Redraws, re-reading the schemes (also of the selected day). */
    public void update() {
        refresh();
    }

    /** The marks to show, keyed by Calendar.toString() ("yyyyMMdd"). */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemes.clear();
        schemes.putAll(schemeDates);
        refresh();
    }

    public void removeSchemeDate(Calendar calendar) {
        schemes.remove(calendar.toString());
        refresh();
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        interceptListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        yearChangeListener = listener;
    }

    public void setOnWeekChangeListener(OnWeekChangeListener listener) {
        weekChangeListener = listener;
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        viewChangeListener = listener;
    }

    /** The row of week-day names, Sunday first. */
    private static final class WeekBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String[] names = DateFormatSymbols.getInstance().getShortWeekdays(); // [1] = Sunday

        WeekBar(Context context, int color, float textSize) {
            super(context);
            paint.setColor(color);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth() / 7f;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float baseLine = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
            for (int i = 0; i < 7; i++) {
                canvas.drawText(names[java.util.Calendar.SUNDAY + i], width * i + width / 2, baseLine, paint);
            }
        }
    }
}
