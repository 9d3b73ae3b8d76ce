/*
 * Keeps one process-wide playlist, index and playback mode, and drives playback through a
 * MusicPlayService that it starts and binds when first needed. initPlayer must run first, because
 * starting the service needs the stored Application. Calls such as play, next or playDataAt start
 * the service when it is not yet bound; once the connection arrives, the current song is started,
 * so index changes made before binding still take effect. Service callbacks arrive through
 * MyMusicPlayerListener and, with an 800 ms main-thread polling loop, go out to every registered
 * OnProgressListener until unBindService tears everything down.
 */
package com.evdavan.aio.music

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import com.danikula.videocache.headers.HeaderInjector
import com.evdavan.aio.music.entity.PlaybackMode
import com.evdavan.aio.music.entity.SongInfo
import com.evdavan.aio.music.listenter.MusicPlayerListener
import com.evdavan.aio.music.listenter.OnProgressListener
import com.evdavan.aio.music.service.MusicPlayService
import com.evdavan.aio.music.utils.ClockSongUtils
import com.evdavan.aio.music.utils.HttpProxyUtils
import com.evdavan.aio.music.utils.TimeFormatUtils
import java.util.ArrayList
import java.util.Random
import java.util.WeakHashMap

object MusicPlayerUtils {

    private lateinit var context: Application
    lateinit var packageName: String
    /**
     * Set by unBindService before the service is stopped, so the completion callback fired during
     * teardown does not advance the playlist; startMusicService clears it again.
     */
    private var unBind: Boolean = false
    /**
     * Null until onServiceConnected; while it is null the queries return false or 0, and pause,
     * stop and seek do nothing.
     */
    private var service: MusicPlayService.MusicService? = null

    /**
     * One listener per class: adding again with the same Class replaces the earlier listener. Keys
     * are held weakly.
     */
    private val listeners = WeakHashMap<Class<*>, OnProgressListener>()

    //播放模式默认是单曲
    private var mode = PlaybackMode.SINGLE_SONG

    //当前播放的歌曲位置
    private var current = -1

    //播放数据集
    private val data = ArrayList<SongInfo>()

    /**
     * Self-rescheduling loop: every message posts the next one 800 ms later, whether or not a
     * duration is known, so polling runs until unBindService removes message 0.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // A duration of 0 or -1 counts as still loading; listeners get no progress then, but
            // the loop keeps ticking.
            if (getDuration() != -1L && getDuration() != 0L) {
                //更新进度
                for (listener: OnProgressListener in listeners.values) {
                    listener.onLongProgress(getDuration(), getPos())
                    listener.onStringProgress(TimeFormatUtils.formatTime(getDuration()), TimeFormatUtils.formatTime(getPos()))
                }
                sendEmptyMessageDelayed(0, 800)
            } else {
                //正在加载
                sendEmptyMessageDelayed(0, 800)
            }
        }
    }

    //是否播放出错
    private var playError = false
    /**
     * Set by withNoticeActivity; this object only stores it.
     */
    var noticeActivity = ""

    /**
     * 初始化
     */
    fun initPlayer(paramContext: Application): MusicPlayerUtils {
        // Must run before anything that starts the service, because context is lateinit and
        // startMusicService uses it.
        context = paramContext
        packageName = paramContext.packageName
        HttpProxyUtils.initHttpProxy(paramContext)
        return this
    }

    /**
     * Hands the header injector to HttpProxyUtils and returns this object, so it can be chained
     * after initPlayer.
     */
    fun httpProxyHeader(header: HeaderInjector?): MusicPlayerUtils {
        HttpProxyUtils.setHeader(header)
        return this
    }

