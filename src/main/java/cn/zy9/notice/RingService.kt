/*
 * Foreground service with two entry actions. RING shows a ring-channel notification and starts
 * RingPlayer. RECONNECT shows a silent service notification and opens the account WebSocket from
 * Prefs. Socket messages arrive on OkHttp's thread and are posted to the main thread to ring the
 * same way. A delayed stopper ends the service after a ring only while no socket is held, and
 * connect stops it at once when the address or token is empty.
 */
package cn.zy9.notice

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 前台服务：到点响铃（RING），并保持账号的 WebSocket 长连接（RECONNECT）。
 * 推送消息 {title, body, ringSeconds?} 与到点闹钟一样通知并响铃。
 */
class RingService : Service() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * The socket is checked when the stopper fires, not when it is posted, so a connection opened
     * in the meantime keeps the service alive.
     */
    private val stopper = Runnable { if (socket == null) stopSelf() }
    private val client = OkHttpClient()
    private var socket: WebSocket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A RING intent without extras rings as "提醒" with an empty body for 20 seconds. A null or
        // unknown action does nothing.
        when (intent?.action) {
            "cn.zy9.notice.RING" -> ring(
                intent.getStringExtra(AlarmReceiver.EXTRA_TITLE) ?: "提醒",
                intent.getStringExtra(AlarmReceiver.EXTRA_BODY) ?: "",
                intent.getIntExtra(AlarmReceiver.EXTRA_RING_SECONDS, 20),
            )
            "cn.zy9.notice.RECONNECT" -> {
                // startForeground runs before connect, so the service has gone foreground even
                // when connect stops it right away.
                startForeground(ID, NotificationHelper.build(this, NotificationHelper.CH_SERVICE, getString(R.string.app_name), ""))
                connect()
            }
        }
        // Not sticky, so the system does not restart a killed service with a null intent.
        return START_NOT_STICKY
    }

    /** 前台通知并响铃 seconds 秒，之后无长连接则停止服务。 */
    private fun ring(title: String, body: String, seconds: Int) {
        startForeground(ID, NotificationHelper.build(this, NotificationHelper.CH_RING, title, body))
        RingPlayer.play(this, seconds)
        // Replacing any pending stop lets the latest ring decide when the service may stop,
        // matching RingPlayer's own timer.
        main.removeCallbacks(stopper)
        main.postDelayed(stopper, seconds * 1000L)
    }

    /** 关闭旧连接，用 Prefs 中的账号重新连接；无地址或 token 时不连接。 */
    private fun connect() {
        // Code 1000 is the normal-closure code; AccountTest expects the old server socket to
        // receive it on rebind.
        socket?.close(1000, null)
        socket = null
        val url = Prefs.wsUrl(this)
        val token = Prefs.token(this)
        // stopSelf returns Unit, so this line both stops the service and leaves the method.
        if (url.isEmpty() || token.isEmpty()) return stopSelf()
        val req = Request.Builder().url(url)
            .header("X-User-Id", Prefs.userId(this))
            .header("Authorization", "Bearer $token")
            .build()
        socket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not JSON is dropped. A message without title or ringSeconds uses
                // the defaults below, and one without body gets an empty body.
                val o = runCatching { JSONObject(text) }.getOrNull() ?: return
                // Posting moves ring, startForeground and the Handler work onto the main looper.
                main.post { ring(o.optString("title", "提醒"), o.optString("body"), o.optInt("ringSeconds", Config.RING_SECONDS)) }
            }
        })
    }

    companion object {
        private const val ID = 1
    }
}
