/*
 * Drives the bridge's bindAccount end to end against a local MockWebServer. Each bind queues a
 * WebSocket upgrade, takes the RECONNECT intent the bind started and hands it to one lazily
 * created RingService. The server side records opened sockets and close codes in queues. Because
 * OkHttp works on its own threads, the tests poll those queues with timeouts.
 */
package cn.zy9.notice

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Port 0 picks a free port. The server starts while the test instance is built, so url can
     * read its port.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val url = "ws://127.0.0.1:${server.port}/ws"
    private val opened = LinkedBlockingQueue<WebSocket>()
    private val closed = LinkedBlockingQueue<Int>()
    private val bridge = bridgeOf(startWebView())
    /**
     * Lazy, so every bind within one test reaches the same service instance; that is what lets a
     * rebind close the old socket.
     */
    private val service by lazy { Robolectric.buildService(RingService::class.java).create().get() }

    @After
    fun tearDown() = server.shutdown()

    /** 绑定账号，并把它发出的 RECONNECT 交给 RingService。 */
    private fun bind(userId: String, token: String, wsUrl: String) {
        // One upgrade is queued per bind, because each connect sends a new handshake request.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.add(webSocket) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                closed.add(code)
                // Echoing the close code completes the close handshake from the server side.
                webSocket.close(code, null)
            }
        }))
        bridge.bindAccount(userId, token, wsUrl)
        // Robolectric records started services instead of running them, so the test passes the
        // intent in itself.
        val intent = shadowOf(app).nextStartedService
        assertEquals("cn.zy9.notice.RECONNECT", intent.action)
        service.onStartCommand(intent, 0, 1)
    }

    private fun assertAccount(userId: String, token: String) {
        // Waits up to 5 seconds for the handshake request; a timeout gives null and fails at !!.
        val req = server.takeRequest(5, SECONDS)!!
        assertEquals("/ws", req.path)
        assertEquals(userId, req.getHeader("X-User-Id"))
        assertEquals("Bearer $token", req.getHeader("Authorization"))
    }

    @Test
    fun pushRingsAndNotifies() {
        val state = playerState()
        bind("u1", "t1", url)
        assertAccount("u1", "t1")
        opened.poll(5, SECONDS)!!.send("""{"title":"交接提醒","body":"2 条"}""")
        // The push is parsed on OkHttp's thread and then posted to the main looper. The loop
        // therefore polls up to 250 times at 20 ms (about 5 seconds), idling the looper each time
        // until the ring notification becomes the foreground one.
        for (i in 0 until 250) {
            if (shadowOf(service).lastForegroundNotification.channelId == NotificationHelper.CH_RING) break
            Thread.sleep(20)
            idle()
        }
        assertEquals("交接提醒|2 条", foregroundText(service))
        // The message has no ringSeconds, so Config.RING_SECONDS applies: one second before it the
        // player is still playing, and at it the stop has run.
        idle(Config.RING_SECONDS - 1L)
        assertEquals(State.STARTED, state())
        idle(1)
        assertEquals(State.END, state())
    }

    @Test
    fun rebindClosesOldSocketAndSendsNewAccount() {
        bind("u1", "t1", url)
        assertAccount("u1", "t1")
        // The test still expects a handshake at /ws despite the empty wsUrl, so the previously
        // stored address must stay in use.
        bind("u2", "t2", "")
        assertAccount("u2", "t2")
        // The first socket was closed by connect with normal-closure code 1000.
        assertEquals(1000, closed.poll(5, SECONDS))
    }

    @Test
    fun noTokenNoConnection() {
        // With an empty token, connect stops the service. Waiting one second confirms that no
        // handshake ever arrives.
        bind("u3", "", url)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(server.takeRequest(1, SECONDS))
    }
}