    /**
     * 播放下一首
     */
    //防止过快点击导致同时播放
    var clickTime: Long = 0
    fun next() {
        // clickTime is shared with previous, so when two next or previous calls come less than 500
        // ms apart, the second is dropped.
        if (System.currentTimeMillis() - clickTime < 500) {
            return
        }
        clickTime = System.currentTimeMillis()
        // When the service is not yet bound, startSong below does not play; the connection
        // callback later plays the song at the index chosen here.
        startMusicService()
        // isPreviousOp = true makes stepIndex increment, so next moves forward: with three songs
        // and index 2 it wraps to 0.
        if (advanceByMode(false, true)) {
            startSong(getCurrentSong())
        }
        ClockSongUtils.playStart()
    }

    /**
     * 播放上一首
     */
    fun previous() {
        if (System.currentTimeMillis() - clickTime < 500) {
            return
        }
        clickTime = System.currentTimeMillis()
        startMusicService()
        // isPreviousOp = false makes stepIndex decrement, wrapping from index 0 to the last song.
        if (advanceByMode(false, false)) {
            startSong(getCurrentSong())
        }
        ClockSongUtils.playStart()
    }

    /**
     * 设置模式
     */
    fun changeMode() {
        // LOOP goes to SINGLE_SONG and every other mode goes to LOOP, so repeated calls alternate
        // between LOOP and SINGLE_SONG.
        mode = when (mode) {
            PlaybackMode.LIST -> {
                PlaybackMode.LOOP
            }

            PlaybackMode.LOOP -> {
                PlaybackMode.SINGLE_SONG
            }

            PlaybackMode.RANDOM -> {
                PlaybackMode.LOOP
            }

            PlaybackMode.SINGLE_SONG -> {
                PlaybackMode.LOOP
            }

            else -> {
                PlaybackMode.LOOP
            }
        }
    }

    /**
     * 暂停
     */
    fun pause() {
        if (service == null) {
            return
        }
        service?.a()
    }

    fun stop() {
        if (service == null) {
            return
        }
        service?.stop()
    }

    /**
     * 播放
     */
    fun play() {
        // Without a service this only starts and binds it; playback begins when onServiceConnected
        // starts the current song.
        if (service == null) {
            startMusicService()
            return
        }
        // After an error reported through onError, the current song is loaded again through
        // startSong instead of resuming.
        if (playError) {
            startSong(getCurrentSong())
            return
        }
        ClockSongUtils.playStart()
        service?.q()
    }

    /**
     * 播放或暂停
     */
    fun playOrPause() {
        if (isPlaying()) {
            pause()
        } else {
            play()
        }
    }

    /**
     * 设置音乐进度
     */
    fun seek(paramLong: Long) {
        if (service == null) {
            return
        }
        service?.b(paramLong)
    }

    /**
     * 是否正在播放
     */
    fun isPlaying(): Boolean {
        return service != null && service!!.g()
    }

    /**
     * 是否正在缓冲
     */
    fun isBuffer(): Boolean {
        return service != null && service!!.f()
    }

    /**
     * 获取音乐总长度
     */
    fun getDuration(): Long {
        // Reports 0 while unbound, which the progress loop treats like loading.
        return if (service == null) {
            0
        } else service!!.e()
    }

    /**
     * 获取播放位置
     */
    fun getPos(): Long {
        return if (service == null) {
            0
        } else service!!.d()
    }

    /**
     * 获取当前播放的歌曲下标
     */
    fun getCurrentIndex(): Int {
        return current
    }

    /**
     * 获取播放模式
     */
    fun getMode(): PlaybackMode {
        return mode
    }

    /**
     * 获取播放数据集
     */
    fun getData(): List<SongInfo> {
        // Returns the backing list itself, so callers see later replacements and removals.
        return data
    }

    /**
     * 获取当前播放的歌曲
     *
     * @return SongInfo
     */
    fun getCurrentSong(): SongInfo? {
        // -1 means no song has been chosen yet; any other out-of-range index is clamped into the
        // list and written back, e.g. index 5 with three songs becomes 2.
        if (data.isEmpty() || current == -1) {
            return null
        }

        if (current < 0) {
            current = 0
        }
        if (current >= data.size) {
            current = data.size - 1
        }
        return data[current]
    }

