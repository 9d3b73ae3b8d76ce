/*
 * Builds an all-time history screen from per-period sleep digest rows: averages, five line charts
 * (duration, sleep time, wake time, debt, goal) and a bar chart of note totals. On the first
 * resume after a view is created, loadData posts a show-loading message and runs runLoadTask on a
 * TaskRunner thread. That thread queries the rows, sorts them and fills the label lists, entry
 * lists, min/max ranges, totals and averages held in fields. A hide message on the handler then
 * clears isLoading and calls refreshViews, which sets the text views and draws each chart from
 * those fields. resetData must run before each build because the builders append to the lists and
 * fold values into running min/max fields.
 */
package com.evdavan.aio.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import app.audio.db.SampleDbHelper;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.YearData;
import com.evdavan.aio.chart.GradientLineRenderer;
import com.evdavan.aio.chart.IndexAxisFormatter;
import com.evdavan.aio.vip.VipSettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import util.MathUtil;
import util.ChartHelper;
import util.TimeFormatter;
import util.TaskRunner;
import util.NotificationHelper;
import util.analytics.FirebaseEventUtil;

public class HistoryAllFragment extends CommonFragment {
    private static final String TAG = "HistoryMonthFragment";
    private static final int MSG_SHOW_LOADING = 0;
    private static final int MSG_HIDE_LOADING = 1;

    /**
     * Upper bound on y-axis labels. When a two-hour or two-unit step would give more labels than
     * this, the axis code switches to a step of three.
     */
    private static final int LABEL_MAX_COUNT = 14;

    /**
     * Month names from a resource array, indexed with month - 1, so the rows' months are treated
     * as 1 to 12.
     */
    private String[] monthNames;
    /**
     * Hour labels for the sleep and wake y-axes, filled while drawing with one entry per whole
     * hour from the axis minimum to its padded maximum.
     */
    private List<String> sleepTimeLabels;
    private List<String> wakeUpLabels;
    private List<String> yearLabels;
    /**
     * One x label per digest row plus a leading slot, so a row at list index i sits at chart x = i
     * + 1.
     */
    private List<String> xLabels;
    private List<Entry> durationEntries;
    private List<Entry> sleepTimeEntries;
    private List<Entry> wakeUpEntries;
    private List<Entry> debtEntries;
    private List<Entry> goalEntries;
    private List<BarEntry> barEntries;
    /**
     * Reused by buildChartData to turn each row's start and end hour and minute into millisecond
     * timestamps for the sleep and wake averages.
     */
    private Calendar calendar;
    /**
     * Range of debt hours. The maximum starts at 0, so the debt axis always reaches at least zero,
     * where the limit line is drawn.
     */
    private float minDebtHours = 24f;
    private float maxDebtHours = 0f;
    private List<Drawable> noteDrawables;
    /**
     * Largest running note total, which ends as the largest of the five final totals. It sets the
     * bar chart's y maximum.
     */
    private long maxBarValue = 0;
    /**
     * Sentinel starting values, so the first non-empty row sets each min and max. buildChartData
     * later widens both ranges.
     */
    private int minSleepHour = 24;
    private int maxSleepHour = -24;
    private int minWakeHour = 24;
    private int maxWakeHour = -24;
    /**
     * Cleared in buildChartData when all five note totals are zero. drawNotesChart then hides the
     * bar chart container.
     */
    private boolean hasBarData = true;

    private List<YearData> yearDataList;

    /**
     * Averages of millisecond timestamps built on today's date. refreshViews formats them only as
     * a time of day.
     */
    private double averageSleepTime;
    private double averageWakeUp;
    private double averageDuration;
    private float averageScore;
    private float maxDurationHours;

    private View loadingView;
    private TextView scoreAverageView;
    private TextView durationAverageView;
    private TextView sleepTimeAverageView;
    private TextView wakeUpAverageView;
    private LineChart durationChart;
    private LineChart sleepTimeChart;
    private LineChart wakeUpChart;
    private LineChart debtChart;
    private LineChart goalChart;
    private BarChart notesChart;
    private View emptyView;
    private View chartLayout;
    private View chartNotesContainer;

    /**
     * Set and cleared only inside handleMessage. loadData reads it to skip a second load while one
     * is running.
     */
    private boolean isLoading = false;

