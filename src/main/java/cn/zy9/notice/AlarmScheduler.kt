/*
 * Sets one wake-up broadcast to AlarmReceiver for each reservation id and mirrors it into
 * AlarmStore, so the alarm can be rebuilt later and removed once it fires. Both schedule and
 * cancel build the PendingIntent through buildPi, so they always address the same alarm for the
 * same id.
 */
package cn.zy9.notice

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * 预约闹钟调度器。
 *
 * 使用 AlarmManager.setAlarmClock()：
 *  - 精准触发，免疫 Doze 打盹（闹钟级别）；
 *  - 系统保证到点唤醒设备；
 *  - 在状态栏显示闹钟图标（用户可感知）。
 *
 * Android 12+ 需 SCHEDULE_EXACT_ALARM 权限，用户未授予时降级为
 * setAndAllowWhileIdle()（仍可在低电量时延迟触发，但无法保证精准到分）。
 * 提示用户开精准闹钟见 PermissionHelper.intentExactAlarm()。
 */
object AlarmScheduler {

    /**
     * Clears the sign bit so the request code is never negative; for example, a hash of -5 becomes
     * 2147483643.
     */
    private fun reqCode(id: String): Int = id.hashCode() and 0x7fffffff

    private fun buildPi(ctx: Context, id: String, title: String, body: String, ringSeconds: Int): PendingIntent {
        val intent = Intent(ctx, AlarmReceiver::class.java).apply {
            putExtra(AlarmReceiver.EXTRA_ID, id)
            putExtra(AlarmReceiver.EXTRA_TITLE, title)
            putExtra(AlarmReceiver.EXTRA_BODY, body)
            putExtra(AlarmReceiver.EXTRA_RING_SECONDS, ringSeconds)
            // The per-id data URI keeps intents for different ids apart even when their request
            // codes collide, because intent matching compares data but ignores extras.
            data = Uri.parse("notice://alarm/$id")
        }
        return PendingIntent.getBroadcast(
            ctx, reqCode(id), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** 设置一个预约闹钟；fireAt 为 epoch 毫秒。 */
    fun schedule(
        ctx: Context,
        id: String,
        fireAt: Long,
        title: String,
        body: String,
        ringSeconds: Int = 20,
    ) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = buildPi(ctx, id, title, body, ringSeconds)
        // 记录预约，供之后重建
        AlarmStore.put(ctx, id, fireAt, title, body, ringSeconds)

        // Before Android 12 exact alarms need no permission, so canExact is always true there.
        val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.canScheduleExactAlarms()
        } else true

        if (canExact) {
            // 一份 ShowIntent（点状态栏闹钟图标时打开 App）
            val showPi = PendingIntent.getActivity(
                ctx, reqCode(id) + 1,
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            am.setAlarmClock(AlarmManager.AlarmClockInfo(fireAt, showPi), pi)
        } else {
            // 无精准权限降级：时间可能延后到下次空闲维护窗口
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
        }
    }

    /** 取消预约。 */
    fun cancel(ctx: Context, id: String) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The empty title and body do not matter here, because the pending intent is matched by
        // request code, component and data, not by extras.
        am.cancel(buildPi(ctx, id, "", "", 20))
        AlarmStore.remove(ctx, id)
    }
}