    /**
     * 播放数据集
     *
     * @param paramList 数据集
     * @param pos       开始项
     */
    fun playDataAt(paramList: List<SongInfo>, pos: Int) {
        if (paramList.isEmpty()) {
            return
        }
        // Choosing the song that is already current, compared by hashCode, resumes it through play
        // instead of restarting it.
        if (getCurrentSong() != null && getCurrentSong().hashCode() == paramList[pos].hashCode()) {
            play()
            return
        }
        // The list is copied only when its hash differs, so passing an equal list keeps the
        // existing contents and just moves the index.
        if (paramList.hashCode() != data.hashCode()) {
            data.clear()
            data.addAll(paramList)
        }
        current = pos
        startSong(getCurrentSong())
        for (s in paramList) {
            s.toString()
        }
    }

    /**
     * 设置数据集
     *
     * @param paramList 数据集
     */
    fun setData(paramList: List<SongInfo>) {
        // Starts playback from the first item rather than only storing the list.
        playDataAt(paramList, 0)
    }

    /**
     * 设置默认数据集
     *
     * @param paramList 数据集
     * @param index     开始项
     */
    fun setDefaultData(paramList: List<SongInfo>, index: Int) {
        // Replaces the list and index without starting playback or notifying listeners.
        data.clear()
        data.addAll(paramList)
        current = index
    }

    /**
     * 移除数据
     */
    fun removeData(sign: String) {
        // Does nothing when there is no current song.
        val currentSong = getCurrentSong() ?: return
        //不能移除自己
        if (sign == currentSong.songId) {
            return
        }
        // Removes every item with a matching songId, not just the first.
        val iterator = data.iterator()
        while (iterator.hasNext()) {
            if (sign == iterator.next().songId) {
                iterator.remove()
            }
        }
        // Recomputes the index from the current song's new position: with [A, B, C], C current at
        // 2, removing B leaves [A, C] and sets the index to 1.
        data.forEachIndexed { i, e ->
            if (currentSong == e) {
                current = i
            }
        }
    }

    /**
     * 添加进度监听器
     */
    fun addListener(paramClass: Class<*>, paramOnProgressListener: OnProgressListener) {
        listeners[paramClass] = paramOnProgressListener
    }

    /**
     * 移除进度监听器
     */
    fun removeListener(paramClass: Class<*>) {
        listeners.remove(paramClass)
    }

    fun withNoticeActivity(activity: String): MusicPlayerUtils {
        noticeActivity = activity
        return this
    }

    /**
     * 播放新的音乐
     */
    private fun startSong(info: SongInfo?) {
        // While unbound, the song passed in is not used; after connecting, the connection plays
        // getCurrentSong, which matches when the index already points at it.
        if (service == null) {
            startMusicService()
            return
        }
        // Clears the error flag so play resumes normally until the next onError.
        playError = false
        service?.h(info)

        for (listener: OnProgressListener in listeners.values) {
            listener.onCurrentSong(info)
        }
    }

    /**
     * 是否绑定服务
     */
    fun isService(): Boolean {
        return service != null
    }

    /**
     * 解绑移除服务
     */
    fun unBindService() {
        if (service == null) {
            return
        }
        // Failures from stopping or unbinding are only printed; the cleanup below runs either way.
        try {
            unBind = true
            context.stopService(Intent(context, MusicPlayService::class.java))
            context.unbindService(connection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Stops the 800 ms progress loop.
        handler.removeMessages(0)
        service = null
        HttpProxyUtils.shutdownProxy()
        ClockSongUtils.stopTime()
        // Every listener gets onStart and then onClose.
        for (listener: OnProgressListener in listeners.values) {
            listener.onStart()
            listener.onClose()
        }
    }

    /**
     * 服务链接
     */
    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, musicService: IBinder) {
            // A binder of any other type makes this cast throw.
            service = musicService as MusicPlayService.MusicService
            // Registers the callbacks before starting the song, so completion, error and buffering
            // events from it reach the listeners.
            service?.i(MyMusicPlayerListener())
            //启动制定音乐
            startSong(getCurrentSong())
        }

        // Leaves service unchanged; only unBindService resets it to null.
        override fun onServiceDisconnected(paramAnonymousComponentName: ComponentName) {
        }
    }

