/*
 * Exposes native functions to the web page. Each @JavascriptInterface method runs on a WebView
 * background thread, so anything touching the UI or the activity is posted through main. Alarm
 * calls go to AlarmScheduler and AlarmStore, and settings screens open from PermissionHelper
 * intents. Account and server changes are saved in Prefs before RingService is asked to reconnect
 * or the activity reloads the page.
 */
package cn.zy9.notice

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast

import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript 桥：暴露给 H5 页面的原生能力。
 *
 *  - 预约闹钟 scheduleAlarms()/cancelAlarm()：setAlarmClock() 精准触发，免疫 Doze；
 *  - 权限设置 openExactAlarmSetting()/openBatterySetting()/openDndSetting()/
 *    openFullScreenIntentSetting()/getPermissionStatus()。
 */
class JsBridge(
    private val ctx: Context,
    private val activity: MainActivity,
) {
    /**
     * This handler is bound to the main looper; Toast and MainActivity calls are posted to it.
     */
    private val main = Handler(Looper.getMainLooper())

    // ── 身份 / 元信息 ──────────────────────────────────────────

    /** 设备标识。 */
    @JavascriptInterface
    fun getDeviceId(): String = Prefs.deviceId(ctx)

    /** App 版本号。 */
    @JavascriptInterface
    fun getVersion(): String = "1.0.0"

    @JavascriptInterface
    fun getPlatform(): String = "android"

    @JavascriptInterface
    fun toast(msg: String) {
        main.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }

    // ── 铃声 ───────────────────────────────────────────────────

    /** 触发响铃，seconds 秒后自动停止。 */
    @JavascriptInterface
    fun ring(seconds: Int): Boolean {
        // The length is clamped to 1..180 seconds; for example, 0 plays for 1 second and 300 plays
        // for 180.
        RingPlayer.play(ctx, seconds.coerceIn(1, 180))
        return true
    }

    /** 立即停止响铃。 */
    @JavascriptInterface
    fun stopRing() {
        RingPlayer.stop()
    }

    // ── 预约闹钟 ───────────────────────────────────────────────

    /**
     * 批量设置预约闹钟。
     * @param json JSON 数组字符串，每项：{id, fireAt(epoch ms), title, body, ringSeconds?}
     * @return 解析并处理完成返回 true，出错返回 false。
     */
    @JavascriptInterface
    fun scheduleAlarms(json: String): Boolean {
        // One try covers the whole array, so an error on a later item returns false while alarms
        // already set for earlier items stay scheduled.
        return try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // An item without an id gets alarm_ plus its index; for example, the third item
                // becomes alarm_2.
                val id = o.optString("id", "alarm_$i")
                val fireAt = o.optLong("fireAt", 0L)
                // A missing fireAt reads as 0 and is skipped along with times already past.
                if (fireAt <= System.currentTimeMillis()) continue // 已过期跳过
                AlarmScheduler.schedule(
                    ctx, id, fireAt,
                    o.optString("title", "提醒"),
                    o.optString("body", ""),
                    o.optInt("ringSeconds", 20),
                )
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 取消指定 id 的预约闹钟。 */
    @JavascriptInterface
    fun cancelAlarm(id: String) {
        AlarmScheduler.cancel(ctx, id)
    }

    /** 返回当前所有预约闹钟。 */
    @JavascriptInterface
    fun getPendingAlarms(): String = AlarmStore.dump(ctx)

    // ── 权限设置 ───────────────────────────────────────────────

    /** 返回各权限是否已授予（JSON）。 */
    @JavascriptInterface
    fun getPermissionStatus(): String = PermissionHelper.statusJson(ctx)

    /** 弹出通知权限请求。 */
    @JavascriptInterface
    fun requestNotificationPermission() {
        main.post { activity.requestNotificationPermission() }
    }

    @JavascriptInterface
    fun openExactAlarmSetting() {
        // Falls back to the app detail page when no exact-alarm screen intent is returned.
        val intent = PermissionHelper.intentExactAlarm(ctx)
            ?: PermissionHelper.intentAppDetail(ctx)
        open(intent)
    }

    @JavascriptInterface
    fun openBatterySetting() = open(PermissionHelper.intentBattery(ctx))

    @JavascriptInterface
    fun openDndSetting() = open(PermissionHelper.intentDnd())

    @JavascriptInterface
    fun openFullScreenIntentSetting() {
        val intent = PermissionHelper.intentFullScreen(ctx)
            ?: PermissionHelper.intentAppDetail(ctx)
        open(intent)
    }

    @JavascriptInterface
    fun openAppSetting() = open(PermissionHelper.intentAppDetail(ctx))

    // ── 后台长连接绑定 ──────────────────────────────────────────

    /**
     * 绑定账号并通知后台服务重新连接。
     * @param userId   用户 id
     * @param token    登录后的 token
     * @param wsUrl    WebSocket 地址，为空时不修改
     */
    @JavascriptInterface
    fun bindAccount(userId: String, token: String, wsUrl: String) {
        // Prefs are written first, because the RECONNECT start below carries no account extras.
        Prefs.setUserId(ctx, userId)
        Prefs.setToken(ctx, token)
        if (wsUrl.isNotEmpty()) Prefs.setWsUrl(ctx, wsUrl)
        // 通知前台服务重新建立连接（用最新账号）
        try {
            val i = Intent(ctx, RingService::class.java).apply {
                action = "cn.zy9.notice.RECONNECT"
            }
            // Start failures, such as a refused background start, are swallowed, and the saved
            // account is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        } catch (_: Exception) { }
    }

    // ── 服务器地址配置 ────────────────────────────────────────────

    /**
     * 保存新的服务器地址到 Prefs，并重新加载 H5。
     */
    @JavascriptInterface
    fun setServerUrl(url: String) {
        Prefs.setServerUrl(ctx, url)
        main.post { activity.reloadWeb() }
    }

    /**
     * 校验并规范化传入的 JSON，非法时返回 "{}"。
     */
    @JavascriptInterface
    fun notifyEvent(json: String): String {
        // Returns the object re-serialized, so { "a" : 1 } becomes {"a":1}; anything that is not a
        // JSON object yields "{}".
        return try { JSONObject(json).toString() } catch (_: Exception) { "{}" }
    }

    // ── 内部 ────────────────────────────────────────────────────

    private fun open(intent: Intent) {
        try {
            // NEW_TASK is added because the Context passed in may not be an activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (_: Exception) {
            // If the target screen cannot be started, the app detail page is tried instead, and a
            // second failure is ignored.
            try { ctx.startActivity(PermissionHelper.intentAppDetail(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) { }
        }
    }
}
