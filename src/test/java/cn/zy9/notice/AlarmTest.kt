/*
 * Checks local alarms through the bridge and AlarmScheduler against Robolectric's AlarmManager
 * shadow. It covers scheduling from JSON, listing, cancelling, firing through AlarmReceiver into
 * RingService, rebuilding on activity start, and the inexact fallback. Exact alarms are allowed
 * before each test, and one test withdraws that.
 */
package cn.zy9.notice

import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.content.*
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    /**
     * A getter, so each read returns the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    /**
     * Installed when the test instance is built, so every player RingPlayer creates is captured.
     */
    private val state = playerState()

    @Before
    fun setUp() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /**
     * Identifies each alarm by the last path segment of its PendingIntent's saved intent data,
     * sorted so scheduling order doesn't matter.
     */
    private fun idsSet() = alarms.map { shadowOf(it.operation).savedIntent.data!!.lastPathSegment }.sorted()

    @Test
    fun ringStopsByItselfOrAtOnce() {
        val bridge = bridgeOf(startWebView())
        // A 3-second ring is still playing after 2 seconds and has ended after 3.
        bridge.ring(3)
        assertEquals(State.STARTED, state())
        idle(2)
        assertEquals(State.STARTED, state())
        idle(1)
        assertEquals(State.END, state())
        bridge.ring(3)
        // stopRing ends the ring at once, without advancing the clock.
        bridge.stopRing()
        assertEquals(State.END, state())
    }

    @Test
    fun scheduleListCancel() {
        val bridge = bridgeOf(startWebView())
        val now = System.currentTimeMillis()
        // Alarm c lies an hour in the past and is expected to be skipped, so only a and b get
        // alarms. Alarm b carries its own body and a 5-second ring.
        val json = """[{"id":"a","fireAt":${now + 60_000},"title":"A"},
            {"id":"b","fireAt":${now + 120_000},"title":"B","body":"bb","ringSeconds":5},
            {"id":"c","fireAt":${now - 3_600_000}}]"""
        assertTrue(bridge.scheduleAlarms(json))
        assertEquals(listOf("a", "b"), idsSet())
        assertEquals(listOf("a", "b"), JSONArray(bridge.getPendingAlarms()).let { a -> List(a.length()) { a.getJSONObject(it).getString("id") }.sorted() })
        bridge.cancelAlarm("a")
        assertEquals(listOf("b"), idsSet())
        // Malformed JSON makes scheduleAlarms return false; the test asserts this only after a has
        // been cancelled.
        assertFalse(bridge.scheduleAlarms("oops"))

        // 到点：AlarmManager 发出广播 → AlarmReceiver → RingService
        alarms.single().operation!!.send()
        idle()
        // Once b has fired, the pending list is empty.
        assertEquals("[]", bridge.getPendingAlarms())
        val intent = shadowOf(app).nextStartedService
        assertEquals("cn.zy9.notice.RING", intent.action)
        // The recorded intent is run by hand. B's 5-second ring drives the checks below: still
        // playing after 4 seconds, ended after 5, and the service stopped because it holds no
        // socket.
        val service = Robolectric.buildService(RingService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals("B|bb", foregroundText(service))
        idle(4)
        assertEquals(State.STARTED, state())
        idle(1)
        assertEquals(State.END, state())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startRebuildsFutureAndDropsPast() {
        val now = System.currentTimeMillis()
        // Both entries are written straight to the store with 20-second rings. Starting the
        // activity should schedule only the future one and drop the past one from storage.
        AlarmStore.put(app, "future", now + 60_000, "F", "", 20)
        AlarmStore.put(app, "past", now - 60_000, "P", "", 20)
        startWebView()
        assertEquals(listOf("future"), idsSet())
        assertEquals(listOf("future"), AlarmStore.all(app).map { it.getString("id") })
    }

    @Test
    fun withoutExactPermissionFallsBackToInexact() {
        // Without the exact-alarm grant, the alarm carries no alarm-clock info but may still fire
        // while the device is idle.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        AlarmScheduler.schedule(app, "x", System.currentTimeMillis() + 60_000, "X", "")
        val alarm = alarms.single()
        assertNull(alarm.alarmClockInfo)
        assertTrue(alarm.isAllowWhileIdle)
        // 后台到点：不许启动前台服务时仍通知并响铃
        val background = object : ContextWrapper(app) {
            // Simulates Android 12+ refusing a foreground-service start from the background. The
            // receiver is then expected to post the notification and ring by itself.
            override fun startForegroundService(service: Intent) = throw ForegroundServiceStartNotAllowedException("")
        }
        AlarmReceiver().onReceive(background, shadowOf(alarm.operation).savedIntent)
        // The notification titled X and the playing player show the ring happened without
        // RingService.
        assertEquals("X", shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().extras.getString("android.title"))
        assertEquals(State.STARTED, state())
    }
}
