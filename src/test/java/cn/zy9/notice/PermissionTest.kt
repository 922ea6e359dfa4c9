/*
 * Tests PermissionHelper's status JSON, the bridge's permission request and every settings opener.
 * Permission states are set through the notification and alarm shadows before reading. Each
 * opener's started activity is checked for its action, the new-task flag and the package URI. A
 * second test makes Robolectric reject unresolved activities to check the fallback to app details.
 */
package cn.zy9.notice

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private fun status(granted: Boolean): JSONObject {
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(granted)
        ShadowAlarmManager.setCanScheduleExactAlarms(granted)
        return JSONObject(PermissionHelper.statusJson(app))
    }

    @Test
    fun statusRequestAndSettingScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = bridgeOf(activity.findViewById(R.id.webView))
        val denied = status(false)
        // All five keys appear even when everything is denied.
        assertEquals(5, denied.length())
        assertEquals("false false", denied.run { "${get("notification")} ${get("exactAlarm")}" })
        status(true)
        // The bridge returns the same status JSON, now reporting both grants.
        assertEquals("true true", JSONObject(bridge.getPermissionStatus()).run { "${get("notification")} ${get("exactAlarm")}" })

        bridge.requestNotificationPermission()
        idle()
        // The request only happens on Android 13+, so this assertion needs the test SDK at that
        // level or later.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // Every opener must add FLAG_ACTIVITY_NEW_TASK. The full-screen row needs the test SDK at
        // Android 14+, because below that intentFullScreen returns null.
        for ((open, action) in mapOf(
            bridge::openExactAlarmSetting to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            bridge::openBatterySetting to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            bridge::openDndSetting to Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
            bridge::openFullScreenIntentSetting to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            bridge::openAppSetting to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        )) {
            open()
            // nextStartedActivity removes the intent it returns, so each iteration sees only its
            // own start.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(action, started.action)
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            // The DND screen carries no data URI, so it skips this check.
            if (started.data != null) assertEquals("package:cn.zy9.notice", started.dataString)
        }
    }

    @Test
    fun missingScreenFallsBackToAppDetails() {
        val bridge = bridgeOf(startWebView())
        // From here on, starting an activity with no registered handler throws. Only app details
        // is registered, so opening the DND screen must fall back to it.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(PermissionHelper.intentAppDetail(app), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "Details" }
        })
        bridge.openDndSetting()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
