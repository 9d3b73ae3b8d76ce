/*
 * Runs a sleep timer lasting record × 10 minutes that reports the remaining time as "mm:ss" to one
 * listener every second and pauses playback when it expires. startTime cancels any running
 * countdown and builds a new one, then start() sets isClock and begins counting. stopTime cancels
 * the timer and also drops the listener, so callers must set linsenter again afterwards. All of
 * this state lives in one shared singleton.
 */
package com.evdavan.aio.music.utils

import android.os.CountDownTimer
import com.evdavan.aio.music.MusicPlayerUtils

/**
 * 定时工具
 */
object ClockSongUtils {
    private var timer: CountDownTimer? = null
    var linsenter: OnClockLinsenter? = null
    /**
     * Multiplier in 10-minute units; the default of 2 gives 2 × 10 × 60 × 1000 = 1,200,000 ms.
     */
    var record = 2

    //定时时间是否开启
    var isClock = false


    private fun startTime(time: Long) {
        // Cancelling first keeps only one countdown alive at a time.
        timer?.cancel()
        timer = null
        timer = object : CountDownTimer(time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                linsenter?.onTick(formatClockTime(millisUntilFinished))
            }

            override fun onFinish() {
                linsenter?.onFinish()
                // Sends a final "00:00" tick so the display ends at zero.
                linsenter?.onTick(formatClockTime(0))
                isClock = false
                if (MusicPlayerUtils.isPlaying())
                    MusicPlayerUtils.pause()
            }
        }
        start()

    }

    /**
     * Minutes are not wrapped into hours; for example, 4,500,000 ms gives "75:00" and 65,000 ms
     * gives "01:05".
     */
    fun formatClockTime(time: Long): String {
        val minu = (time / 1000 / 60).toString()
        val secu = (time / 1000 % 60).toString()
        val sec: String = if (secu.length < 2) {
            "0$secu"
        } else {
            secu
        }
        val min: String
        if (minu.length < 2) {
            min = "0$minu"
        } else {
            min = minu
        }

        return min + ":" + sec

    }


    /**
     * 若定时已开启则不重新开始
     */
    fun playStart() {
        if (isClock) {
            return
        }
        startTime(record * 10 * 60 * 1000L)
    }

    /**
     * 设置闹钟
     */
    fun setTime(record: Int) {
        // Unlike playStart, this always restarts the timer, and it stores the value so later
        // playStart calls use the same length.
        this.record = record
        startTime(record * 10 * 60 * 1000L)
    }

    fun start() {
        isClock = true
        timer?.start()
    }

    fun stopTime() {
        timer?.cancel()
        isClock = false
        timer = null
        // The listener is cleared too, so no further ticks reach the old UI.
        linsenter = null
    }



    interface OnClockLinsenter {
        fun onTick(millisUntilFinished: String)
        fun onFinish()
    }
}
