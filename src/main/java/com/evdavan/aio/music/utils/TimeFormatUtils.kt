/*
 * Formats a millisecond duration as zero-padded "mm:ss", in the same way as
 * ClockSongUtils.formatClockTime.
 */
package com.evdavan.aio.music.utils

object TimeFormatUtils {
    fun formatTime(time: Long): String {
        // Integer division truncates, so 125,999 ms becomes 125 s and formats as "02:05".
        val mTime = time / 1000
        val minu = (mTime / 60).toString()//分钟
        val secu = (mTime % 60).toString()//秒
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
}
