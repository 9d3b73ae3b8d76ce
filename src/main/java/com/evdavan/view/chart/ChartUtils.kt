/*
 * Configures MPAndroidChart bar and line charts with a shared look on a dark background and fills
 * them with data. The init methods run first: they style the axes, fix the x range for the week or
 * month layouts, install custom renderers and, when labels are given, map each x index to a label.
 * The set methods then build a single data set on the first call. When the chart already holds
 * data, they swap only the values of data set 0 and notify the chart. Each set call replays a 500
 * ms Y animation and ends with invalidate.
 */
package com.evdavan.view.chart

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.model.GradientColor
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler

object ChartUtils {
    /**
     * These are the dataType values the init methods read. 0 is also the default argument, so
     * callers that pass nothing get the week layout.
     */
    const val TYPE_MONTH = 1
    const val TYPE_WEEK = 0

    private const val COLOR_WHITE_50 = "#80FFFFFF"


    /**
     * Call this before the set methods, since it installs the renderer and axis range the bars are
     * drawn with. monthCount is read only for TYPE_MONTH, and allRound is handed unchanged to
     * RoundedBarChartRenderer2.
     */
    fun initBarChart(
        barChart: BarChart,
        xData: MutableList<String>,
        dataType: Int = 0,
        allRound: Boolean = false,
        monthCount: Int = 30
    ) {
        barChart.setDrawGridBackground(false)
        barChart.setScaleEnabled(false)//缩放
        barChart.setDoubleTapToZoomEnabled(false)//双击缩放
        barChart.setDrawBorders(false) //隐藏边框

        val description = Description()
        description.setEnabled(false)
        barChart.setDescription(description)

        val pointLegend = barChart.getLegend()
        pointLegend.setEnabled(false)

        val axisLeft = barChart.getAxisLeft()
        val axisRight = barChart.getAxisRight()
        val xAxis = barChart.getXAxis()
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM) //设置X轴在底部
        xAxis.setTextColor(Color.parseColor(COLOR_WHITE_50))
        xAxis.setTextSize(12f)
        xAxis.setDrawLabels(true)
        // Vertical grid lines are drawn for every dataType except 0, so the week layout has none.
        xAxis.setDrawGridLines(dataType != 0)
        xAxis.setGridColor(Color.parseColor("#1AD8D8D8"))
        xAxis.setDrawAxisLine(true)
        xAxis.setAxisLineColor(Color.parseColor("#1AD8D8D8"))
        xAxis.setYOffset(10f)

        axisLeft.setGridColor(Color.parseColor("#1AD8D8D8"))
        axisLeft.setDrawGridLines(true)

        axisLeft.setDrawAxisLine(false)
        axisLeft.setTextColor(Color.parseColor(COLOR_WHITE_50))
        axisLeft.setTextSize(12f)
        axisLeft.setXOffset(15f)
        axisLeft.removeAllLimitLines()

        //这里设置为false为了隐藏y轴
        axisRight.setDrawAxisLine(false)
        axisRight.setEnabled(false)

        // With the minimum pinned at 0 and granularity 1, y labels never go below zero and never
        // step by less than one unit.
        axisLeft.setAxisMinimum(0.0f)
        axisLeft.setGranularity(1f)

        xAxis.setGranularity(1f)

        barChart.setExtraTopOffset(30f)
        barChart.setExtraRightOffset(25f)

        // Half a unit of padding on each side keeps the first and last bars whole: with monthCount
        // 30 the axis spans -0.5 to 30.5, which leaves room for indices 0 to 30. A dataType other
        // than 0 or 1 skips both branches and leaves the x range to the data.
        if (dataType == TYPE_MONTH) {
            xAxis.setAxisMinimum(-0.5f)
            xAxis.setAxisMaximum(monthCount + 0.5f)
            xAxis.setLabelCount(7)
            barChart.setExtraBottomOffset(10f)
        }
        //自定义CustomXAXisRenderer，用于X轴多行显示
        if (dataType == TYPE_WEEK) {
            // Seven slots, indices 0 to 6. The larger bottom offset leaves room for the labels
            // split on newlines by CustomXAxisRenderer.
            xAxis.setAxisMinimum(-0.5f)
            xAxis.setAxisMaximum(6.5f)
            val handler: ViewPortHandler = barChart.getViewPortHandler()
            val transformer: Transformer = barChart.getTransformer(YAxis.AxisDependency.LEFT)
            barChart.setXAxisRenderer(CustomXAxisRenderer(handler, xAxis, transformer))
            barChart.setExtraBottomOffset(30f)
        }

