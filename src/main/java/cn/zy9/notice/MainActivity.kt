/*
 * Hosts the H5 page in a WebView with JavaScript enabled and a JsBridge object exposed to it, then
 * re-registers the stored alarms. It keeps AppState.foreground true only between resume and pause.
 * It also offers a page reload from the saved address and an Android 13+ notification-permission
 * request, both of which the tests reach through the bridge.
 */
package cn.zy9.notice

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import cn.zy9.notice.databinding.ActivityMainBinding

/**
 * 主界面：WebView 承载 H5，通过 JsBridge（JS 名 "JsBridge"）提供原生能力。
 */
class MainActivity : Activity() {
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.webView.settings.javaScriptEnabled = true
        // The bridge gets both the application context and this activity. The name "JsBridge" is
        // the key that page scripts and the test helper bridgeOf use to look it up.
        binding.webView.addJavascriptInterface(JsBridge(applicationContext, this), "JsBridge")
        reloadWeb()
        // 重建本地预约的闹钟
        AlarmStore.rebuildAll(this)
    }

    override fun onResume() {
        super.onResume()
        AppState.foreground = true
    }

    override fun onPause() {
        AppState.foreground = false
        super.onPause()
    }

    /** 按 Prefs 中的服务器地址加载 H5。 */
    fun reloadWeb() = binding.webView.loadUrl(Prefs.serverUrl(this))

    /** Android 13+ 未授予时请求通知权限。 */
    fun requestNotificationPermission() {
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so nothing is asked;
        // if it is already granted, no dialog appears either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }
}
