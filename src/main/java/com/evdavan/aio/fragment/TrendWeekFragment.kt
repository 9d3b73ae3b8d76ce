/*
 * Shows one Sunday-to-Saturday week of sleep statistics as averages and a series of MPAndroidChart
 * bar and line charts, with arrows to step between weeks. The Calendar field cal anchors the shown
 * week, and loadingData, monitorBoundary, next and previous each move it back to that week's
 * Sunday to get the start and forward six days for the label. Subscribers get week data through
 * LiveData from TrendWeekViewModel, which calls onEntityChanged and then initData. The earliest
 * recorded time goes to onEarliestTimeChanged, which sets the arrows and the button through
 * monitorBoundary. Users without VIP see TrendSimulationUtils data and cannot navigate.
 */
package com.evdavan.aio.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.evdavan.aio.R
import com.evdavan.aio.activity.MainActivity
import com.evdavan.aio.activity.MainTab
import com.evdavan.aio.bean.TrendEntity
import com.evdavan.aio.bean.UpdateEvent
import com.evdavan.aio.record.RecordFragment
import com.evdavan.aio.viewmodel.TrendWeekViewModel
import com.evdavan.aio.vip.VipSettings
import com.evdavan.view.chart.ChartUtils
import com.evdavan.view.chart.IconXAxisRenderer
import com.evdavan.view.chart.MyMarkerView
import com.evdavan.view.chart.RoundedBarChartRenderer
import com.evdavan.view.chart.RoundNegativeBarChartRenderer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import util.DialogUtil
import util.DisplayTextUtil
import util.NotificationHelper
import util.TimeFormatter
import util.TrendSimulationUtils
import util.android.widget.RoundRectLayout
import java.util.Calendar
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Open so a subclass can override loadingData, monitorBoundary, next, previous and the empty
 * showDiffView hook.
 */
open class TrendWeekFragment : CommonFragment() {
    private lateinit var yTitle: MutableList<String>
    private lateinit var chartDurChart: BarChart
    private lateinit var chartDurTitle: TextView
    private lateinit var chartLawChart: BarChart
    private lateinit var chartLawTitle: TextView
    private lateinit var chartStartChart: LineChart
    private lateinit var chartStartTitle: TextView
    private lateinit var chartEndChart: LineChart
    private lateinit var chartEndTitle: TextView
    private lateinit var chartEfficiencyChart: LineChart
    private lateinit var chartEfficiencyTitle: TextView
    private lateinit var chartDiffTitle: TextView
    private lateinit var chartDiffChart: BarChart
    private lateinit var chartTargetTitle: TextView
    private lateinit var chartTargetChart: BarChart
    private lateinit var chartFeelingTitle: TextView
    private lateinit var chartFeelingChart: BarChart
    private lateinit var chartNoiseTitle: TextView
    private lateinit var chartNoiseChart: BarChart
    private lateinit var chartNoteTitle: TextView
    private lateinit var chartNoteChart: BarChart
    /**
     * True while the shown week was moved back one day automatically because today is Sunday.
     * onEntityChanged clears it and moves forward again when that week has no data.
     */
    var defaultPrevious = false
    /**
     * Set by next and previous and cleared in onEntityChanged. A second arrow tap while a week is
     * loading is ignored.
     */
    var loading = false
    /**
     * Makes onResume run the first load only once. Later reloads come from the EventBus events.
     */
    private var isLoad = false
    /**
     * Anchor of the displayed week. After each load or step it sits on that week's Saturday, so
     * adding or subtracting 7 days always lands in the adjacent week.
     */
    protected val cal: Calendar = Calendar.getInstance()
    /**
     * Starts at the current time, so until the model reports an earlier one, isEarliestWeek treats
     * the current week as the earliest and hides the previous arrow.
     */
    private var earliestTime = System.currentTimeMillis()
    protected lateinit var previous: ImageView
    protected lateinit var next: ImageView
    protected lateinit var time: TextView
    /**
     * Note-chart icons in the order built in createView, handed to IconXAxisRenderer in initData.
     */
    private lateinit var icons: MutableList<Drawable>

    protected lateinit var model: TrendWeekViewModel

    override fun getContentViewLayoutRes(): Int {
        return R.layout.trend_week_fragment
    }