        // With an empty list the default numeric labels stay. Otherwise index i shows xData[i],
        // and indices outside the list get an empty label.
        if (xData.size > 0) {
            xAxis.setValueFormatter(IndexAxisValueFormatter(xData))
        }
        barChart.setRenderer(
            RoundedBarChartRenderer2(barChart, barChart.getAnimator(), barChart.getViewPortHandler(), allRound)
        )
    }


    /**
     * Styling is the same as initBarChart, except the left axis has no minimum of 0, so it may
     * start below zero. CircleLineChartRenderer is installed for every dataType.
     */
    fun initLineChart(
        lineChart: LineChart,
        xData: MutableList<String>, dataType: Int = 0,
        monthCount: Int = 30
    ) {
        lineChart.setDrawGridBackground(false)
        lineChart.setScaleEnabled(false)//缩放
        lineChart.setTouchEnabled(true)
        lineChart.setDoubleTapToZoomEnabled(false)//双击缩放
        lineChart.setDrawBorders(false) //隐藏边框
        val description = Description()
        description.setEnabled(false)
        lineChart.setDescription(description)

        val pointLegend = lineChart.getLegend()
        pointLegend.setEnabled(false)

        val axisLeft = lineChart.getAxisLeft()
        val axisRight = lineChart.getAxisRight()
        val xAxis = lineChart.getXAxis()
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM) //设置X轴在底部
        xAxis.mAxisMaximum = 7f
        xAxis.setTextColor(Color.parseColor(COLOR_WHITE_50))
        xAxis.setTextSize(12f)
        xAxis.setDrawLabels(true)
        xAxis.setDrawGridLines(dataType != 0)
        xAxis.setGridColor(Color.parseColor("#1AD8D8D8"))
        xAxis.setDrawAxisLine(true)
        xAxis.setAxisLineColor(Color.parseColor("#1AD8D8D8"))
        xAxis.setYOffset(10f)

        axisLeft.setDrawGridLines(true)
        axisLeft.setGridColor(Color.parseColor("#1AD8D8D8"))
        axisLeft.setDrawAxisLine(false)
        axisLeft.setTextColor(Color.parseColor(COLOR_WHITE_50))
        axisLeft.setTextSize(12f)
        axisLeft.setXOffset(15f)

        //这里设置为false为了隐藏y轴
        axisRight.setDrawAxisLine(false)
        axisRight.setEnabled(false)

        axisLeft.setGranularity(1f)
        xAxis.setGranularity(1f)

        lineChart.setExtraTopOffset(30f)
        lineChart.setExtraRightOffset(25f)


        if (dataType == TYPE_MONTH) {
            xAxis.setAxisMinimum(-0.5f)
            xAxis.setAxisMaximum(monthCount + 0.5f)
            xAxis.setLabelCount(7)
            lineChart.setExtraBottomOffset(10f)
        }
        //自定义CustomXAXisRenderer，用于X轴多行显示
        if (dataType == TYPE_WEEK) {
            xAxis.setAxisMinimum(-0.5f)
            xAxis.setAxisMaximum(6.5f)
            val handler: ViewPortHandler = lineChart.getViewPortHandler()
            val transformer: Transformer = lineChart.getTransformer(YAxis.AxisDependency.LEFT)
            lineChart.setXAxisRenderer(CustomXAxisRenderer(handler, xAxis, transformer))
            lineChart.setExtraBottomOffset(30f)
        }

        val size = xData.size
        lineChart.setRenderer(
            CircleLineChartRenderer(lineChart, lineChart.getAnimator(), lineChart.getViewPortHandler())
        )

        if (size > 0) {
            xAxis.setValueFormatter(IndexAxisValueFormatter(xData))
        }
    }

    fun setBarChartData(
        barChart: BarChart,
        list: MutableList<BarEntry>,
        startColor: Int,
        endColor: Int,
        barWidth: Float = 0.4f
    ) {
        barChart.animateY(500)

        // On reuse, only the entries of data set 0 change, so startColor, endColor and barWidth
        // take effect only when the set is first built. Data set 0 must be a BarDataSet or the
        // cast throws. Both notifies are needed: the first recomputes the data's min and max, and
        // the second lets the chart recompute axes and offsets.
        if (barChart.data != null && barChart.data.getDataSetCount() > 0) {

            val set1 = barChart.data.getDataSetByIndex(0) as BarDataSet

            set1.setValues(list)

            barChart.data.notifyDataChanged()
            barChart.notifyDataSetChanged()

        } else {

            val data = BarData()

            val set1 = BarDataSet(list, "barChart")
            set1.setDrawValues(false)
            data.setBarWidth(barWidth)

            // A single gradient from startColor to endColor is applied to every bar in the set.
            set1.setGradientColor(startColor, endColor)

            data.addDataSet(set1)
            barChart.setData(data)
        }
        barChart.invalidate()
    }

    /**
     * This works like setBarChartData, except the gradient is passed as a one-item GradientColor
     * list rather than as a start and end pair.
     */
    fun setBarChartLawData(
        barChart: BarChart,
        list: MutableList<BarEntry>,
        startColor: Int,
        endColor: Int,
        barWidth: Float = 0.4f
    ) {
        barChart.animateY(500)
        if (barChart.data != null && barChart.data.getDataSetCount() > 0) {
            val set1 = barChart.data.getDataSetByIndex(0) as BarDataSet
            set1.setValues(list)

            barChart.data.notifyDataChanged()
            barChart.notifyDataSetChanged()
        } else {

            val data: BarData
            data = BarData()
            val set1: BarDataSet
            set1 = BarDataSet(list, "barChart")
            set1.setDrawValues(false)
            data.setBarWidth(barWidth)
            set1.setGradientColors(mutableListOf(GradientColor(startColor, endColor)))

            data.addDataSet(set1)
            barChart.setData(data)
        }
        barChart.invalidate()
    }

    /**
     * Bars get color 0, which is fully transparent, so only each entry's icon shows, shifted by 5
     * along y. Unlike the other set methods, the reuse path here also reapplies the icon and
     * highlight settings.
     */
    fun setBarExpressionChartData(barChart: BarChart, list: MutableList<BarEntry>) {
        barChart.animateY(500)
        val data: BarData
        if (barChart.data != null && (barChart.data.getDataSetCount() > 0)) {
            val set1 = barChart.data.getDataSetByIndex(0) as BarDataSet
            set1.setValues(list)
            data = barChart.data
            set1.setDrawIcons(true);
            // With highlighting off, tapping a bar marks nothing.
            set1.setHighlightEnabled(false)
            val w = MPPointF(0f,5f)
            set1.setIconsOffset(w)
            data.notifyDataChanged()
            barChart.notifyDataSetChanged()
        } else {
            data = BarData()
            val set1: BarDataSet
            set1 = BarDataSet(list, "barChart")
            set1.setDrawValues(false)
            set1.setDrawIcons(true);
            val w1 = MPPointF(0f,5f)
            set1.setIconsOffset(w1)
            set1.setHighlightEnabled(false)
            set1.setColors(0)
            data.addDataSet(set1)
            barChart.setData(data)
        }
        barChart.invalidate()
    }


    fun setLineChartData(
        chart: LineChart,
        values: MutableList<Entry>,
        mode: LineDataSet.Mode,
        lineColor: Int,
        fillDrawable: Drawable,
        dataType:Int = 0
    ) {
        chart.animateY(500)
        // On reuse, only the values are replaced and circles and value text are re-set, so
        // lineColor, mode, fillDrawable and dataType apply only when the set is first built.
        if (chart.data != null && (chart.data.getDataSetCount() > 0)) {
            //如果数组不是空，则进行数据的赋值
            val set1 = chart.data.getDataSetByIndex(0) as LineDataSet

            set1.setValues(values)
            set1.setDrawCircles(true)
            set1.setDrawValues(false)

            chart.data.notifyDataChanged()
            chart.notifyDataSetChanged()
        } else {
            //否则进行数组的创建
            val set1 = LineDataSet(values, "")
            set1.setColor(lineColor)

            set1.setLineWidth(2f)

            set1.setMode(mode)

            set1.setDrawCircles(mode == LineDataSet.Mode.LINEAR)
            // dataType picks the point size. 0 gives radius 6 with a hole of 4, and 1 gives 3.6
            // with 2.5. Any other value keeps the library defaults.
            when(dataType) {
                0 -> {
                    set1.setCircleRadius(6f)
                    set1.setCircleHoleRadius(4f)
                }
                1 -> {
                    set1.setCircleRadius(3.6f)
                    set1.setCircleHoleRadius(2.5f)
                }
            }

            set1.setCircleColor(Color.parseColor("#202E3F"))
            set1.setCircleHoleColor(Color.parseColor("#4ED1EF"))
            set1.setDrawCircles(true)
            set1.setDrawValues(false)
            set1.setDrawHorizontalHighlightIndicator(false)
            set1.setDrawFilled(true)
            // Highlight color 0 is transparent, and the horizontal indicator is switched off, so a
            // tapped point shows no highlight lines.
            set1.setHighLightColor(0)
            set1.setFillDrawable(fillDrawable)
            // The fill's lower edge is read from the left axis minimum each time the fill is
            // drawn. This lets the shaded area reach the bottom of the axis even after the y range
            // changes.
            set1.setFillFormatter { _, _ ->
                chart.getAxisLeft().getAxisMinimum()
            }
            chart.setData(LineData(set1))
        }

        chart.invalidate()
    }
}
