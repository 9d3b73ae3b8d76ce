/*
 * Applies one shared look to MPAndroidChart bar and line charts and loads or replaces their data.
 * The setup methods disable touch, the description and the legend, style the axes, hide the right
 * axis and, when labels are given, install index-based labels drawn by MultiLineXAxisRenderer. The
 * data methods either create the first data set or swap the entries of the existing first set in
 * place. Bar width is computed after layout from the chart's content width, which is cached in the
 * shared static viewportScale.
 */
package util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.evdavan.aio.chart.MultiLineXAxisRenderer;

import java.util.List;

import util.rxview.ColorUtil;

public class ChartHelper {

    /**
     * Chart variants: DEFAULT hides vertical grid lines; SPECIAL also fixes the x-axis to 30
     * positions; SINGLE only changes how the circle for a lone point is drawn in line charts.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SPECIAL = 1;
    public static final int TYPE_SINGLE = 2;

    /**
     * Shared by all bar charts and overwritten by each layout callback, so it always holds the
     * content width of the chart laid out most recently.
     */
    private static float viewportScale;

    public static void setupBarChart(BarChart barChart, List<String> showLabelList) {
        setupBarChartWithType(barChart, showLabelList, TYPE_DEFAULT);
    }

    public static void setupBarChartWithType(BarChart barChart, List<String> showLabelList, int type) {
        barChart.setTouchEnabled(false);

        barChart.setDrawGridBackground(false);
        barChart.setDrawBorders(false);
        Description describe = new Description();
        describe.setEnabled(false);
        barChart.setDescription(describe);

        barChart.animateY(1000);
        barChart.animateX(1000);

        barChart.getLegend().setEnabled(false);

        YAxis axisLeft = barChart.getAxisLeft();
        YAxis axisRight = barChart.getAxisRight();
        XAxis xAxis = barChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.parseColor(AXIS_TEXT_COLOR));
        xAxis.setTextSize(12f);

