/*
 * Keeps one process-wide list of looping MediaPlayer tracks that sound together, each built from a
 * MixPartEntity. addMixPlayer prepares each track asynchronously, and onPrepared then configures
 * it and may start it. play, pause and stop act on every stored player and share the paused flag
 * that onPrepared reads. stop and both removeMixPlayer overloads release players and drop them
 * from the list, so a released player is never reused.
 */
package util

import android.media.MediaPlayer
import com.evdavan.aio.App
import com.evdavan.aio.bean.MixPartEntity
import com.evdavan.aio.bean.MixPlayerEntity
import com.evdavan.control.play.Mp3Paths

object MixPlayerUtils {
    /**
     * Shared play state. stop resets it to false, so getPlayState reports true again after stop.
     */
    private var paused = false
    private val mixPlayers = ArrayList<MixPlayerEntity>()
    
    /**
     * Add a MIX player
     */
    fun addMixPlayer(e: MixPartEntity) {
        val mixPlayerEntity = MixPlayerEntity()
        mixPlayerEntity.mixId = e.mixId
        mixPlayerEntity.icon = e.icon
        mixPlayerEntity.name = e.name
        mixPlayerEntity.color = e.color
        mixPlayerEntity.path = Mp3Paths.getMixFilePath(App.app, "${e.name}.mp3")
        mixPlayerEntity.player.setDataSource(mixPlayerEntity.path)
        mixPlayerEntity.player.prepareAsync()
        mixPlayerEntity.player.setOnPreparedListener { mp: MediaPlayer -> onPrepared(mixPlayerEntity, mp) }
        if (paused) {
            play()
        }
        mixPlayers.add(mixPlayerEntity)
    }
    
    private fun onPrepared(mixPlayerEntity: MixPlayerEntity, mp: MediaPlayer) {
        // Runs once prepareAsync completes. The track starts only if paused is false at that
        // moment.
        mp.isLooping = true
        mp.setVolume(mixPlayerEntity.volume, mixPlayerEntity.volume)
        if (!paused) {
            mp.start()
        }
    }
    
    fun play() {
        paused = false
        for (mixPlayer in mixPlayers) {
            mixPlayer.player.start()
        }
    }
    
    fun pause() {
        paused = true
        for (mixPlayer in mixPlayers) {
            mixPlayer.player.pause()
        }
    }
    
    fun stop() {
        paused = false
        for (mixPlayer in mixPlayers) {
            mixPlayer.player.stop()
            mixPlayer.player.reset()
            mixPlayer.player.release()
        }
        mixPlayers.clear()
    }
    
    /**
     * 根据MixPartEntity移除对象
     */
    fun removeMixPlayer(e: MixPartEntity) {
        // If several entries share the mixId, the loop keeps overwriting player, so only the last
        // match is removed.
        var player: MixPlayerEntity? = null
        for (mixPlayer in mixPlayers) {
            if (e.mixId == mixPlayer.mixId) {
                player = mixPlayer
            }
        }
        player?.let {
            it.player.stop()
            it.player.reset()
            it.player.release()
            mixPlayers.remove(it)
        }
    }
    
    /**
     * 移除对象
     */
    fun removeMixPlayer(player: MixPlayerEntity) {
        player.player.stop()
        player.player.reset()
        player.player.release()
        mixPlayers.remove(player)
    }
    
    fun destroy() {
        stop()
    }
    
    fun getPlayState(): Boolean {
        return !paused
    }
    
    /**
     * Returns the live list, not a copy, so a caller's changes alter what play, pause and stop
     * iterate over.
     */
    fun getMixPlayers(): ArrayList<MixPlayerEntity> {
        return mixPlayers
    }
}
