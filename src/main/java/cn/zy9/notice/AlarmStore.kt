/*
 * Keeps every reservation in one private preferences file, so a second put with the same id
 * overwrites the earlier record. all parses the stored strings back into objects, dump hands them
 * to the web page, and rebuildAll sets future ones again through AlarmScheduler.
 */
package cn.zy9.notice

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地预约闹钟表，供重建闹钟使用。
 * 用 SharedPreferences + JSON，每个预约存一个键（a_ + id）。
 */
object AlarmStore {
    private const val FILE = "notice_alarms"
    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun put(ctx: Context, id: String, fireAt: Long, title: String, body: String, ringSeconds: Int) {
        val obj = JSONObject().apply {
            put("id", id); put("fireAt", fireAt); put("title", title)
            put("body", body); put("ringSeconds", ringSeconds)
        }
        // apply() writes asynchronously, so the method returns before the change reaches disk.
        sp(ctx).edit().putString("a_$id", obj.toString()).apply()
    }

    fun remove(ctx: Context, id: String) {
        sp(ctx).edit().remove("a_$id").apply()
    }

    fun all(ctx: Context): List<JSONObject> {
        val map = sp(ctx).all
        val out = ArrayList<JSONObject>()
        for (v in map.values) {
            // Non-string values and strings that fail to parse are skipped silently; the result
            // follows the map's order and is not sorted.
            val s = v as? String ?: continue
            runCatching { JSONObject(s) }.onSuccess { out.add(it) }
        }
        return out
    }

    /** 序列化成 JSON 数组字符串，供 JS 端读取。 */
    fun dump(ctx: Context): String {
        val arr = JSONArray()
        for (o in all(ctx)) arr.put(o)
        return arr.toString()
    }

    /** 重建所有未过期闹钟。 */
    fun rebuildAll(ctx: Context) {
        val now = System.currentTimeMillis()
        for (o in all(ctx)) {
            val id = o.optString("id")
            val fireAt = o.optLong("fireAt", 0L)
            // Records without an id or a positive time are skipped but stay in the file.
            if (id.isEmpty() || fireAt <= 0L) continue
            if (fireAt <= now) { remove(ctx, id); continue } // 已过期丢弃
            // schedule calls put again, which rewrites the same key with identical values.
            AlarmScheduler.schedule(
                ctx, id, fireAt,
                o.optString("title", "提醒"),
                o.optString("body", ""),
                o.optInt("ringSeconds", 20),
            )
        }
    }
}
