/*
 * Process-wide flags kept in @Volatile fields so writes become visible across threads.
 */
package cn.zy9.notice

/** MainActivity 的前后台状态。 */
object AppState {
    @Volatile var foreground: Boolean = false
    /** 上一次记录的未读数。-1 表示尚未初始化。 */
    @Volatile var lastUnread: Int = -1
}
