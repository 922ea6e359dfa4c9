/*
 * Creates the two notification channels and builds the plain notifications posted on them. It uses
 * the channel-aware builder on Android 8+ and the older builder below that, where channels don't
 * exist.
 */
package cn.zy9.notice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * 通知渠道与通知构建。
 */
object NotificationHelper {
    /** 响铃提醒渠道（声音由 RingPlayer 播放）。 */
    const val CH_RING = "ring"
    /** 后台长连接渠道（静默）。 */
    const val CH_SERVICE = "service"

    /** 创建通知渠道（Android 8+）。 */
    fun ensureChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The ring channel is high importance but silenced with setSound(null, null), so
        // RingPlayer's looping alarm is the only sound and the notification plays no tone of its
        // own.
        nm.createNotificationChannel(
            NotificationChannel(CH_RING, "提醒", NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null) }
        )
        // Minimum importance keeps the persistent connection notification unobtrusive. Creating a
        // channel that already exists again is harmless, so this may run on every start.
        nm.createNotificationChannel(NotificationChannel(CH_SERVICE, "后台连接", NotificationManager.IMPORTANCE_MIN))
    }

    /** 构建通知：小图标 ic_notify、标题、正文。 */
    fun build(ctx: Context, channel: String, title: String, body: String): Notification {
        // Before Android 8 the channel argument is simply not used.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, channel)
        else @Suppress("DEPRECATION") Notification.Builder(ctx)
        return b.setSmallIcon(R.drawable.ic_notify).setContentTitle(title).setContentText(body).build()
    }
}
