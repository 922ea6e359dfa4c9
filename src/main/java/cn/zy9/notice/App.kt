/*
 * Creates the notification channels once when the process starts.
 */
package cn.zy9.notice

import android.app.Application

/**
 * 应用入口：创建通知渠道。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureChannels(this)
    }
}
