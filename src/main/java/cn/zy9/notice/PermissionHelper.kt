/*
 * Reports which reminder-related permissions are in effect as one JSON string, and builds the
 * Intents that open the matching system settings screens. A check tied to a newer Android version
 * reports true on older versions, where the restriction doesn't exist. On those older versions the
 * matching settings Intent is null, so callers must handle null. Most screens are aimed at this
 * app through a package: data URI.
 */
package cn.zy9.notice

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import org.json.JSONObject

/**
 * 权限状态与各系统设置页的 Intent。
 */
object PermissionHelper {

    /** 各权限是否已授予；系统版本没有该限制时为 true。 */
    fun statusJson(ctx: Context): String {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // All five keys are always present. For example, on Android 11 exactAlarm and fullScreen
        // are true regardless of settings, while notification, ignoreBattery and dnd come from the
        // system.
        return JSONObject()
            .put("notification", nm.areNotificationsEnabled())
            .put("exactAlarm", Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())
            .put("ignoreBattery", pm.isIgnoringBatteryOptimizations(ctx.packageName))
            .put("dnd", nm.isNotificationPolicyAccessGranted)
            .put("fullScreen", Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent())
            .toString()
    }

    /** 精准闹钟设置页（Android 12+），否则 null。 */
    fun intentExactAlarm(ctx: Context): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg(ctx))
        else null

    /** 全屏通知设置页（Android 14+），否则 null。 */
    fun intentFullScreen(ctx: Context): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg(ctx))
        else null

    /** 请求忽略电池优化。 */
    fun intentBattery(ctx: Context) = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg(ctx))

    /** 勿扰权限设置页。 */
    fun intentDnd() = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)

    /** 应用详情页，其余设置页打不开时的兜底。 */
    fun intentAppDetail(ctx: Context) = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg(ctx))

    /**
     * Gives a URI such as package:cn.zy9.notice, which the settings screens use to pick this app;
     * PermissionTest checks this exact string.
     */
    private fun pkg(ctx: Context) = Uri.parse("package:" + ctx.packageName)
}