    /**
     * Order matters: icons and the model must exist before initView wires the click handlers that
     * can reach loadingData and initData.
     */
    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?) {
        val tmp_icons = mutableListOf(
            resources.getDrawable(R.drawable.vip_sleeping_fragment_note_bathroom, requireContext().theme),
            resources.getDrawable(R.drawable.vip_sleeping_fragment_note_drink, requireContext().theme),
            resources.getDrawable(R.drawable.vip_sleeping_fragment_note_sex, requireContext().theme),
            resources.getDrawable(R.drawable.vip_sleeping_fragment_note_dream, requireContext().theme),
            resources.getDrawable(R.drawable.vip_sleeping_fragment_note_baby, requireContext().theme)
        )
        icons = tmp_icons
        // Paired with the unregister in onDestroy, so the @Subscribe handlers below receive events
        // only while the fragment is alive.
        EventBus.getDefault().register(this)
        yTitle = mutableListOf(
            "",
            "terrible",
            "tired",
            "fine",
            "good",
            "v\ng",
            ""
        )
        // Scoped to this fragment, so the ViewModel and its LiveData outlive view rebuilds but not
        // the fragment.
        model = ViewModelProvider(this).get(TrendWeekViewModel::class.java)
        initView()
    }

    /**
     * Suppresses the lint warning for looking up the same ids (title, bar_chart, line_chart)
     * repeatedly; each lookup is scoped to a different chart container, so they resolve to
     * different views.
     */
    @SuppressLint("CutPasteId")
    private fun initView() {
        empty = findViewById(R.id.empty)
        historyLayout = findViewById(R.id.history_layout)
        scoreAverage = findViewById(R.id.score_average)
        durationAverage = findViewById(R.id.duration_average)
        sleepTimeAverage = findViewById(R.id.sleep_time_average)
        wakeUpAverage = findViewById(R.id.wake_up_average)
        sleepEfficiencyAverage = findViewById(R.id.sleep_efficiency_average)
        sleepCount = findViewById(R.id.sleep_count)

        previous = findViewById(R.id.previous)
        next = findViewById(R.id.next)
        time = findViewById(R.id.time)
        buttonContainer = findViewById(R.id.button_container)

        // Each chart block is an included layout sharing child ids, so the title and chart are
        // found inside their own container; the !! turns a missing child into an immediate crash.
        chartDurTitle = findViewById<View>(R.id.chart_dur).findViewById(R.id.title)!!
        chartDurChart = findViewById<View>(R.id.chart_dur).findViewById(R.id.bar_chart)!!
        chartDurTitle.setText(R.string.history_chart_sleep_duration)

        chartLawTitle = findViewById<View>(R.id.chart_law).findViewById(R.id.title)!!
        chartLawChart = findViewById<View>(R.id.chart_law).findViewById(R.id.bar_chart)!!
        chartLawTitle.setText(R.string.history_chart_sleep_regularity)

        chartStartTitle = findViewById<View>(R.id.chart_start).findViewById(R.id.title)!!
        chartStartChart = findViewById<View>(R.id.chart_start).findViewById(R.id.line_chart)!!
        chartStartTitle.setText(R.string.history_chart_sleep_time)

        chartEndTitle = findViewById<View>(R.id.chart_end).findViewById(R.id.title)!!
        chartEndChart = findViewById<View>(R.id.chart_end).findViewById(R.id.line_chart)!!
        chartEndTitle.setText(R.string.history_chart_wake_up_time)

        chartEfficiencyTitle = findViewById<View>(R.id.chart_efficiency).findViewById(R.id.title)!!
        // Only the efficiency chart shows its help icon; tapping it opens a DialogUtil dialog
        // titled with the efficiency chart string and the efficiency_help text.
        helpEfficiency = findViewById<View>(R.id.chart_efficiency).findViewById(R.id.help)!!
        helpEfficiency.setVisibility(View.VISIBLE)
        chartEfficiencyChart = findViewById<View>(R.id.chart_efficiency).findViewById(R.id.line_chart)!!
        chartEfficiencyTitle.setText(R.string.history_chart_efficiency)
        helpEfficiency.setOnClickListener { v ->
            DialogUtil.showDialog(
                requireActivity(),
                R.string.history_chart_efficiency,
                R.string.efficiency_help,
                -1,
                R.string.sleeping_activity_low_battery_button,
                -1,
                R.color.dialog_btn_text,
                R.color.base_dlg_bg, true, null, null
            )
        }

        chartDiffTitle = findViewById<View>(R.id.chart_diff).findViewById(R.id.title)!!
        chartDiffChart = findViewById<View>(R.id.chart_diff).findViewById(R.id.bar_chart)!!
        chartDiffTitle.setText(R.string.history_chart_sleep_debt_surplus)

        chartTargetTitle = findViewById<View>(R.id.chart_target).findViewById(R.id.title)!!
        chartTargetChart = findViewById<View>(R.id.chart_target).findViewById(R.id.bar_chart)!!
        chartTargetTitle.setText(R.string.history_chart_sleep_goal)

        chartFeelingTitle = findViewById<View>(R.id.chart_feeling).findViewById(R.id.title)!!
        chartFeelingChart = findViewById<View>(R.id.chart_feeling).findViewById(R.id.bar_chart)!!
        chartFeelingTitle.setText(R.string.history_chart_feeling)

        chartNoiseTitle = findViewById<View>(R.id.chart_noise).findViewById(R.id.title)!!
        chartNoiseChart = findViewById<View>(R.id.chart_noise).findViewById(R.id.bar_chart)!!
        chartNoiseTitle.setText(R.string.history_chart_noise)

        chartNoteTitle = findViewById<View>(R.id.chart_note).findViewById(R.id.title)!!
        chartNoteChart = findViewById<View>(R.id.chart_note).findViewById(R.id.bar_chart)!!
        chartNoteTitle.setText(R.string.history_chart_sleep_notes)

        // The button is shown only for the current week (see monitorBoundary) and switches
        // MainActivity to the sleep tab.
        buttonContainer.setOnClickListener { v ->
            (requireActivity() as MainActivity).setCurrentTab(MainTab.SLEEP)
        }

        // Navigation is a VIP feature; for other users both arrows do nothing, and loadingData
        // shows simulated data.
        previous.setOnClickListener { v ->
            if (!VipSettings.isVip()) return@setOnClickListener
            previous()
        }

        next.setOnClickListener { v ->
            if (!VipSettings.isVip()) return@setOnClickListener
            next()
        }
    }

    /**
     * Stops delivery of UpdateEvent and SectionEvent once the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Called on the main thread for any UpdateEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: UpdateEvent) {
        // Resets the earliest time to 0 before reloading. postValue applies the value
        // asynchronously, so the earliestTime observer set up in loadingData fires after this call
        // returns.
        model.earliestTime.postValue(0L)
        // Because cal still sits on the shown week's Saturday, this reloads the week currently on
        // screen, not today's week.
        loadingData()
    }

    /**
     * Performs the first load lazily on the first resume rather than in createView. Returning to
     * the fragment later does not reload.
     */
    override fun onResume() {
        super.onResume()
        if (!isLoad) {
            isLoad = true
            loadingData()
        }
    }

    /**
     * Same reset-and-reload as for UpdateEvent, for RecordFragment.SectionEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: RecordFragment.SectionEvent) {
        model.earliestTime.postValue(0L)
        loadingData()
    }

    /**
     * Builds today's week window from Sunday at 00:00:01.001 to Saturday at 23:59:59 and reports
     * whether the given time falls inside it. monitorBoundary passes cal, which sits on the shown
     * week's Saturday at 00:00:01.001, so the check is true only when the shown week is this week.
     */
    private fun isCurrentWeek(timeInMillis: Long): Boolean {
        ("isCurrentWeek, timeInMillis:" + TimeFormatter.slashDateTimeFormat.format(timeInMillis))
        val cal = Calendar.getInstance()
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 1
        cal[Calendar.MILLISECOND] = 1
        cal.firstDayOfWeek = Calendar.SUNDAY
        val min = cal.getActualMinimum(Calendar.DAY_OF_WEEK)
        cal[Calendar.DAY_OF_WEEK] = min
        val start = cal.timeInMillis

        // Six days after Sunday is Saturday; only the clock is pushed to the end of that day.
        cal.add(Calendar.DATE, 6)
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        val end = cal.timeInMillis
        ("isCurrentWeek, start:" + TimeFormatter.slashDateTimeFormat.format(start) + ", end:" + TimeFormatter.slashDateTimeFormat.format(end))
        return (start <= timeInMillis && timeInMillis <= end)
    }

    /**
     * Same window test as isCurrentWeek, but the window is the Sunday-to-Saturday week that
     * contains earliestTime. With earliestTime reset to 0 the window is the epoch's week, so no
     * recent week counts as earliest and the previous arrow stays visible.
     */
    private fun isEarliestWeek(timeInMillis: Long): Boolean {
        val cal = Calendar.getInstance()
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 1
        cal.firstDayOfWeek = Calendar.SUNDAY
        val min = cal.getActualMinimum(Calendar.DAY_OF_WEEK)
        // Replaces the whole date and time with earliestTime; DAY_OF_WEEK is then moved within
        // that week.
        cal.setTimeInMillis(earliestTime)
        cal[Calendar.DAY_OF_WEEK] = min
        val start = cal.timeInMillis

        cal.add(Calendar.DATE, 6)
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        val end = cal.timeInMillis
        return (start <= timeInMillis && timeInMillis <= end)
    }

    /**
     * Normalises cal to just after midnight of its current day, derives the Sunday-to-Saturday
     * range, labels it and requests data. cal ends on the week's Saturday.
     */
    open fun loadingData() {
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 1
        cal[Calendar.MILLISECOND] = 1
        cal.firstDayOfWeek = Calendar.SUNDAY
        ("loadingData, cal:" + TimeFormatter.slashDateTimeFormat.format(cal.timeInMillis))
        // On a Sunday the current week has only just begun, so the first load steps back one day
        // into the previous week and shows the next arrow. For example, on Sunday the 14th cal
        // becomes Saturday the 13th, so the shown week is Sunday the 7th to Saturday the 13th. The
        // flag keeps this from happening again on later reloads.
        if (cal[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY && !defaultPrevious) {
            cal.add(Calendar.DATE, -1)
            next.setVisibility(View.VISIBLE)
            defaultPrevious = true
        }
        // getActualMinimum(DAY_OF_WEEK) is Calendar.SUNDAY (1), so with firstDayOfWeek set to
        // Sunday this moves cal back to that week's Sunday.
        val min = cal.getActualMinimum(Calendar.DAY_OF_WEEK)
        cal[Calendar.DAY_OF_WEEK] = min
        val start = cal.timeInMillis

        cal.add(Calendar.DATE, 6)
        val end = cal.timeInMillis
        time.setText(TimeFormatter.monthDayFormat.format(start) + "-" + TimeFormatter.monthDayFormat.format(end))
        // Non-VIP users get simulated week data and no LiveData observers, so onEntityChanged and
        // monitorBoundary never run for them.
        if (!VipSettings.isVip()) {
            initData(TrendSimulationUtils.week())
            return
        }
        // Previous observers for this owner are removed first, so repeated calls (for example from
        // each EventBus event) do not stack observers that would each call onEntityChanged.
        model.loadWeekData(start, requireContext())
            .also { it.removeObservers(this) }
            .observe(
                this
            ) { chartDataEntity -> onEntityChanged(this, chartDataEntity) }

        // Same pattern for the earliest time; each delivered value goes through
        // onEarliestTimeChanged and so triggers monitorBoundary.
        model.earliestTime
            .also { it.removeObservers(this) }
            .observe(
                this
            ) { earliestTime1 -> onEarliestTimeChanged(this, earliestTime1) }
    }

    /**
     * Handles a delivered week. An empty week swaps the charts for the empty view; otherwise
     * initData redraws everything. It always clears loading so the arrows work again.
     */
    private fun onEntityChanged(fragment: TrendWeekFragment, chartDataEntity: TrendEntity) {
        if (chartDataEntity.isEmpty) {
            // If the automatic Sunday step-back landed on an empty week, next() moves forward to
            // the current week and requests it. loading is still false at this point, so next is
            // not blocked.
            if (fragment.defaultPrevious) fragment.next()
            fragment.defaultPrevious = (false)
            fragment.empty.setVisibility(View.VISIBLE)
            fragment.historyLayout.setVisibility(View.GONE)
        } else {
            fragment.initData(chartDataEntity, 0)
        }
        // Runs after the possible next() above, which set loading to true, so navigation is
        // unlocked again.
        fragment.loading = (false)
    }

    /**
     * Stores the model's earliest time, then recomputes the arrow visibility and reloads the shown
     * week through monitorBoundary.
     */
    private fun onEarliestTimeChanged(fragment: TrendWeekFragment, time: Long) {
        fragment.earliestTime = time
        fragment.monitorBoundary()
    }

    /**
     * Sets the arrows and the sleep-tab button for the week in cal, then moves cal to that week's
     * Sunday, relabels, moves it back to Saturday and asks the model for data. The return value of
     * loadWeekData is not used here; results reach the screen through the observers from
     * loadingData.
     */
    open fun monitorBoundary() {
        // INVISIBLE rather than GONE keeps the arrow's space so the date label does not shift.
        if (isCurrentWeek(cal.timeInMillis)) {
            next.setVisibility(View.INVISIBLE)
            buttonContainer.setVisibility(View.VISIBLE)
        } else {
            next.setVisibility(View.VISIBLE)
            buttonContainer.setVisibility(View.GONE)
        }

        if (isEarliestWeek(cal.timeInMillis)) {
            previous.setVisibility(View.INVISIBLE)
        } else {
            previous.setVisibility(View.VISIBLE)
        }
        // cal is still on the shown Saturday here; moving it to Sunday gives the range start, and
        // adding six days returns it to Saturday.
        val min = cal.getActualMinimum(Calendar.DAY_OF_WEEK)
        cal[Calendar.DAY_OF_WEEK] = min
        val start = cal.timeInMillis

        cal.add(Calendar.DATE, 6)
        val end = cal.timeInMillis
        time.setText(TimeFormatter.monthDayFormat.format(start) + "-" + TimeFormatter.monthDayFormat.format(end))
        model.loadWeekData(start, requireContext())
    }

    protected lateinit var empty: LinearLayoutCompat
    protected lateinit var historyLayout: LinearLayoutCompat
    private lateinit var scoreAverage: TextView
    private lateinit var durationAverage: TextView
    private lateinit var sleepTimeAverage: TextView
    private lateinit var wakeUpAverage: TextView
    private lateinit var sleepEfficiencyAverage: TextView
    private lateinit var sleepCount: TextView
    private lateinit var helpEfficiency: ImageView

    protected lateinit var buttonContainer: RoundRectLayout

    /**
     * Moves cal from this Saturday to the next Saturday; monitorBoundary then derives the new
     * Sunday-to-Saturday range. For example, Saturday the 13th becomes Saturday the 20th, showing
     * Sunday the 14th to Saturday the 20th.
     */
    open fun next() {
        if (loading) return
        loading = true
        cal.add(Calendar.DATE, 7)
        monitorBoundary()
    }

    /**
     * Mirror of next, seven days back. Ignored while a load is in progress.
     */
    open fun previous() {
        if (loading) return
        loading = true
        cal.add(Calendar.DATE, -7)
        monitorBoundary()
    }


    /**
     * Fills the summary text and rebuilds every chart from one TrendEntity. Each per-day list is
     * indexed like xLabels, and negative values (or -1, or values at or below -100, depending on
     * the chart) mark days with no record. Such days are skipped so the remaining bars keep their
     * day position on the x axis.
     */
    protected fun initData(entity: TrendEntity, dataType: Int = 0) {
        empty.setVisibility(View.GONE)
        historyLayout.setVisibility(View.VISIBLE)
        // Truncates to one decimal rather than rounding: 7.86 becomes 78 after the multiply and
        // toInt, then 7.8.
        scoreAverage.setText("" + (entity.scoreAverage * 10).toInt() / 10f)
        durationAverage.setText(
            NotificationHelper.formatDurationStyled(
                requireContext(),
                entity.durationAverage,
                resources.getColor(R.color.white_transparent_50),
                14
            )
        )
        sleepTimeAverage.setText(entity.sleepTimeAverage)
        wakeUpAverage.setText(entity.wakeUpAverage)
        sleepEfficiencyAverage.setText("${entity.sleepEfficiencyAverage}%")
        sleepCount.setText(
            NotificationHelper.formatDurationStyled(
                requireContext(),
                entity.sleepCount,
                resources.getColor(R.color.white_transparent_50),
                14
            )
        )


        val type1 = dataType
        // The label count is passed to ChartUtils as monthCount for each chart except the note
        // chart.
        val xSize = entity.xLabels.size
        val valuesDur = ArrayList<BarEntry>()
        // Keeping the original index as x means a missing Tuesday leaves a gap instead of shifting
        // later days left.
        entity.sleepDurations.forEachIndexed { index, v ->
            if (v.toFloat() < 0) return@forEachIndexed
            valuesDur.add(BarEntry(index.toFloat(), v.toFloat()))
        }
        ChartUtils.initBarChart(chartDurChart, entity.xLabels, type1, monthCount = xSize)
        chartDurChart.getAxisLeft().setValueFormatter(
            object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String = TimeFormatter.formatDurationHours(value)
            })
        chartDurChart.setRenderer(
            RoundedBarChartRenderer(
                chartDurChart,
                chartDurChart.getAnimator(),
                chartDurChart.getViewPortHandler()
            ))
        // Data is set after the renderer, so the first draw uses the rounded-bar renderer.
        ChartUtils.setBarChartData(
            chartDurChart,
            valuesDur,
            Color.parseColor("#A19BDD"),
            Color.parseColor("#4B73F4")
        )

        chartDurChart.setMarker(
            MyMarkerView(
                requireContext(),
                null,
                { entry -> TimeFormatter.formatDurationHours(entry.y) }
            )
        )

        // Averages only the recorded days. If every day is negative, average() of the empty list
        // is NaN.
        aveTip(
            R.id.chart_dur,
            TimeFormatter.formatDurationHours(
                entity.sleepDurations.filter { it.toFloat() >= 0 }.average().toFloat()
            )
        )
        // Equal max and min (one recorded day, or identical values) shows dashes instead of the
        // same value twice.
        if (chartDurChart.getData().getYMax() - chartDurChart.getData().getYMin() == 0f) {
            maxMinTip(
                R.id.chart_dur,
                R.string.history_longest,
                R.string.history_shortest,
                SpannableStringBuilder("--"),
                SpannableStringBuilder("--")
            )
        } else {
            // Chart values are hours, and formatDurationStyled takes milliseconds, so each is
            // multiplied by 3,600,000: 7.5 h becomes 27,000,000 ms.
            maxMinTip(
                R.id.chart_dur,
                R.string.history_longest,
                R.string.history_shortest,
                NotificationHelper.formatDurationStyled(
                    requireContext(),
                    (chartDurChart.getData().getYMax() * 3600000f).toLong(),
                    resources.getColor(R.color.white_transparent_50),
                    12
                ),
                NotificationHelper.formatDurationStyled(
                    requireContext(),
                    (chartDurChart.getData().getYMin() * 3600000f).toLong(),
                    resources.getColor(R.color.white_transparent_50),
                    12
                )
            )
        }

        val valuesLaw = ArrayList<BarEntry>()
        ChartUtils.initBarChart(chartLawChart, entity.xLabels, type1, true, xSize)
        chartLawChart.getAxisLeft().setValueFormatter(
            object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String = TimeFormatter.formatHourMinute(value)
            }
        )
        // Each regularity bar is a two-part stack whose first part reaches the earlier of bedtime
        // and wake time and whose second part spans up to the later one. Bedtime 23.5 with wake
        // 7.0 gives [7.0, 16.5]; bedtime 1.0 with wake 8.0 gives [1.0, 7.0]. wakeUpTimes must be
        // at least as long as sleepStartTimes.
        entity.sleepStartTimes.forEachIndexed { tmpIndex, v ->
            if (v.toFloat() < 0) return@forEachIndexed
            val barEntry = if (v.toFloat() >
                entity.wakeUpTimes[tmpIndex].toFloat()
            ) {
                BarEntry(
                    tmpIndex.toFloat(),
                    floatArrayOf(
                        entity.wakeUpTimes[tmpIndex].toFloat(),
                        v.toFloat() - entity.wakeUpTimes[tmpIndex].toFloat()
                    )
                )
            } else {
                BarEntry(
                    tmpIndex.toFloat(), floatArrayOf(
                        v.toFloat(),
                        entity.wakeUpTimes[tmpIndex].toFloat() - v.toFloat()
                    )
                )
            }
            // The marker for this chart shows this formatted bedtime~wake-time string rather than
            // a bar value.
            barEntry.setData(
                TimeFormatter.formatHourMinute(v.toFloat()) +
                        "~" + TimeFormatter.formatHourMinute(entity.wakeUpTimes[tmpIndex].toFloat())
            )
            valuesLaw.add(barEntry)
        }

        ChartUtils.setBarChartLawData(
            chartLawChart,
            valuesLaw,
            Color.parseColor("#57A3FF"),
            Color.parseColor("#89C6A6")
        )

        chartLawChart.setMarker(
            MyMarkerView(
                requireContext(), chartLawChart,
                { entry -> entry.data.toString() }
            )
        )

        val valuesStart = ArrayList<Entry>()
        val valuesEnd = ArrayList<Entry>()
        // Seeds for the axis range: 24 for the minimum and 1 for the maximum, so the axis minimum
        // is never above 23 and the maximum never below 2.
        var startMin = 24f
        var startMax = 1f
        var endMin = 24f
        var endMax = 1f
        // Wake-time points are added only for days whose bedtime is non-negative, so both line
        // charts share the same recorded days.
        entity.sleepStartTimes.forEachIndexed { index, v ->
            if (v.toFloat() < 0) return@forEachIndexed
            valuesStart.add(
                Entry(index.toFloat(), v.toFloat()).also {
                    it.setData(TimeFormatter.formatHourMinute(v.toFloat()))
                })
            valuesEnd.add(
                Entry(index.toFloat(), entity.wakeUpTimes[index].toFloat()).also {
                    it.setData(
                        TimeFormatter.formatHourMinute(entity.wakeUpTimes[index].toFloat())
                    )
                })
            if (startMax < v.toFloat()) startMax = v.toFloat()
            if (startMin > v.toFloat()) startMin = v.toFloat()
            if (endMax < entity.wakeUpTimes[index].toFloat()) endMax =
                entity.wakeUpTimes[index].toFloat()
            if (endMin > entity.wakeUpTimes[index].toFloat()) endMin =
                entity.wakeUpTimes[index].toFloat()
        }

        ChartUtils.initLineChart(chartStartChart, entity.xLabels, type1, xSize)
        // Pads the axis to whole hours: bedtimes 22.5 and 23.75 give a minimum of ceil(22.5)-1 =
        // 22 and a maximum of round(23.75)+1 = 25.
        chartStartChart.getAxisLeft().setAxisMinimum(ceil(startMin.toDouble()).toInt() - 1f)
        chartStartChart.getAxisLeft().setAxisMaximum(startMax.roundToInt() + 1f)
        chartStartChart.getAxisLeft().setValueFormatter(object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String = TimeFormatter.formatHourMinute(value)
        })
        ChartUtils.setLineChartData(
            chartStartChart,
            valuesStart,
            LineDataSet.Mode.LINEAR,
            Color.parseColor("#4ED1EF"),
            requireActivity().resources.getDrawable(
                R.drawable.line_gradient_bg_shape,
                requireActivity().theme
            )
        )
        chartStartChart.setMarker(
            MyMarkerView(
                requireContext(), null,
                { entry -> entry.data.toString() }
            )
        )
        // The earliest label takes the data minimum and the latest label takes the maximum, each
        // formatted as hour and minute.
        if (chartStartChart.getData().getYMax() - chartStartChart.getData().getYMin() == 0f) {
            maxMinTip(
                R.id.chart_start,
                R.string.history_earliest,
                R.string.history_latest,
                SpannableStringBuilder("--"),
                SpannableStringBuilder("--")
            )
        } else {
            maxMinTip(
                R.id.chart_start,
                R.string.history_earliest,
                R.string.history_latest,
                SpannableStringBuilder(
                    TimeFormatter
                        .formatHourMinute(chartStartChart.getData().getYMin())
                ),
                SpannableStringBuilder(
                    TimeFormatter
                        .formatHourMinute(chartStartChart.getData().getYMax())
                )
            )
        }

        ChartUtils.initLineChart(chartEndChart, entity.xLabels, type1, xSize)
        // Same whole-hour padding as the bedtime chart, using the wake-time extremes.
        chartEndChart.getAxisLeft().setAxisMinimum(ceil(endMin.toDouble()).toInt() - 1f)
        chartEndChart.getAxisLeft().setAxisMaximum(endMax.roundToInt() + 1f)
        chartEndChart.getAxisLeft().setValueFormatter(object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String = TimeFormatter.formatHourMinute(value)
        })
        ChartUtils.setLineChartData(
            chartEndChart,
            valuesEnd,
            LineDataSet.Mode.LINEAR,
            Color.parseColor("#4ED1EF"),
            requireActivity().resources.getDrawable(
                R.drawable.line_gradient_bg_shape,
                requireActivity().theme
            )
        )
        chartEndChart.setMarker(
            MyMarkerView(
                requireContext(), null,
                { entry -> entry.data.toString() }
            )
        )
        if (chartEndChart.getData().getYMax() - chartEndChart.getData().getYMin() == 0f) {
            maxMinTip(
                R.id.chart_end,
                R.string.history_earliest,
                R.string.history_latest,
                SpannableStringBuilder("--"),
                SpannableStringBuilder("--")
            )
        } else {
            maxMinTip(
                R.id.chart_end,
                R.string.history_earliest,
                R.string.history_latest,
                SpannableStringBuilder(
                    TimeFormatter
                        .formatHourMinute(chartEndChart.getData().getYMin())
                ),
                SpannableStringBuilder(
                    TimeFormatter
                        .formatHourMinute(chartEndChart.getData().getYMax())
                )
            )
        }

        val valuesEfficiency = ArrayList<Entry>()
        // Here only exactly -1 marks a missing day, unlike the other charts, which skip any
        // negative value.
        entity.efficiencies.forEachIndexed { index, v ->
            if (v.toFloat() == -1f) return@forEachIndexed
            valuesEfficiency.add(
                Entry(index.toFloat(), v.toFloat())
            )
        }
        ChartUtils.initLineChart(chartEfficiencyChart, entity.xLabels, type1, xSize)
        // Efficiency is a percentage, so the axis is fixed at 0 to 100 whatever the data.
        chartEfficiencyChart.getAxisLeft().setAxisMinimum(0f)
        chartEfficiencyChart.getAxisLeft().setAxisMaximum(100f)
        chartEfficiencyChart.getAxisLeft().setValueFormatter(object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String = "" + value.toInt()
        })
        ChartUtils.setLineChartData(
            chartEfficiencyChart,
            valuesEfficiency,
            LineDataSet.Mode.LINEAR,
            Color.parseColor("#4ED1EF"),
            requireActivity().resources.getDrawable(
                R.drawable.line_gradient_bg_shape,
                requireActivity().theme
            )
        )
        chartEfficiencyChart.setMarker(
            MyMarkerView(
                requireContext(), null,
                { entry -> "${entry.y.toInt()}%" }
            )
        )
        // Averages the non-negative efficiencies and truncates to a whole percent.
        aveTip(
            R.id.chart_efficiency,
            entity.efficiencies.filter { it.toFloat() >= 0 }.average().toInt().toString()
                    + "%"
        )
        if (chartEfficiencyChart.getData().getYMax() - chartEfficiencyChart.getData().getYMin() == 0f) {
            maxMinTip(
                R.id.chart_efficiency,
                R.string.history_highest,
                R.string.history_lowest,
                SpannableStringBuilder("--"),
                SpannableStringBuilder("--")
            )
        } else {
            maxMinTip(
                R.id.chart_efficiency,
                R.string.history_highest,
                R.string.history_lowest,
                SpannableStringBuilder(
                    chartEfficiencyChart.getData().getYMax().toInt().toString() + "%"
                ),
                SpannableStringBuilder(
                    chartEfficiencyChart.getData().getYMin().toInt().toString() + "%"
                )
            )
        }

        ChartUtils.initBarChart(chartDiffChart, entity.xLabels, type1, monthCount = xSize)
        chartDiffChart.getAxisLeft().setValueFormatter(
            object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String = "" + value.toInt()
            }
        )
        val diffArray = ArrayList<BarEntry>()
        // Seeded so the axis always spans at least -1 to 2, keeping the zero line visible when
        // every day is on one side.
        var tmpMax = 1f
        var tmpMin = 0f
        // Values at or below -100 mark missing days; smaller negatives are real sleep debt and are
        // kept.
        entity.sleepDiffs.forEachIndexed { index, v ->
            if (v.toFloat() > -100) {
                diffArray.add(BarEntry(index.toFloat(), v.toFloat()))
                if (tmpMax < v.toFloat()) tmpMax = v.toFloat()
                if (tmpMin > v.toFloat()) tmpMin = v.toFloat()
            }
        }
        // Diffs -2.4 and 1.6 give a minimum of ceil(-2.4)-1 = -3 and a maximum of round(1.6)+1 =
        // 3.
        chartDiffChart.getAxisLeft().setAxisMinimum((ceil(tmpMin.toDouble())).toFloat() - 1)
        chartDiffChart.getAxisLeft().setAxisMaximum(tmpMax.roundToInt() + 1f)
        chartDiffChart.setRenderer(
            RoundNegativeBarChartRenderer(
                chartDiffChart,
                chartDiffChart.getAnimator(),
                chartDiffChart.getViewPortHandler()
            ))
        ChartUtils.setBarChartData(
            chartDiffChart,
            diffArray,
            Color.parseColor("#A19BDD"),
            Color.parseColor("#4B73F4")
        )
        // Uses the chart's own y range, which setBarChartData has just filled.
        val upEqualsLow = chartDiffChart.getYMax() - chartDiffChart.getYMin() == 0f
        // The diff detail row is hidden on every redraw; only a subclass's showDiffView can bring
        // it back.
        findViewById<View>(R.id.chart_diff).findViewById<LinearLayoutCompat>(R.id.diff_layout)!!.visibility =
            View.GONE
        if (!upEqualsLow) {
            // Find the day index of the largest surplus and the largest debt. An index stays 0
            // when no positive maximum or negative minimum exists, and with ties the later day
            // wins because each match overwrites the one before.
            var highX = 0
            var lowX = 0
            diffArray.forEach {
                if (it.y == chartDiffChart.getYMax()) {
                    if (chartDiffChart.getYMax() > 0) highX = it.x.toInt()
                }
                if (it.y == chartDiffChart.getYMin()) {
                    if (chartDiffChart.getYMin() < 0) lowX = it.x.toInt()
                }
            }
            // Passes the Calendar month of the shown week's Saturday, which is 0-based (January is
            // 0).
            showDiffView(
                highX,
                lowX,
                cal.get(Calendar.MONTH)
            )
        }
        /**目标*/
        val targetArray = ArrayList<BarEntry>()
        // Goal rates are percentages; negative entries are skipped as missing days.
        entity.goalRates.forEachIndexed { index, v ->
            if (v.toFloat() < 0) return@forEachIndexed
            targetArray.add(BarEntry(index.toFloat(), v.toFloat()))
        }
        ChartUtils.initBarChart(chartTargetChart, entity.xLabels, type1, monthCount = xSize)
        chartTargetChart.setRenderer(
            RoundedBarChartRenderer(
                chartTargetChart,
                chartTargetChart.getAnimator(),
                chartTargetChart.getViewPortHandler()
            ))
        chartTargetChart.getAxisLeft().setValueFormatter(
            object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String = "" + value.toInt()
            }
        )

        ChartUtils.setBarChartData(
            chartTargetChart,
            targetArray,
            Color.parseColor("#A19BDD"),
            Color.parseColor("#4B73F4")
        )

        chartTargetChart.setMarker(
            MyMarkerView(
                requireContext(), null,
                { entry -> "${entry.y.toInt()}%" }
            )
        )
        aveTip(
            R.id.chart_target,
            entity.goalRates.filter { it.toFloat() >= 0 }.average().toInt().toString()
                    + "%"
        )
        if (chartTargetChart.getData().getYMax() - chartTargetChart.getData().getYMin() == 0f) {
            maxMinTip(
                R.id.chart_target,
                R.string.history_highest,
                R.string.history_lowest,
                SpannableStringBuilder("--"),
                SpannableStringBuilder("--")
            )
        } else {
            // Unlike the other charts, this reads the chart's y range rather than its data's; both
            // come from the same bar data.
            maxMinTip(
                R.id.chart_target,
                R.string.history_highest,
                R.string.history_lowest,
                SpannableStringBuilder(
                    chartTargetChart.getYMax().toInt().toString() + "%"
                ),
                SpannableStringBuilder(
                    chartTargetChart.getYMin().toInt().toString() + "%"
                )
            )
        }
        /**噪音*/
        val noiseArray = ArrayList<BarEntry>()
        // Noise levels are shown in decibels; negative entries are skipped as missing days.
        entity.noiseLevels.forEachIndexed { index, v ->
            if (v.toFloat() < 0) return@forEachIndexed
            noiseArray.add(BarEntry(index.toFloat(), v.toFloat()))
        }
        ChartUtils.initBarChart(chartNoiseChart, entity.xLabels, type1, monthCount = xSize)
        chartNoiseChart.setRenderer(
            RoundedBarChartRenderer(
                chartNoiseChart,
                chartNoiseChart.getAnimator(),
                chartNoiseChart.getViewPortHandler()
            ))
        chartNoiseChart.getAxisLeft().setValueFormatter(
            object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String = "" + value.toInt()
            }
        )
        ChartUtils.setBarChartData(
            chartNoiseChart,
            noiseArray,
            Color.parseColor("#A19BDD"),
            Color.parseColor("#4B73F4")
        )

        chartNoiseChart.setMarker(
            MyMarkerView(
                requireContext(), null,
                { entry -> "${entry.y.toInt()}db" }
            )
        )
        aveTip(
            R.id.chart_noise,
            entity.noiseLevels.filter { it.toFloat() >= 0 }.average().toInt().toString() + "db"
        )
        if (chartNoiseChart.getData().getYMax() - chartNoiseChart.getData().getYMin() == 0f) {
            maxMinTip(
                R.id.chart_noise,
                R.string.history_max,
                R.string.history_min,
                SpannableStringBuilder("--"),
                SpannableStringBuilder("--")
            )
        } else {
            // The extremes are truncated to whole decibels before formatting.
            maxMinTip(
                R.id.chart_noise,
                R.string.history_max,
                R.string.history_min,
                DisplayTextUtil.formatDecibelsLong(
                    requireContext(),
                    chartNoiseChart.getData().getYMax().toLong(),
                    resources.getColor(R.color.white_transparent_50)
                ),
                DisplayTextUtil.formatDecibelsLong(
                    requireContext(),
                    chartNoiseChart.getData().getYMin().toLong(),
                    resources.getColor(R.color.white_transparent_50)
                )
            )
        }
        /**笔记*/
        val noteArray = ArrayList<BarEntry>()
        // Called with only the labels, so the chart type and monthCount are left to ChartUtils'
        // defaults.
        ChartUtils.initBarChart(chartNoteChart, entity.xLabels)
        var total = 0f
        // Every note count is plotted, including zeros, and the sum decides whether the chart is
        // shown at all.
        entity.noteCounts.forEachIndexed { index, v ->
            noteArray.add(BarEntry(index.toFloat(), v.toFloat()))
            total += v.toFloat()
        }
        // Clears any fixed x-axis maximum so the axis fits the note categories, then draws icons
        // from the icons list as the axis labels.
        chartNoteChart.getXAxis().resetAxisMaximum()
        chartNoteChart.setXAxisRenderer(
            IconXAxisRenderer(
                chartNoteChart.getViewPortHandler(),
                chartNoteChart.getXAxis(),
                chartNoteChart.getTransformer(YAxis.AxisDependency.LEFT),
                icons
            )
        )
        ChartUtils.setBarChartData(
            chartNoteChart,
            noteArray,
            Color.parseColor("#A19BDD"),
            Color.parseColor("#4B73F4"),
            0.3f
        )

        // Hides the whole note chart container when no notes were logged that week.
        if (total == 0f) {
            findViewById<View>(R.id.chart_note).visibility = View.GONE
        } else {
            findViewById<View>(R.id.chart_note).visibility = View.VISIBLE
        }
    }

    /**
     * Empty hook called by initData with the day indices of the largest surplus and debt and the
     * shown month; subclasses can override it to fill the diff row.
     */
    open fun showDiffView(
        maxIndex: Int,
        minIndex: Int,
        get: Int
    ) {
    }

    /**
     * Shows the average row inside the chart container with id prentId and sets its text; the
     * container must include ave_value_layout and ave_value, or the !! crashes.
     */
    private fun aveTip(prentId: Int, tip: String) {
        findViewById<LinearLayoutCompat>(
            prentId
        ).findViewById<LinearLayoutCompat>(R.id.ave_value_layout)!!.visibility = View.VISIBLE
        findViewById<View>(
            prentId
        ).findViewById<TextView>(
            R.id.ave_value
        )!!.text = tip
    }

    /**
     * Shows the max/min row of the chart container id, with string resources for both titles and
     * styled values. The values default to dashes, and each lookup crashes via !! if the container
     * lacks the child id.
     */
    private fun maxMinTip(
        id: Int,
        maxText: Int,
        minText: Int,
        maxValue: SpannableStringBuilder = SpannableStringBuilder("--"),
        minValue: SpannableStringBuilder = SpannableStringBuilder("--")
    ) {
        findViewById<LinearLayoutCompat>(id)
            .findViewById<LinearLayoutCompat>(R.id.max_min_layout)!!.visibility = View.VISIBLE
        findViewById<View>(id).findViewById<TextView>(R.id.max_title)!!
            .setText(maxText)
        findViewById<View>(id).findViewById<TextView>(R.id.min_title)!!
            .setText(minText)
        findViewById<View>(id).findViewById<TextView>(R.id.max_value)!!
            .text = maxValue
        findViewById<View>(id).findViewById<TextView>(R.id.min_value)!!
            .text = minValue
    }

    /**
     * Maps a whole-number feeling score to a face icon, with 0 and 1 sharing the terrible icon.
     * Exact float comparison means a non-integer value such as 2.5, or anything outside 0 to 5,
     * returns null.
     */
    private fun expression(averageF: Float): Drawable? {
        return if (averageF == 0f || averageF == 1f) {
            //较差
            requireContext().getDrawable(R.drawable.ic_terrible)
        } else if (averageF == 2f) {
            //疲惫
            requireContext().getDrawable(R.drawable.ic_tired)
        } else if (averageF == 3f) {
            //一般
            requireContext().getDrawable(R.drawable.ic_fine)
        } else if (averageF == 4f) {
            //好
            requireContext().getDrawable(R.drawable.ic_good)
        } else if (averageF == 5f) {
            //棒极了
            requireContext().getDrawable(R.drawable.ic_vrey_good)
        } else {
            null
        }
    }
}
