package cn.zy9.notice

/**
 * 全局常量与默认配置。
 */
object Config {
    /** 默认请求基础地址。 */
    const val API_BASE = "https://notice.example/"

    /** H5 页面默认地址。 */
    const val H5_BASE = "https://notice.example/m/"

    /** 交接提醒接口路径。 */
    const val HANDOVER_API = "/api/cash/handover-notices"

    /** 未读消息接口路径。 */
    const val UNREAD_API = "/api/messages/unread"

    /** 轮询间隔（毫秒）：30 秒。 */
    const val POLL_INTERVAL = 30_000L

    /** 默认响铃秒数。 */
    const val RING_SECONDS = 15
}
