package com.evdavan.aio.bean

/**
 * The data of one trend page (a week or a month, one value per x label, in chart units):
 * sleepDurations in hours (< 0 = no record that day), sleepStartTimes / wakeUpTimes in hours counted
 * from 20:00, sleepDiffs in hours of debt/surplus (<= -100 = none), goalRates and efficiencies in %
 * (< 0 = none), noiseLevels in dB (< 0 = none), noteCounts the totals of the five note actions.
 * The averages are those shown above the charts.
 */
class TrendEntity(
    val xLabels: MutableList<String>,
    val sleepDurations: List<Float>,
    val sleepStartTimes: List<Float>,
    val wakeUpTimes: List<Float>,
    val sleepDiffs: List<Float>,
    val goalRates: List<Float>,
    val efficiencies: List<Float>,
    val noiseLevels: List<Float>,
    val noteCounts: List<Float>,
) {
    /** True when no night lies in the page's range. */
    var isEmpty: Boolean = false

    /** Average score (1..10). */
    var scoreAverage: Float = 0f

    /** Average sleep length, ms. */
    var durationAverage: Long = 0L

    /** Average bedtime, "HH:mm". */
    var sleepTimeAverage: String = ""

    /** Average wake-up time, "HH:mm". */
    var wakeUpAverage: String = ""

    /** Average sleep efficiency, %. */
    var sleepEfficiencyAverage: Int = 0

    /** Total sleep of the range, ms. */
    var sleepCount: Long = 0L
}
