/*
 * Each action is MusicPlayerUtils.packageName followed by a fixed ".music." suffix, built anew on
 * every call, so a sender and the receiver match only while both read the same packageName.
 */
package com.evdavan.aio.music.utils

import com.evdavan.aio.music.MusicPlayerUtils

/**
 * Broadcast actions of the player notification's buttons, handled by MusicPlayBroadcastReceiver.
 */
object MusicActionUtils {
    @JvmStatic
    fun nextAction(): String = MusicPlayerUtils.packageName + ".music.next"

    @JvmStatic
    fun previousAction(): String = MusicPlayerUtils.packageName + ".music.previous"

    @JvmStatic
    fun playPauseAction(): String = MusicPlayerUtils.packageName + ".music.play_pause"

    @JvmStatic
    fun stopAction(): String = MusicPlayerUtils.packageName + ".music.stop"

    @JvmStatic
    fun noticeAction(): String = MusicPlayerUtils.packageName + ".music.notice"
}
