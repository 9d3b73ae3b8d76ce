/*
 * Routes incoming broadcasts to playback control by comparing the intent action against the
 * strings from MusicActionUtils, checked in order with the first match winning. Matching actions
 * call MusicPlayerUtils to skip, go back, toggle, stop, or open the activity named in
 * MusicPlayerUtils.noticeActivity. An action that matches none of them is ignored.
 */
package com.evdavan.aio.music.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.evdavan.aio.music.MusicPlayerUtils
import com.evdavan.aio.music.utils.MusicActionUtils

class MusicPlayBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == MusicActionUtils.nextAction()) {
            MusicPlayerUtils.next()
        } else if (action == MusicActionUtils.previousAction()) {
            MusicPlayerUtils.previous()
        } else if (action == MusicActionUtils.playPauseAction()) {
            // The same play/pause broadcast pauses or resumes depending on the current playing
            // state.
            if (MusicPlayerUtils.isPlaying()) {
                MusicPlayerUtils.pause()
            } else {
                MusicPlayerUtils.play()
            }
        } else if (action == MusicActionUtils.stopAction()) {
            MusicPlayerUtils.stop()
        } else if (action == MusicActionUtils.noticeAction()) {
            val className = MusicPlayerUtils.noticeActivity
            // If no activity class name is set, nothing is opened.
            if (TextUtils.isEmpty(className)) return
            val notifyIntent = Intent()
            notifyIntent.setClassName(MusicPlayerUtils.packageName, className)
            // The receiver's context is not an activity, so Android requires this flag to start an
            // activity from it.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(notifyIntent)
        }
    }
}
