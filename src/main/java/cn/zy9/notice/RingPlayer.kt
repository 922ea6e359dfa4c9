/*
 * Holds at most one MediaPlayer and one main-thread stop task. play always stops the previous
 * player before starting a new one and scheduling its own stop. Both methods synchronize on the
 * object, so a play and a stop never interleave.
 */
package cn.zy9.notice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper

/**
 * 响铃：在闹钟音频流上循环播放系统闹钟铃声，到时自动停止。
 */
object RingPlayer {
    private val main = Handler(Looper.getMainLooper())
    private val stopper = Runnable { stop() }
    private var player: MediaPlayer? = null

    /** 播放 seconds 秒；正在响的铃声被替换。 */
    @Synchronized
    fun play(ctx: Context, seconds: Int) {
        // This also removes a pending stop left by an earlier call, so the new duration counts
        // from now.
        stop()
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            setDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            isLooping = true
            prepare()
            start()
        }
        // For example, seconds = 20 stops playback after 20 000 ms. The stop always runs on the
        // main looper, whichever thread called play.
        main.postDelayed(stopper, seconds * 1000L)
    }

    /** 立即停止并释放。 */
    @Synchronized
    fun stop() {
        main.removeCallbacks(stopper)
        player?.run { stop(); release() }
        player = null
    }
}