    /**
     * No-argument Handler, bound to the looper of the thread that constructs the fragment. Work
     * posted from the TaskRunner thread runs on that looper, and the hide message makes drawing
     * start only after the background build has finished.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_LOADING) {
                isLoading = true;
                loadingView.setVisibility(View.VISIBLE);
            } else if (msg.what == MSG_HIDE_LOADING) {
                isLoading = false;
                loadingView.setVisibility(View.GONE);
                // Drawing runs after loading is hidden, on the handler's thread, using the fields
                // built on the background thread.
                refreshViews();
            }
        }
    };

    /**
     * Gives every list a fresh instance and restores the sentinel ranges and maxima. Without this,
     * a second load would append to the previous labels and keep the old min/max values.
     */
    private void resetData() {
        yearDataList = new ArrayList<>();
        xLabels = new ArrayList<>();
        yearLabels = new ArrayList<>();
        sleepTimeLabels = new ArrayList<>();
        wakeUpLabels = new ArrayList<>();
        durationEntries = new ArrayList<>();
        sleepTimeEntries = new ArrayList<>();
        wakeUpEntries = new ArrayList<>();
        debtEntries = new ArrayList<>();
        goalEntries = new ArrayList<>();
        barEntries = new ArrayList<>();
        calendar = Calendar.getInstance();
        minDebtHours = 24f;
        maxDebtHours = 0f;
        maxBarValue = 0;
        maxDurationHours = 0f;
        minSleepHour = 24;
        maxSleepHour = -24;
        minWakeHour = 24;
        maxWakeHour = -24;
    }

    /**
     * The show message is queued before the task starts, so isLoading is true on the handler
     * thread before the matching hide message can arrive.
     */
    private void loadData() {
        if (isLoading) {
            return;
        }
        handler.obtainMessage(MSG_SHOW_LOADING).sendToTarget();
        TaskRunner.execute(TAG, () -> {
            runLoadTask();
        });
    }

