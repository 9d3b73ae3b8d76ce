/*
 * Shows a bottom-anchored calendar dialog whose range spans a list of record timestamps, marks
 * days supplied by the view model, and opens a record screen when a marked day is tapped. The
 * class is its own lifecycle and view-model-store owner. The constructor moves the lifecycle to
 * CREATED, builds the view model and inflates the views, then moves to STARTED and subscribes to
 * the calendar marks, which set the range and title once they arrive. showDialog moves the
 * lifecycle to RESUMED, and dismissal moves it to DESTROYED and clears the store. A tap loads
 * digests for that day; the result either opens a details or list screen and dismisses, or shows a
 * failure toast.
 */
package com.evdavan.aio.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import com.haibin.calendarview.CalendarView;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.Digest;
import com.evdavan.aio.viewmodel.CalendarDialogViewModel;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import util.analytics.FirebaseEventUtil;
import util.android.widget.ToastUtils;
import util.navigation.ContextUtil;

/**
 * Registers itself as the calendar view's select, month and year listener and as click listener
 * for the close button and both arrows.
 */
public class CalendarDialog implements CalendarView.OnCalendarSelectListener, CalendarView.OnYearChangeListener,
        CalendarView.OnMonthChangeListener, View.OnClickListener, ViewModelStoreOwner, LifecycleOwner {

    private AlertDialog dialog;

    CalendarView calendarView;
    CalendarDialogViewModel viewModel;

    TextView titleView;   //标题
    ImageView leftArrow;
    ImageView rightArrow;

    int startYear;
    int startMonth;
    int startDay;
    int endYear;
    int endMonth;
    int endDay;

    private String[] monthNames;
    /**
     * Set when a day's digests are requested and cleared in onRecordsLoaded; while it is set,
     * further taps only show a loading toast.
     */
    private boolean loading = false;

    private View rootView;

    public Activity activity;
    /**
     * Record timestamps in milliseconds; the first element becomes the range start and the last
     * the range end, so ascending order is expected.
     */
    List<Long> recordTimes;
    private LifecycleRegistry lifecycleRegistry;
    ViewModelStore viewModelStore;

    public CalendarDialog(Activity activity, List<Long> times) {
        this.activity = activity;
        this.recordTimes = times;

        // The registry and store must exist before ViewModelProvider(this) below, which reads the
        // store through getViewModelStore.
        this.lifecycleRegistry = new LifecycleRegistry(this);
        this.viewModelStore = new ViewModelStore();
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        viewModel = new ViewModelProvider(this)
                .get(CalendarDialogViewModel.class);

        // initViews must run first because bindListeners uses calendarView, and the marks callback
        // uses titleView and monthNames.
        initViews();
        bindListeners();
    }

    private void updateTitleAndSchemes(Map<String, com.haibin.calendarview.Calendar> schemes) {
        Calendar calendar = Calendar.getInstance();

        // With an empty list both range ends fall on the current day, because calendar keeps the
        // current time.
        if (!recordTimes.isEmpty()) {
            calendar.setTimeInMillis(recordTimes.get(0));
        }

        startYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based while the calendar view uses 1-12: a January timestamp
        // gives MONTH 0, stored as 1, and monthNames[0] is shown in the title.
        startMonth = calendar.get(Calendar.MONTH) + 1;
        startDay = calendar.get(Calendar.DAY_OF_MONTH);

        if (!recordTimes.isEmpty()) {
            calendar.setTimeInMillis(recordTimes.get(recordTimes.size() - 1));
        }

        endYear = calendar.get(Calendar.YEAR);
        endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);

        //设置日期范围
        calendarView.setRange(startYear, startMonth, startDay, endYear, endMonth, endDay);
        // Opens on the last record's month, so the title below names that month and year.
        calendarView.scrollToCalendar(endYear, endMonth, endDay);
        titleView.setText(String.format("%s %d", monthNames[endMonth - 1], endYear));
        calendarView.setSchemeDate(schemes);
    }

    private void onRecordsLoaded(Calendar calendar, List<Digest> data) {
        // One digest opens its details by section id; several open the list screen for the chosen
        // day's time; a null or empty result counts as a failed load.
        if (data != null && !data.isEmpty()) {
            openRecordPage(data.size() == 1, data.get(0).section_id, calendar.getTimeInMillis());
            FirebaseEventUtil.sendSimpleEvent(activity, "Calendar_report_none");
        } else {
            //通知操作失败
            ToastUtils.showToast(activity.getApplicationContext()
                    , R.string.records_load_failed, Toast.LENGTH_SHORT);
            FirebaseEventUtil.sendSimpleEvent(activity, "Calendar_report_fail");
        }
        // Cleared in both branches so that the next tap is accepted.
        this.loading = false;
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // Ends this owner's lifecycle and clears the store, releasing the view model created in
        // the constructor.
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        viewModelStore.clear();
    }

    private void openRecordPage(boolean single, long id, long timeMillis) {
        Bundle bundle = new Bundle();
        if (single) {
            bundle.putLong("extra_section_end_id", id);
            ContextUtil.startActivityWithBundle(activity.getApplicationContext()
                    , VipRecordDetailsActivity.class, bundle);
        } else {
            bundle.putLong("extra_section_time", timeMillis);
            ContextUtil.startActivityWithBundle(activity.getApplicationContext()
                    , RecordActivity.class, bundle);
        }

        // If the dialog is showing, this triggers onDialogDismissed through the listener set in
        // showDialog.
        dismissDialog();
    }

    /**
     * 日历点击监听事件
     *
     * @param calendar      日历选择的日期
     * @param isClick       是否是点击选择
     */
    @Override
    public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
        // A tap while a load is pending is dropped with a toast rather than starting a second
        // load.
        if (this.loading) {
            ToastUtils.showToast(activity.getApplicationContext()
                    , R.string.records_loading, Toast.LENGTH_SHORT);
            return;
        }

        if (isClick) {
            // Only clicks on marked days of the displayed month start a load; out-of-month cells
            // and unmarked days do nothing.
            if (calendar.isCurrentMonth() && calendar.hasScheme()) {
                Calendar calendar2 = Calendar.getInstance();
                calendar2.set(Calendar.YEAR, calendar.getYear());
                // The library's month is 1-12 and java.util.Calendar's is 0-11, so month 5 becomes
                // 4. The time is fixed at 07:00:00.000 local on that day, and that millisecond
                // value is both the load key and the time passed on to RecordActivity.
                calendar2.set(Calendar.MONTH, calendar.getMonth() - 1);
                calendar2.set(Calendar.DAY_OF_MONTH, calendar.getDay());
                calendar2.set(Calendar.HOUR_OF_DAY, 7);
                calendar2.set(Calendar.MINUTE, 0);
                calendar2.set(Calendar.SECOND, 0);
                calendar2.set(Calendar.MILLISECOND, 0);
                this.loading = true;
                // The result is delivered through an observer bound to this dialog's own
                // lifecycle.
                viewModel.loadDigests(activity, calendar2.getTimeInMillis())
                        .observe(this, digests -> onRecordsLoaded(calendar2, digests));

                FirebaseEventUtil.sendSimpleEvent(activity.getApplicationContext(), "Calendar_date_Click");
            }
        }
    }

    @Override
    public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {

    }

    @Override
    public void onYearChange(int year) {

    }

    /**
     * 日历月份改变监听事件
     *
     * @param year  年
     * @param month 月
     */
    @Override
    public void onMonthChange(int year, int month) {
        // month is 1-based here, hence the minus one when indexing monthNames.
        titleView.setText(String.format("%s %d", monthNames[month - 1], year));
        //年月到达最大日期范围，靠近边缘时切换箭头
        if (year == endYear && month == endMonth)
            rightArrow.setImageResource(R.drawable.ic_calendar_arrow_right_dark);
        else
            rightArrow.setImageResource(R.drawable.ic_calendar_arrow_right_light);
        // The left arrow is dark only on the first month of the range, mirroring the right arrow
        // on the last month.
        if (year == startYear && month == startMonth)
            leftArrow.setImageResource(R.drawable.ic_calendar_arrow_left_dark);
        else
            leftArrow.setImageResource(R.drawable.ic_calendar_arrow_left_light);
    }

    public void dismissDialog() {
        // Does nothing if the dialog was never created or is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void bindListeners() {
        calendarView.setOnYearChangeListener(this);
        calendarView.setOnMonthChangeListener(this);
        calendarView.setOnCalendarSelectListener(this);

        // The lifecycle is raised to STARTED before observing, so the marks can be delivered
        // before showDialog moves it to RESUMED.
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        viewModel.loadCalendarMarks(recordTimes, activity)
                .observe(this, schemes -> updateTitleAndSchemes(schemes));
    }

    @SuppressLint("SetTextI18n")
    protected void initViews() {
        monthNames = activity.getApplication().getResources().
                getStringArray(R.array.month_string_array);

        // Inflated without a parent; showDialog attaches it to the dialog window through
        // setContentView.
        rootView = activity.getLayoutInflater().inflate(R.layout.record_fragment_calendar, null);
        titleView = rootView.findViewById(R.id.tv_date);  //标题
        leftArrow = rootView.findViewById(R.id.iv_calendar_arrow_left);
        rightArrow = rootView.findViewById(R.id.iv_calendar_arrow_right);
        calendarView = rootView.findViewById(R.id.calendarView);

        // 日历控制
        rootView.findViewById(R.id.tv_close).setOnClickListener(this);
        rootView.findViewById(R.id.calendar_arrow_left).setOnClickListener(this);
        rootView.findViewById(R.id.calendar_arrow_right).setOnClickListener(this);

        // Created but not shown; showDialog shows it and installs rootView.
        dialog = new AlertDialog.Builder(activity).create();
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return this.viewModelStore;
    }

    public boolean isDialogShowing() {
        return dialog == null ? false : dialog.isShowing();
    }

    public void showDialog() {
        // The dismiss listener and window setup run only when the dialog is not already showing,
        // but the lifecycle moves to RESUMED in either case.
        if (dialog != null && !dialog.isShowing()) {
            dialog.setOnDismissListener(this::onDialogDismissed);
            dialog.show();
            Window m_Window = dialog.getWindow();
            m_Window.setBackgroundDrawableResource(R.color.transparent);
            m_Window.setGravity(Gravity.BOTTOM);
            // Content is set after show() so it replaces the layout the AlertDialog installs when
            // first shown; the window is then made bottom-aligned, full width, transparent and
            // undimmed.
            m_Window.setContentView(rootView);
            m_Window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = m_Window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.dimAmount = 0.0f;
            m_Window.setAttributes(lp);
            m_Window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    public void onClick(View v) {
        // Arrow buttons scroll one month with animation; onMonthChange then updates the title and
        // arrow shades.
        switch (v.getId()) {
            case R.id.calendar_arrow_left:
                calendarView.scrollToPre(true);
                break;
            case R.id.calendar_arrow_right:
                calendarView.scrollToNext(true);
                break;

            case R.id.tv_close:
                dismissDialog();

                //埋点,点击关闭
                FirebaseEventUtil.sendSimpleEvent(activity.getApplicationContext(), "Calendar_btnClose");
                break;
        }
    }
}
