/*
 * Handles a fired reservation alarm. It reads the id, title, body and ring length that
 * AlarmScheduler packed into the broadcast, and drops the record from AlarmStore so rebuildAll
 * will not set it again. It then forwards the same extras to RingService with the RING action. If
 * the system refuses a foreground service start, it posts the ring-channel notification itself and
 * plays the sound through RingPlayer.
 */
package cn.zy9.notice

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * 预约闹钟到点接收器。
 *
 * 到点后从本地预约表移除该预约，并拉起 RingService 响铃。
 * Android 8+ 用 startForegroundService 启动前台服务；
 * 后台不许启动时（Android 12+ 的非精准闹钟）直接通知并响铃。
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(EXTRA_ID) ?: ""
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "提醒"
        val body = intent.getStringExtra(EXTRA_BODY) ?: ""
        // A missing ring length falls back to 20 seconds, the same default the scheduler uses.
        val ringSeconds = intent.getIntExtra(EXTRA_RING_SECONDS, 20)

        // 已触发 → 从本地预约表移除
        if (id.isNotEmpty()) AlarmStore.remove(context, id)

        val svc = Intent(context, RingService::class.java).apply {
            action = "cn.zy9.notice.RING"
            putExtra(EXTRA_ID, id)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_RING_SECONDS, ringSeconds)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // On Android 12+ a refused background start throws
                // ForegroundServiceStartNotAllowedException, which is a subclass of
                // IllegalStateException, so it reaches the fallback below.
                context.startForegroundService(svc)
            } catch (_: IllegalStateException) {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(id.hashCode(), NotificationHelper.build(context, NotificationHelper.CH_RING, title, body))
                RingPlayer.play(context, ringSeconds)
            }
        } else {
            context.startService(svc)
        }
    }

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_RING_SECONDS = "ringSeconds"
    }
}
