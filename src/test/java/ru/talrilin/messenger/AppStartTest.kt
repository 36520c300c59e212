/*
 * Starts the app and MainActivity through Host. It checks that the activity is a MainActivity and
 * that the registered native module names and view manager names equal fixed lists.
 */
package ru.talrilin.messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.testing.Host

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
  @Test
  fun appStartsWithEveryModuleRegistered() {
    val host = Host().start()
    host.activity(org.json.JSONObject())
    assertTrue(host.activity!!.get() is MainActivity)
    // Lists are compared in order, so a reordering or an extra module fails the test just as a
    // missing one does.
    assertEquals(
        listOf("SystemBarsModule", "DiagnosticsModule", "AppBadgeModule", "AppDistributionModule",
            "TalrilinDeviceOrientation", "AndroidUpdateModule", "NativeCallSessionModule", "CallNotificationModule",
            "MobileSecureSessionModule", "TalrilinRelayModule", "PushProviderModule", "SharedContentModule", "WebRTCModule", "TalrilinComposition"),
        host.moduleNames)
    assertEquals(listOf("TalrilinScreenShareView", "TalrilinKeyboardOverlapView", "TalrilinNativeCallView"),
        host.viewManagers.map { it.name })
  }
}