        xAxis.setDrawLabels(true);
        // Vertical grid lines are drawn for every type except TYPE_DEFAULT.
        xAxis.setDrawGridLines(type != TYPE_DEFAULT);
        xAxis.setGridColor(Color.parseColor("#1AD8D8D8"));
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.parseColor("#1AD8D8D8"));

        xAxis.setYOffset(10f);

        axisLeft.setDrawGridLines(true);
        axisLeft.setGridColor(Color.parseColor("#1AD8D8D8"));
        axisLeft.setDrawAxisLine(false);
        axisLeft.setTextColor(Color.parseColor(AXIS_TEXT_COLOR));
        axisLeft.setTextSize(12f);
        axisLeft.setXOffset(15f);
        axisRight.setDrawAxisLine(false);
        axisRight.setEnabled(false);

        // Bar values start at zero, unlike line charts, where the left axis is left free to fit
        // the data.
        axisLeft.setStartAtZero(true);

        // The range -0.5 to 29.5 gives 30 one-unit slots centered on x = 0..29, so whole bars at
        // the edges are not clipped and each slot gets one label.
        if (type == TYPE_SPECIAL) {
            xAxis.setAxisMinimum(-0.5f);
            xAxis.setAxisMaximum(29.5f);
            xAxis.setLabelCount(30);
        }

        xAxis.setGranularity(1f);

        // A null or empty label list keeps the default numeric labels, the default renderer and no
        // extra bottom space.
        if (showLabelList != null && showLabelList.size() > 0) {
            xAxis.setValueFormatter(new IndexAxisValueFormatter(showLabelList));
            // The 30f extra bottom offset below leaves room for labels drawn over several lines.
            barChart.setXAxisRenderer(new MultiLineXAxisRenderer(barChart.getViewPortHandler(), xAxis,
                    barChart.getTransformer(YAxis.AxisDependency.LEFT)));
            barChart.setExtraBottomOffset(30f);
        }
    }

    public static void setupLineChart(LineChart lineChart, List<String> showLabelList) {
        setupLineChartWithType(lineChart, showLabelList, TYPE_DEFAULT);
    }

    public static void setupLineChartWithType(LineChart lineChart, List<String> showLabelList, int type) {
        lineChart.setTouchEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawBorders(false);
        Description describe = new Description();
        describe.setEnabled(false);
        lineChart.setDescription(describe);

        lineChart.getLegend().setEnabled(false);

        lineChart.animateY(1000);
        lineChart.animateX(1000);

        YAxis axisLeft = lineChart.getAxisLeft();
        YAxis axisRight = lineChart.getAxisRight();
        XAxis xAxis = lineChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.parseColor(AXIS_TEXT_COLOR));
        xAxis.setTextSize(12f);
        xAxis.setDrawLabels(true);
        xAxis.setYOffset(10f);

        xAxis.setDrawGridLines(type != TYPE_DEFAULT);
        xAxis.setGridColor(Color.parseColor("#1AD8D8D8"));
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.parseColor("#1AD8D8D8"));

        axisLeft.setDrawGridLines(true);
        axisLeft.setGridColor(Color.parseColor("#1AD8D8D8"));
        axisLeft.setDrawAxisLine(false);
        axisLeft.setTextColor(Color.parseColor(AXIS_TEXT_COLOR));
        axisLeft.setTextSize(12f);
        axisLeft.setXOffset(15f);
        axisRight.setDrawAxisLine(false);
        axisRight.setEnabled(false);

        // Letting the left axis start above zero lets small changes in line values fill the chart
        // height.
        axisLeft.setStartAtZero(false);

        xAxis.setGranularity(1f);
        axisLeft.setGranularity(1f);

        if (type == TYPE_SPECIAL) {
            // Unlike bars, line points sit exactly on 0..29, so no half-unit padding is added.
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(29f);
            xAxis.setLabelCount(30);
        }

        // Here showLabelList must be non-null, because size() is called without a null check.
        if (showLabelList.size() > 0) {
            xAxis.setValueFormatter(new IndexAxisValueFormatter(showLabelList));
            lineChart.setXAxisRenderer(new MultiLineXAxisRenderer(lineChart.getViewPortHandler(),
                    xAxis, lineChart.getTransformer(YAxis.AxisDependency.LEFT)));
            lineChart.setExtraBottomOffset(30f);
        }
    }

    public static void setBarData(BarChart barChart, List<BarEntry> barEntryList, int colorStart, int colorEnd) {
        setBarDataWithMode(barChart, barEntryList, colorStart, colorEnd, false);
    }

    /**
     * On first call, a single data set is created with a gradient from colorStart to colorEnd; on
     * later calls, only its entries are replaced and both colors are ignored. isWeekData selects
     * how the bar width is computed.
     */
    public static void setBarDataWithMode(BarChart barChart, List<BarEntry> barEntryList, int colorStart, int colorEnd, boolean isWeekData) {
        if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
            // Only data set 0 is updated, so a chart holding several sets keeps the rest
            // unchanged.
            BarDataSet set = (BarDataSet) barChart.getData().getDataSetByIndex(0);
            set.setValues(barEntryList);
            BarData data = barChart.getData();

            data.notifyDataChanged();
            barChart.notifyDataSetChanged();
            barChart.invalidate();

            // bar width is set once the chart has been laid out and its content width is known
            if (isWeekData) {
                // Week data scales with entry count: 7 entries give 7 * Utils.convertDpToPixel(16f) / viewportScale.
                // Other data uses a constant 30 * Utils.convertDpToPixel(5f) / viewportScale.
                ColorUtil.runOnGlobalLayout(barChart, () -> {
                    // Example with density 2 and contentWidth 700 px: for a week, 7 * 32 / 700 =
                    // 0.32 x-units per bar; otherwise, 30 * 10 / 700 ≈ 0.43. A wider chart
                    // therefore gets narrower bars in axis units but the same pixel width.
                    viewportScale = barChart.getViewPortHandler().contentWidth();
                    float width = barEntryList.size() * Utils.convertDpToPixel(16f) / viewportScale;
                    data.setBarWidth(width);
                    barChart.notifyDataSetChanged();
                });
            } else {
                ColorUtil.runOnGlobalLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().contentWidth();
                    data.setBarWidth((30 * Utils.convertDpToPixel(5f)) / viewportScale);
                    barChart.notifyDataSetChanged();

                });
            }
        } else {
            BarData data = new BarData();
            BarDataSet set = new BarDataSet(barEntryList, "barChart");
            // Values are not drawn above the bars.
            set.setDrawValues(false);
            set.setGradientColor(colorStart, colorEnd);
            data.addDataSet(set);

            barChart.setData(data);

            if (isWeekData) {
                ColorUtil.runOnGlobalLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().contentWidth();
                    float width = barEntryList.size() * Utils.convertDpToPixel(16f) / viewportScale;
                    data.setBarWidth(width);
                    barChart.notifyDataSetChanged();

                });
            } else {
                ColorUtil.runOnGlobalLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().contentWidth();
                    data.setBarWidth((30 * Utils.convertDpToPixel(5f)) / viewportScale);
                    barChart.notifyDataSetChanged();


                });
            }

            // Drawing happens at once, and the chart is refreshed again when the layout callback
            // sets the final bar width.
            barChart.invalidate();
        }
    }

    /**
     * Places a single horizontal line at the given value on the left axis, replacing any limit
     * lines already there.
     */
    public static void addLimitLine(LineChart lineChart, float value, String name, int color,
                                    boolean isDashedLine) {
        // A null name falls back to a fixed default label.
        if (name == null) {
            name = "限制线";
        }
        LimitLine llXAxis = new LimitLine(value, name);

        // A color of -1 is treated as unset, so the library default colors stay for both the line
        // and its text.
        if (color != -1) {
            llXAxis.setLineColor(color);
            llXAxis.setTextColor(color);
        }

        if (isDashedLine) {
            // The dash pattern is 10 px on and 10 px off, with no phase shift.
            llXAxis.enableDashedLine(10f, 10f, 0f);
        } else {
            llXAxis.disableDashedLine();
        }

        AxisBase leftAxis = lineChart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(llXAxis);
        lineChart.invalidate();
    }

    private static final String AXIS_TEXT_COLOR = "#80FFFFFF";

    public static void setLineData(LineChart lineChart, List<Entry> entryList, LineDataSet.Mode mode, int color,
                                   Drawable drawable, int type) {
        // With existing data, only the entries are replaced. Mode, color and drawable are ignored,
        // and only TYPE_SINGLE updates setDrawCircles and the two colors.
        LineData currentData = lineChart.getData();

        if (currentData != null && lineChart.getData().getDataSetCount() > 0) {
            LineDataSet set = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            set.setValues(entryList);


            if (type == TYPE_SINGLE) {
                // In single mode, circles appear only when there is exactly one point, because a
                // lone point draws no line segment and would otherwise be invisible.
                set.setDrawCircles(entryList.size() == 1);

                set.setCircleHoleColor(Color.parseColor("#4ED1EF"));
                set.setCircleColor(Color.parseColor("#4ED1EF"));
            }

            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
            lineChart.invalidate();
        } else {
            LineDataSet set = new LineDataSet(entryList, "");

            set.setColor(color);
            set.setLineWidth(2f);

            set.setMode(mode);

            // New data sets draw point circles only in LINEAR mode, except that the TYPE_SINGLE
            // case below turns them on for a single point.
            set.setDrawCircles(mode == LineDataSet.Mode.LINEAR);

            switch (type) {
                case TYPE_DEFAULT:
                    // Outer and hole radius differ, so a ring is drawn; the SPECIAL sizes are
                    // smaller for its denser 30-point axis.
                    set.setCircleRadius(6f);
                    set.setCircleHoleRadius(4f);
                    break;
                case TYPE_SPECIAL:
                    set.setCircleRadius(3.6f);
                    set.setCircleHoleRadius(2.5f);
                    break;
                case TYPE_SINGLE:
                    if (entryList.size() == 1) {
                        set.setCircleHoleRadius(3f);

                        set.setCircleHoleColor(Color.parseColor("#4ED1EF"));
                        set.setCircleColor(Color.parseColor("#4ED1EF"));
                        set.setDrawCircles(true);
                    }
                    break;
            }

            // These run after the switch and set both colors for every type, so the circle colors
            // chosen inside the switch make no difference.
            set.setCircleColor(Color.parseColor("#4ED1EF"));
            set.setCircleHoleColor(Color.parseColor("#4ED1EF"));

            set.setDrawValues(false);

            // Highlighting is off here, and touch is already disabled in setup.
            set.setHighlightEnabled(false);

            // The setFillFormatter callback reads lineChart.getAxisLeft().getAxisMinimum() each time it is invoked, not once
            // here.
            if (drawable != null) {
                // The area under the line is filled with the drawable down to the left axis
                // minimum, so the fill follows the axis bottom when it moves above zero.
                set.setDrawFilled(true);

                set.setFillDrawable(drawable);
                set.setFillFormatter((dataSet, dataProvider) -> lineChart.getAxisLeft().getAxisMinimum());
            }

            LineData lineData = new LineData(set);

            lineChart.setData(lineData);
            lineChart.invalidate();
        }
    }

    /**
     * Same as setLineDataWithType with TYPE_DEFAULT.
     */
    public static void setLineDataDefault(LineChart lineChart, List<Entry> entryList, LineDataSet.Mode mode,
                                          Drawable drawable) {
        setLineDataWithType(lineChart, entryList, mode, drawable, TYPE_DEFAULT);
    }

    /**
     * Draws the line in the fixed cyan #4ED1EF, the same color used for the circles in
     * setLineData.
     */
    public static void setLineDataWithType(LineChart lineChart, List<Entry> entryList, LineDataSet.Mode mode,
                                           Drawable drawable, int type) {
        int color = Color.parseColor("#4ED1EF");
        setLineData(lineChart, entryList, mode, color, drawable, type);
    }

}
