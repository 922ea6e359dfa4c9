/*
 * Keeps the app's string settings in one private SharedPreferences file, where a missing key reads
 * as an empty string. The device id is created on first read, and the H5 address falls back to
 * Config.H5_BASE.
 */
package cn.zy9.notice

import android.content.Context
import java.util.UUID

/**
 * 本地配置：设备标识、账号、服务器地址。
 */
object Prefs {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("notice_prefs", Context.MODE_PRIVATE)
    /**
     * A null from an absent key becomes "", so callers test isEmpty rather than null, and storing
     * "" counts the same as never having set the key.
     */
    private fun get(ctx: Context, key: String) = sp(ctx).getString(key, null) ?: ""
    private fun set(ctx: Context, key: String, value: String) = sp(ctx).edit().putString(key, value).apply()

    /** 设备标识：首次生成后保存。 */
    fun deviceId(ctx: Context): String =
        get(ctx, "deviceId").ifEmpty { UUID.randomUUID().toString().also { set(ctx, "deviceId", it) } }

    fun userId(ctx: Context) = get(ctx, "userId")
    fun setUserId(ctx: Context, v: String) = set(ctx, "userId", v)

    fun token(ctx: Context) = get(ctx, "token")
    fun setToken(ctx: Context, v: String) = set(ctx, "token", v)

    fun wsUrl(ctx: Context) = get(ctx, "wsUrl")
    fun setWsUrl(ctx: Context, v: String) = set(ctx, "wsUrl", v)

    /** H5 地址，未设置时用 Config.H5_BASE。 */
    fun serverUrl(ctx: Context) = get(ctx, "serverUrl").ifEmpty { Config.H5_BASE }
    fun setServerUrl(ctx: Context, v: String) = set(ctx, "serverUrl", v)
}
