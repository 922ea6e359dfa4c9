/*
 * Shared Robolectric helpers used by every test class in this package, plus tests of
 * MainActivity's start-up, device info, server-address reload and JSON normalisation through the
 * bridge. The helpers start the activity, fetch the exposed JsBridge and advance the main-looper
 * clock so Handler-delayed stops run. They also capture the state of the latest MediaPlayer.
 */
package cn.zy9.notice

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * A getter, so each call returns the application of the test currently running.
 */
val app get() = RuntimeEnvironment.getApplication()

/** 推进主线程时钟并执行到期任务。 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** 启动 MainActivity，返回它的 WebView。 */
fun startWebView(): WebView = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById(R.id.webView)

/** H5 页面拿到的 JsBridge。 */
fun bridgeOf(web: WebView) = shadowOf(web).getJavascriptInterface("JsBridge") as JsBridge

/** 让 ShadowMediaPlayer 接受系统铃声，返回取最近一个播放器状态的函数。 */
fun playerState(): () -> ShadowMediaPlayer.State {
    var player: MediaPlayer? = null
    // Gives every data source a 1000 ms duration and no preparation delay, so prepare() on the
    // default alarm URI succeeds under the shadow.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    // Each new player overwrites the captured one, so the returned function reports only the most
    // recent player.
    ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
    return { shadowOf(player).state }
}

/** 服务前台通知的“标题|正文”。 */
fun foregroundText(service: Service) =
    shadowOf(service).lastForegroundNotification.extras.run { getString("android.title") + "|" + getString("android.text") }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsH5WithBridgeAndChannels() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = controller.get().findViewById<WebView>(R.id.webView)
        println("WebView loaded: " + shadowOf(web).lastLoadedUrl)
        // Nothing is stored yet, so Prefs falls back to Config.H5_BASE.
        assertEquals(Config.H5_BASE, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertNotNull(bridgeOf(web))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel(NotificationHelper.CH_RING))
        // setup() has already resumed the activity, so the flag is true before any pause.
        assertTrue(AppState.foreground)
        controller.pause()
        assertFalse(AppState.foreground)
    }

    @Test
    fun deviceInfo() {
        val bridge = bridgeOf(startWebView())
        val id = bridge.getDeviceId()
        assertTrue(id.isNotEmpty())
        // An equal value on the second call shows the id was stored rather than regenerated.
        assertEquals(id, bridge.getDeviceId())
        assertEquals("android", bridge.getPlatform())
        bridge.toast("hi")
        idle()
        // The toast is read only after idling the main looper.
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setServerUrlReloadsAndPersists() {
        val web = startWebView()
        val url = "http://127.0.0.1:8080/m/"
        bridgeOf(web).setServerUrl(url)
        idle()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // A freshly started activity loads the saved address, which shows it persisted in Prefs.
        assertEquals(url, shadowOf(startWebView()).lastLoadedUrl)
    }

    @Test
    fun notifyEventNormalisesJson() {
        val bridge = bridgeOf(startWebView())
        // Re-serialising removes the whitespace, and input that is not JSON yields "{}".
        assertEquals("{\"a\":1}", bridge.notifyEvent("{\"a\": 1}"))
        assertEquals("{}", bridge.notifyEvent("nope"))
    }
}