    /**
     * Sorts rows oldest first by dateTimeStamp, then makes one pass that writes labels, chart
     * entries and totals. The newest row gives curYear and curMonth.
     */
    private void buildChartData() {
        if (yearDataList != null && yearDataList.size() > 0) {
            Collections.sort(yearDataList, (o1, o2) -> {
                if (o1.dateTimeStamp < o2.dateTimeStamp) {
                    return -1;
                } else if (o1.dateTimeStamp > o2.dateTimeStamp) {
                    return 1;
                } else {
                    return 0;
                }
            });
            YearData lastYearData = yearDataList.get(yearDataList.size() - 1);
            int curYear = lastYearData.getYear();
            int curMonth = lastYearData.getMonth();
            long totalDuration = 0;
            long totalUseBathroom = 0;
            long totalDrinkWater = 0;
            long totalLove = 0;
            long totalDream = 0;
            long totalBabyCare = 0;
            long totalSleepTime = 0;
            long totalWakeTime = 0;
            int emptyCount = 0;
            float totalScore = 0;
            // index -1 adds a leading label before the first data point
            for (int i = -1; i < yearDataList.size(); i++) {
                if (i == -1) {
                    // The leading slot takes the newest row's month name. For November to February
                    // it also adds the year before the newest row's year, with a blank line
                    // between name and year.
                    if (curMonth == 12 || curMonth == 11 || curMonth == 1 || curMonth == 2) {
                        xLabels.add(monthNames[curMonth - 1] + "\n\n" + (lastYearData.getYear() - 1));
                    } else {
                        xLabels.add(monthNames[curMonth - 1] + "\n\n");
                    }
                } else {
                    YearData yearData = yearDataList.get(i);
                    int month = yearData.getMonth();
                    int year = yearData.getYear();
                    // Only odd indices get a month label, so every other row is labelled. November
                    // to February labels carry the row's year, except November and December of
                    // curYear.
                    if (i % 2 == 0) {
                        xLabels.add("");
                    } else {
                        if (month == 12 || month == 11 || month == 1 || month == 2) {
                            if ((curYear == year) && (month == 12 || month == 11)) {
                                xLabels.add(monthNames[month - 1] + "\n\n");
                            } else {
                                xLabels.add(monthNames[month - 1] + "\n\n" + year);
                            }
                        } else {
                            xLabels.add(monthNames[month - 1] + "\n\n");
                        }
                    }
                    // Rows with an empty section end still take an x slot and a label, but they
                    // add no entry and no totals. They are counted in emptyCount and left out of
                    // the averages.
                    if (!TextUtils.isEmpty(yearData.getSectionEnd())) {
                        totalScore += yearData.getSectionScore();
                        totalDuration += yearData.getDuration();
                        totalUseBathroom += yearData.getUseBathroom();
                        totalDrinkWater += yearData.getDrinkWater();
                        totalLove += yearData.getLove();
                        totalDream += yearData.getDream();
                        totalBabyCare += yearData.getBabyCare();
                        // Takes the maximum of running totals after each row. Totals only grow, so
                        // the result equals the largest final total.
                        maxBarValue = Math.max(maxBarValue, totalUseBathroom);
                        maxBarValue = Math.max(maxBarValue, totalDrinkWater);
                        maxBarValue = Math.max(maxBarValue, totalLove);
                        maxBarValue = Math.max(maxBarValue, totalDream);
                        maxBarValue = Math.max(maxBarValue, totalBabyCare);
                        // Milliseconds to hours, for example 27,000,000 ms gives 7.5 h.
                        float durationHours = yearData.getDuration() / (1000f * 3600f);
                        maxDurationHours = Math.max(maxDurationHours, durationHours);
                        int startHour = yearData.getSectionStartHour();
                        int startMin = yearData.getSectionStartMin();
                        float startTime = startHour + startMin / 60f;
                        int endHour = yearData.getSectionEndHour();
                        int endMin = yearData.getSectionEndMin();
                        float endTime = endHour + endMin / 60f;
                        // Builds the sleep-start timestamp on today's date. Starts before 12:00
                        // move to the next day, so 23:00 and 01:00 average to midnight and not to
                        // noon.
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        calendar.set(Calendar.HOUR_OF_DAY, startHour);
                        calendar.set(Calendar.MINUTE, startMin);
                        if (startHour < 12) {
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        totalSleepTime += calendar.getTimeInMillis();
                        // Wake times stay on today's date with no day shift.
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        calendar.set(Calendar.HOUR_OF_DAY, endHour);
                        calendar.set(Calendar.MINUTE, endMin);
                        totalWakeTime += calendar.getTimeInMillis();
                        // x is i + 1 to match the label slot, because x = 0 holds the leading
                        // label.
                        Entry durationEntry = new Entry(i + 1, durationHours);
                        minSleepHour = Math.min(minSleepHour, startHour);
                        maxSleepHour = Math.max(maxSleepHour, startHour);
                        Entry sleepTimeEntry = new Entry(i + 1, startTime);
                        minWakeHour = Math.min(minWakeHour, endHour);
                        maxWakeHour = Math.max(maxWakeHour, endHour);
                        Entry wakeUpEntry = new Entry(i + 1, endTime);
                        // Signed hours above or below the goal. For example, 6 h slept against an
                        // 8 h goal gives -2.
                        float debt = (yearData.getDuration() - yearData.getDurGoal()) * 1.0f / (1000f * 3600f);
                        minDebtHours = Math.min(minDebtHours, debt);
                        maxDebtHours = Math.max(maxDebtHours, debt);
                        Entry debtEntry = new Entry(i + 1, debt);
                        // Ratio of duration to goal, capped at 1.3 so it stays inside the goal
                        // chart's fixed 0 to 1.4 axis.
                        float goalPercent = yearData.getDuration() * 1.0f / yearData.getDurGoal();
                        if (goalPercent > 1.3f) {
                            goalPercent = 1.3f;
                        }
                        Entry goalEntry = new Entry(i + 1, goalPercent);
                        durationEntries.add(durationEntry);
                        sleepTimeEntries.add(sleepTimeEntry);
                        wakeUpEntries.add(wakeUpEntry);
                        debtEntries.add(debtEntry);
                        goalEntries.add(goalEntry);
                    } else {
                        emptyCount++;
                    }
                }
            }
            // Pads the hour ranges by one hour below and two above. Entries include minutes, such
            // as 23.75 for 23:45, so the axis must reach past the largest whole hour.
            maxSleepHour ++;
            maxSleepHour ++;
            minSleepHour --;
            maxWakeHour ++;
            maxWakeHour ++;
            minWakeHour --;
            // Bars sit at x 0 to 4, in the same order as noteDrawables in createView.
            barEntries.add(new BarEntry(0f, totalUseBathroom));
            barEntries.add(new BarEntry(1f, totalDrinkWater));
            barEntries.add(new BarEntry(2f, totalLove));
            barEntries.add(new BarEntry(3f, totalDream));
            barEntries.add(new BarEntry(4f, totalBabyCare));
            if (totalUseBathroom == 0 && totalDrinkWater == 0 && totalLove == 0 && totalDream == 0 && totalBabyCare == 0) {
                hasBarData = false;
            }
            // Each average divides by the number of rows that had a section end.
            averageScore = (float) MathUtil.divide(totalScore, yearDataList.size() - emptyCount, 1);
            averageDuration = MathUtil.divide(totalDuration, yearDataList.size() - emptyCount);
            averageSleepTime = MathUtil.divide(totalSleepTime, yearDataList.size() - emptyCount);
            averageWakeUp = MathUtil.divide(totalWakeTime, yearDataList.size() - emptyCount);
        }
    }

    /**
     * Runs on the TaskRunner thread and returns early when the fragment is detached, leaving the
     * fields empty.
     */
    private void refreshData() {
        if (getContext() == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        resetData();
        yearDataList = SampleDbHelper.getInstance(getContext()).querySectionAllDigest();
        // Views are changed on the main thread (this runs on the TaskRunner thread), ahead of the
        // hide message posted after this.
        if (yearDataList != null && yearDataList.size() > 0) {
            handler.post(() -> {
                emptyView.setVisibility(View.GONE);
                chartLayout.setVisibility(View.VISIBLE);
            });
            // Builds after the visibility runnables are posted. The hide message sent afterwards
            // by runLoadTask still reaches the handler after these runnables.
            buildChartData();
        } else {
            handler.post(() -> {
                emptyView.setVisibility(View.VISIBLE);
                chartLayout.setVisibility(View.GONE);
            });
        }
    }

    /**
     * The y range is the rounded debt range padded by two hours on each side, with the span made
     * even. For example, debts of -2.6 and 1.2 round to -3 and 1, giving -5 to 3, a span of 8, 5
     * labels and a step of 2.
     */
    private void drawDebtChart() {
        try {
            int startColor = Color.parseColor("#54D4F6");
            int endColor = Color.parseColor("#FFB281");
            int[] colors = new int[2];
            colors[0] = startColor;
            colors[1] = endColor;
            float[] positions = new float[1];
            positions[0] = 0f;
            ChartHelper.setupLineChartWithType(debtChart, xLabels, 2);
            AxisBase xAxis = debtChart.getXAxis();
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(xLabels.size() - 1 + 0.5f);
            // minG and maxG are always at least four hours apart, because of the padding on each
            // side.
            int minG = Math.round(minDebtHours) - 2;
            int maxG = Math.round(maxDebtHours) + 2;
            // After this step the span is even, so the two-step remainCount below is always 0.
            if ((maxG - minG) % 2 != 0) {
                ++maxG;
            }
            YAxis leftAxis = debtChart.getAxisLeft();
            int remainCount = (maxG - minG) % 2 == 0 ? 0 : 2 - (maxG - minG) % 2;
            int count = (maxG - minG + remainCount) / 2 + 1;
            // Spans over 26 hours need more than 14 labels at a step of 2, so a step of 3 is used
            // instead. For example, a span of 28 gets remainCount 2 and 11 labels up to maxG + 2.
            if (count > LABEL_MAX_COUNT) {
                remainCount = (maxG - minG) % 3 == 0 ? 0 : 3 - (maxG - minG) % 3;
                count = (maxG - minG + remainCount) / 3 + 1;
            }
            leftAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return (int) value + "h";
                }
            });
            leftAxis.setAxisMinimum(minG);
            leftAxis.setAxisMaximum(maxG + remainCount);
            leftAxis.setGranularity(1f);
            leftAxis.setLabelCount((maxG - minG) == 2 ? (count + 1) : count, true);
            leftAxis.setDrawZeroLine(false);
            // A horizontal line at zero debt, which is where duration equals the goal.
            ChartHelper.addLimitLine(debtChart, 0f, "", Color.parseColor("#1A979797"), true);
            // Replaces the chart's default line renderer with GradientLineRenderer, configured
            // with the two colors and one gradient position.
            GradientLineRenderer abstractRenderer = new GradientLineRenderer(debtChart, debtChart.getAnimator(), debtChart.getViewPortHandler());
            abstractRenderer.setGradientLimits(true, positions, colors);
            debtChart.setRenderer(abstractRenderer);
            ChartHelper.setLineData(debtChart, debtEntries, LineDataSet.Mode.CUBIC_BEZIER, Color.parseColor("#54D4F6"), getResources().getDrawable(R.drawable.line_gradient_bg_shape_all_sleep), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Durations under 6 h get a fixed axis with one label per hour. For example, a longest night
     * of 4.5 h gives an axis from 0 to 5 with 6 labels. Longer durations leave the maximum to the
     * chart.
     */
    private void drawDurationChart() {
        try {
            ChartHelper.setupLineChartWithType(durationChart, xLabels, 2);
            AxisBase xAxis = durationChart.getXAxis();
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(xLabels.size() - 1 + 0.5f);
            AxisBase leftAxis = durationChart.getAxisLeft();
            leftAxis.setAxisMinimum(0);
            if (maxDurationHours < 6f) {
                leftAxis.setAxisMaximum((int) maxDurationHours + 1);
                leftAxis.setLabelCount((int) maxDurationHours + 2, true);
            } else {
                leftAxis.resetAxisMaximum();
            }
            leftAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return (int) value + "h";
                }
            });
            ChartHelper.setLineData(durationChart, durationEntries, LineDataSet.Mode.CUBIC_BEZIER, Color.parseColor("#5A7AF0"), getResources().getDrawable(R.drawable.line_gradient_bg_shape_all_duration), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The axis is fixed at 0 to 1.4 with 8 forced labels, so labels fall every 0.2. The top 140%
     * label is hidden, and the formatter shows 0.8 as 80%.
     */
    private void drawGoalChart() {
        ChartHelper.setupLineChartWithType(goalChart, xLabels, 2);
        AxisBase xAxis = goalChart.getXAxis();
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setAxisMaximum(xLabels.size() - 1 + 0.5f);
        YAxis leftAxis = goalChart.getAxisLeft();
        leftAxis.setAxisMinimum(0);
        leftAxis.setAxisMaximum(1.4f);
        leftAxis.setLabelCount(8, true);
        leftAxis.setDrawTopYLabelEntry(false);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return (int) (value * 100) + "%";
            }
        });
        ChartHelper.setLineData(goalChart, goalEntries, LineDataSet.Mode.CUBIC_BEZIER, Color.parseColor("#5A7AF0"), getResources().getDrawable(R.drawable.line_gradient_bg_shape_all_duration), 2);
    }

    /**
     * Uses the same label-step scheme as the line charts, applied to maxBarValue. Below 6, there
     * is one label per unit, so 4 gives 5 labels from 0 to 4. Otherwise a step of 2 rounds up, so
     * 7 gives an axis of 0 to 8 with 5 labels. A count over 14 switches to a step of 3, so 30
     * gives 11 labels.
     */
    private void drawNotesChart() {
        if (!hasBarData) {
            chartNotesContainer.setVisibility(View.GONE);
            return;
        }
        chartNotesContainer.setVisibility(View.VISIBLE);
        ChartHelper.setupBarChartWithType(notesChart, null, 0);
        BarChartRenderer abstractRenderer = (BarChartRenderer) notesChart.getRenderer();
        abstractRenderer.setRadius(100f);
        int googone = (int) maxBarValue;
        int remainCount = googone % 2 == 0 ? 0 : 2 - googone % 2;
        int count = (googone + remainCount) / 2 + 1;
        if (googone < 6) {
            count = googone + 1;
            remainCount = 0;
        } else if (count > LABEL_MAX_COUNT) {
            remainCount = googone % 3 == 0 ? 0 : 3 - googone % 3;
            count = (googone + remainCount) / 3 + 1;
        }
        AxisBase leftAxis = notesChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(googone + remainCount);
        leftAxis.setGranularity(1f);
        leftAxis.setLabelCount(count, true);
        AxisBase xAxis = notesChart.getXAxis();
        // noteDrawables is in the same order as barEntries at x 0 to 4, so each icon lines up with
        // its note total.
        xAxis.setLabelDrawables(noteDrawables);
        // Adds bottom space under the plot for the icons.
        notesChart.setExtraBottomOffset(32f);
        ChartHelper.setBarDataWithMode(notesChart, barEntries, Color.parseColor("#A19BDD"), Color.parseColor("#4B73F4"), true);
    }

    /**
     * The y-axis runs over the padded sleep-hour range with the same step of 2 or 3. Each whole
     * hour gets an "HH:MM" label, made by formatting the hour with a ':' decimal separator, so
     * 23.0 becomes "23:00".
     */
    private void drawSleepTimeChart() {
        try {

            ChartHelper.setupLineChartWithType(sleepTimeChart, xLabels, 2);
            AxisBase xAxis = sleepTimeChart.getXAxis();
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(xLabels.size() - 1 + 0.5f);

            AxisBase leftAxis = sleepTimeChart.getAxisLeft();
            leftAxis.setAxisMinimum(minSleepHour);
            int remainCount = (maxSleepHour - minSleepHour) % 2 == 0 ? 0 : 2 - (maxSleepHour - minSleepHour) % 2;
            int count = (maxSleepHour - minSleepHour + remainCount) / 2 + 1;
            if (count > LABEL_MAX_COUNT) {
                remainCount = (maxSleepHour - minSleepHour) % 3 == 0 ? 0 : 3 - (maxSleepHour - minSleepHour) % 3;
                count = (maxSleepHour - minSleepHour + remainCount) / 3 + 1;
            }
            leftAxis.setAxisMaximum(maxSleepHour + remainCount);
            leftAxis.setGranularity(1f);
            // A span of exactly 2 gets count + 1 labels, so each of its three whole hours is
            // labelled.
            leftAxis.setLabelCount((maxSleepHour - minSleepHour) == 2 ? (count + 1) : count, true);
            DecimalFormat decimalFormat = new DecimalFormat("00.00");
            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
            decimalFormatSymbols.setDecimalSeparator(':');
            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
            // Hours outside 0 to 23 come from the padding and are wrapped for display. For
            // example, -1 shows as 23:00, while 24 or more shows as 23:59.
            for (int i = minSleepHour; i <= (maxSleepHour + remainCount); i++) {
                double value = i;
                if (value <= -24.0) {
                    value = 0.01;
                } else if (value < 0) {
                    value += 24.0;
                } else if (value >= 24.0) {
                    value = 23.59;
                }
                sleepTimeLabels.add(decimalFormat.format(value));
            }
            if (sleepTimeLabels.size() > 0) {
                // The formatter receives the label list and minSleepHour, which is the hour of the
                // first label.
                leftAxis.setValueFormatter(new IndexAxisFormatter(sleepTimeLabels, minSleepHour));
            }

            ChartHelper.setLineData(sleepTimeChart, sleepTimeEntries, LineDataSet.Mode.CUBIC_BEZIER, Color.parseColor("#54D4F6"), getResources().getDrawable(R.drawable.line_gradient_bg_shape_all_sleep), 2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after the content view exists. Every view used by the handler and the draw methods
     * is looked up here.
     */
    private void initViews() {
        loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.empty);
        chartLayout = findViewById(R.id.chart_layout);
        chartNotesContainer = findViewById(R.id.chart_notes_container);
        loadingView.setBackgroundResource(R.color.activity_bg);
        scoreAverageView = (TextView) findViewById(R.id.score_average);
        durationAverageView = (TextView) findViewById(R.id.duration_average);
        sleepTimeAverageView = (TextView) findViewById(R.id.sleep_time_average);
        wakeUpAverageView = (TextView) findViewById(R.id.wake_up_average);
        durationChart = (LineChart) findViewById(R.id.chart_duration);
        sleepTimeChart = (LineChart) findViewById(R.id.chart_sleep_time);
        wakeUpChart = (LineChart) findViewById(R.id.chart_wake_up);
        debtChart = (LineChart) findViewById(R.id.chart_debt);
        goalChart = (LineChart) findViewById(R.id.chart_goal);
        notesChart = (BarChart) findViewById(R.id.chart_notes);
    }

    /**
     * Mirrors drawSleepTimeChart on the wake-hour range and wakeUpLabels, with the same step
     * choice, wrapping and "HH:MM" formatting.
     */
    private void drawWakeUpChart() {
        try {
            ChartHelper.setupLineChartWithType(wakeUpChart, xLabels, 2);
            AxisBase xAxis = wakeUpChart.getXAxis();
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(xLabels.size() - 1 + 0.5f);

            int remainCount = (maxWakeHour - minWakeHour) % 2 == 0 ? 0 : 2 - (maxWakeHour - minWakeHour) % 2;
            int count = (maxWakeHour - minWakeHour + remainCount) / 2 + 1;
            if (count > LABEL_MAX_COUNT) {
                remainCount = (maxWakeHour - minWakeHour) % 3 == 0 ? 0 : 3 - (maxWakeHour - minWakeHour) % 3;
                count = (maxWakeHour - minWakeHour + remainCount) / 3 + 1;
            }

            AxisBase leftAxis = wakeUpChart.getAxisLeft();
            leftAxis.setAxisMinimum(minWakeHour);
            leftAxis.setAxisMaximum(maxWakeHour + remainCount);
            leftAxis.setGranularity(1f);
            leftAxis.setLabelCount((maxWakeHour - minWakeHour) == 2 ? (count + 1) : count, true);
            DecimalFormat decimalFormat = new DecimalFormat("00.00");
            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
            decimalFormatSymbols.setDecimalSeparator(':');
            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
            // Wraps padded hours the same way, so a minWakeHour of -1 from an hour 0 wake-up shows
            // as 23:00.
            for (int i = minWakeHour; i <= (maxWakeHour + remainCount); i++) {
                double value = i;
                if (value <= -24.0) {
                    value = 0.01;
                } else if (value < 0) {
                    value += 24.0;
                } else if (value >= 24.0) {
                    value = 23.59;
                }
                wakeUpLabels.add(decimalFormat.format(value));
            }
            if (wakeUpLabels.size() > 0) {
                leftAxis.setValueFormatter(new IndexAxisFormatter(wakeUpLabels, minWakeHour));
            }
            ChartHelper.setLineData(wakeUpChart, wakeUpEntries, LineDataSet.Mode.CUBIC_BEZIER, Color.parseColor("#2EE5BC"), getResources().getDrawable(R.drawable.line_gradient_bg_shape_all_wakeup), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The hide message is sent after success and after any Throwable, so isLoading always clears
     * and refreshViews runs with whatever fields were built.
     */
    private void runLoadTask() {
        try {
            refreshData();
            handler.obtainMessage(MSG_HIDE_LOADING).sendToTarget();
        } catch (Throwable ex) {
            String message = "UpdateTask -- " + ex.toString();
            ex.printStackTrace();
            handler.obtainMessage(MSG_HIDE_LOADING).sendToTarget();
        }
    }

    /**
     * Runs on the handler thread after loading. Averages are cast to long milliseconds, and the
     * sleep and wake averages are formatted as times of day.
     */
    private void refreshViews() {
        try {
            if (getContext() == null) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            scoreAverageView.setText(String.valueOf(averageScore));
            durationAverageView.setText(NotificationHelper.formatDurationStyled(getContext(), (long) averageDuration, getResources().getColor(R.color.white_transparent_50), 14));
            sleepTimeAverageView.setText(TimeFormatter.formatTime((long) averageSleepTime));
            wakeUpAverageView.setText(TimeFormatter.formatTime((long) averageWakeUp));

            // The draw order matters for the two hour charts, because drawSleepTimeChart and
            // drawWakeUpChart append to their label lists each time they run.
            drawDurationChart();
            drawSleepTimeChart();
            drawWakeUpChart();
            drawDebtChart();
            drawGoalChart();
            drawNotesChart();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.fragment_history_all;
    }

    /**
     * monthNames and noteDrawables are set up before any load, since buildChartData and
     * drawNotesChart read them. The drawable order must match the bar order.
     */
    @Override
    protected void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        monthNames = getContext().getResources().getStringArray(R.array.month_string_array);
        noteDrawables = new ArrayList<>();
        noteDrawables.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_bathroom));
        noteDrawables.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_drink));
        noteDrawables.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_sex));
        noteDrawables.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_dream));
        noteDrawables.add(getResources().getDrawable(R.drawable.vip_sleeping_fragment_note_baby));
        initViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops queued show and hide messages and posted visibility runnables, so none of them
        // touches views that no longer exist.
        handler.removeCallbacksAndMessages(null);
        // A recreated view needs its own load, and a dropped hide message must not block it.
        isLoading = false;
        dataRequested = false;
    }

    /**
     * Set on the first resume of each created view and cleared in onDestroyView.
     */
    boolean dataRequested = false;

    @Override
    public void onResume() {
        super.onResume();
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Trend_inside_year_Show");
        if (VipSettings.isVip()) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Trend_Pro_inside_year_Show");
        }
        // Loads once per created view, while the analytics events fire on every resume.
        if (!dataRequested) {
            dataRequested = true;
            loadData();
        }
    }
}
