/*
 * Checks that a screen-capture request which is granted but has no call room to publish into
 * settles as a failure, not as started, and that the failure stays with the call it was asked for.
 * The test opens an activity and asks the module to enable sharing. It then feeds a RESULT_OK
 * activity result back through the React context.
 */
package ru.talrilin.messenger.calling

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.testing.Host
import ru.talrilin.messenger.testing.RecordingPromise

/**
 * The session manager as the app reaches it through NativeCallSessionModule.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NativeCallSessionManagerTest {
  @Test
  fun grantedScreenCaptureWithoutACallRoomIsReportedAsFailedNotStarted() {
    val host = Host().start()
    host.activity(JSONObject())
    val module = host.module("NativeCallSessionModule") as NativeCallSessionModule
    val promise = RecordingPromise()
    module.setScreenShareEnabled("call-7", true, promise)
    val activity = host.activity!!.get()
    // The module starts its projection dialog for result with this request code, and the result
    // fed back below must carry the same code to be taken as the grant.
    assertEquals(46031, shadowOf(activity).nextStartedActivityForResult.requestCode)

    // The user grants the capture, but there is no LiveKit room to publish into.
    host.context.onActivityResult(activity, 46031, Activity.RESULT_OK, Intent())
    host.await(5_000) { promise.settled }
    val granted = promise.value as ReadableMap
    assertEquals(listOf("failed", "no_active_room"), listOf(granted.getString("status"), granted.getString("failureReason")))
    assertTrue(granted.getBoolean("desiredEnabled"))
    // The call id is passed with surrounding spaces and still finds call-7's stored failure, so
    // the state lookup trims it.
    val state = JSONObject(host.call("NativeCallSessionModule.getScreenShareState", JSONArray(listOf(" call-7 "))).removePrefix("resolve: "))
    assertEquals("no_active_room", state.getString("failureReason"))
    // Another call is not handed this call's failure: it gets the device's capability.
    val other = JSONObject(host.call("NativeCallSessionModule.getScreenShareState", JSONArray(listOf("call-8"))).removePrefix("resolve: "))
    assertEquals(listOf("idle", ""), listOf(other.getString("status"), other.getString("failureReason")))
  }
}