    /**
     * 启动服务
     */
    private fun startMusicService() {
        // Returns at once when already bound, so calls after binding start no second polling loop.
        if (service != null) {
            return
        }
        val intent = Intent(context, MusicPlayService::class.java)
        // On API 26 and later the service is started as a foreground service.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        // Binding as well as starting means the service stays alive after unbinding until
        // stopService is called.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        handler.sendEmptyMessage(0)
        // Resets the clock to ClockSongUtils.record and forwards each tick string to every
        // listener's clockTime.
        ClockSongUtils.setTime(ClockSongUtils.record)
        ClockSongUtils.linsenter = object : ClockSongUtils.OnClockLinsenter {
            override fun onTick(millisUntilFinished: String) {
                for (listener: OnProgressListener in listeners.values) {
                    listener.clockTime(millisUntilFinished)
                }
            }

            override fun onFinish() {
            }
        }
        unBind = false
    }

    /**
     * 获取播放模式
     * 上一个，下一个
     */
    private fun advanceByMode(fromUser: Boolean, isPreviousOp: Boolean): Boolean {
        // Every branch ends in true, so callers always start the song at the resulting index.
        // Completion passes fromUser = true: LIST then steps from every index but the last, and
        // SINGLE_SONG keeps the index, so the same song restarts. RANDOM needs a non-empty list,
        // since nextInt(0) throws.
        when (mode) {
            PlaybackMode.LIST -> {
                // With four songs and index 3 on completion, the condition fails and the index
                // stays 3, so the last song plays again.
                if (!fromUser || current < data.size - 1) {
                    return stepIndex(isPreviousOp)
                }
            }

            PlaybackMode.LOOP -> {
                return stepIndex(isPreviousOp)
            }

            PlaybackMode.RANDOM -> {
                // Any index may be picked, including the current one, so the same song can play
                // twice in a row.
                current = Random().nextInt(data.size)
            }

            // A manual next or previous still moves the index; only completion repeats the song.
            PlaybackMode.SINGLE_SONG -> {
                if (!fromUser) {
                    return stepIndex(isPreviousOp)
                }
            }

            else -> {
                // Any other mode value behaves like SINGLE_SONG.
                if (!fromUser) {
                    return stepIndex(isPreviousOp)
                }
            }
        }
        return true
    }

    /**
     * 移动指定项
     */
    private fun stepIndex(backward: Boolean): Boolean {
        // backward = true moves to the higher index, wrapping from the last to 0; false moves
        // down, wrapping from 0 to the last.
        if (backward) {
            if (current >= data.size - 1) {
                current = 0
            } else {
                current++
            }
            return true
        }
        if (current <= 0) {
            current = data.size - 1
        } else {
            current--
        }

        return true
    }

    /**
     * Receives callbacks from the service and forwards them to every registered
     * OnProgressListener.
     */
    class MyMusicPlayerListener : MusicPlayerListener {
        override fun onCompletion() {
            //相当于 释放服务会触发这个回调 所以拦截一次
            if (unBind) {
                return
            }
            // fromUser = true lets SINGLE_SONG, and LIST on its last song, keep the current index.
            if (advanceByMode(true, true)) {
                startSong(getCurrentSong())
            }
        }

        override fun bufferingProgress(paramInt: Int) {
            for (listener: OnProgressListener in listeners.values) {
                listener.onBufferingUpdate(paramInt)
            }
        }

        //标记播放出错
        override fun onError() {
            // Makes the next play() reload the current song instead of resuming.
            playError = true
            for (listener: OnProgressListener in listeners.values) {
                listener.onError()
            }
        }

        override fun onStart() {
            for (listener: OnProgressListener in listeners.values) {
                listener.onStart()
            }
        }
    }
}
