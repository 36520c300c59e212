/*
 * Drives the app's system-facing modules as JS would, through Host: badge count and message
 * notifications, the status surface colour, JS diagnostics logging, orientation bands and events,
 * and the keyboard overlap observer. Most checks call a module method and read back what Android
 * or Robolectric recorded: active notifications, the decor background, ShadowLog entries and
 * recorded events. The keyboard test instead builds its own view tree and feeds
 * KeyboardOverlapObserver synthetic IME insets.
 */
package ru.talrilin.messenger.system

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Log
import android.view.OrientationEventListener
import android.view.View
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import ru.talrilin.messenger.testing.Host

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SystemModulesTest {
  private val host = Host()

  @Test
  fun zeroBadgeClearsOnlyMessageNotifications() {
    host.start()
    // Posting notifications needs this runtime permission; without it the message push may post
    // nothing.
    shadowOf(host.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    val manager = host.app.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel("other", "Другое", NotificationManager.IMPORTANCE_LOW))
    // A notification on a non-message channel, which the badge calls must leave alone.
    manager.notify(7, Notification.Builder(host.app, "other").setSmallIcon(android.R.drawable.star_on).build())
    // A push carrying message_id posts the second, message notification.
    host.push(JSONObject("""{"title":"Аня","body":"Привет","message_id":"m1"}"""))
    assertEquals(2, manager.activeNotifications.size)

    // This device's launcher shows no badges, so the count itself is not applied.
    assertEquals("resolve: false", host.call("AppBadgeModule.setBadgeCount", JSONArray(listOf(0))))
    assertEquals(listOf("other"), manager.activeNotifications.map { it.notification.channelId })
    // Clearing again still resolves true when no message notifications are left.
    assertEquals("resolve: true", host.call("AppBadgeModule.clearMessageNotifications"))
  }

  @Test
  fun statusSurfaceAndDiagnosticsLog() {
    host.start().activity(JSONObject())
    val decor = host.activity!!.get().window.decorView
    host.call("SystemBarsModule.setStatusSurface", JSONArray(listOf("#102030")))
    host.idle(0)
    // "#102030" is read as an opaque colour, so alpha 0xFF is added.
    assertEquals(0xFF102030.toInt(), (decor.background as ColorDrawable).color)
    host.call("SystemBarsModule.setStatusSurface", JSONArray(listOf("not a colour")))
    host.idle(0)
    // An unparseable colour sets white rather than keeping the previous colour.
    assertEquals(0xFFFFFFFF.toInt(), (decor.background as ColorDrawable).color)

    // Expected cut: the 200-char first part is logged as 160 chars and the 7,000-char second part
    // as 6,000, joined by one space.
    host.call("DiagnosticsModule.log", JSONArray(listOf("e".repeat(200), "p".repeat(7_000))))
    // A null second argument is logged as nothing after the space, giving "plain ".
    host.call("DiagnosticsModule.log", JSONArray(listOf("plain", null)))
    val logged = ShadowLog.getLogsForTag("TalrilinJs")
    // Both calls log at WARN under the tag TalrilinJs, whatever their content.
    assertEquals(listOf(Log.WARN, Log.WARN), logged.map { it.type })
    assertEquals("e".repeat(160) + " " + "p".repeat(6_000), logged[0].msg)
    assertEquals("plain ", logged[1].msg)
  }

  @Test
  fun orientationBandsLeaveGapsAndInvalidAnglesUnchanged() {
    // Bands: 0–30 and 330–359 portrait, 60–120 landscape_right, 150–210 portrait_upside_down,
    // 240–300 landscape_left. The gaps (31, 135, 329) and out-of-range angles (360, -1) give null,
    // meaning no change.
    val bands = mapOf(0 to "portrait", 30 to "portrait", 31 to null, 60 to "landscape_right", 120 to "landscape_right",
        135 to null, 150 to "portrait_upside_down", 210 to "portrait_upside_down", 240 to "landscape_left",
        300 to "landscape_left", 329 to null, 330 to "portrait", 359 to "portrait", 360 to null, -1 to null)
    // The "angle $angle" message names the failing case.
    bands.forEach { (angle, band) -> assertEquals("angle $angle", band, callContentOrientation(angle)) }
    // A landscape-native display shifts the angle before banding.
    assertEquals("portrait", callContentOrientation(300, 90))
    assertEquals("landscape_left", callContentOrientation(200, 90))
  }

  @Test
  fun orientationChangesReachListenersOnce() {
    host.start()
    val module = host.module("TalrilinDeviceOrientation")
    host.call("TalrilinDeviceOrientation.addListener", JSONArray(listOf("TalrilinDeviceOrientationChanged")))
    host.idle(0)
    // Plays the device's orientation sensor.
    val sensor = module.javaClass.getDeclaredField("sensor").apply { isAccessible = true }.get(module) as OrientationEventListener
    // 90 emits landscape_right. 100 is the same band and 45 falls in a gap, so neither emits. 0
    // emits portrait, which makes two events.
    listOf(90, 100, 45, 0).forEach(sensor::onOrientationChanged)
    val events = host.context.eventsNamed("TalrilinDeviceOrientationChanged").map { Host.json(it) }
    assertEquals(listOf("{\"orientation\":\"landscape_right\"}", "{\"orientation\":\"portrait\"}"), events)

    // Removing three listeners, more than were added, stops the events.
    host.call("TalrilinDeviceOrientation.removeListeners", JSONArray(listOf(3.0)))
    host.idle(0)
    sensor.onOrientationChanged(180)
    assertEquals(2, host.context.eventsNamed("TalrilinDeviceOrientationChanged").size)
    // With no listeners, the 180 reading still updates the current orientation.
    assertEquals("resolve: \"portrait_upside_down\"", host.call("TalrilinDeviceOrientation.getCurrentOrientation"))
  }

  @Test
  fun keyboardOverlapReportsOnlyTheCoveredPartAndOnlyChanges() {
    host.start()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val root = FrameLayout(activity)
    val view = View(activity)
    // The view is 300 px tall with a 100 px top margin, so part of the window lies below its
    // bottom.
    root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 300).apply { topMargin = 100 })
    activity.setContentView(root)
    shadowOf(Looper.getMainLooper()).idle()
    val reports = mutableListOf<Int>()
    val observer = KeyboardOverlapObserver(view) { reports += it }
    // Drops any report made while the observer was built, so only the inset changes below are
    // counted.
    reports.clear()

    val windowBottom = IntArray(2).also(view.rootView::getLocationOnScreen)[1] + view.rootView.height
    val viewBottom = IntArray(2).also(view::getLocationOnScreen)[1] + view.height
    fun keyboard(height: Int, visible: Boolean = true) = ViewCompat.dispatchApplyWindowInsets(view,
        WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height))
            .setVisible(WindowInsetsCompat.Type.ime(), visible).build())
    // A keyboard that stops below the view covers nothing of it.
    keyboard(windowBottom - viewBottom - 10)
    keyboard(windowBottom - viewBottom + 40)
    keyboard(windowBottom - viewBottom + 40)
    keyboard(windowBottom, visible = false)
    keyboard(windowBottom + 500)
    assertEquals(listOf(0, 40, 0, 300), reports)

    // After dispose, new insets add no reports, so the count stays at 4.
    observer.dispose()
    keyboard(windowBottom - viewBottom + 40)
    assertEquals(4, reports.size)
  }
}
