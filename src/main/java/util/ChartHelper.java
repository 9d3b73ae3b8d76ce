package util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import b.b.a.a.c.h;
import b.b.a.a.k.k;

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

/**
 * Shared setup for bar and line charts. Both variants disable touch, the description and the
 * legend, hide the right axis and use the same color values.
 */
public class ChartHelper {

    /**
     * Any type other than TYPE_DEFAULT passes true to xAxis.l0. TYPE_SPECIAL adds a fixed x range
     * of width 30. TYPE_SINGLE only changes line data styling.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SPECIAL = 1;
    public static final int TYPE_SINGLE = 2;

    /**
     * Shared by all charts. Each layout callback overwrites it just before use, so it holds the
     * value of whichever chart ran last.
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

        barChart.m(1000);
        barChart.h(1000);

        barChart.getLegend().setEnabled(false);

        YAxis axisLeft = barChart.getAxisLeft();
        YAxis axisRight = barChart.getAxisRight();
        XAxis xAxis = barChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.h(Color.parseColor(AXIS_TEXT_COLOR));
        xAxis.i(12f);

        xAxis.o0(true);
        xAxis.l0(type != TYPE_DEFAULT);
        // #AARRGGBB form: alpha 0x1A is about 10% opacity.
        xAxis.s0(Color.parseColor("#1AD8D8D8"));
        xAxis.k0(true);
        xAxis.c0(Color.parseColor("#1AD8D8D8"));

        xAxis.l(10f);

        axisLeft.l0(true);
        axisLeft.s0(Color.parseColor("#1AD8D8D8"));
        axisLeft.k0(false);
        axisLeft.h(Color.parseColor(AXIS_TEXT_COLOR));
        axisLeft.i(12f);
        axisLeft.k(15f);
        axisRight.k0(false);
        axisRight.setEnabled(false);

        axisLeft.c1(true);

        // Spans -0.5 to 29.5, a width of 30. The line variant passes 0 to 29 instead.
        if (type == TYPE_SPECIAL) {
            xAxis.i0(-0.5f);
            xAxis.g0(29.5f);
            xAxis.y0(30);
        }

        xAxis.q0(1f);

        // Labels, the multi-line renderer and the 30 extra bottom offset are installed only for a
        // non-null, non-empty list.
        if (showLabelList != null && showLabelList.size() > 0) {
            xAxis.C0(new h(showLabelList));
            barChart.setXAxisRenderer(new MultiLineXAxisRenderer(barChart.getViewPortHandler(), xAxis,
                    barChart.a(YAxis.AxisDependency.LEFT)));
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

        lineChart.m(1000);
        lineChart.h(1000);

        YAxis axisLeft = lineChart.getAxisLeft();
        YAxis axisRight = lineChart.getAxisRight();
        XAxis xAxis = lineChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.h(Color.parseColor(AXIS_TEXT_COLOR));
        xAxis.i(12f);
        xAxis.o0(true);
        xAxis.l(10f);

        xAxis.l0(type != TYPE_DEFAULT);
        xAxis.s0(Color.parseColor("#1AD8D8D8"));
        xAxis.k0(true);
        xAxis.c0(Color.parseColor("#1AD8D8D8"));

        axisLeft.l0(true);
        axisLeft.s0(Color.parseColor("#1AD8D8D8"));
        axisLeft.k0(false);
        axisLeft.h(Color.parseColor(AXIS_TEXT_COLOR));
        axisLeft.i(12f);
        axisLeft.k(15f);
        axisRight.k0(false);
        axisRight.setEnabled(false);

        axisLeft.c1(false);

        xAxis.q0(1f);
        axisLeft.q0(1f);

        if (type == TYPE_SPECIAL) {
            xAxis.i0(0f);
            xAxis.g0(29f);
            xAxis.y0(30);
        }

        // showLabelList must not be null here. The bar variant checks for null but this one does
        // not.
        if (showLabelList.size() > 0) {
            xAxis.C0(new h(showLabelList));
            lineChart.setXAxisRenderer(new MultiLineXAxisRenderer(lineChart.getViewPortHandler(),
                    xAxis, lineChart.a(YAxis.AxisDependency.LEFT)));
            lineChart.setExtraBottomOffset(30f);
        }
    }

    public static void setBarData(BarChart barChart, List<BarEntry> barEntryList, int colorStart, int colorEnd) {
        setBarDataWithMode(barChart, barEntryList, colorStart, colorEnd, false);
    }

    /**
     * When data exists, only the first data set's entries are replaced, so colorStart and colorEnd
     * apply only when the chart is first filled.
     */
    public static void setBarDataWithMode(BarChart barChart, List<BarEntry> barEntryList, int colorStart, int colorEnd, boolean isWeekData) {
        if (barChart.getData() != null && barChart.getData().m() > 0) {
            BarDataSet set = (BarDataSet) barChart.getData().k(0);
            set.Q1(barEntryList);
            BarData data = barChart.getData();

            data.E();
            barChart.O();
            barChart.invalidate();

            // bar width is set once the chart has been laid out and its content width is known
            if (isWeekData) {
                // Week data scales with entry count: 7 entries give 7 * k.e(16f) / viewportScale.
                // Other data uses a constant 30 * k.e(5f) / viewportScale.
                ColorUtil.runOnGlobalLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().k();
                    float width = barEntryList.size() * k.e(16f) / viewportScale;
                    data.T(width);
                    barChart.O();
                });
            } else {
                ColorUtil.runOnGlobalLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().k();
                    data.T((30 * k.e(5f)) / viewportScale);
                    barChart.O();

                });
            }
        } else {
            BarData data = new BarData();
            BarDataSet set = new BarDataSet(barEntryList, "barChart");
            set.c1(false);
            set.I1(colorStart, colorEnd);
            data.a(set);

            // Data is attached before the layout callback is queued, because that callback
            // refreshes the chart with O().
            barChart.setData(data);

            if (isWeekData) {
                ColorUtil.runOnGlobalLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().k();
                    float width = barEntryList.size() * k.e(16f) / viewportScale;
                    data.T(width);
                    barChart.O();

                });
            } else {
                ColorUtil.runOnGlobalLayout(barChart, () -> {
                    viewportScale = barChart.getViewPortHandler().k();
                    data.T((30 * k.e(5f)) / viewportScale);
                    barChart.O();


                });
            }

            barChart.invalidate();
        }
    }

    /**
     * A null name becomes a fixed default label. Color -1 keeps the limit line's own colors, and
     * since -1 equals Color.WHITE, opaque white cannot be requested.
     */
    public static void addLimitLine(LineChart lineChart, float value, String name, int color,
                                    boolean isDashedLine) {
        if (name == null) {
            name = "限制线";
        }
        LimitLine llXAxis = new LimitLine(value, name);

        if (color != -1) {
            llXAxis.y(color);
            llXAxis.h(color);
        }

        if (isDashedLine) {
            llXAxis.enableDashedLine(10f, 10f, 0f);
        } else {
            llXAxis.disableDashedLine();
        }

        AxisBase leftAxis = lineChart.getAxisLeft();
        leftAxis.Y();
        leftAxis.m(llXAxis);
        lineChart.invalidate();
    }

    /**
     * #AARRGGBB form: alpha 0x80 is about 50% opacity white.
     */
    private static final String AXIS_TEXT_COLOR = "#80FFFFFF";

    public static void setLineData(LineChart lineChart, List<Entry> entryList, LineDataSet.Mode mode, int color,
                                   Drawable drawable, int type) {
        // With existing data, only the entries are replaced. Mode, color and drawable are ignored,
        // and only TYPE_SINGLE updates x2 and the two colors.
        com.github.mikephil.charting.data.k currentData = lineChart.getData();

        if (currentData != null && lineChart.getData().m() > 0) {
            LineDataSet set = (LineDataSet) lineChart.getData().k(0);
            set.Q1(entryList);


            if (type == TYPE_SINGLE) {
                // x2 is on exactly when a single entry remains.
                set.x2(entryList.size() == 1);

                set.r2(Color.parseColor("#4ED1EF"));
                set.n2(Color.parseColor("#4ED1EF"));
            }

            lineChart.getData().E();
            lineChart.O();
            lineChart.invalidate();
        } else {
            LineDataSet set = new LineDataSet(entryList, "");

            set.y1(color);
            set.g2(2f);

            set.z2(mode);

            // Linear mode passes true to x2. Other modes pass false unless TYPE_SINGLE with
            // exactly one entry overrides it below.
            set.x2(mode == LineDataSet.Mode.LINEAR);

            // Unknown type values set no sizes. TYPE_SINGLE with more than one entry also keeps
            // the defaults.
            switch (type) {
                case TYPE_DEFAULT:
                    set.t2(6f);
                    set.s2(4f);
                    break;
                case TYPE_SPECIAL:
                    set.t2(3.6f);
                    set.s2(2.5f);
                    break;
                case TYPE_SINGLE:
                    if (entryList.size() == 1) {
                        set.s2(3f);

                        set.r2(Color.parseColor("#4ED1EF"));
                        set.n2(Color.parseColor("#4ED1EF"));
                        set.x2(true);
                    }
                    break;
            }

            // These run after the switch for every type, so they override any earlier color. The
            // TYPE_SINGLE calls set the same value.
            set.n2(Color.parseColor("#4ED1EF"));
            set.r2(Color.parseColor("#4ED1EF"));

            set.c1(false);

            set.b(false);

            // The y2 callback reads lineChart.getAxisLeft().w() each time it is invoked, not once
            // here.
            if (drawable != null) {
                set.q0(true);

                set.f2(drawable);
                set.y2((dataSet, dataProvider) -> lineChart.getAxisLeft().w());
            }

            LineData lineData = new LineData(set);

            lineChart.setData(lineData);
            lineChart.invalidate();
        }
    }

    public static void setLineDataDefault(LineChart lineChart, List<Entry> entryList, LineDataSet.Mode mode,
                                          Drawable drawable) {
        setLineDataWithType(lineChart, entryList, mode, drawable, TYPE_DEFAULT);
    }

    /**
     * Always uses the fixed color #4ED1EF, whatever the chart.
     */
    public static void setLineDataWithType(LineChart lineChart, List<Entry> entryList, LineDataSet.Mode mode,
                                           Drawable drawable, int type) {
        int color = Color.parseColor("#4ED1EF");
        setLineData(lineChart, entryList, mode, color, drawable, type);
    }

}
