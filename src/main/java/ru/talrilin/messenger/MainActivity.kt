/*
 * Hosts the React Native "main" component and feeds it the intents the app is opened with.
 * onCreate and onNewIntent run the same steps in the same order: log a summary of the intent with
 * auth data masked, hand the intent to NativeDebugUrlStore, then route call actions and shared
 * content. Call actions from notifications are dropped when the native call lifecycle already
 * covers that call; the rest reach IncomingCallCoordinator. Every onResume restarts the message
 * and call relay workers.
 */
package ru.talrilin.messenger

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

import ru.talrilin.messenger.calling.CallActionStore
import ru.talrilin.messenger.calling.CallResumeStore
import ru.talrilin.messenger.calling.IncomingCallCoordinator
import ru.talrilin.messenger.calling.NativeDebugUrlStore
import ru.talrilin.messenger.calling.TelecomCallRegistry
import ru.talrilin.messenger.relay.RelayCallWorker
import ru.talrilin.messenger.relay.RelayMessageWorker
import ru.talrilin.messenger.share.SharedContentStore
import ru.talrilin.messenger.system.SystemBarsModule

class MainActivity : ReactActivity() {
  private val logTag = "TalrilinMainActivity"
  private val defaultSystemBarColor = Color.WHITE

  override fun onCreate(savedInstanceState: Bundle?) {
    // setTheme has to run before super.onCreate so views created during creation pick up AppTheme.
    setTheme(R.style.AppTheme)
    configureSystemBars()
    // Passing null instead of savedInstanceState means no saved view or fragment state is
    // restored, so each creation starts fresh.
    super.onCreate(null)
    Log.d(logTag, "onCreate intent=${describeIntent(intent)}")
    NativeDebugUrlStore.captureIntent(this, intent)
    handleCallActionIntent(intent)
    handleSharedContentIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    RelayMessageWorker.resume(this)
    RelayCallWorker.resume(this)
  }

  override fun onNewIntent(intent: Intent) {
    // setIntent makes later getIntent() calls return this newest intent rather than the one that
    // first launched the activity.
    setIntent(intent)
    super.onNewIntent(intent)
    Log.d(logTag, "onNewIntent intent=${describeIntent(intent)}")
    NativeDebugUrlStore.captureIntent(this, intent)
    handleCallActionIntent(intent)
    handleSharedContentIntent(intent)
  }

  /**
   * Has to match the component name registered on the JavaScript side, or React Native has nothing
   * to render.
   */
  override fun getMainComponentName(): String = "main"

  private fun configureSystemBars() {
    SystemBarsModule.applyWindowSurface(window, defaultSystemBarColor)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // fabricEnabled decides whether the delegate uses the new (Fabric) renderer.
    return ReactActivityDelegateWrapper(
        this,
        true,
        object : DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled
        ){})
  }

  /**
   * On API 30 and below, background the task instead of finishing the root activity when possible.
   */
  override fun invokeDefaultOnBackPressed() {
    // moveTaskToBack(false) succeeds only when this activity is the task root; if it returns
    // false, the default back handling runs instead.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }

  private fun handleCallActionIntent(intent: Intent) {
    val payload = CallActionStore.fromIntent(intent) ?: return
    // Only notification-sourced actions are filtered. Example: "answer_call" from a notification
    // while Telecom holds the callId is dropped as telecom_owns_call, but "open_call" for that
    // call goes through. Any action for a call cleared recently is dropped, "open_call" included.
    if (payload.source.startsWith("android_notification")) {
      val ignoreReason = when {
        payload.action != "open_call" && TelecomCallRegistry.hasTelecomCall(payload.callId) -> "telecom_owns_call"
        TelecomCallRegistry.wasRecentlyCleared(payload.callId) -> "recently_cleared"
        else -> null
      }
      if (ignoreReason != null) {
        Log.d(
          logTag,
          "ignoring notification action because native call lifecycle already handled callId=${payload.callId} action=${payload.action} source=${payload.source} reason=$ignoreReason"
        )
        return
      }
    }
    Log.d(
      logTag,
      "handleCallActionIntent action=${payload.action} callId=${payload.callId} source=${payload.source} receivedAtMs=${payload.receivedAtMs}"
    )
    // Only an answer that came from the Telecom activity is stored as a pending answered call, and
    // that happens before the action is published.
    if (payload.action == "answer_call" && payload.source.startsWith("android_telecom_activity")) {
      CallResumeStore.persistPendingAnsweredCall(this, payload.callId)
    }
    IncomingCallCoordinator.publishAction(this, payload, false)
  }

  /**
   * Extras are shown by presence or id only: shared text is logged as a boolean, never its
   * content.
   */
  private fun describeIntent(intent: Intent?): String {
    if (intent == null) return "<null>"
    return buildString {
      append("action=")
      append(intent.action ?: "<none>")
      append(", data=")
      append(authSafeIntentData(intent.data?.scheme, intent.data?.host, intent.dataString))
      append(", flags=")
      append(intent.flags)
      append(", extras={call_action=")
      append(intent.getStringExtra("call_action") ?: "<none>")
      append(", call_id=")
      append(intent.getStringExtra("call_id") ?: "<none>")
      append(", call_action_source=")
      append(intent.getStringExtra("call_action_source") ?: "<none>")
      append(", has_text=")
      append(!intent.getStringExtra(Intent.EXTRA_TEXT).isNullOrBlank())
      append(", action_stream=")
      append(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)?.toString() ?: "<none>")
      append("}")
    }
  }

  /**
   * A null result from captureIntent means the intent held nothing to share. The log then records
   * only counts and flags, never the shared text.
   */
  private fun handleSharedContentIntent(intent: Intent) {
    val payload = SharedContentStore.captureIntent(this, intent) ?: return
    Log.d(
      logTag,
      "handleSharedContentIntent shareId=${payload.id} attachments=${payload.attachments.size} hasText=${!payload.text.isNullOrBlank()}"
    )
  }

}
