package cn.zy9.notice

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 启动 MainActivity，返回它的 WebView。 */
fun startWebView(): WebView = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById(R.id.webView)

/** H5 页面拿到的 JsBridge。 */
fun bridgeOf(web: WebView) = shadowOf(web).getJavascriptInterface("JsBridge") as JsBridge

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startLoadsH5WithBridgeAndChannels() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = controller.get().findViewById<WebView>(R.id.webView)
        println("WebView loaded: " + shadowOf(web).lastLoadedUrl)
        assertEquals(Config.H5_BASE, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertNotNull(bridgeOf(web))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel(NotificationHelper.CH_RING))
        assertTrue(AppState.foreground)
        controller.pause()
        assertEquals(false, AppState.foreground)
    }

    @Test
    fun deviceInfo() {
        val bridge = bridgeOf(startWebView())
        val id = bridge.getDeviceId()
        assertTrue(id.isNotEmpty())
        assertEquals(id, bridge.getDeviceId())
        assertEquals("android", bridge.getPlatform())
        bridge.toast("hi")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setServerUrlReloadsAndPersists() {
        val web = startWebView()
        bridgeOf(web).setServerUrl("http://127.0.0.1:8080/m/")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://127.0.0.1:8080/m/", shadowOf(web).lastLoadedUrl)
        assertEquals("http://127.0.0.1:8080/m/", shadowOf(startWebView()).lastLoadedUrl)
    }

    @Test
    fun notifyEventNormalisesJson() {
        val bridge = bridgeOf(startWebView())
        assertEquals("{\"a\":1}", bridge.notifyEvent("{\"a\": 1}"))
        assertEquals("{}", bridge.notifyEvent("nope"))
    }
}
