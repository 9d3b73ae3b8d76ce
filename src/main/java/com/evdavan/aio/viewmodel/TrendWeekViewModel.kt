package com.evdavan.aio.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.audio.db.NoteDbHelper
import app.audio.db.SampleDbHelper
import com.evdavan.aio.R
import com.evdavan.aio.bean.SectionModel
import com.evdavan.aio.bean.TrendEntity
import util.TimeFormatter
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * Builds the trend pages from the stored nights. Each call posts to the same LiveData, so an
 * observer attached once sees every later load. A day's value is the longest night that started
 * between 07:00 of that day and 07:00 of the next (the rule of SampleDbHelper.querySectionDigest).
 */
class TrendWeekViewModel : ViewModel() {

    /**
     * Start of the earliest stored night (of the last 6 months), or now when there is none.
     * Posted only when it changes, because its observer loads again.
     */
    val earliestTime = MutableLiveData<Long>()

    private val weekData = MutableLiveData<TrendEntity>()
    private val monthData = MutableLiveData<TrendEntity>()
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Loads the seven days from start (a Sunday).
     */
    fun loadWeekData(start: Long, context: Context): LiveData<TrendEntity> {
        val appContext = context.applicationContext
        val days = appContext.resources.getStringArray(R.array.week_string_array)
        executor.execute {
            val labels = ArrayList<String>()
            val cal = Calendar.getInstance()
            cal.timeInMillis = start
            for (i in 0 until 7) {
                labels.add(days[cal[Calendar.DAY_OF_WEEK] - 1] + "\n\n" + TimeFormatter.dayMonthFormat.format(cal.time))
                cal.add(Calendar.DATE, 1)
            }
            weekData.postValue(buildEntity(appContext, start, labels))
            postEarliestTime(appContext)
        }
        return weekData
    }

    /**
     * Loads the days of the month that starts at start (its first day).
     */
    fun loadMonthData(start: Long, context: Context): LiveData<TrendEntity> {
        val appContext = context.applicationContext
        executor.execute {
            val cal = Calendar.getInstance()
            cal.timeInMillis = start
            val count = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
            val labels = ArrayList<String>()
            for (i in 0 until count) {
                labels.add("${i + 1}")
            }
            monthData.postValue(buildEntity(appContext, start, labels))
            postEarliestTime(appContext)
        }
        return monthData
    }

    private fun postEarliestTime(context: Context) {
        var earliest = SampleDbHelper.getInstance(context).queryEarliestSectionDate()
        if (earliest < 0) earliest = System.currentTimeMillis()
        if (earliestTime.value != earliest) earliestTime.postValue(earliest)
    }

    /**
     * One value per label (day i from start). Missing days get the "none" values the fragment
     * skips: -1, or -100 for the debt.
     */
    private fun buildEntity(context: Context, start: Long, labels: MutableList<String>): TrendEntity {
        val durations = ArrayList<Float>()
        val bedTimes = ArrayList<Float>()
        val wakeTimes = ArrayList<Float>()
        val diffs = ArrayList<Float>()
        val goals = ArrayList<Float>()
        val efficiencies = ArrayList<Float>()
        val noises = ArrayList<Float>()
        val notes = FloatArray(5)

        var nights = 0
        var scored = 0
        var measured = 0
        var totalScore = 0f
        var totalDuration = 0L
        var totalBed = 0f
        var totalWake = 0f
        var totalEfficiency = 0f

        val cal = Calendar.getInstance()
        cal.timeInMillis = start
        cal[Calendar.HOUR_OF_DAY] = 7
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        for (i in labels.indices) {
            val dayStart = cal.timeInMillis
            cal.add(Calendar.DATE, 1)
            val night = SampleDbHelper.getInstance(context).querySectionsInRange(dayStart, cal.timeInMillis)
                .maxByOrNull { it.sleepDuration }
            if (night == null) {
                durations.add(-1f)
                bedTimes.add(-1f)
                wakeTimes.add(-1f)
                diffs.add(-100f)
                goals.add(-1f)
                efficiencies.add(-1f)
                noises.add(-1f)
                continue
            }
            nights++
            val duration = night.sleepDuration
            val goal = if (night.durationGoal > 0) night.durationGoal else 28800000L
            val bed = time2Y(night.sectionStartDate)
            val wake = time2Y(night.sectionEndDate)
            val efficiency = efficiency(night)
            durations.add(duration / 3600000f)
            bedTimes.add(bed)
            wakeTimes.add(wake)
            diffs.add((duration - goal) / 3600000f)
            goals.add(duration * 100f / goal)
            efficiencies.add(efficiency)
            noises.add(noise(night))

            // Bathroom, drink, sex, dream, baby: the order of the note icons.
            for (code in 1..5) {
                notes[code - 1] += NoteDbHelper.getInstance(context).queryActionCount(night.section_id, code).toFloat()
            }
            // Scores run 1..10; a night the result page never scored reads new_score NULL as 0.
            // That night, and one without stage samples for the efficiency, is left out of that
            // average.
            if (night.newScore > 0) {
                scored++
                totalScore += night.newScore
            }
            totalDuration += duration
            totalBed += bed
            totalWake += wake
            if (efficiency >= 0) {
                measured++
                totalEfficiency += efficiency
            }
        }

        val entity = TrendEntity(
            xLabels = labels,
            sleepDurations = durations,
            sleepStartTimes = bedTimes,
            wakeUpTimes = wakeTimes,
            sleepDiffs = diffs,
            goalRates = goals,
            efficiencies = efficiencies,
            noiseLevels = noises,
            noteCounts = notes.toList(),
        )
        entity.isEmpty = nights == 0
        if (nights > 0) {
            entity.scoreAverage = if (scored > 0) totalScore / scored else 0f
            entity.durationAverage = totalDuration / nights
            entity.sleepTimeAverage = TimeFormatter.formatHourMinute(totalBed / nights)
            entity.wakeUpAverage = TimeFormatter.formatHourMinute(totalWake / nights)
            entity.sleepEfficiencyAverage = if (measured > 0) (totalEfficiency / measured).toInt() else 0
            entity.sleepCount = totalDuration
        }
        return entity
    }

    /**
     * Clock time as hours counted from 20:00 (20:30 gives 0.5, 06:15 gives 10.25), the scale of
     * TrendSimulationUtils and TimeFormatter.formatHourMinute.
     */
    private fun time2Y(time: Long): Float {
        val cal = Calendar.getInstance()
        cal.timeInMillis = time
        val hour = cal[Calendar.HOUR_OF_DAY]
        val y = if (hour >= 20) hour - 20 else hour + 4
        return y + cal[Calendar.MINUTE] / 60f
    }

    /**
     * Share of the night spent asleep (deep, light and REM samples of all samples), %, or -1
     * when the night has no stage samples.
     */
    private fun efficiency(night: SectionModel): Float {
        if (night.totalCount <= 0) return -1f
        return (night.deepCount + night.lightCount + night.remCount) * 100f / night.totalCount
    }

    /**
     * Mean loudness of the night's volume bars, dB, or -1 when it has none.
     */
    private fun noise(night: SectionModel): Float {
        if (night.volumeBars.isNullOrEmpty()) return -1f
        return night.volumeBars.map { it.volume }.average().toFloat()
    }

    override fun onCleared() {
        executor.shutdown()
    }
}
