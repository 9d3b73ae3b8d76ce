/*
 * Builds fixed sample TrendEntity data for a weekly and a 30-day sleep chart from hard-coded
 * arrays. week() and month() fill seven or thirty values per series. They convert bed and wake
 * clock times through time2Y into hours after 20:00 and set fixed averages on the entity. week()
 * labels the days of the current Sunday-started week from the system calendar, while month()
 * labels points with plain day numbers 1 to 30.
 */
package util

import com.evdavan.aio.App
import com.evdavan.aio.R
import com.evdavan.aio.bean.TrendEntity
import java.util.ArrayList
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_WEEK
import java.util.Calendar.getInstance

object TrendSimulationUtils {
    fun week(): TrendEntity {
        // Indexed below by DAY_OF_WEEK minus one, so entry 0 is read as Sunday, and the array
        // needs at least seven entries.
        val days: Array<String> = App.app.resources.getStringArray(R.array.week_string_array)
        // Handed to TrendEntity while still empty and filled by the loop after construction, using
        // this same list object.
        val mPointLabels = ArrayList<String>()
        val mHoursY = arrayOf(6.2f, 10.3f, 10.7f, 7.9f, 8.6f, 10.5f, 6.1f).toList()
        // Bedtimes on the 20:00-based axis, e.g. time2Y(23, 48) gives 3 + 48/60 = 3.8.
        val mBedY = arrayOf(
            time2Y(23, 48),
            time2Y(21, 39),
            time2Y(20, 15),
            time2Y(22, 10),
            time2Y(21, 58),
            time2Y(20, 30),
            time2Y(23, 29),
        ).toList()
        // Wake times on the same axis: time2Y(5, 58) gives 5 + 4 + 58/60 ≈ 9.97, so wake points
        // sit above bedtime points.
        val mWakeY = arrayOf(
            time2Y(5, 58),
            time2Y(7, 49),
            time2Y(7, 55),
            time2Y(6, 3),
            time2Y(6, 25),
            time2Y(7, 40),
            time2Y(5, 57),
        ).toList()
        val mRateY = floatArrayOf(1.0f, 3.0f, 2.0f, 1.0f, 5.0f).toTypedArray().toList()
        val mBmiY = floatArrayOf(-1.8f, 2.5f, 1.2f, -0.3f, 0.7f, 2.3f, -1.6f).toTypedArray().toList()
        val mPulseY = arrayOf(80f, 112f, 115f, 98f, 105f, 110f, 79f).toList()
        val mVelocityY = arrayOf(82f, 76f, 92f, 95f, 97f, 92f, 93f).toList()
        val mWeightY = arrayOf(27f, 35f, 41f, 28f, 39f, 26f, 37f).toList()
        // Local names do not match the parameters they feed: mBmiY goes to sleepDiffs, mPulseY to
        // goalRates, mVelocityY to efficiencies, mWeightY to noiseLevels and mRateY to noteCounts.
        val mTrendEntity = TrendEntity(
            xLabels = mPointLabels,
            sleepDurations = mHoursY,
            sleepStartTimes = mBedY,
            wakeUpTimes = mWakeY,
            sleepDiffs = mBmiY,
            goalRates = mPulseY,
            efficiencies = mVelocityY,
            noiseLevels = mWeightY,
            noteCounts = mRateY,
        ).apply {
            this.scoreAverage = 8.5f
            // 32340000 ms is 8 h 59 min.
            this.durationAverage = 32340000L//ms
            this.sleepTimeAverage = "22:50"
            this.wakeUpAverage = "7:49"
            // Equals seven times durationAverage: 7 × 32340000 = 226380000 ms.
            this.sleepCount = 226380000L//ms
            this.sleepEfficiencyAverage = 92
        }
        // With Sunday as the first day, getActualMinimum(DAY_OF_WEEK) is Calendar.SUNDAY (1), so
        // the calendar moves back to this week's Sunday before the loop counts forward.
        val calendar: Calendar = getInstance().apply {
            firstDayOfWeek = Calendar.SUNDAY
            // Set the date to the first day of the week
            set(DAY_OF_WEEK, getActualMinimum(DAY_OF_WEEK))
        }
        for (i in 0 until 7) {
            // DAY_OF_WEEK runs from 1 to 7, so subtracting one gives an array index from 0 to 6.
            // Each label is the day name, a blank line, then the date formatted by
            // TimeFormatter.dayMonthFormat.
            mPointLabels.add(
                "${days[calendar[DAY_OF_WEEK] - 1]}\n" + "\n" + TimeFormatter.dayMonthFormat.format(
                    calendar.time
                )
            )
            // Calendar.add rolls over month and year ends, so a week spanning two months still
            // gets consecutive dates.
            calendar.add(DAY_OF_MONTH, 1)
        }
        return mTrendEntity
    }

