package com.evdavan.aio.fragment

import android.view.View
import com.evdavan.aio.bean.TrendEntity
import com.evdavan.aio.vip.VipSettings
import com.evdavan.view.chart.ChartUtils
import util.TimeFormatter
import util.TrendSimulationUtils
import java.util.Calendar

/**
 * The month page of the trends tab: the same cards as the week page, one point per day of the
 * shown month, with arrows that move a month at a time. cal sits on the first day of the shown
 * month.
 */
class TrendMonthFragment : TrendWeekFragment() {
    private var earliestMonthTime = System.currentTimeMillis()
    private var observed = false

    override fun loadingData() {
        cal[Calendar.DAY_OF_MONTH] = 1
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 1
        cal[Calendar.MILLISECOND] = 1
        time.setText(TimeFormatter.dotYearMonthFormat.format(cal.timeInMillis))
        // Non-VIP users see the sample month, as on the week page.
        if (!VipSettings.isVip()) {
            initData(TrendSimulationUtils.month(), ChartUtils.TYPE_MONTH)
            return
        }
        if (!observed) {
            observed = true
            model.loadMonthData(cal.timeInMillis, requireContext())
                .observe(this) { entity -> onEntityChanged(entity) }
            model.earliestTime.observe(this) { earliest ->
                earliestMonthTime = earliest
                showBoundary()
            }
        } else {
            model.loadMonthData(cal.timeInMillis, requireContext())
        }
    }

    private fun onEntityChanged(entity: TrendEntity) {
        if (entity.isEmpty) {
            empty.setVisibility(View.VISIBLE)
            historyLayout.setVisibility(View.GONE)
        } else {
            // Type 1 is the chart layout with one slot per day (ChartUtils).
            initData(entity, ChartUtils.TYPE_MONTH)
        }
        loading = false
    }

    private fun isSameMonth(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        return ca[Calendar.YEAR] == cb[Calendar.YEAR] && ca[Calendar.MONTH] == cb[Calendar.MONTH]
    }

    /**
     * Shows next only before the current month (else the shortcut to the sleep tab), and previous
     * only after the month of the earliest night.
     */
    private fun showBoundary() {
        if (isSameMonth(cal.timeInMillis, System.currentTimeMillis())) {
            next.setVisibility(View.INVISIBLE)
            buttonContainer.setVisibility(View.VISIBLE)
        } else {
            next.setVisibility(View.VISIBLE)
            buttonContainer.setVisibility(View.GONE)
        }
        if (isSameMonth(cal.timeInMillis, earliestMonthTime) || cal.timeInMillis < earliestMonthTime) {
            previous.setVisibility(View.INVISIBLE)
        } else {
            previous.setVisibility(View.VISIBLE)
        }
    }

    override fun monitorBoundary() {
        showBoundary()
        time.setText(TimeFormatter.dotYearMonthFormat.format(cal.timeInMillis))
        model.loadMonthData(cal.timeInMillis, requireContext())
    }

    override fun next() {
        if (loading) return
        loading = true
        cal.add(Calendar.MONTH, 1)
        monitorBoundary()
    }

    override fun previous() {
        if (loading) return
        loading = true
        cal.add(Calendar.MONTH, -1)
        monitorBoundary()
    }
}