    fun month(): TrendEntity {
        val mPointLabels = ArrayList<String>()
        // Thirty nightly durations, one per label built below.
        val mHoursY =
            arrayOf(
                8.1f,
                8.4f,
                8.2f,
                9.8f,
                7.8f,
                8.5f,
                7.2f,
                9.0f,
                7.6f,
                8.7f,
                8.4f,
                6.8f,
                7.1f,
                8.8f,
                9.1f,
                8.8f,
                8.0f,
                8.1f,
                8.2f,
                7.8f,
                7.9f,
                8.0f,
                9.7f,
                7.9f,
                6.8f,
                8.3f,
                10.2f,
                11.0f,
                10.1f,
                6.9f,
            ).toList()
        // Times after midnight map above 4, e.g. time2Y(1, 23) gives 1 + 4 + 23/60 ≈ 5.38. That
        // keeps late bedtimes above 23:48's 3.8 on the same continuous scale.
        val mBedY = arrayOf(
            time2Y(23, 48),
            time2Y(23, 15),
            time2Y(23, 55),
            time2Y(1, 23),
            time2Y(0, 15),
            time2Y(0, 5),
            time2Y(23, 48),
            time2Y(23, 53),
            time2Y(23, 2),
            time2Y(22, 40),
            time2Y(21, 50),
            time2Y(22, 48),
            time2Y(22, 10),
            time2Y(22, 59),
            time2Y(23, 29),
            time2Y(23, 49),
            time2Y(23, 15),
            time2Y(23, 5),
            time2Y(22, 10),
            time2Y(21, 15),
            time2Y(22, 2),
            time2Y(22, 32),
            time2Y(0, 42),
            time2Y(0, 58),
            time2Y(0, 15),
            time2Y(22, 15),
            time2Y(22, 10),
            time2Y(21, 58),
            time2Y(22, 18),
            time2Y(21, 20),
        ).toList()
        val mWakeY = arrayOf(
            time2Y(8, 10),
            time2Y(8, 20),
            time2Y(8, 55),
            time2Y(9, 40),
            time2Y(8, 48),
            time2Y(8, 25),
            time2Y(8, 2),
            time2Y(9, 2),
            time2Y(7, 55),
            time2Y(7, 50),
            time2Y(7, 2),
            time2Y(5, 55),
            time2Y(6, 15),
            time2Y(6, 55),
            time2Y(7, 30),
            time2Y(7, 55),
            time2Y(7, 25),
            time2Y(7, 18),
            time2Y(7, 10),
            time2Y(5, 55),
            time2Y(5, 35),
            time2Y(6, 58),
            time2Y(8, 5),
            time2Y(7, 50),
            time2Y(8, 15),
            time2Y(8, 58),
            time2Y(9, 15),
            time2Y(8, 3),
            time2Y(10, 15),
            time2Y(7, 33),
        ).toList()
        // Left empty, so the month entity's noteCounts holds no values.
        val mRateY = ArrayList<Float>()
        val mBmiY = floatArrayOf(
            -0.8f,
            -0.2f,
            -1.2f,
            -0.3f,
            0.7f,
            2.3f,
            -1.6f,
            -0.8f,
            -1.0f,
            0.8f,
            -1.8f,
            -1.2f,
            -1.5f,
            -2.0f,
            -0.2f,
            -0.4f,
            -2.0f,
            0.8f,
            -1.2f,
            -1.6f,
            -1.7f,
            -0.7f,
            -3.0f,
            -0.2f,
            0.8f,
            -0.7f,
            -1.5f,
            0.7f,
            0.7f,
            -0.5f
        ).toTypedArray().toList()
        val mPulseY = floatArrayOf(
            80f,
            112f,
            115f,
            98f,
            105f,
            110f,
            79f,
            89f,
            95f,
            73f,
            102f,
            105f,
            98f,
            89f,
            102f,
            78f,
            83f,
            87f,
            78f,
            110f,
            98f,
            100f,
            98f,
            78f,
            88f,
            79f,
            99f,
            79f,
            101f,
            92f,
        ).toTypedArray().toList()
        val mVelocityY = floatArrayOf(
            88f,
            89f,
            76f,
            98f,
            92f,
            93f,
            85f,
            78f,
            92f,
            86f,
            93f,
            86f,
            98f,
            89f,
            87f,
            78f,
            83f,
            87f,
            78f,
            92f,
            98f,
            75f,
            98f,
            78f,
            88f,
            79f,
            99f,
            79f,
            95f,
            92f,
        ).toTypedArray().toList()
        val mWeightY = floatArrayOf(
            35f,
            37f,
            26f,
            36f,
            41f,
            45f,
            53f,
            26f,
            28f,
            35f,
            32f,
            38f,
            37f,
            28f,
            33f,
            35f,
            34f,
            37f,
            30f,
            28f,
            35f,
            40f,
            39f,
            37f,
            38f,
            42f,
            45f,
            39f,
            36f,
            42f,
        ).toTypedArray().toList()
        // Labels are the plain strings "1" to "30" and do not depend on the current month's
        // length.
        for (i in 0 until 30) {
            mPointLabels.add("${i + 1}")
        }
        val mTrendEntity = TrendEntity(xLabels = mPointLabels,
            sleepDurations = mHoursY,
            sleepStartTimes = mBedY,
            wakeUpTimes = mWakeY,
            sleepDiffs = mBmiY,
            goalRates = mPulseY,
            efficiencies = mVelocityY,
            noiseLevels = mWeightY,
            noteCounts = mRateY).apply {
            this.scoreAverage = 8.3f
            // 30600000 ms is 8.5 h.
            this.durationAverage = 30600000L//ms
            this.sleepTimeAverage = "23:12"
            this.wakeUpAverage = "7:41"
            // Equals 30 times durationAverage: 30 × 30600000 = 918000000 ms.
            this.sleepCount = 918000000L//ms
            this.sleepEfficiencyAverage = 87
        }

        return mTrendEntity
    }


    /**
     * Maps a clock time to a chart Y value counted in hours from 20:00.
     */
    private fun time2Y ( hour: Int, minute: Int): Float {
        var Y = 0f
        val currentHour: Int = hour
        // Hours 20 to 23 become 0 to 3, and hours 0 to 19 become 4 to 23. The axis therefore runs
        // unbroken from 20:00 through the night to 19:59, which gives about 23.98.
        if (currentHour >= 20) {//From 20 points,标注Y0
            Y = (currentHour - 20).toFloat()
        } else {//From 00 points
            Y = (currentHour + 4).toFloat()
        }
        // Minutes add minute/60 as a fraction of an hour, e.g. 15 minutes adds 0.25.
        Y = Y + minute / 60f
        return Y
    }
}
